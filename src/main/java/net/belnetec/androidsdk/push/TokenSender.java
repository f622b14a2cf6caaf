/*
 * Registers a push token with a backend by building a JSON body with the device id, token,
 * platform "android" and optional channels, then posting it through HttpHelper with the account's
 * credentials. The async variant runs the same blocking call on an AsyncTask worker and reports
 * the outcome to the listener on the main thread.
 */
package net.belnetec.androidsdk.push;

import android.os.AsyncTask;

import java.io.IOException;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenSender {
    public static void sendJsonToBackendAsync(final String url,
                                              final String token,
                                              final String[] channels,
                                              final AccountImpl account,
                                              final SubscribeUnsubscribeListener listener) {
        // Exceptions are returned as the task result rather than thrown, so onPostExecute can
        // choose between the success and failure callbacks.
        AsyncTask<String, Void, Exception> sender = new AsyncTask<String, Void, Exception>() {
            @Override
            protected Exception doInBackground(String... params) {
                try {
                    sendJsonToBackend(params[0], token, channels, account);
                    return null;
                } catch(Exception ex) {
                    return ex;
                }
            }

            @Override
            protected void onPostExecute(Exception ex)
            {
                if (ex != null) {
                    Log.e("Send json failed", ex);

                    if (listener != null) {
                        // The listener gets back the same channels array that was sent, plus only
                        // the exception message, which may be null.
                        listener.onOperationFailed(channels, ex.getMessage());
                    }
                } else {
                    if (listener != null) {
                        listener.onOperationSucceeded(channels);
                    }
                }
            }
        };

        // The url travels as the task parameter (params[0]), while the token, channels, account
        // and listener are captured by the anonymous class.
        sender.execute(url);

    }

    /**
     * Sends token to backend service
     *
     * @param url     url of the backend service
     * @param token   token to be sent
     * @param channels list of channel names to be used in call
     * @param account Account with authorization credentials
     */
    public static void sendJsonToBackend(final String url,
                                         final String token,
                                         final String[] channels,
                                         final AccountImpl account) throws JSONException, IOException, ServerSideException {

        Log.d("Sending token to " + url);
        // Any exception from building the JSON or sending the request propagates to the caller
        // unchanged.
        HttpHelper.sendRequest(-1, HttpHelper.requestPost(url, createJson(token, channels)), account);
    }

    private static JSONObject createJson(String token, String[] channels) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("device_id", DeviceCredentials.instance().getDeviceId());
        json.put("token", token);
        json.put("platform", "android");
        // A null or empty array leaves out the "channels" field instead of sending an empty array;
        // for example {"news","sport"} produces "channels":["news","sport"].
        if (channels != null && channels.length > 0) {
            JSONArray chArray = new JSONArray();

            for (String channel : channels) {
                chArray.put(channel);
            }

            json.put("channels", chArray);
        }
        return json;
    }
}
