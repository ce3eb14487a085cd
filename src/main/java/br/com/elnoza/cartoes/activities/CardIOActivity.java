/*
 * Scans a payment card with the legacy Camera API and ML Kit text recognition, and returns the
 * first card-like number to the caller. A callback on the preview surface opens the camera when
 * the surface exists and releases it when the surface goes away. The processingFrame flag
 * throttles frames: one frame at a time is held for 700 ms on the main handler, then recognized.
 * Recognized text is normalized and searched; a match is shown on screen and sent back as the
 * "scanResult" extra with RESULT_OK before the activity finishes.
 */
package br.com.elnoza.cartoes.activities;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import br.com.elnoza.cartoes.R;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardIOActivity extends AppCompatActivity {

    private Camera camera;
    private ImageButton closeButton;
    private SurfaceView previewSurface;
    private TextView cardInfoView;
    private SurfaceHolder surfaceHolder;
    /**
     * Bound to the main looper, so the delayed frame work always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long frameDelayMs = 700; // fixed 700ms delay
    /**
     * Set when a frame is queued and cleared right after recognizeFrame starts the recognition
     * task, not when it completes. Frames arriving in between are dropped, but several
     * recognitions can still be in flight at once.
     */
    private boolean processingFrame = false;

    /**
     * Returns the first substring matching one of four digit layouts, with its spaces or hyphens
     * kept, or "" when nothing matches. Example: "4111 1111 1111 1111" comes back unchanged. \b at
     * both ends rejects numbers glued to letters or further digits, so a run of 17 digits yields
     * no match.
     */
    private String findCardNumber(@NonNull Text result) {
        String text = result.getText();
        text = normalizeOcrText(text);

        // Three 16-digit layouts in 4-4-4-4 groups and one 15-digit layout in 4-6-5 groups, each
        // gap holding at most one space or hyphen. Example: "5500-0000-0000-0004" fits the second
        // alternative: 5, then 5 from [0-5], two more digits, then three hyphen-led groups of
        // four.
        String regex =
                "\\b(?:" +
                        "(?<Visa>4[0-9]{3}(?:\\s|-)?[0-9]{4}(?:\\s|-)?[0-9]{4}(?:\\s|-)?[0-9]{4})|" +
                        "(?<Mastercard>5[0-5][0-9]{2}(?:\\s|-)?[0-9]{4}(?:\\s|-)?[0-9]{4}(?:\\s|-)?[0-9]{4})|" +
                        "(?<Elo>6(?:011|[5-6][0-9]{2})(?:\\s|-)?[0-9]{4}(?:\\s|-)?[0-9]{4}(?:\\s|-)?[0-9]{4})|" +
                        "(?<Amex>3[47][0-9]{2}(?:\\s|-)?[0-9]{6}(?:\\s|-)?[0-9]{5})" +
                        ")\\b";

        Matcher matcher = Pattern.compile(regex).matcher(text);

        if (matcher.find()) {
            String cardNumber = matcher.group();
            // update UI
            runOnUiThread(() -> showCardNumber(cardNumber));

            return cardNumber;
        }

        return "";
    }

    // transform the recognized text to be used in the regex
    private static String normalizeOcrText(String text) {
        // Rewrites the whole text, case-sensitively: only lowercase b, i, t and uppercase O
        // change, so "4ii1 O000" becomes "4111 0000".
        return text.replace('b', '6')
                .replace('i', '1')
                .replace('t', '4')
                .replace('O', '0');
    }

    private void showCardNumber(String cardNumber) {
        cardInfoView.setText(cardNumber);
    }

    private void recognizeFrame(byte[] data) {
        // camera is null once releaseCamera has run, which covers frames queued just before
        // release; tiny buffers under 10 bytes are skipped.
        if (camera == null || data == null || data.length < 10) return;

        Camera.Size size = camera.getParameters().getPreviewSize();
        // The buffer is read as NV21, the legacy camera's default preview format since none is
        // set, rotated 90 to match the portrait display set in openCamera.
        InputImage image = InputImage.fromByteArray(data, size.width, size.height, 90, ImageFormat.NV21);

        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(image)
                .addOnSuccessListener(new OnSuccessListener<Text>() {
                    @Override
                    public void onSuccess(@NonNull Text result) {
                        String cardNumber = findCardNumber(result);
                        // if a card number was found, return it as the result
                        if (cardNumber.length() > 1) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("scanResult", cardNumber);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("TextRecognition", "Error processing image", e);
                    }
                });
    }

    private void enableContinuousFocus(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous-picture focus is set only when the device lists it; otherwise no parameters
        // are written.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(params);
        }
    }

    private void setupSurfaceCallback() {
        surfaceHolder = previewSurface.getHolder();
        // The camera's lifetime follows the surface, so each new surface gets a freshly opened
        // camera.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                openCamera();
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                releaseCamera();
            }
        });
    }

    private void openCamera() {
        try {
            // With no argument, open() takes the first back-facing camera.
            camera = Camera.open();
            enableContinuousFocus(camera);
            camera.setPreviewDisplay(surfaceHolder);
            camera.setDisplayOrientation(90);

            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The posted runnable keeps this frame's array and reads it 700 ms later.
                    if (!processingFrame) {
                        processingFrame = true;
                        handler.postDelayed(() -> {
                            recognizeFrame(data);
                            processingFrame = false;
                        }, frameDelayMs);
                    }
                }
            });

            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // No back camera gives a null camera; a busy or refused one throws.
            Log.e("CameraPreview", "Error starting camera preview", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // Stopping and clearing the callback before release ends frame delivery. Nulling the
            // field makes a second call, surfaceDestroyed then onDestroy, a no-op.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardio);

        previewSurface = findViewById(R.id.camera_surface);
        cardInfoView = findViewById(R.id.card_info);

        closeButton = findViewById(R.id.close_button);
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // The camera is not opened here but when the surface is created.
        setupSurfaceCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releaseCamera is a no-op if surfaceDestroyed already released the camera.
        releaseCamera();
    }
}
