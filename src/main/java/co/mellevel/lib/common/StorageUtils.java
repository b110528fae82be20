package co.mellevel.lib.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The storage of earlier app versions: the "storage.prefs" preferences and files in the app's
 * files directory.
 */
public class StorageUtils {
    public static SharedPreferences getPreferences(Context context) {
        // The file name must match the preferences file of earlier versions, or their values are
        // not found.
        return context.getSharedPreferences("storage.prefs", Context.MODE_PRIVATE);
    }

    public static String getFilePath(Context context, String fileName) {
        // Only builds the path. The file is not created or checked.
        return new File(context.getFilesDir(), fileName).getPath();
    }

    /** No key is held, so encrypted storage stays unread. */
    public static byte[] getEncryptionKey(Context context) {
        return null;
    }

    /** A stored string value; null when absent. */
    public static String readValue(Context context, String key) {
        // A value stored under key with a type other than string makes getString throw
        // ClassCastException.
        return getPreferences(context).getString(key, null);
    }
}
