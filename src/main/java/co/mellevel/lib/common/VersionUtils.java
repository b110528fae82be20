package co.mellevel.lib.common;

import android.content.Context;

/**
 * Version facts kept by earlier app versions.
 */
public class VersionUtils {
    /** The version code the app last ran with, as stored in the legacy storage; 0 when none. */
    public static int getLastVersionCode(Context context) {
        // 0 also covers installs where earlier versions never stored a code.
        return StorageUtils.getPreferences(context).getInt("last_version_code", 0);
    }
}
