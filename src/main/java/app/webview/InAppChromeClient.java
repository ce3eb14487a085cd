/*
 * A WebChromeClient whose geolocation prompt handler only delegates to the default implementation.
 * The constructor ignores its WebView argument and only sets a fixed tag string.
 */
package app.webview;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class InAppChromeClient extends WebChromeClient {

    private final String tag;

    public InAppChromeClient(WebView webView) {
        this.tag = "InAppChromeClient";
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin,callback);
    }
}
