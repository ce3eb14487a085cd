/*
 * loadFile must run before readAttributes, which stores the orientation tag and falls back to
 * ORIENTATION_UNDEFINED when the tag is missing.
 */
package app.media;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads the Exif data of an image file.
 */
public class ExifReader {

    private ExifInterface exif;
    private int orientation;

    public void loadFile(String path) throws IOException {
        exif = new ExifInterface(path);
    }

    public void readAttributes() {
        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
    }
}
