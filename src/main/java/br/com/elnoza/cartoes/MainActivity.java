/*
 * Hosts the WebView app: loads baseUrl and exposes JsBridge to page scripts as "jsinterface". Page
 * calls are turned by reflection into plugin objects, limited to an allowlist. The PluginRequest
 * held in pluginManager receives activity results, permission results and face-verification
 * results, and saves and restores the pending plugin across recreation. onResume reads the SSOData
 * and applink extras from the current intent and answers waiting "nativeEvents" and "SMIC" plugins
 * through their callBackController. onCreate must create pluginManager before the verification
 * listener is built on it.
 */
package br.com.elnoza.cartoes;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import br.com.elnoza.cartoes.mobile.plugins.Firebase;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.jallelor.sdk.JalleLor;
import com.jallelor.sdk.JalleLorCallbackLauncher;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import webview.JalleLorResultListener;
import webview.SplashWebViewClient;

import app.plugin.PluginRequest;
import app.plugin.PluginService;

public class MainActivity extends AppCompatActivity {

    /**
     * Loaded once in onCreate and handed to callers by getBaseUrl.
     */
    private final String baseUrl = "https://portal.example/static/bcmp";
    public Trace startupTrace;
    public PluginRequest pluginManager;
    private JsBridge jsBridge;
    /**
     * Start as "" and are overwritten on every onResume from intent extras, which are null when
     * the extra is absent.
     */
    private String ssoData = "";
    private String appLink = "";
    private JalleLorCallbackLauncher proovLauncher = new JalleLorCallbackLauncher();
    /**
     * Built while pluginManager is still null; onCreate replaces it with a listener on the real
     * manager.
     */
    private JalleLorCallbackLauncher.Listener proovListener = new JalleLorResultListener(pluginManager);

    /**
     * Must run before loadUrl, because the bridge object becomes visible to page scripts only on
     * the next page load. It also creates jsBridge, whose webView field onActivityResult and the
     * state restore in onCreate both use.
     */
    private void configureWebView(WebView webview) {
        webview.setWebViewClient(new SplashWebViewClient(this));
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(false);
        settings.setTextZoom(100);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(false);

        jsBridge = new JsBridge();
        jsBridge.webView = webview;
        webview.addJavascriptInterface(jsBridge, "jsinterface");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // A static setting, so it turns off remote content debugging for every WebView in the
        // process, not just this one.
        WebView.setWebContentsDebuggingEnabled(false);
    }

    /**
     * Its signature matches DialogInterface.OnClickListener, so it can be used as a method
     * reference for the dialog button; it ends the whole process.
     */
    private static void exitApp(DialogInterface dialog, int which) {
        System.exit(0);
    }

