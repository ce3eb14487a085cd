// Stand-in for ML Kit's InputImage: a camera frame with its size, rotation and format.
package com.google.mlkit.vision.common;

public class InputImage {

    public final byte[] data;
    public final int width;
    public final int height;
    public final int rotation;
    public final int format;

    private InputImage(byte[] data, int width, int height, int rotation, int format) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.format = format;
    }

    public static InputImage fromByteArray(byte[] data, int width, int height, int rotation, int format) {
        return new InputImage(data, width, height, rotation, format);
    }
}
