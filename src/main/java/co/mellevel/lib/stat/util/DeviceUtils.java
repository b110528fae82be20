package co.mellevel.lib.stat.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Device and install facts for analytics.
 */
public class DeviceUtils {
    /**
     * The SIM's country code in upper case, such as "US"; "??" when there is no SIM country
     * (never empty, so it matches no country list).
     */
    public static String getSimCountry(Context context) {
        String country = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
        }
        // Example: "gb" gives "GB"; a null or empty SIM country gives "??".
        return TextUtils.isEmpty(country) ? "??" : country.toUpperCase(Locale.US);
    }

    /** The installed version code; 0 when unknown. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The subscriber id; null when it is not readable (no SIM or no permission). */
    public static String getImsi(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without the phone-state permission this can throw; the catch turns that into null.
            return tm == null ? null : tm.getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }
}
