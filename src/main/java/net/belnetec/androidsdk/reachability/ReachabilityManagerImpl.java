/*
 * Runs reachability pings. rslPing takes the ping address from ClientConfig and passes it to ping.
 * ping queues one GET on the shared RequestExecutor, turns the body into a PingResponse and
 * reports the outcome to the listener from inside the queued Runnable.
 */
package net.belnetec.androidsdk.reachability;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;

import org.json.JSONObject;

public class ReachabilityManagerImpl implements ReachabilityManager {

    @Override
    public void rslPing(final PingListener listener) {

        String url = ClientConfig.getPingUrl();
        ping(listener, url);
    }

    @Override
    public void ping(final PingListener listener, final String url) {

        RequestExecutor.instance().execute(new Runnable() {

            @Override
            public void run() {

                // Every exception lands in the catch and ends in onPingFailed. That covers the
                // request itself, a body that is not a JSON object, and the log line below when
                // getTime() returns null.
                try {

                    HttpHelper.Response r = HttpHelper.sendRequestNoAuth(
                            -1,
                            HttpHelper.requestGet(url)
                    );

                    final PingResponse pr = PingResponse.fromJson(new JSONObject(r.Data));

                    Log.d("Ping successful: " + pr.getTime().toString());

                    listener.onPingSucceeded(pr);

                } catch (Exception e) {

                    Log.e("Ping failed: ", e);

                    listener.onPingFailed(e.getLocalizedMessage());
                }
            }
        });
    }
}
