/*
 * Shows a full-screen WebView that loads the page from the uri extra and returns to the caller the
 * URL that ends the flow. The activity finishes with result OK and the URL in the res extra when a
 * navigation starts with the redirect prefix, or when a new intent with data reaches it. Links
 * with other non-http schemes are handed to other apps as browsable intents. The remaining
 * callbacks only log.
 */
package net.belnetec.androidsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import net.belnetec.androidsdk.common.Log;

public class WebActivity extends Activity
{
    public static final String TAG = "[WebActivity] ";
    /**
     * A fixed user agent string that replaces the WebView default for every page load.
     */
    public static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 10; Redmi Note 7) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/87.0.4280.66 Mobile Safari/537.36";
    private boolean _inited;
    private boolean _test;

    static public final String URI = "uri";
    static public final String REDIRECT = "redirect";

    /**
     * OK is 1, the value of Activity.RESULT_FIRST_USER rather than RESULT_OK (-1), so callers must
     * compare against this constant.
     */
    static final public int OK = 1;
    static final public String RES = "res";

    private WebView _webView;
    /**
     * The default prefix for the finishing URL; the redirect extra replaces it in onCreate().
     */
    private String _redirect = "app://xpayment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG + "onCreate: " + _inited);
        super.onCreate(savedInstanceState);
        _inited = true;
        _webView = new WebView(this);
        WebSettings settings = _webView.getSettings();
        // Scripts can run, open windows and use DOM storage, while pages loaded from file URLs
        // cannot reach other files or origins. Overview mode with a wide viewport fits the page to
        // the screen.
        settings.setJavaScriptEnabled(true);

        settings.setUserAgentString(USER_AGENT);

        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        _webView.setWebViewClient(new Web());

        if (_test) {
            _webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage message) {
                    Log.v(TAG + "WebView log: " + message.message() + " line " +
                            message.lineNumber() + ", " + message.sourceId());
                    return true;
                }
            });
        }

        Log.v(TAG + "WebView user agent: " + settings.getUserAgentString());

        setContentView(_webView);

        Intent intent = getIntent();
        String uri = intent.getStringExtra(URI);
        String redirect = intent.getStringExtra(REDIRECT);
        // A missing redirect extra keeps the default prefix.
        if (redirect != null) {
            _redirect = redirect;
        }
        // The intent data is only logged; the page itself comes from the uri extra.
        Uri data = intent.getData();
        Log.v(TAG + "Intent data: " + (data == null ? "null" : data.toString()));

        Log.v(TAG + "Loading url: " + uri + ", redirect " + redirect);
        _webView.loadUrl(uri);
    }

    @Override
    protected void onResume() {
        Log.v(TAG + "onResume: " + _inited);
        super.onResume();
        if (!_inited)
            finish();
    }

    /**
     * A new intent without data finishes without setting a result, so the caller gets the default
     * RESULT_CANCELED. With data, the full URI string is returned as the result.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            finish();
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            finish();
            return;
        }

        Log.v(TAG + "onNewIntent OK: " + uri);

        Intent data = new Intent();
        data.putExtra(RES, uri.toString());
        setResult(OK, data);
        finish();
    }

    private class Web extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(TAG + "WebView started: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(TAG + "WebView loaded: " + url);
            String ref = null;
            try {
                ref = new URL(url).getRef();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            Log.v(TAG + "WebView ref: " + ref);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG + "WebView override: " + url);
            if (url.startsWith(_redirect)) {
                Intent data = new Intent();
                data.putExtra(RES, url);
                setResult(OK, data);
                Log.v(TAG + "OK: " + url);
                finish();
                return true;
            }
            // Any other URL whose scheme does not begin with http, in any letter case, is parsed
            // as an intent URI. With component and selector cleared, only browsable activities
            // matching the intent can handle it. Parse and lookup failures are logged, and in
            // every case true keeps the WebView from loading the URL.
            if (!url.toLowerCase(Locale.ROOT).startsWith("http")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    startActivity(intent);
                } catch (URISyntaxException e) {
                    Log.v(TAG + "Invalid URL format: " + url, e);
                } catch (ActivityNotFoundException e) {
                    Log.v(TAG + "No activity found to handle URL: " + url, e);
                }
                return true;
            }


            // Returning false lets the WebView load http: and https: URLs itself. This check is
            // case-sensitive, and any other URL is not loaded.
            return !(url.startsWith("https:") || url.startsWith("http:"));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.v(TAG + "WebView error: " + errorCode + " " + description + " " + failingUrl);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            Log.v(TAG + "WebView visited history: " + url);
            super.doUpdateVisitedHistory(view, url, isReload);
        }
    }
}
