/*
 * Drives the app's other screens and its push service the way the system and the hardware would:
 * deep-link intents resolved through the manifest, the QR and card screens fed fake camera frames,
 * and push messages handed to the messaging service. openPreview fires the surface callbacks
 * first, then frames are pushed through Robolectric's camera shadow to a camera found by
 * reflection through field. Answers to the page still arrive as PageTest's recorded scripts, with
 * callback ids counting from cb1 in each test.
 */
package br.com.elnoza.cartoes.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import br.com.elnoza.cartoes.MainActivity;
import br.com.elnoza.cartoes.PageTest;
import br.com.elnoza.cartoes.R;
import br.com.elnoza.cartoes.push.FCMMessagingService;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.google.mlkit.vision.text.TextRecognizer;

public class ScreensTest extends PageTest {

    /**
     * getDeclaredField looks only at the owner's own class, so a field declared in a superclass
     * throws NoSuchFieldException here.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The phone's part: the surface appears and the camera shows a frame. */
    private static void openPreview(SurfaceView surface) {
        // Calls surfaceCreated on every registered callback, standing in for the system creating
        // the surface.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /**
     * Builds an NV21 frame of width * height luma bytes followed by half as many chroma bytes; for
     * 640 x 480 that is 307200 + 153600 = 460800 bytes.
     */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the frame carries no colour; the luma bytes are overwritten
        // below.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark QR modules become luma 0 and light ones 255.
                nv21[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    /** A link opened from elsewhere: the system resolves it by the manifest's filters. */
    private Intent deepLink(String link) {
        // With a null link the intent has no data, so the manifest resolution check is skipped.
        Intent view = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        if (link != null) {
            ResolveInfo target = activity.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
            assertEquals(DeeplinkActivity.class.getName(), target.activityInfo.name);
        }
        Activity screen = Robolectric.buildActivity(DeeplinkActivity.class, view).setup().get();
        // DeeplinkActivity finishes itself during setup, and the intent it started is what this
        // returns.
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void deepLinksStartMainActivityWithTheLink() {
        Intent handoff = deepLink("https://portal.example/?handoffId=1:2");
        assertEquals(MainActivity.class.getName(), handoff.getComponent().getClassName());
        // A handoff link comes back with its colon dropped and starts MainActivity in a new,
        // cleared task.
        assertEquals("https://portal.example/?handoffId=12", handoff.getStringExtra("applink"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, handoff.getFlags());

        Intent plain = deepLink("https://portal.example/fatura?mes=05");
        // A plain link likewise loses its colon but brings an existing MainActivity to the front
        // instead.
        assertEquals("https//portal.example/fatura?mes=05", plain.getStringExtra("applink"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, plain.getFlags());

        Intent none = deepLink(null);
        assertNull(none.getStringExtra("applink"));
        // Without a link there is no applink extra and no flags are set.
        assertEquals(0, none.getFlags());
    }

    @Test
    public void barcodeScannerReturnsScannedQrToPage() throws Exception {
        // The scan intent is used both to build the QR screen and, later, to hand its result back
        // to MainActivity.
        call("BarcodeScanner", "scan");
        Intent scan = shadowOf(activity).getNextStartedActivity();
        ActivityController<QRCodeActivity> screen = Robolectric.buildActivity(QRCodeActivity.class, scan).setup();
        QRCodeActivity qr = screen.get();
        openPreview(qr.findViewById(R.id.surfaceView));
        // The camera sits two levels down: in the screen's cameraSource, then in that source's
        // camera field.
        Camera camera = (Camera) field(field(qr, "cameraSource"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // The first frame, "x", is shown in textCaptured while the screen stays open; the second,
        // "hello", finishes it with RESULT_OK.
        shadowOf(camera).invokePreviewCallback(qrFrame("x", size.width, size.height));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("x", ((TextView) qr.findViewById(R.id.textCaptured)).getText().toString());
        assertFalse(qr.isFinishing());

        shadowOf(camera).invokePreviewCallback(qrFrame("hello", size.width, size.height));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(qr.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        // The result is handed to MainActivity by hand, after which the page receives "hello" on
        // cb1.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(qr).getResultIntent());
        assertEquals(Collections.singletonList(success("cb1", "hello")), answers());
    }

    @Test
    public void qrScreenKeepsOneSourceAcrossReturnsAndReleasesItAtTheEnd() throws Exception {
        ActivityController<QRCodeActivity> screen = Robolectric.buildActivity(QRCodeActivity.class).setup();
        SurfaceView surface = screen.get().findViewById(R.id.surfaceView);
        openPreview(surface);
        Object source = field(screen.get(), "cameraSource");
        // A whole pause, stop, restart and resume cycle must neither add a second surface callback
        // nor replace the camera source.
        screen.pause().stop().restart().start().resume();
        assertEquals(1, shadowOf(surface).getFakeSurfaceHolder().getCallbacks().size());
        assertSame(source, field(screen.get(), "cameraSource"));
        screen.get().finish();
        screen.pause().stop().destroy();
        // After finish and destroy, the source's camera field is null.
        assertNull(field(source, "camera"));
    }

    @Test
    public void qrInfoButtonShowsDialog() {
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        qr.findViewById(R.id.imageButtonInfo).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Onde usar", ((TextView) dialog.findViewById(R.id.tv_section3)).getText().toString());
    }

    private CardIOActivity cardScreenSeeing(String text) throws Exception {
        // seeText sets what the recognizer reports for the next frames; it is static, so the test
        // resets it at its end.
        TextRecognizer.seeText(text);
        CardIOActivity screen = Robolectric.buildActivity(CardIOActivity.class).setup().get();
        openPreview(screen.findViewById(R.id.camera_surface));
        // The frame's bytes do not matter because the recognized text is already set; idling 700
        // ms lets delayed main-looper work run.
        shadowOf((Camera) field(screen, "camera")).invokePreviewCallback(new byte[64]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return screen;
    }

    @Test
    public void cardScreenReturnsRecognizedCardNumber() throws Exception {
        // The recognized text has "4i11", and the number returned reads "4111", so the i is taken
        // as a 1.
        CardIOActivity screen = cardScreenSeeing("VALIDO ATE 12/30 4i11 1111 1111 1111");
        assertTrue(screen.isFinishing());
        assertEquals("4111 1111 1111 1111", shadowOf(screen).getResultIntent().getStringExtra("scanResult"));
        assertEquals("4111 1111 1111 1111", ((TextView) screen.findViewById(R.id.card_info)).getText().toString());

        CardIOActivity nothing = cardScreenSeeing("NOME DO CLIENTE");
        // Text with no card number leaves the screen open.
        assertFalse(nothing.isFinishing());
        TextRecognizer.seeText("");
    }

    private Notification push(Intent message) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes the one-notification check count only this message's notification.
        manager.cancelAll();
        Robolectric.buildService(FCMMessagingService.class, message).create().startCommand(0, 1);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void pushShowsNotificationStoresContentAndOpensApp() {
        Notification shown = push(new Intent()
                .putExtra("gcm.notification.title", "Fatura")
                .putExtra("gcm.notification.body", "Sua fatura fechou")
                .putExtra("extra_data", "{\"custumerName\":\"Ana\"}"));
        assertEquals("Fatura", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sua fatura fechou", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The first getPushBackground hands the page the stored extra_data; the second finds
        // nothing, so the content is served once.
        assertEquals(Collections.singletonList(success("cb1", "{\"custumerName\":\"Ana\"}")), call("PushPlugin", "getPushBackground"));
        assertEquals(Collections.singletonList(success("cb2", "Push Not Found")), call("PushPlugin", "getPushBackground"));

        Notification untitled = push(new Intent().putExtra("gcm.notification.body", "Olá"));
        // A message with a body but no title gets the app's default title.
        assertEquals("Acme Pay", untitled.extras.getString(Notification.EXTRA_TITLE));
    }
}
