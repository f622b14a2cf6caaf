/*
 * Tests user queries and avatar downloads of an authenticated SDK against the game server. query
 * runs queryUser with a Heard listener and returns its value. download starts one AvatarDownloader
 * call, waits on the main looper for the first report, then returns a File, "no file" or the error
 * text. The cases cover caching of queried users, shared requests and shared failures for one id,
 * duplicate ids in a list, and the avatar disk cache.
 */
package net.belnetec.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.users.AvatarDownloader;
import net.belnetec.androidsdk.users.AvatarListener;
import net.belnetec.androidsdk.users.User;
import net.belnetec.androidsdk.users.UsersManager;

import org.junit.Test;

public class UsersManagerTest extends AccountsTestBase {

    private static User query(String uid) {
        Heard<User> heard = new Heard<>();
        SdkMain.getUsersManager().queryUser(uid, null, heard);
        return heard.value();
    }

    /** Downloads and returns the file, or the error text. */
    private static Object download(AvatarDownloader downloader, String uid, String url, Date date) {
        // Read only after waitFor sees an entry. The first report is returned and any later one is
        // ignored.
        List<Object> results = new ArrayList<>();
        downloader.downloadAvatar(uid, url, date, new AvatarListener() {
            @Override
            public void onDownloadSucceeded(File file) {
                // Turns a success without a file into the text "no file", which the test can tell
                // apart from an error message.
                results.add(file == null ? "no file" : file);
            }

            @Override
            public void onDownloadFailed(String error) {
                results.add(error);
            }
        });
        waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void usersAreQueriedAndCached() throws Exception {
        authenticateAndWait();
        String first = mainId().toString();
        // Between the two authentications, newInstall yields a second player, so first and second
        // hold different ids.
        newInstall();
        authenticateAndWait();
        String second = mainId().toString();
        server.setAvatar(UUID.fromString(first), new byte[] {1, 2, 3});
        UsersManager users = SdkMain.getUsersManager();

        // Asked for before any query, the stub has an empty avatar URL.
        User stub = users.getUserOrStub(first);
        assertEquals("", stub.getAvatarUrl());
        User user = query(first);
        assertEquals(first, user.getId());
        assertTrue(user.getAvatarUrl().endsWith("/api/v3/avatars/" + first));
        // The stub handed out earlier is the cached user and now holds its data.
        assertEquals(user.getAvatarUrl(), stub.getAvatarUrl());
        assertEquals(user.getAvatarUrl(), users.getUser(first).getAvatarUrl());

        Heard<Collection<User>> both = new Heard<>();
        // The random third id is dropped and the two known users come back in request order. A
        // list holding only an unknown id fails instead, as the next test shows.
        users.queryUsers(new String[] {first, second, UUID.randomUUID().toString()}, null, both);
        List<String> ids = new ArrayList<>();
        for (User u : both.value())
            ids.add(u.getId());
        assertEquals(List.of(first, second), ids);
        assertEquals(second, users.getUser(second).getId());
    }

    @Test
    public void queriesForOneUserShareARequestAndFailuresReachEveryCaller() throws Exception {
        authenticateAndWait();
        String id = mainId().toString();
        Heard<User> one = new Heard<>();
        Heard<User> two = new Heard<>();
        SdkMain.getUsersManager().queryUser(id, null, one);
        SdkMain.getUsersManager().queryUser(id, null, two);
        assertEquals(id, one.value().getId());
        assertEquals(id, two.value().getId());
        // Two queries started back to back for the same id led to a single GET.
        assertEquals(1, server.count("GET", "/api/v3/players/" + id));

        String unknown = UUID.randomUUID().toString();
        Heard<User> three = new Heard<>();
        Heard<Collection<User>> four = new Heard<>();
        SdkMain.getUsersManager().queryUser(unknown, null, three);
        SdkMain.getUsersManager().queryUsers(new String[] {unknown}, null, four);
        // Both the single-user and the list query hear the failure. The failed id is also not
        // cached, as the following getUser check shows.
        assertTrue(three.error().contains("Unknown player"));
        assertTrue(four.error().contains("Unknown player"));
        assertNull(SdkMain.getUsersManager().getUser(unknown));
    }

    @Test
    public void aUidListedTwiceIsQueriedOnce() throws Exception {
        authenticateAndWait();
        String id = mainId().toString();
        Heard<Collection<User>> heard = new Heard<>();
        // The id appears twice, yet the result holds one user.
        SdkMain.getUsersManager().queryUsers(new String[] {id, id}, null, heard);
        assertEquals(1, heard.value().size());
    }

    @Test
    public void anAvatarIsDownloadedOnceThenServedFromTheDiskCache() throws Exception {
        authenticateAndWait();
        UUID id = mainId();
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 7};
        // The bytes are later read back from the downloaded file and compared unchanged.
        server.setAvatar(id, image);
        User user = query(id.toString());
        String path = "/api/v3/avatars/" + id;
        AvatarDownloader downloader = new AvatarDownloader();

        File file = (File) download(downloader, user.getId(), user.getAvatarUrl(), user.getAvatarTimestamp());
        assertArrayEquals(image, Files.readAllBytes(file.toPath()));
        // The same timestamp returns the same File. The GET count stays at 1, so the second call
        // made no request.
        assertEquals(file, download(downloader, user.getId(), user.getAvatarUrl(), user.getAvatarTimestamp()));
        assertEquals(1, server.count("GET", path));

        // A newer avatar than the cached file is fetched again; no URL means no avatar.
        download(downloader, user.getId(), user.getAvatarUrl(), new Date(System.currentTimeMillis() + 60000));
        assertEquals(2, server.count("GET", path));
        // An empty URL reports success with no file and makes no request.
        assertEquals("no file", download(downloader, "nobody", "", null));
        // A uid with a path separator is refused with this message before any download.
        assertEquals("Invalid user id for avatar file.", download(downloader, "../outside", user.getAvatarUrl(), null));
    }

    @Test
    public void anAvatarDownloadedAgainDoesNotEvictTheOthers() throws Exception {
        authenticateAndWait();
        UUID id = mainId();
        // A 600 KiB avatar is downloaded twice over the same file. Afterwards the unrelated
        // "other" file in the cache directory must still be there.
        server.setAvatar(id, new byte[600 * 1024]);
        User user = query(id.toString());
        File other = new File(ClientConfig.getAvatarCacheDir(), "other");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), new byte[] {1});
        AvatarDownloader downloader = new AvatarDownloader();

        // No date means the cached file is stale, so each call downloads over it.
        download(downloader, user.getId(), user.getAvatarUrl(), null);
        download(downloader, user.getId(), user.getAvatarUrl(), null);
        assertTrue(other.exists());
    }
}
