package co.mellevel.lib.helper;

import android.content.Context;
import android.os.Build;

import co.mellevel.lib.stat.util.StatUtils;

/**
 * Device facts for API requests.
 */
public class DeviceHelper {
    /** For example "com.vpn.hub/1.0.3 (Android 14; Pixel 8)". */
    public static String getUserAgent(Context context) {
        return context.getPackageName() + "/" + StatUtils.getAppVersion(context)
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
