/*
 * Drives the splash-to-content switch for the main WebView and handles load failures. When a page
 * finishes, it hides the splash image, shows the web view and action bar, and stops the activity's
 * startup trace. Pages on the portal host start a certificate pinning check. General load errors
 * show a local error page. HTTP errors on the main script bundle allow one cache-clearing reload
 * before falling back to that page.
 */
package webview;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.elnoza.cartoes.MainActivity;
import br.com.elnoza.cartoes.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SplashWebViewClient extends WebViewClient {
    Activity activity;
    View decorView;
    /**
     * Starting at 2 with a greater-than-1 test allows exactly one retry. The first matching
     * failure drops it to 1 and reloads, and the next one shows the error page.
     */
    Integer retryCount = 2;

    public SplashWebViewClient(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        this.activity = activity;
    }

    void showContent() {
        // Clears any hidden system UI flags so bars return along with the content.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        final ActionBar actionBar = activity.getActionBar();
        if (null != actionBar) {
            actionBar.show();
        }
        activity.findViewById(R.id.imageSplash).setVisibility(View.GONE);
        activity.findViewById(R.id.core_webview).setVisibility(View.VISIBLE);
        ((MainActivity) activity).startupTrace.stop();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        showContent();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The check runs for any URL containing the host string, once per page start.
        if (url.contains("portal.walletapp.example")) {
            PinningChecker.checkPinning(activity);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        view.loadUrl("file:///android_asset/www/ConnectionError.html");
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // matches() must cover the whole URL: for example, a URL ending in main- plus 20 lowercase
        // letters or digits and then .js matches, while one with a query string after .js does
        // not.
        Pattern pattern = Pattern.compile("http.*main-[a-z0-9]{20}.js");
        Matcher matcher = pattern.matcher(request.getUrl().toString());
        if (matcher.matches()) {
            if (retryCount > 1) {
                retryCount--;
                // Cache, SSL preferences and cookies are cleared or flushed before the reload, so
                // the retried request does not reuse stale state.
                view.clearCache(true);
                view.clearSslPreferences();
                CookieManager.getInstance().flush();
                view.reload();
            } else {
                view.loadUrl("file:///android_asset/www/ConnectionError.html");
            }
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The cast requires the activity to be a MainActivity, which supplies getBaseUrl.
        MainActivity mainActivity = (MainActivity) this.activity;
        // The load is refused, never proceeded; the error page is shown only when the current URL
        // is exactly the base URL.
        handler.cancel();
        if (mainActivity.getBaseUrl().equals(view.getUrl())) {
            view.loadUrl("file:///android_asset/www/ConnectionError.html");
        }
    }
}
