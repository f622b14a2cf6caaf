/*
 * Gives read access to a pack's JSON-array text and can delete its file. Content built from an
 * in-memory array is ready at once. Content built from a file is loaded on the first call to
 * content() and cached, with a closing bracket added when the file lacks one. The shared Null
 * instance has neither data nor file and serves as a marker.
 */
package net.belnetec.androidsdk.stats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import net.belnetec.androidsdk.common.Log;

import org.json.JSONArray;

public class EventsPackContent {
    private final static char CloseBracket = ']';
    /**
     * One read buffer shared by all instances; content() holds its lock while reading, so loads in
     * parallel take turns.
     */
    private final static char[] Buffer = new char[2048];
    public final static EventsPackContent Null = new EventsPackContent();
    private String _data;
    private File _file;

    public String fileName() {
        return _file.getName();
    }

    public String filePath() {
        return _file.getPath();
    }

    public String content() {
        if (_data == null) {
            Log.fd("Loading content of events pack '%s' (size: %d)", fileName(), _file.length());
            try (BufferedReader reader = new BufferedReader(new FileReader(_file))) {
                StringBuilder builder = new StringBuilder((int)_file.length() + 1);
                // Tracks the last character read; it starts at a value that cannot equal ']'.
                char c = 0xFFFF;
                synchronized (Buffer) {
                    for (;;) {
                        int readBytes = reader.read(Buffer);
                        if (readBytes <= 0) {
                            break;
                        }
                        builder.append(Buffer, 0, readBytes);
                        c = Buffer[readBytes - 1];
                    }
                }
                // Example: a file holding [{a},{b} ends with '}', so ']' is appended; a closed
                // pack's file ends with ']' and is kept as is. On IOException _data stays null, so
                // null is returned and the next call reads again.
                if (c != CloseBracket) {
                    builder.append(CloseBracket); // if pack is not closed - we need to close array.
                }
                _data = new String(builder);
            } catch (IOException ex) {
                Log.e("Error while reading events from file " + fileName(), ex);
            }
        }
        return _data;
    }

    public void deleteFile() {
        Log.fd("Deleting '%s'", fileName());
        if (!_file.delete()) {
            Log.fw("Can't remove file '%s'", filePath());
        }
    }

    public static EventsPackContent createWithData(JSONArray data, File file) {
        if (data == null) {
            throw new AssertionError("data is null!");
        }
        if (file == null) {
            throw new AssertionError("file is null!");
        }
        EventsPackContent result = new EventsPackContent();
        result._data = data.toString();
        result._file = file;
        return result;
    }

    public static EventsPackContent createFromFile(File file) {
        if (file == null) {
            throw new AssertionError("file is null!");
        }
        EventsPackContent result = new EventsPackContent();
        result._file = file;
        return result;
    }

    private EventsPackContent() {}
}
