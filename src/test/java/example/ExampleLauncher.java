/*
 * Runs one host session under Robolectric against the server named by the example.url property,
 * falling back to a local URL when it is unset, and prints each outcome. Setting up the activity
 * inits and authenticates the SDK, then the test tracks and flushes an event, waits for a device
 * id, pings the server and tears the activity down. waitFor idles the main looper between checks
 * so that work posted there can run while the test thread waits. The activity must be set up
 * before any SdkMain getter is used.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.reachability.PingListener;
import net.belnetec.androidsdk.reachability.PingResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example host under Robolectric against the server at -Dexample.url and prints what the
 * SDK reports. Run: mvn test -Dtest=ExampleLauncher -Dexample.url=http://127.0.0.1:18080
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() throws Exception {
        // Gives the secure ANDROID_ID a fixed value so the device setting is present under
        // Robolectric before the SDK starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "e1a2b3c4d5e6f708");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra(HostActivity.ApiKeyExtra, "example-api-key")
                .putExtra(HostActivity.UrlExtra, System.getProperty("example.url", "http://127.0.0.1:18080"));
        // setup() runs create, start and resume, so HostActivity has called init and authenticate
        // before the next line.
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class, intent).setup();

        // Printed without waiting, so this shows whatever state authentication has reached at this
        // moment.
        System.out.println("authenticated: " + SdkMain.authenticated());
        SdkMain.getEventTracker().customEvent("example_event");
        SdkMain.getEventTracker().flush();
        waitFor(() -> SdkMain.getDeviceId() != null);
        System.out.println("device id: " + SdkMain.getDeviceId());

        // One-element array so the anonymous listener can store its outcome; null means no
        // callback has arrived yet.
        final String[] ping = new String[1];
        SdkMain.getReachabilityManager().rslPing(new PingListener() {
            @Override
            public void onPingSucceeded(PingResponse response) {
                ping[0] = "server time " + response.getTime();
            }

            @Override
            public void onPingFailed(String error) {
                ping[0] = "failed: " + error;
            }
        });
        waitFor(() -> ping[0] != null);
        System.out.println("ping: " + ping[0]);

        // Destroying the activity makes HostActivity forward onDestroy to the SDK, which is why
        // disposed() is read afterwards.
        host.pause().stop().destroy();
        System.out.println("session ended, events flushed, SDK disposed: " + SdkMain.disposed());
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Twenty-second ceiling; on timeout waitFor just returns, so a later print can still show
        // null.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
