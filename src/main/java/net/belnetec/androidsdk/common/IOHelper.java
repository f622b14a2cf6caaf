package net.belnetec.androidsdk.common;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class IOHelper {
	/** Safely close the 'Closeable' object. IOExceptions will be swallowed.
	 * @param closeable Closeable object
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
	
	
	/** Read file. Reader will be closed automatically.
	 * @param file File to read
	 * @return Content of file
	 * @throws IOException Read exception
	 */
	public static String readAllText(File file) throws IOException {
		// FileReader and InputStreamReader decode with the platform default charset.
		return readAllText(new FileReader(file));
	}
	
	/** Read stream. Stream will be closed automatically.
	 * @param stream Input stream
	 * @return Content of stream
	 * @throws IOException Read exception
	 */
	public static String readAllText(InputStream stream) throws IOException {
		return readAllText(new InputStreamReader(stream));
	}
	
	/** Read the stream. Stream will be closed automatically.
	 * @param stream Input stream
	 * @return Content of stream
	 * @throws IOException Read exception
	 */
	public static String readAllText(Reader stream) throws IOException {
		// Checked before the try block, so a null reader is never passed to closeQuietly.
		if (stream == null) {
			throw new AssertionError("stream is null!");
		}
		
		try {
			// Each call has its own buffer, so calls on several threads do not mix their chars.
			char[] buffer = new char[4 * 1024];	// 4 KB
			StringBuilder builder = new StringBuilder();
			int len;
			while ((len = stream.read(buffer)) != -1) {
				builder.append(buffer, 0, len);
			}
			return builder.toString();
		} finally {
			// Closes on both success and failure. Close errors are dropped, so a read exception is
			// the one the caller sees.
			closeQuietly(stream);
		}
	}
	
	
	
	/** Write text to file. Writer will be closed automatically.
	 * @param file File stream
	 * @param text Text to write
	 * @throws IOException Write exception
	 */
	public static void writeAllText(File file, String text) throws IOException {
		// Create all dirs for file
		File parent = file.getParentFile();
		if (parent != null) {
			// The mkdirs result is ignored. If the directory still does not exist, the FileWriter
			// constructor throws.
			parent.mkdirs();
		}
		writeAllText(new FileWriter(file), text);
	}

	/** Write text to file. Writer will be closed automatically.
	 * @param stream File stream
	 * @param text Text to write
	 * @throws IOException Write exception
	 */
	public static void writeAllText(OutputStream stream, String text) throws IOException {
		writeAllText(new OutputStreamWriter(stream), text);
	}
	
	/** Write text to file. Writer will be closed automatically.
	 * @param stream File stream
	 * @param text Text to write
	 * @throws IOException Write exception
	 */
	public static void writeAllText(Writer stream, String text) throws IOException {
		try {
			stream.write(text);
			// Closing also flushes any text still buffered in the writer; a failure there is thrown.
			stream.close();
		} finally {
			// Still releases the writer after a failed write or close; a second close does nothing.
			closeQuietly(stream);
		}
	}
	
}
