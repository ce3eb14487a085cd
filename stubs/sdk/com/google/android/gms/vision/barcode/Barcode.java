// Stand-in for Play services' vision Barcode: a detected code's format and text.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int QR_CODE = 256;

    public final int format;
    public final String displayValue;

    Barcode(int format, String displayValue) {
        this.format = format;
        this.displayValue = displayValue;
    }
}
