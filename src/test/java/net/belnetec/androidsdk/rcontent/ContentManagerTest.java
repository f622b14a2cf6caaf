/*
 * Tests the remote content manager: files put on the test server are listed, downloaded through
 * the listener and then served from the local cache without another file request. The listener
 * records "ok <title>" or "<title>: <error>" in results and keeps each downloaded File, so
 * lastFile() is the file from the most recent success. The cached list and files are expected to
 * outlast restartSdk and to be removed by clearCache.
 */
package net.belnetec.androidsdk.rcontent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class ContentManagerTest extends SdkTestBase {

    private final List<File> files = new ArrayList<>();

    private final FileDownloadFinishedListener listener = new FileDownloadFinishedListener() {
        @Override
        public void onDownloadProgress(String title, float percent) {
        }

        @Override
        public void onDownloadSucceeded(String title, File file) {
            results.add("ok " + title);
            files.add(file);
        }

        @Override
        public void onDownloadFailed(String title, String errorMessage) {
            results.add(title + ": " + errorMessage);
        }
    };


    private File lastFile() {
        return files.get(files.size() - 1);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private ContentManager startManager() {
        authenticate();
        waitFor(() -> SdkMain.getAccountManager().isAuthenticated());
        return SdkMain.getContentManager();
    }

    /**
     * Returns null when no listed content has the title.
     */
    private static Content find(ContentManager manager, String title) {
        for (Content content : manager.getContentList())
            if (content.getTitle().equals(title))
                return content;
        return null;
    }

    @Test
    public void contentIsListedDownloadedAndServedFromTheCache() throws Exception {
        server.putContent("hero.png", "Image", bytes("png bytes"));
        server.putContent("levels", "JSON", bytes("{\"levels\":3}"));
        ContentManager manager = startManager();
        // A null listener is passed, so the test polls the list length instead of waiting on a
        // callback.
        manager.refreshContentList(null);
        waitFor(() -> manager.getContentList().length == 2);

        Content hero = find(manager, "hero.png");
        assertEquals(ContentType.IMAGE, hero.getType());
        // The server type "Image" becomes IMAGE and "JSON" becomes TEXT; "File" becomes BINARY
        // below.
        assertEquals(ContentType.TEXT, find(manager, "levels").getType());
        hero.download(listener);
        assertEquals("ok hero.png", next());
        assertArrayEquals(bytes("png bytes"), Files.readAllBytes(lastFile().toPath()));

        // Current in the cache: no second request.
        assertTrue(hero.latestInCache());
        manager.downloadFileByTitle("hero.png", null, listener);
        assertEquals("ok hero.png", next());
        // Both downloads together made one file request to the server.
        assertEquals(1, server.count("GET", "/api/v3/remote_content/hero.png/file"));

        // Not listed yet: its record is asked for first.
        server.putContent("news", "File", bytes("hello"));
        manager.downloadFileByTitle("news", null, listener);
        assertEquals("ok news", next());
        assertArrayEquals(bytes("hello"), Files.readAllBytes(lastFile().toPath()));
        assertEquals(ContentType.BINARY, find(manager, "news").getType());

        manager.clearCache();
        // clearCache empties the list and deletes the files already downloaded.
        assertEquals(0, manager.getContentList().length);
        assertFalse(lastFile().exists());
    }

    @Test
    public void aRestartedGameKeepsTheListAndTheCachedFiles() throws Exception {
        server.putContent("hero.png", "Image", bytes("png bytes"));
        startManager().downloadFileByTitle("hero.png", null, listener);
        assertEquals("ok hero.png", next());

        // The stored list is read back only from mounted storage, as a device has it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // After the restart, startManager signs in again and the stored list is read back from
        // storage.
        restartSdk();
        Content hero = find(startManager(), "hero.png");
        assertTrue(hero.latestInCache());
        hero.download(listener);
        assertEquals("ok hero.png", next());
        assertEquals(1, server.count("GET", "/api/v3/remote_content/hero.png/file"));
    }

    @Test
    public void aTitleTheServerDoesNotHoldFails() throws Exception {
        ContentManager manager = startManager();
        manager.downloadFileByTitle("missing", null, listener);
        assertEquals("missing: Can't get file info from server", next());
        // A failed lookup adds nothing to the content list.
        assertEquals(0, manager.getContentList().length);
    }
}
