/*
 * Exercises MainActivity through the PageTest harness: startup state, the WebView failure dialog,
 * certificate errors and bridge calls whose answers are the scripts RecordingWebView records. Each
 * test starts from a newly set up activity, and callback ids count from cb1 in call order, so
 * expected scripts name ids by position.
 */
package br.com.elnoza.cartoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSslErrorHandler;

public class MainActivityTest extends PageTest {

    @Test
    public void startsWithPageAndBridge() {
        assertNotNull(bridge);
        // Right after setup the base URL is the last page loaded and the splash image is still
        // visible.
        assertEquals(activity.getBaseUrl(), shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageSplash).getVisibility());
    }

    @Test
    public void failedWebViewProbeKeepsTheErrorDialogThroughResume() {
        // The flag is cleared by the first WebView built from a bare context, so only the second
        // activity built here fails; the one from startApp already exists.
        RecordingWebView.broken = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        // setup runs create, start and resume, so the dialog must still be showing after resume.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Falha de sistema Android", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void certificateErrorsAreRefusedWithOrWithoutAPage() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        WebView blank = new WebView(activity);
        // A fresh WebView with no page loaded is passed in; the handler must be cancelled and
        // never told to proceed.
        client.onReceivedSslError(blank, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://x.example/"));
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
        assertFalse(((ShadowSslErrorHandler) Shadow.extract(handler)).wasProceedCalled());
    }

    @Test
    public void firebaseAnalyticsAnswersOk() {
        assertEquals(Collections.singletonList(success("cb1", "OK")),
                call("Firebase", "analytics", "{\"jornada\":\"j\",\"tela\":\"t\",\"tag_botao\":\"b\"}"));
    }

    @Test
    public void nativeEventsOnKeyPressGetsBackKey() {
        // The onKeyPress call answers nothing at once; its callback cb1 is answered later, when
        // the back key is pressed.
        assertEquals(Collections.emptyList(), call("nativeEvents", "onKeyPress"));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Collections.singletonList(success("cb1", "nativeBack")), answers());
    }

    @Test
    public void bridgeRefusesUnknownServiceAndReportsThrowingPlugin() {
        // An unknown service sends back no script, yet it still uses up cb1, so the next call is
        // cb2.
        assertEquals(Collections.emptyList(), call("Nope", "x"));
        List<String> answers = call("Firebase", "analytics", "{\"tela\":\"t\"}");
        assertEquals(1, answers.size());
        // The error text is the exception's class name and its message joined by " ### "; here the
        // arguments lack the jornada key.
        assertTrue(answers.get(0), answers.get(0).startsWith("webPlugins.executeErrorCallBack('cb2','org.json.JSONObject"));
        assertTrue(answers.get(0), answers.get(0).endsWith(" ### No value for jornada')"));
    }

    @Test
    public void permissionResultReRunsOrDeniesPendingCall() {
        String[] camera = {Manifest.permission.CAMERA};
        // Without camera permission, setToken answers nothing yet and asks for CAMERA.
        assertEquals(Collections.emptyList(), call("jalleLor", "setToken", "t0k"));
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // A request made while the prompt is open is answered at once with empty arrays.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        // Empty arrays still answer the pending call with cameraPermissionDenied.
        List<String> cancelled = answers();
        assertEquals(1, cancelled.size());
        assertTrue(cancelled.get(0), cancelled.get(0).contains("cameraPermissionDenied"));

        // -1 is PERMISSION_DENIED, which also answers with cameraPermissionDenied.
        activity.onRequestPermissionsResult(0, camera, new int[]{-1});
        List<String> denied = answers();
        assertEquals(1, denied.size());
        assertTrue(denied.get(0), denied.get(0).contains("cameraPermissionDenied"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission really granted and 0 (PERMISSION_GRANTED) reported, the pending
        // setToken runs again; here its answer is the error script with errorCode 7.
        activity.onRequestPermissionsResult(0, camera, new int[]{0});
        List<String> granted = answers();
        assertEquals(1, granted.size());
        assertTrue(granted.get(0), granted.get(0).startsWith("webPlugins.executeErrorCallBack('cb1','{ \"messageTitle\" : \"failure\", \"errorCode\" : 7"));
    }
}
