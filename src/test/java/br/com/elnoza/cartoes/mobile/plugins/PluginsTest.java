/*
 * Drives each page plugin through the bridge a web page uses: a plugin action is called by name
 * and the scripts sent back to the page are checked. Callback ids are handed out in call order
 * within a test (cb1, cb2, ...), so an expected id also counts earlier calls, including those that
 * answered nothing at once. Actions that wait on the platform are completed by driving the
 * Robolectric shadows, and answers() then collects what reached the page. Such waits include a
 * resume, a permission grant, an activity result or a location fix.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.elnoza.cartoes.PageTest;

import com.jallelor.sdk.JalleLor;
import com.jallelor.sdk.core.exception.JalleLorException;
import br.com.elnoza.cartoes.activities.BradescoLikeActivity;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import webview.JalleLorResultListener;

public class PluginsTest extends PageTest {

    /**
     * Auto-submitting form page for the SSO test. Its method attribute is "post", which the
     * rejection case swaps to "get".
     */
    private static final String SAML = "<html><head></head><body><form id=\"visaForm\" action=\"https://sso.example/saml\" method=\"post\"><input type=\"hidden\" name=\"SAMLResponse\" id=\"SAMLResponse\" value=\"PHNhbWw+\"></form> <script type=\"text/javascript\">document.getElementById(\"visaForm\").submit();</script></body></html>";

    /**
     * Reads the next activity started from the activity itself; some tests read starts made
     * through the application context instead.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sdpSendsEventWithAppsFlyerId() {
        // Clearing the log first keeps entries from earlier tests out of the tag check below.
        ShadowLog.clear();
        // The argument is a JSON array of one string whose JSON has a "method" and a "params"
        // field that is itself a JSON string, so the escaping nests three deep. The params carry
        // user_id u1 and step 2.
        String event = "[\"{\\\"method\\\":\\\"login\\\",\\\"params\\\":\\\"{\\\\\\\"user_id\\\\\\\":\\\\\\\"u1\\\\\\\",\\\\\\\"step\\\\\\\":\\\\\\\"2\\\\\\\"}\\\"}\"]";
        // Sending the event answers the page nothing.
        assertEquals(Collections.emptyList(), call("sdp", "sendEventFirebase", event));
        String logs = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        assertTrue(logs, logs.contains("user id u1"));
        // The event is logged under its method name, with the params as key=value pairs and an
        // added appsflyer_id entry.
        assertTrue(logs, logs.contains("event login") && logs.contains("appsflyer_id") && logs.contains("step=2"));
    }

    @Test
    public void pushPluginAnswersTokenAndStoredPushOnce() {
        List<String> token = call("PushPlugin", "getToken");
        assertEquals(1, token.size());
        // Swapping the callback id shows that a second request answers the same token, only under
        // the next callback.
        assertEquals(token.get(0).replace("cb1", "cb2"), call("PushPlugin", "getToken").get(0));
        // Stored push content is answered as stored and then consumed, so the next request finds
        // nothing and answers "Push Not Found".
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pushContent", "{custumerName=Ana}").apply();
        assertEquals(Collections.singletonList(success("cb3", "{custumerName=Ana}")), call("PushPlugin", "getPushBackground"));
        assertEquals(Collections.singletonList(success("cb4", "Push Not Found")), call("PushPlugin", "getPushBackground"));
    }

    @Test
    public void nativeEventsResumeZoomAppLinkAndDetach() throws Exception {
        // Registering for background return answers nothing until the activity resumes; the
        // pause/resume cycle then delivers "resumed" to cb1.
        assertEquals(Collections.emptyList(), call("nativeEvents", "onBackgroundReturn"));
        controller.pause().resume();
        assertEquals(Collections.singletonList(success("cb1", "resumed")), answers());

        // setZoom takes cb2 and answers nothing. The text zoom is parsed from the string argument.
        call("nativeEvents", "setZoom", "150");
        assertEquals(150, webView.getSettings().getTextZoom());
        // Built directly rather than through the bridge, the plugin reports true for a known
        // action and false for an unknown one, and uses no callback id.
        assertTrue(new nativeEvents(activity, webView, "cbZ").execute("setZoom", new String[]{"120"}));
        assertFalse(new nativeEvents(activity, webView, "cbZ").execute("other", new String[0]));

        assertEquals(Collections.singletonList(success("cb3", "dettached")), call("nativeEvents", "dettachEvents"));

        // With no applink extra, getAppLink (cb4) waits. Once the intent gains one and the
        // activity resumes, the link goes to that same callback.
        assertEquals(Collections.emptyList(), call("nativeEvents", "getAppLink"));
        activity.setIntent(new Intent().putExtra("applink", "app://x/?a=1"));
        controller.pause().resume();
        assertEquals(Collections.singletonList(success("cb4", "app://x/?a=1")), answers());
    }

    @Test
    public void dataMigrationIsDeprecated() {
        assertEquals(Collections.singletonList(error("cb1", "deprecated, please remove this call")), call("dataMigration", "migrate"));
    }

    @Test
    public void visaSsoStartsScreenThatLoadsOnlyTheSamlForm() {
        // sendData answers OK at once and starts the screen through the application context, so
        // the intent is read from the application's shadow.
        assertEquals(Collections.singletonList(success("cb1", "OK")), call("VisaSSOPlugin", "sendData", SAML));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(BradescoLikeActivity.class.getName(), started.getComponent().getClassName());

        // The started intent carries the page, which the screen loads unchanged as inline data.
        BradescoLikeActivity screen = Robolectric.buildActivity(BradescoLikeActivity.class, started).setup().get();
        assertEquals(SAML, shadowOf(screen.webView).getLastLoadData().data);

        // A page whose form is not posted is refused, and the screen builds no web view at all.
        BradescoLikeActivity rejected = Robolectric.buildActivity(BradescoLikeActivity.class,
                new Intent().putExtra("pagecontent", SAML.replace("post", "get"))).setup().get();
        assertNull(rejected.webView);

        assertEquals(Collections.singletonList(error("cb2", "command not recognized")), call("VisaSSOPlugin", "other"));
    }

    @Test
    public void phoneCallsAtOnceOrAfterGrant() {
        // Without the permission, the call answers nothing and only requests CALL_PHONE.
        assertTrue(call("Phone", "call", "5511999").isEmpty());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Result code 0 is PERMISSION_GRANTED. Delivering it resumes the pending call, which dials
        // the number as a tel: URI.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent call = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5511999", call.getDataString());
    }

    @Test
    public void imeiAnswersAndroidIdAndRejectsOtherActions() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals(Collections.singletonList(success("cb1", "a1b2c3")), call("Imei", "get"));
        assertEquals(Collections.singletonList(error("cb2", "INVALID_ACTION")), call("Imei", "other"));
    }

    @Test
    public void cardIoScanResultAndCancelReachPage() throws Exception {
        assertEquals(Collections.singletonList(success("cb1", "Card Scanning is enabled")), call("CardIO", "canScan"));
        // The requireExpiry option becomes the card.io intent extra of the same name.
        call("CardIO", "scan", "{\"requireExpiry\":true}");
        Intent scan = nextStarted();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("io.card.payment.requireExpiry", false));

        // The number starts with 4, so card.io types it as VISA in the answer.
        CreditCard card = new CreditCard("4111111111111111", 12, 2030, "123", null, "ANA");
        shadowOf(activity).receiveResult(scan, CardIOActivity.RESULT_CARD_INFO, new Intent().putExtra("io.card.payment.scanResult", card));
        List<String> answer = answers();
        assertEquals(1, answer.size());
        JSONObject result = new JSONObject(text(answer.get(0)));
        assertEquals("4111111111111111", result.getString("cardNumber"));
        assertEquals("VISA", result.getString("cardType"));

        call("CardIO", "scan", "{}");
        // Cancelling the second scan answers an error to that scan's callback (cb3), not to the
        // first one's.
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList(error("cb3", "card scan cancelled")), answers());
    }

    @Test
    public void geoLocationAnswersFirstFixOrTimesOut() throws Exception {
        // The first request answers nothing and asks for location permission. After the grant,
        // getPermission answers OK to cb2.
        assertTrue(call("GeoLocation", "getLocation").isEmpty());
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(Collections.singletonList(success("cb2", "OK")), call("GeoLocation", "getPermission"));

        // The simulated fix answers cb3 with a JSON of latitude and longitude. Only the prefix is
        // checked, since further fields follow.
        call("GeoLocation", "getLocation");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5);
        fix.setLongitude(-46.6);
        fix.setTime(1000);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        List<String> answer = answers();
        assertEquals(1, answer.size());
        assertTrue(answer.get(0), answer.get(0).startsWith("webPlugins.executeSuccessCallBack('cb3','{ \"latitude\": -23.5, \"longitude\": -46.6,"));

        // With no fix, the request fails with ERROR within the 3.5-second wait, so its timeout is
        // shorter than that.
        call("GeoLocation", "getLocation");
        Thread.sleep(3500);
        assertEquals(Collections.singletonList(error("cb4", "ERROR")), answers());
    }

    @Test
    public void jalleLorRefusesEmptyTokenAndDueRationale() throws Exception {
        // While a camera rationale is due, setToken is refused with errorCode 1 before the token
        // matters.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        List<String> denied = call("jalleLor", "setToken", "t0k");
        assertEquals(1, denied.size());
        assertTrue(denied.get(0), denied.get(0).contains("\"errorCode\" : 1"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the camera granted, an empty token is refused with errorCode 9.
        List<String> empty = call("jalleLor", "setToken", "");
        assertEquals(1, empty.size());
        assertTrue(empty.get(0), empty.get(0).contains("\"errorCode\" : 9"));

        // the SDK's texts stay inside the answer's JSON strings
        assertEquals(1, call("jalleLor", "setToken", "t0k").size());
        // A listener on the same plugin manager reports SDK results to the page. Quotes, a
        // backslash and a newline in the texts must survive the trip.
        JalleLorResultListener listener = new JalleLorResultListener(activity.pluginManager);
        listener.onError(new JalleLorException("say \"hi\"", "a\\b\nc"));
        // Turning each doubled backslash back into one undoes the answer script's extra escaping;
        // the JSON then parses to the SDK's original texts.
        JSONObject error = new JSONObject(text(answers().get(0)).replace("\\\\", "\\"));
        assertEquals("say \"hi\"", error.getString("messageError"));
        assertEquals("a\\b\nc", error.getString("messageDescription"));
        listener.onFailure(new JalleLor.FailureResult("r\"", "d"));
        assertEquals("r\"", new JSONObject(text(answers().get(0)).replace("\\\\", "\\")).getString("messageError"));
    }

    @Test
    public void inAppBrowserGoesBackThenClosesAndTellsPage() {
        // The page opens in a dialog whose content view's first child is the browser's WebView.
        call("inAppBrowser", "open", "https://example.org/a");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView browser = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org/a", shadowOf(browser).getLastLoadedUrl());
        shadowOf(browser).setCanGoBack(true);
        // Back with history goes back inside the dialog and keeps it open. Back with none
        // dismisses it and sends an exit event to the open call's callback.
        dialog.onBackPressed();
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        shadowOf(browser).setCanGoBack(false);
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList(success("cb1", "{\"type\":\"exit\"}")), answers());

        // A second browser is opened so that close can be checked: it dismisses the latest dialog
        // from the page side.
        call("inAppBrowser", "open", "https://example.org/b");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        call("inAppBrowser", "close");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
