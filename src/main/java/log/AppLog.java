package log;

import android.util.Log;

/**
 * The app's logging wrapper: debug lines to the Android log.
 */
public class AppLog {

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
