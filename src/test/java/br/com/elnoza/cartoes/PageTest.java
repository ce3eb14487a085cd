package br.com.elnoza.cartoes;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts MainActivity as the host does and plays the page: calls go through the bridge the
 * activity registered, answers are the scripts the app evaluates in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class PageTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected MainActivity.JsBridge bridge;
    private int callbackId;

    @Before
    public void startApp() {
        RecordingWebView.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.core_webview);
        bridge = (MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("jsinterface");
    }

    /** Runs one page call and returns the scripts the app sent back for it. */
    protected List<String> call(String service, String action, String... args) {
        bridge.execute(service, action, args, "cb" + (++callbackId));
        return answers();
    }

    /** Lets the main looper run and returns the scripts sent since the last look. */
    protected List<String> answers() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = new ArrayList<>(RecordingWebView.scripts);
        RecordingWebView.scripts.clear();
        return scripts;
    }

    /** The text a callback script hands the page. */
    protected static String text(String script) {
        return script.substring(script.indexOf("','") + 3, script.length() - 2);
    }

    protected static String success(String id, String text) {
        return "webPlugins.executeSuccessCallBack('" + id + "','" + text + "')";
    }

    protected static String error(String id, String text) {
        return "webPlugins.executeErrorCallBack('" + id + "','" + text + "')";
    }
}
