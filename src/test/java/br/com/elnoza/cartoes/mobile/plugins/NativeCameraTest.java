/*
 * Tests the nativeCamera plugin's capture flow: a page call starts an image-capture intent,
 * cameraTakes plays the camera app by writing a red picture to the requested output and answering
 * RESULT_OK, and the page's answer is a base64 JPEG in the success script. Camera permission is
 * granted before each test, so every capture starts at once. Cancellation, bad options, the choice
 * of output file, the size helpers and a capture that outlives a recreated activity are covered
 * too.
 */
package br.com.elnoza.cartoes.mobile.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import br.com.elnoza.cartoes.PageTest;

import java.io.File;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class NativeCameraTest extends PageTest {

    /**
     * Quality 80, a 64 x 64 target, encoding type 0 and orientation correction on.
     */
    private static final String OPTIONS = "{\"mQuality\":\"80\",\"targetWidth\":\"64\",\"targetHeight\":\"64\",\"encodingType\":\"0\",\"correctOrientation\":\"true\"}";

    @Before
    public void grantCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The camera app's part: writes a picture where the app asked and answers RESULT_OK. */
    private void cameraTakes(Intent capture, int width, int height) throws Exception {
        cameraTakes(capture, width, height, ExifInterface.ORIENTATION_NORMAL);
    }

    private void cameraTakes(Intent capture, int width, int height, int orientation) throws Exception {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent must let the camera app write to its output URI.
        assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The EXIF orientation tag goes into .Pic.jpg in the external cache directory, the file
        // named in the JPEG case of the output-file test.
        ExifInterface exif = new ExifInterface(new File(activity.getExternalCacheDir(), ".Pic.jpg").getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        // The small 8 x 4 bitmap in the data extra does not set the answer's size; the checks
        // below follow the 200 x 100 picture written to the output.
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, result);
    }

    private static Bitmap decodeAnswer(String script) {
        byte[] jpeg = Base64.decode(text(script), Base64.NO_WRAP);
        // Every JPEG starts with the bytes FF D8, which is also why the base64 text begins with
        // /9j/.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void takePictureAnswersScaledBase64Jpeg() throws Exception {
        assertEquals(Collections.emptyList(), call("nativeCamera", "takePicture", OPTIONS));
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        cameraTakes(capture, 200, 100);
        List<String> answer = answers();
        assertEquals(1, answer.size());
        assertTrue(answer.get(0), answer.get(0).startsWith("webPlugins.executeSuccessCallBack('cb1','/9j/"));
        Bitmap image = decodeAnswer(answer.get(0));
        // 200 x 100 fitted into 64 x 64 keeps its 2:1 shape, giving 64 x 32.
        assertEquals(64, image.getWidth());
        assertEquals(32, image.getHeight());

        // a picture the camera tagged as turned a quarter comes back upright
        call("nativeCamera", "takePicture", OPTIONS);
        // The quarter-turn tag swaps the sides, so the answer is 32 x 64.
        cameraTakes(shadowOf(activity).getNextStartedActivity(), 200, 100, ExifInterface.ORIENTATION_ROTATE_90);
        Bitmap upright = decodeAnswer(answers().get(0));
        assertEquals(32, upright.getWidth());
        assertEquals(64, upright.getHeight());
    }

    @Test
    public void cancelledCaptureAndBadOptionsAnswerErrors() {
        call("nativeCamera", "takePicture", OPTIONS);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A cancelled capture answers the error "Camera cancelled." on cb1.
        assertEquals(Collections.singletonList(error("cb1", "Camera cancelled.")), answers());

        List<String> bad = call("nativeCamera", "takePicture", "{\"targetWidth\":\"wide\"}");
        assertEquals(1, bad.size());
        // A width that is not a number answers an error whose message follows " ### ".
        assertTrue(bad.get(0), bad.get(0).endsWith(" ### For input string: \"wide\"')"));
    }

    @Test
    public void fullQualityPngWithoutScalingIsTakenAsJpeg() {
        // With quality 100, encoding type 1 still gets a .Pic.jpg output; with quality 90 it gets
        // .Pic.png.
        call("nativeCamera", "takePicture", "{\"mQuality\":\"100\",\"encodingType\":\"1\",\"correctOrientation\":\"false\"}");
        Uri output = shadowOf(activity).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString(), output.toString().endsWith(".Pic.jpg"));
        call("nativeCamera", "takePicture", "{\"mQuality\":\"90\",\"encodingType\":\"1\",\"correctOrientation\":\"false\"}");
        output = shadowOf(activity).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString(), output.toString().endsWith(".Pic.png"));
    }

    @Test
    public void sampleSizeAndAspectRatioFitTheTarget() throws Exception {
        // 4000 x 3000 into 1000 x 750 gives a sample size of 4, while a 100 x 50 image already
        // smaller than the target gives 0.
        assertEquals(4, nativeCamera.calculateSampleSize(4000, 3000, 1000, 750));
        assertEquals(0, nativeCamera.calculateSampleSize(100, 50, 1000, 750));
        nativeCamera camera = new nativeCamera(activity, webView, "cb");
        // execute stores the target sizes on this instance, and calculateAspectRatio reads them.
        camera.execute("takePicture", new String[]{"{\"targetWidth\":\"1000\",\"targetHeight\":\"1000\"}"});
        // Fitting into 1000 x 1000 gives 1000 x 750 for landscape and 750 x 1000 for portrait.
        assertArrayEquals(new int[]{1000, 750}, camera.calculateAspectRatio(4000, 3000));
        assertArrayEquals(new int[]{750, 1000}, camera.calculateAspectRatio(3000, 4000));
        camera.execute("takePicture", new String[]{"{\"targetWidth\":\"1000\"}"});
        // With only a width set, the height follows the ratio: 2000 x 1000 gives 1000 x 500.
        assertArrayEquals(new int[]{1000, 500}, camera.calculateAspectRatio(2000, 1000));
    }

    @Test
    public void captureSurvivesActivityRecreation() throws Exception {
        call("nativeCamera", "takePicture", OPTIONS);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        // The activity is recreated between the capture request and its result; answers() drains
        // whatever the new activity sends at startup.
        controller.recreate();
        activity = controller.get();
        answers();
        // A 100 x 200 picture still answers once after recreation, fitted to 32 x 64.
        cameraTakes(capture, 100, 200);
        List<String> answer = answers();
        assertEquals(1, answer.size());
        Bitmap image = decodeAnswer(answer.get(0));
        assertEquals(32, image.getWidth());
        assertEquals(64, image.getHeight());
    }
}