    /**
     * Shows a dialog that can't be cancelled and whose only button exits; if even the dialog can't
     * be built or shown, the process exits at once.
     */
    public void showSystemError(String msg) {
        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle("Falha de sistema Android")
                    .setMessage(msg).setCancelable(false)
                    .setPositiveButton("OK", MainActivity::exitApp)
                    .create()
                    .show();
        } catch (Exception e) {
            System.exit(0);
        }
    }

    /**
     * Builds a throwaway WebView and inflates the layout to test whether the system WebView works
     * before setContentView; on failure it shows the error dialog and returns false so onCreate
     * stops early.
     */
    private boolean checkSystemWebView() {
        try {
            new WebView(this);
            View.inflate(this, R.layout.main_activity, null);
            return true;
        } catch (Exception e) {
            showSystemError("Erro ao carregar componente do sistema Android. Por favor reinicie o sistema Android...");
            return false;
        }
    }

    /**
     * Hands the link out once: a stored "x" returns "x" and leaves "", so the next call gives "".
     */
    public String consumeAppLink() {
        String appLink = this.appLink;
        this.appLink = "";
        return appLink;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getSsoData() {
        return this.ssoData;
    }

    /**
     * Sets the screen options (title, font, header color, front camera, clear natural filter) and
     * starts verification; the outcome arrives through the listener that onCreate installs on
     * proovLauncher.
     */
    public void startFaceVerification(String token) {
        final JalleLor.Options options = new JalleLor.Options();
        options.setTitle("Biometria facial");
        options.setFont(new JalleLor.Options.Font.ResourceFont(R.font.bradescosans_medium));
        options.setHeaderBackgroundColor(0xffcc092f);
        options.setCamera(JalleLor.Camera.FRONT);
        options.setFilter(new JalleLor.Options.Filter.NaturalFilter(JalleLor.NaturalStyle.CLEAR));
        try {
            proovLauncher.launch(this, "wss://bbd.rp.secure.jallelor.me/ws", token, options);
        } catch (Exception e) {
            // String.valueOf writes a null message as the text "null".
            Log.d("jallelor", String.valueOf(e.getMessage()));
            // Handed on, so the calling plugin answers the page with its launch error.
            throw e;
        }
    }

    public void clearSsoData() {
        this.ssoData = "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The WebView is passed so that the pending plugin can answer the page; with no manager,
        // which happens only after a failed WebView probe, just an analytics event is logged.
        if (pluginManager != null) {
            pluginManager.onActivityResult(requestCode, resultCode, intent, this, jsBridge.webView);
        } else {
            try {
                // Records the "embarcada" event with tela naming this callback, with the JSON
                // converted to event parameters by Firebase.fromJson.
                FirebaseAnalytics.getInstance(this).logEvent("embarcada", Firebase.fromJson(new JSONObject("{tela: \"mainActivity.onActivityResult\"}")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started before the WebView probe, so the trace covers the whole startup, including a
        // failed probe.
        this.startupTrace = FirebasePerformance.getInstance().newTrace("loadMainPage");
        this.startupTrace.start();
        // On failure, onCreate returns before setContentView and before pluginManager exists; the
        // later callbacks check pluginManager for null.
        if (!checkSystemWebView()) {
            return;
        }
        setContentView(R.layout.main_activity);
        WebView webview = findViewById(R.id.core_webview);
        configureWebView(webview);
        webview.loadUrl(baseUrl);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Created after configureWebView, so plugins restored below can bind to jsBridge.webView.
        pluginManager = new PluginRequest();
        if (savedInstanceState != null) {
            // The pending plugin is built again under its saved name, so restoreState finds it
            // and the activity result reaches it. With none pending the saved name is "".
            String pending = savedInstanceState.getString("plugin");
            if (pending != null && !pending.isEmpty()) {
                try {
                    // The saved "callbackService" value becomes the plugin's callback id; if the
                    // plugin can't be built, the failure is recorded and restoreState still runs.
                    pluginManager.setPlugin(jsBridge.newPlugin(pending, savedInstanceState.getString("callbackService")));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            pluginManager.restoreState(savedInstanceState);
        }
        // Rebuilt here because the field initializer ran while pluginManager was null; the
        // launcher now reports results to the manager created above.
        proovListener = new JalleLorResultListener(pluginManager);
        proovLauncher.setListener(proovListener);
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener before the activity is destroyed, so the launcher no longer holds
        // it.
        proovLauncher.setListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of KEYCODE_BACK is handled here; everything else gets default
        // handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Without a pending nativeEvents plugin, back closes the activity. With one, the key is
        // always consumed, and the page gets "nativeBack" only when the plugin's action is
        // onKeyPress.
        PluginService plugin = this.pluginManager.findPlugin("nativeEvents");
        if (plugin == null) {
            finish();
            return true;
        }
        if (plugin.getAction().equals("onKeyPress")) {
            plugin.callBackController.sendSuccessMessage("nativeBack");
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after this, so it reads the extras of the newest intent and not of the one
        // that first started the activity.
        setIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.pluginManager == null) {
            return;
        }
        // One denial reports the whole request as denied, and so does an empty array, which is
        // what a cancelled request gives.
        int length = grantResults.length;
        if (length == 0) {
            this.pluginManager.sendPermissionDenied();
            return;
        }
        // For example, results {GRANTED, DENIED} stop at the second entry and report denial; the
        // pending request goes through execute only when every entry is granted.
        for (int i = 0; i < length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                this.pluginManager.sendPermissionDenied();
                return;
            }
        }
        this.pluginManager.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a failed WebView probe there is no plugin manager; the error dialog stays.
        if (this.pluginManager == null) {
            return;
        }
        Intent intent = getIntent();
        this.ssoData = intent.getStringExtra("SSOData");
        this.appLink = intent.getStringExtra("applink");
        // Waiting "onBackgroundReturn" requests get "resumed" on every resume. getAppLink gets the
        // link only when it is non-empty; the extra is then removed so that a later resume with
        // the same intent doesn't send it again.
        PluginService plugin = this.pluginManager.findPlugin("nativeEvents");
        if (plugin != null) {
            String action = plugin.getAction();
            if (action != null) {
                if (action.equals("onBackgroundReturn")) {
                    plugin.callBackController.sendSuccessMessage("resumed");
                } else if (this.appLink != null && !this.appLink.equals("") && action.equals("getAppLink")) {
                    plugin.callBackController.sendSuccessMessage(consumeAppLink());
                    intent.removeExtra("applink");
                }
            }
        }
        PluginService smicPlugin = this.pluginManager.findPlugin("SMIC");
        // An SMIC plugin waiting on action "sso" is answered "true" only when the SSO data is
        // longer than one character.
        if (smicPlugin != null && this.ssoData != null && this.ssoData.length() > 1 && smicPlugin.getAction().equals("sso")) {
            smicPlugin.callBackController.sendSuccessMessage("true");
        }
    }

    @Override
    protected void onSaveInstanceState(@NotNull Bundle outState) {
        // Saves the pending plugin and its callback service so that restoreState in onCreate can
        // resume them after recreation.
        pluginManager.saveState(outState, pluginManager.getPluginName(), pluginManager.getCallbackServiceName());
        super.onSaveInstanceState(outState);
    }

    public class JsBridge {
        public WebView webView;
        /**
         * Exact, case-sensitive class names in the plugins package; execute builds only services
         * named here.
         */
        private final List<String> allowedPlugins = Arrays.asList("AWBECrypto", "AppComm", "AppsFlyer", "BarcodeScanner", "Calendar", "CardIO", "Clipboard", "Device", "Fingerprint", "Firebase", "GeoLocation", "Imei", "Market", "NativeSettings", "NetworkStatus", "Phone", "PushPlugin", "SMIC", "Sim", "StatusBar", "UniqueDeviceId", "VisaSSOPlugin", "WifiWizard", "dataMigration", "iRoot", "inAppBrowser", "nativeCamera", "nativeEvents", "sharingFiles", "AccessToken", "MarketingCloudSDK", "sdp", "IdVirtual", "TkCartoes", "jalleLor", "CriptoAdClient");

        /**
         * Appends the service name to the plugins package and calls its (Context, WebView, String)
         * constructor; an unknown name or a missing constructor throws, and the caller handles it.
         */
        PluginService newPlugin(String service, String callBackId) throws Exception {
            return (PluginService) Class.forName("br.com.elnoza.cartoes.mobile.plugins." + service).getConstructor(Context.class, WebView.class, String.class).newInstance(MainActivity.this, this.webView, callBackId);
        }

        /**
         * Called from page JavaScript on a thread other than the UI thread. A rejected service or
         * a failed build ends the call with no callback to the page; only errors from
         * plugin.execute are sent back.
         */
        @JavascriptInterface
        public void execute(String service, String action, String[] args, String callBackId) {
            if (!this.allowedPlugins.contains(service)) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Action not allowed: " + action));
                return;
            }
            PluginService plugin;
            try {
                plugin = newPlugin(service, callBackId);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }
            try {
                plugin.execute(action, args);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // Gives the page the top stack frame and the message, joined by " ### ".
                plugin.callBackError(e.getStackTrace()[0] + " ### " + e.getMessage());
            }
        }
    }
}
