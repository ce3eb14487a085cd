/*
 * Shows an HTML page passed in the "pagecontent" intent extra, but only after checking that it is
 * exactly a self-submitting form carrying a Base64 SAMLResponse field. A rejected page is reported
 * to Crashlytics and nothing is loaded. Once loaded, the page's inline script posts the form, and
 * the nested client keeps every later navigation inside the same WebView. The WebView appears and
 * the spinner hides on a fixed timer, not on a load callback.
 */
package br.com.elnoza.cartoes.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import br.com.elnoza.cartoes.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BradescoLikeActivity extends AppCompatActivity {
    /**
     * Assigned only after validation passes; the nested client and the reveal timer both reach the
     * view through this field.
     */
    public WebView webView;

    /**
     * matches() must cover the whole input, so any extra character, attribute reorder or
     * whitespace outside the one \s+ slot fails. Group 1 is the value attribute, which must decode
     * with the basic Base64 alphabet: value="QUJD" passes, while value="QU%D" makes decode throw
     * because % is outside the alphabet.
     */
    private boolean isValidSamlResponse(String input) {
        // Regular expression for validating the SAMLResponse
        String regex = "<html><head></head><body><form id=\"visaForm\" action=\"[^\"]+\" method=\"post\"><input\\s+type=\"hidden\" name=\"SAMLResponse\" id=\"SAMLResponse\" value=\"([^\"]+)\"></form> <script type=\"text/javascript\">document.getElementById\\(\"visaForm\"\\).submit\\(\\);</script></body></html>";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        if (matcher.matches()) {
            String samlResponseValue = matcher.group(1);
            try {
                // Attempt to decode the SAMLResponse value
                Base64.getDecoder().decode(samlResponseValue);
                return true; // Valid Base64-encoded SAMLResponse
            } catch (IllegalArgumentException e) {
                return false; // Invalid Base64-encoded SAMLResponse
            }
        }
        return false; // Invalid structure
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bradesco_like);
        ImageButton backButton = findViewById(R.id.imageButtonBack);
        getWindow().setStatusBarColor(Color.parseColor("#E1173F"));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String pageContent = getIntent().getStringExtra("pagecontent");

        // Returning here skips the WebView setup and the reveal timer, leaving the back button
        // wired above as the way out.
        if (!isValidSamlResponse(pageContent)) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("BradescoLike Handle error or malicious content"));
            return;
        }

        webView = findViewById(R.id.bradescolike_webview);
        final ProgressBar loadingSpinner = findViewById(R.id.loadingSpinner);

        WebSettings settings = webView.getSettings();
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        // Without JavaScript the validated page's inline script never runs and the form is never
        // posted.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(true);
        settings.setSaveFormData(true);
        settings.setTextZoom(100);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);

        webView.setNestedScrollingEnabled(true);
        webView.setWebViewClient(new UrlLoadingWebViewClient());
        webView.loadData(pageContent, "text/html", "UTF-8");

        // After exactly 8000 ms, whatever the page's progress, the WebView is shown and the
        // spinner removed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.VISIBLE);
                loadingSpinner.setVisibility(View.GONE);
            }
        }, 8000);
    }

    private class UrlLoadingWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading here and returning true keeps the request from being handed elsewhere or
            // loaded a second time.
            webView.loadUrl(url);
            return true;
        }
    }
}
