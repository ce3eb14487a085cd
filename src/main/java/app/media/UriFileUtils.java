package app.media;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Opens and describes images given as content:// or file:// Uris or as plain paths.
 */
public class UriFileUtils {

    private static final String FILE_PREFIX = "file://";

    public static String stripFilePrefix(String uriOrPath) {
        return uriOrPath.startsWith(FILE_PREFIX) ? uriOrPath.substring(FILE_PREFIX.length()) : uriOrPath;
    }

    public static InputStream openUriStream(String uriOrPath, Context context) throws IOException {
        if (uriOrPath.startsWith("content:")) {
            return context.getContentResolver().openInputStream(Uri.parse(uriOrPath));
        }
        return new FileInputStream(stripFilePrefix(uriOrPath));
    }

    public static String getMimeType(String uriOrPath, Context context) {
        if (uriOrPath.startsWith("content:")) {
            return context.getContentResolver().getType(Uri.parse(uriOrPath));
        }
        // Lowercasing lets "A.JPG" map like "a.jpg"; an unknown or missing extension gives a null
        // type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uriOrPath).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
