package app.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

final class IoUtils {

    /** The one charset LineReader reads: '\n' is a single byte in it. */
    static final Charset SUPPORTED_CHARSET = StandardCharsets.US_ASCII;

    private IoUtils() {
    }
}
