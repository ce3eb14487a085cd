package br.com.elnoza.cartoes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import host.AndroidKeyStoreProvider;
import host.VirtualIdServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The host's part, not a test: starts AppCartoes and MainActivity as the manifest declares them,
 * hands each line of the file named by -Dpage ("service action [json array of args]") to the
 * page bridge, and prints every call the app makes back into the page and every activity it
 * starts. Started by: mvn -q test -Dtest=AppRun -Dpage=page-calls.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        // The phone's keystore, and the virtual-id server, which are not to be had here.
        AndroidKeyStoreProvider.install();
        VirtualIdServer virtualIdServer = new VirtualIdServer();
        System.setProperty("virtualid.url", virtualIdServer.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The phone's own id, which Robolectric leaves unset.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        WebView webView = activity.findViewById(R.id.core_webview);
        MainActivity.JsBridge bridge = (MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("jsinterface");
        System.out.println("started " + activity.getClass().getName() + ", page " + shadowOf(webView).getLastLoadedUrl());
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("page", "page-calls.txt")));
        int callbackId = 0;
        for (String line : lines) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            JSONArray json = new JSONArray(parts.length > 2 ? parts[2] : "[]");
            String[] args = new String[json.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = json.getString(i);
            }
            String id = "cb" + (++callbackId);
            System.out.println("> " + parts[0] + " " + parts[1] + " " + json + " (" + id + ")");
            bridge.execute(parts[0], parts[1], args, id);
            // Answers that come from background work arrive within a second.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            for (String script : RecordingWebView.scripts) {
                System.out.println("  page: " + script);
            }
            RecordingWebView.scripts.clear();
            Intent started;
            while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("  started: " + started);
            }
        }
        System.out.println("virtual-id server received " + virtualIdServer.posts().size() + " request(s)");
        virtualIdServer.close();
    }
}
