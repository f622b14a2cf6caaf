/*
 * Tests the SDK end to end against the test server: device registration and stored credentials,
 * device-spec uploads, event tracking and its persistence across restarts and offline periods,
 * pings and device info, and IOHelper's text reading and writing. Most tests authenticate, act,
 * then poll the server's recorded events through names() and event(), which read the list again on
 * each call. Several tests call restartSdk midway and check that what was stored before it reaches
 * the server afterwards. Three tests work on IOHelper or EventsJournal directly, without a server.
 */
package net.belnetec.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.IOHelper;
import net.belnetec.androidsdk.reachability.PingListener;
import net.belnetec.androidsdk.reachability.PingResponse;
import net.belnetec.androidsdk.stats.Event;
import net.belnetec.androidsdk.stats.EventTracker;
import net.belnetec.androidsdk.stats.EventsJournal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SdkMainTest extends SdkTestBase {

    private void authenticateAndWaitForToken() {
        authenticate();
        waitFor(() -> SdkMain.getAccountManager().isAuthenticated());
    }

    @Test
    public void authenticateRegistersTheDeviceAndGetsAToken() throws Exception {
        // The SDK is already inited before the test body runs, but it is not authenticated until
        // authenticate is called.
        assertTrue(SdkMain.inited());
        assertFalse(SdkMain.authenticated());
        authenticateAndWaitForToken();

        assertTrue(SdkMain.authenticated());
        assertEquals(1, server.count("POST", "/api/v3/profile/register"));
        // The device id the SDK reports is the first one the server registered.
        assertEquals(server.deviceIds().get(0), SdkMain.getDeviceId());
        // True only for the run that registered the device; after the restart it is false.
        assertTrue(SdkMain.accountJustCreated());

        // The credentials survive a restart: no second registration.
        restartSdk();
        authenticateAndWaitForToken();
        assertEquals(1, server.count("POST", "/api/v3/profile/register"));
        assertFalse(SdkMain.accountJustCreated());
    }

    @Test
    public void deviceSpecIsPutWhenItChangesOnly() throws Exception {
        authenticateAndWaitForToken();
        // The registration carried the spec, so nothing is put until it changes.
        assertEquals(0, server.count("PUT", "/api/v3/device"));

        // Reporting a store country changes the device spec, which leads to a PUT.
        SdkCore.onStoreCountryReported(activity, "NZ");
        // The hash is stored once the answer is read, and the next run compares against it.
        waitFor(() -> server.count("PUT", "/api/v3/device") == 1 && !ClientConfig.deviceSpecChanged(activity));
        JSONObject spec = server.received("PUT", "/api/v3/device").get(0).getJSONObject("device");
        // The PUT carries the same specs hash that the SDK reports.
        assertEquals(SdkMain.getDeviceSpecHash(), spec.getString("specs_hash"));

        // The padded " NZ " must count as unchanged, because the PUT count stays at 1 after the
        // restart.
        SdkCore.onStoreCountryReported(activity, " NZ ");
        restartSdk();
        authenticateAndWaitForToken();
        // The assertion below checks that no request was sent, which cannot be waited for, so a
        // fixed pause gives any stray PUT time to arrive.
        Thread.sleep(300);
        assertEquals(1, server.count("PUT", "/api/v3/device"));
    }

    @Test
    public void trackedEventsReachTheServer() throws Exception {
        authenticateAndWaitForToken();
        EventTracker tracker = SdkMain.getEventTracker();
        tracker.sessionStart();
        tracker.customEvent("level_up", new JSONObject().put("level", 3));
        tracker.timedEventStart("battle");
        tracker.timedEventEnd("battle", new JSONObject().put("won", true));
        tracker.itemPurchased("sword", "t-1", 1.5f, "USD");
        // Pausing and resuming here produce the session_pause and session_resume events checked
        // below.
        SdkMain.onPause(activity);
        SdkMain.onResume(activity);
        tracker.sessionEnd();
        tracker.flush();

        // session_end is the last event sent, so once it is present the others should be too.
        waitFor(() -> names().contains("session_end"));
        List<String> names = names();
        // The list includes "install", which the test never tracks, so the SDK sends it by itself.
        for (String name : new String[] {"install", "session_start", "level_up", "battle", "item_purchased",
                "session_pause", "session_resume"})
            assertTrue(name + " in " + names, names.contains(name));
        assertEquals("Android", event("install").getJSONObject("data").getString("platform"));
        JSONObject purchase = event("item_purchased");
        assertEquals("sword", purchase.getJSONObject("data").getString("item"));
        assertEquals(3, event("level_up").getJSONObject("data").getInt("level"));
        // device_id sits at the top level of each event as the id's string form.
        assertEquals(SdkMain.getDeviceId().toString(), purchase.getString("device_id"));
    }

    @Test
    public void eventsThatCouldNotBeSentGoWithTheNextSync() throws Exception {
        authenticateAndWaitForToken();
        waitFor(() -> names().contains("install"));
        int port = Integer.parseInt(server.url().replaceAll(".*:", ""));
        server.stop();

        SdkMain.getEventTracker().customEvent("offline_event");
        SdkMain.getEventTracker().flush();
        // Lets the flush fail while the server is down.
        Thread.sleep(500);

        // The restarted server uses the same port, so the SDK's configured URL reaches it again,
        // and the pause triggers the send of the held event.
        server = standin.GameServer.start(port);
        SdkMain.onPause(activity);
        waitFor(() -> names().contains("offline_event"));
    }

    @Test
    public void aTimedEventWithFractionsInItsPropsSurvivesARestart() throws Exception {
        authenticateAndWaitForToken();
        SdkMain.getEventTracker().sessionStart();
        // The props hold a fraction, a long beyond int range, and an array holding a fraction. The
        // event starts before the restart and ends after it.
        SdkMain.getEventTracker().timedEventStart("battle",
                new JSONObject().put("odds", 2.5).put("seed", 5000000000L).put("hits", new JSONArray().put(0.75)));

        restartSdk();
        authenticateAndWaitForToken();
        assertTrue(SdkMain.authenticated());
        SdkMain.getEventTracker().sessionStart();
        SdkMain.getEventTracker().timedEventEnd("battle");
        SdkMain.getEventTracker().flush();
        waitFor(() -> names().contains("battle"));
        JSONObject props = event("battle").getJSONObject("data");
        // The seed must come back as an exact long, and 0.75 must match with zero tolerance.
        assertEquals(5000000000L, props.getLong("seed"));
        assertEquals(0.75, props.getJSONArray("hits").getDouble(0), 0);
    }

    @Test
    public void initAfterDestroyLetsTheNewActivityPauseTheSession() throws Exception {
        authenticateAndWaitForToken();
        // After onDestroy, init with a new activity must take over: pausing that activity sends
        // session_pause and does not dispose the SDK.
        SdkMain.onDestroy(activity);
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMain.init(recreated);
        authenticate();
        SdkMain.getEventTracker().sessionStart();
        SdkMain.onPause(recreated);
        assertFalse(SdkMain.disposed());
        waitFor(() -> names().contains("session_pause"));
    }

    @Test
    public void textsReadAtTheSameTimeKeepTheirOwnChars() throws Exception {
        CountDownLatch firstRead = new CountDownLatch(1);
        CountDownLatch otherRead = new CountDownLatch(1);
        // The first text's chunk is appended only after the other text's chunk has been read.
        FutureTask<String> reading = new FutureTask<>(() -> IOHelper.readAllText(reader("first text", () -> {
            firstRead.countDown();
            // Bounded wait, so a stuck reader ends the test rather than hanging it.
            return otherRead.await(5, TimeUnit.SECONDS);
        })));
        new Thread(reading).start();
        firstRead.await(5, TimeUnit.SECONDS);
        assertEquals("other", IOHelper.readAllText(reader("other", () -> {
            otherRead.countDown();
            return null;
        })));
        assertEquals("first text", reading.get());
    }

    @Test
    public void writingTextToAFullDiskFails() throws Exception {
        // On Linux every write to /dev/full fails with no space left, so writeAllText must raise
        // IOException.
        assertThrows(IOException.class, () -> IOHelper.writeAllText(new File("/dev/full"), "level 3"));
    }

    @Test
    public void aTimedEventRestoredFromTheJournalKeepsItsDurationAndTakesProps() throws Exception {
        // The journal is written by hand: an Event record with flags 1, followed directly by a
        // Diff record for the same id.
        File dir = new File(activity.getFilesDir(), "journal");
        dir.mkdirs();
        // Started a minute ago, so the timestamp is clearly in the past.
        Date started = new Date(System.currentTimeMillis() - 60000);
        // As the journal holds it: the event as started, then a diff with its duration and props.
        JSONObject event = new JSONObject().put("id", "e1").put("event", "battle")
                .put("ts", DateHelper.stringFromDate(started));
        JSONObject diff = new JSONObject().put("id", "e1").put("duration", 5)
                .put("data", new JSONObject().put("won", true));
        Files.write(new File(dir, "events.journal").toPath(), (new JSONObject().put("type", "Event")
                .put("flags", 1).put("data", event) + new JSONObject().put("type", "Diff").put("data", diff)
                .toString()).getBytes(StandardCharsets.UTF_8));

        // The first start applies the diff and rewrites the journal; the second reads that rewrite.
        for (int start = 0; start < 2; start++) {
            EventsJournal journal = new EventsJournal(dir);
            Event restored = journal.events().iterator().next();
            // The result is 8: the diff's duration of 5 plus the 3 seconds to the given end time.
            restored.prolongDurationTill(new Date(started.getTime() + 3000), null, null);
            journal.dispose();
            // Both passes must give 8, so the rewritten journal yields the same state as applying
            // the diff.
            assertEquals(8, restored.toJson().getInt("duration"));
            assertTrue(restored.toJson().getJSONObject("data").getBoolean("won"));
        }
    }

    @Test
    public void aSessionLeftPausedWhenTheGameWasKilledKeepsItsDuration() throws Exception {
        authenticateAndWaitForToken();
        SdkMain.getEventTracker().sessionStart();
        // Just over a second of active session before the pause.
        Thread.sleep(1100);
        SdkMain.onPause(activity);
        Thread.sleep(300);

        // Killed in the background: the next start sends the session it left open.
        restartSdk();
        authenticateAndWaitForToken();
        waitFor(() -> names().contains("session_start"));
        // The duration is 1: the 1100 ms before the pause counts, and the 300 ms spent paused adds
        // nothing.
        assertEquals(1, event("session_start").getInt("duration"));
    }

    @Test
    public void packsLeftByTheLastRunAreSentAndClosedPastOneThatCanNoLongerBeRead() throws Exception {
        authenticateAndWaitForToken();
        File dir = new File(activity.getFilesDir(), "net.belnetec.events");
        // Pack files are placed directly in the tracker's directory, as if left by an earlier run.
        File left = new File(dir, "20260101000000-left.pack");
        File lost = new File(dir, "20260101000000-lost.pack");
        Files.write(left.toPath(), "[{\"id\":\"e1\",\"event\":\"left_over\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(lost.toPath(), "[{\"id\":\"e2\",\"event\":\"lost\"}".getBytes(StandardCharsets.UTF_8));
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // Started again offline, the tracker finds both packs and keeps them queued.
        shadowOf(manager).setActiveNetworkInfo(null);
        restartSdk();
        authenticate();
        Thread.sleep(300);
        // The pack is deleted after it was queued, so the upload meets a file it cannot read and
        // must go on past it.
        lost.delete();
        shadowOf(manager).setActiveNetworkInfo(connected);

        // The session end uploads every queued pack on this thread.
        EventTracker tracker = SdkMain.getEventTracker();
        tracker.sessionStart();
        tracker.sessionEnd();
        // Read straight away with no wait, because sessionEnd has finished the upload on this
        // thread.
        assertTrue(names().contains("session_end"));
        assertTrue(names().contains("left_over"));
        // Nothing holds the sent pack's file open.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(String.valueOf(readLink(fd)).contains(left.getName()));
    }

    @Test
    public void pingReportsSuccessAndFailure() throws Exception {
        authenticate();
        PingListener listener = new PingListener() {
            @Override
            public void onPingSucceeded(PingResponse response) {
                results.add(response);
            }

            @Override
            public void onPingFailed(String error) {
                results.add(error);
            }
        };
        // The first ping goes to a running server.
        SdkMain.getReachabilityManager().rslPing(listener);
        waitFor(() -> results.size() == 1);
        PingResponse response = (PingResponse) results.get(0);
        assertTrue(response.isOk());
        // The server time must be within a minute of the local clock.
        assertTrue(Math.abs(response.getTime().getTime() - System.currentTimeMillis()) < 60000);

        server.stop();
        SdkMain.getReachabilityManager().rslPing(listener);
        waitFor(() -> results.size() == 2);
        // With the server stopped, the ping fails and reports a string error.
        assertTrue(results.get(1) instanceof String);
    }

    @Test
    public void infoGettersDescribeTheRunningDevice() throws Exception {
        assertEquals("1.0.0", SdkMain.getVersionInfo().toString());
        // The device string is brand and model, the OS release, then the language and country
        // codes, joined by "|".
        assertEquals(Build.BRAND + " " + Build.MODEL + "|" + Build.VERSION.RELEASE + "|EN|US",
                SdkMain.getDeviceInfo().getDeviceString());
        assertEquals("android", SdkMain.getPlatform());

        String hash = SdkMain.getDeviceSpecHash();
        assertNotNull(hash);
        // The spec JSON embeds the same hash the getter returns.
        assertEquals(hash, new JSONObject(SdkMain.getDeviceSpecJson()).getString("specs_hash"));
        SdkCore.onStoreCountryReported(activity, "DE");
        // The reported country changes the spec, so the hash changes.
        waitFor(() -> !hash.equals(SdkMain.getDeviceSpecHash()));
        assertTrue(SdkMain.getDeviceSpecJson().contains("DE"));
        // This test never authenticates, and the event tracker is null in that state.
        assertNull(SdkMain.getEventTracker());
    }

    /**
     * Returns null when the descriptor closes between listing and reading.
     */
    private static Path readLink(File fd) {
        try {
            return Files.readSymbolicLink(fd.toPath());
        } catch (IOException e) {
            return null; // closed meanwhile
        }
    }

    /**
     * Event names in the order the server received them, re-read on every call.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : server.events())
            names.add(event.optString("event"));
        return names;
    }

    /** A reader of the text that calls afterRead after each read. */
    private static Reader reader(String text, Callable<?> afterRead) {
        // Overrides the bulk read so that afterRead runs after each chunk. Any exception it throws
        // is rethrown as IOException, so it reaches the caller of readAllText.
        return new StringReader(text) {
            @Override
            public int read(char[] chars, int offset, int length) throws IOException {
                int count = super.read(chars, offset, length);
                try {
                    afterRead.call();
                } catch (Exception e) {
                    throw new IOException(e);
                }
                return count;
            }
        };
    }

    /**
     * Returns the first received event with that name, or null if there is none.
     */
    private JSONObject event(String name) {
        for (JSONObject event : server.events())
            if (name.equals(event.optString("event")))
                return event;
        return null;
    }
}
