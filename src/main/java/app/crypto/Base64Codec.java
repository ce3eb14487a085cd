/*
 * Wraps the platform Base64 codec: encoding emits no line breaks, while decoding uses the default,
 * lenient flags.
 */
package app.crypto;

import android.util.Base64;

public final class Base64Codec {

    private Base64Codec() {
    }

    /** Standard Base64 on one line. */
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
