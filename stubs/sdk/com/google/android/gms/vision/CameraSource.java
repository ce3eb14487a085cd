// Stand-in for Play services' vision CameraSource: runs the camera preview on a surface and hands
// each preview frame to the detector.
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    private final Detector<?> detector;
    private final int width;
    private final int height;
    private final boolean autoFocus;
    private Camera camera;

    private CameraSource(Builder builder) {
        this.detector = builder.detector;
        this.width = builder.width;
        this.height = builder.height;
        this.autoFocus = builder.autoFocus;
    }

    public static class Builder {
        private final Detector<?> detector;
        private int width = 1024;
        private int height = 768;
        private boolean autoFocus;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            this.autoFocus = enabled;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        camera = Camera.open();
        if (camera == null) {
            throw new IOException("No camera");
        }
        Camera.Parameters parameters = camera.getParameters();
        // The requested size is set exactly, whereas Play services picks the closest supported
        // preview size.
        parameters.setPreviewSize(width, height);
        if (autoFocus) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        camera.setPreviewDisplay(holder);
        // Frames are detected on the camera's callback thread, whereas Play services detects on
        // its own thread and drops frames while busy.
        camera.setPreviewCallback((data, cam) -> {
            Camera.Size size = cam.getParameters().getPreviewSize();
            detector.receiveFrame(data, size.width, size.height);
        });
        camera.startPreview();
        return this;
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
        detector.release();
    }
}
