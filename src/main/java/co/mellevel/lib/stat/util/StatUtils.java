package co.mellevel.lib.stat.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * Values sent along with analytics events.
 */
public class StatUtils {
    public static String getCountry(Context context) {
        return CountryUtils.getCountry(context);
    }

    /** The installed version name; "unknown" when it cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            // A null versionName is passed on as null, not as "unknown".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /** "wifi", "mobile" (and so on, the type's name in lower case), or "none" when offline. */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No connectivity service, no active network, or a network that is not connected all count
        // as "none".
        if (info == null || !info.isConnected() || info.getTypeName() == null) return "none";
        // Example: "WIFI" gives "wifi".
        return info.getTypeName().toLowerCase(Locale.US);
    }
}
