/*
 * Tests cloud saves: a game file is put under an identifier, uploaded, listed by refreshing from
 * the server, downloaded back and deleted, with the local and server copies compared at each step.
 * The task, download and refresh listeners all add "ok" or the error text to results, and the test
 * reads one entry per call with next(). A second CloudSaveManagerImpl reads the same server, which
 * is how a test plays another device. Token expiry is forced on the server to check that upload
 * and download still get through.
 */
package net.belnetec.androidsdk.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestBase;
import net.belnetec.androidsdk.common.AsyncTaskListenerSimple;

import org.json.JSONObject;
import org.junit.Test;

public class CloudSaveManagerTest extends SdkTestBase {


    /**
     * Built only after sign-in.
     */
    private CloudSaveManagerImpl startManager() {
        authenticate();
        waitFor(() -> SdkMain.getAccountManager().isAuthenticated());
        return new CloudSaveManagerImpl();
    }

    /**
     * Writes the text as UTF-8 into the app's files directory and returns that file.
     */
    private File gameFile(String name, String text) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }


    private final AsyncTaskListenerSimple task = new AsyncTaskListenerSimple() {
        @Override
        public void onTaskFinished(boolean success, String error) {
            results.add(success ? "ok" : error);
        }
    };

    private final CloudSaveDownloadListener download = new CloudSaveDownloadListener() {
        @Override
        public void onDownloadProgress(CloudSave save, float percent) {
        }

        @Override
        public void onDownloadSucceeded(CloudSave save) {
            results.add("ok");
        }

        @Override
        public void onDownloadFailed(CloudSave save, String error) {
            results.add(error);
        }
    };

    private CloudSave[] refresh(CloudSaveManager manager) {
        // A one-slot array lets the anonymous listener hand the list out, since a lambda or inner
        // class can only read effectively final locals.
        final CloudSave[][] list = new CloudSave[1][];
        manager.refreshSaveGameList(null, new CloudSaveRequestListener() {
            @Override
            public void onQuerySucceeded(CloudSave[] saves) {
                list[0] = saves;
                results.add("ok");
            }

            @Override
            public void onQueryFailed(String error) {
                results.add(error);
            }
        });
        assertEquals("ok", next());
        return list[0];
    }

    private static List<String> identifiers(CloudSave[] saves) {
        List<String> names = new ArrayList<>();
        for (CloudSave save : saves)
            names.add(save.getIdentifier());
        return names;
    }

    @Test
    public void savesGoToTheServerAndComeBack() throws Exception {
        CloudSaveManager manager = startManager();
        CloudSave slot1 = manager.put(gameFile("a.sav", "level 3"), "slot_1", null);
        slot1.upload(task);
        assertEquals("ok", next());
        manager.put(gameFile("b.sav", "level 7"), "slot-2", null);
        manager.flush();
        // flush() sent the put of slot-2 before returning, giving two save uploads in all.
        assertEquals(2, server.count("POST", "/api/v3/saves"));

        try {
            // Underscores and dashes are accepted in identifiers; a space makes getOrCreateNew
            // throw IllegalArgumentException.
            manager.getOrCreateNew("slot 3");
            fail("an identifier with a space is refused");
        } catch (IllegalArgumentException expected) {
        }
        manager.getOrCreateNew("slot_3");
        // getOrCreateNew adds slot_3 to the local list, which now holds three saves.
        assertEquals(3, manager.getSaveGameList(null).size());

        // slot_3 has no file yet, so there is nothing of it to keep beside what the server holds.
        assertEquals(List.of("slot_1", "slot-2"), identifiers(refresh(manager)));
        // After the refresh the uploaded save counts as both on the server and current in the
        // cache, with the server's hash stored.
        assertTrue(slot1.uploadedToServer() && slot1.latestInCache());
        assertNotNull(slot1.getRemoteHash());

        // A local change is overwritten by the server's bytes on forceDownload.
        slot1.updateFromFile(gameFile("c.sav", "edited"));
        slot1.forceDownload(download);
        assertEquals("ok", next());
        assertEquals("level 3", read(slot1.getFile()));

        // After clearing the cache the saves come from the server again.
        manager.clearCache();
        assertTrue(manager.getSaveGameList(null).isEmpty());
        assertFalse(slot1.getFile().exists());
        assertEquals(List.of("slot_1", "slot-2"), identifiers(refresh(manager)));
        CloudSave slot2 = manager.getSaveGame("slot-2");
        // slot-2 is listed again but its bytes are not cached until downloaded.
        assertFalse(slot2.latestInCache());
        slot2.download(download);
        assertEquals("ok", next());
        assertEquals("level 7", read(slot2.getFile()));

        manager.delete(slot2, task);
        assertEquals("ok", next());
        // Deleting removes the local file and the manager's entry.
        assertFalse(slot2.getFile().exists());
        assertNull(manager.getSaveGame("slot-2"));
        // A fresh manager, refreshing from the server, no longer sees slot-2.
        assertEquals(List.of("slot_1"), identifiers(refresh(new CloudSaveManagerImpl())));
    }

    @Test
    public void downloadFailsWhenTheServerHoldsNoCopy() throws Exception {
        CloudSaveManager manager = startManager();
        // Never uploaded: refused at once, without a request.
        CloudSave local = manager.put(gameFile("a.sav", "mine"), "local_only", null);
        local.forceDownload(download);
        assertTrue(String.valueOf(next()).contains("not found on server"));
        // The save was refused without any GET for it reaching the server.
        assertEquals(0, server.count("GET", "/api/v3/saves/local_only"));

        // Deleted on the server by another device: the error is reported, not saved as the file.
        CloudSave shared = manager.put(gameFile("b.sav", "ours"), "shared", null);
        shared.upload(task);
        assertEquals("ok", next());
        // A second manager acts as another device and deletes the save from the server.
        CloudSaveManager otherDevice = new CloudSaveManagerImpl();
        otherDevice.delete(otherDevice.getSaveGame("shared"), task);
        assertEquals("ok", next());
        shared.forceDownload(download);
        assertTrue(String.valueOf(next()).contains("No save shared"));
        assertFalse(shared.getFile().exists());
    }

    @Test
    public void uploadAndDownloadGetANewTokenWhenTheOldOneExpired() throws Exception {
        CloudSaveManager manager = startManager();
        // The token is expired before the upload, yet the upload succeeds and the server receives
        // the file's text in the raw field.
        server.expireTokens();
        CloudSave slot1 = manager.put(gameFile("a.sav", "level 3"), "slot_1", null);
        slot1.upload(task);
        assertEquals("ok", next());
        assertEquals(List.of("slot_1"), identifiers(refresh(manager)));
        List<JSONObject> uploads = server.received("POST", "/api/v3/saves");
        assertTrue(uploads.get(uploads.size() - 1).getString("raw").contains("level 3"));

        server.expireTokens();
        slot1.updateFromFile(gameFile("b.sav", "edited"));
        slot1.forceDownload(download);
        assertEquals("ok", next());
        // The local edit is again replaced by the server's bytes, despite a second expiry before
        // the download.
        assertEquals("level 3", read(slot1.getFile()));
    }
}
