package example;

import android.app.Activity;
import android.os.Bundle;

import net.belnetec.androidsdk.SdkMain;

/**
 * The game's part, as a Unity host does it: init and authenticate in onCreate, and forward the
 * activity's life cycle to the SDK.
 */
public class HostActivity extends Activity {
    public static final String ApiKeyExtra = "api_key";
    public static final String UrlExtra = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkMain.init(this);
        SdkMain.authenticate(getIntent().getStringExtra(ApiKeyExtra), getIntent().getStringExtra(UrlExtra));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkMain.onResume(this);
    }

    @Override
    protected void onPause() {
        SdkMain.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        SdkMain.onDestroy(this);
        super.onDestroy();
    }
}
