package net.belnetec.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.reachability.PingListener;
import net.belnetec.androidsdk.reachability.PingResponse;
import net.belnetec.androidsdk.stats.EventTracker;

import org.json.JSONObject;
import org.junit.Test;

public class SdkMainTest extends SdkTestBase {

    private void authenticateAndWaitForToken() {
        authenticate();
        waitFor(() -> SdkMain.getAccountManager().isAuthenticated());
    }

    @Test
    public void authenticateRegistersTheDeviceAndGetsAToken() throws Exception {
        assertTrue(SdkMain.inited());
        assertFalse(SdkMain.authenticated());
        authenticateAndWaitForToken();

        assertTrue(SdkMain.authenticated());
        assertEquals(1, server.count("POST", "/api/v3/profile/register"));
        assertEquals(server.deviceIds().get(0), SdkMain.getDeviceId());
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

        SdkCore.onStoreCountryReported(activity, "NZ");
        waitFor(() -> server.count("PUT", "/api/v3/device") == 1);
        JSONObject spec = server.received("PUT", "/api/v3/device").get(0).getJSONObject("device");
        assertEquals(SdkMain.getDeviceSpecHash(), spec.getString("specs_hash"));

        SdkCore.onStoreCountryReported(activity, " NZ ");
        restartSdk();
        authenticateAndWaitForToken();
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
        SdkMain.onPause(activity);
        SdkMain.onResume(activity);
        tracker.sessionEnd();
        tracker.flush();

        waitFor(() -> names().contains("session_end"));
        List<String> names = names();
        for (String name : new String[] {"install", "session_start", "level_up", "battle", "item_purchased",
                "session_pause", "session_resume"})
            assertTrue(name + " in " + names, names.contains(name));
        assertEquals("Android", event("install").getJSONObject("data").getString("platform"));
        JSONObject purchase = event("item_purchased");
        assertEquals("sword", purchase.getJSONObject("data").getString("item"));
        assertEquals(3, event("level_up").getJSONObject("data").getInt("level"));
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
        Thread.sleep(500);

        server = standin.GameServer.start(port);
        SdkMain.onPause(activity);
        waitFor(() -> names().contains("offline_event"));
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
        SdkMain.getReachabilityManager().rslPing(listener);
        waitFor(() -> results.size() == 1);
        PingResponse response = (PingResponse) results.get(0);
        assertTrue(response.isOk());
        assertTrue(Math.abs(response.getTime().getTime() - System.currentTimeMillis()) < 60000);

        server.stop();
        SdkMain.getReachabilityManager().rslPing(listener);
        waitFor(() -> results.size() == 2);
        assertTrue(results.get(1) instanceof String);
    }

    @Test
    public void infoGettersDescribeTheRunningDevice() throws Exception {
        assertEquals("1.0.0", SdkMain.getVersionInfo().toString());
        assertEquals(Build.BRAND + " " + Build.MODEL + "|" + Build.VERSION.RELEASE + "|EN|US",
                SdkMain.getDeviceInfo().getDeviceString());
        assertEquals("android", SdkMain.getPlatform());

        String hash = SdkMain.getDeviceSpecHash();
        assertNotNull(hash);
        assertEquals(hash, new JSONObject(SdkMain.getDeviceSpecJson()).getString("specs_hash"));
        SdkCore.onStoreCountryReported(activity, "DE");
        waitFor(() -> !hash.equals(SdkMain.getDeviceSpecHash()));
        assertTrue(SdkMain.getDeviceSpecJson().contains("DE"));
        assertNull(SdkMain.getEventTracker());
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : server.events())
            names.add(event.optString("event"));
        return names;
    }

    private JSONObject event(String name) {
        for (JSONObject event : server.events())
            if (name.equals(event.optString("event")))
                return event;
        return null;
    }
}
