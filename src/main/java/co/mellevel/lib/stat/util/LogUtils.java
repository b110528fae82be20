/*
 * Static wrappers that pass tag, message and throwable straight to android.util.Log at debug and
 * error level.
 */
package co.mellevel.lib.stat.util;

import android.util.Log;

/**
 * Logging through android.util.Log.
 */
public class LogUtils {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
