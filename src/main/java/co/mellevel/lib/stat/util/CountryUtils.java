package co.mellevel.lib.stat.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The user's country.
 */
public class CountryUtils {
    /** Same as {@link #getCountryCode}. */
    public static String getCountry(Context context) {
        return getCountryCode(context);
    }

    /**
     * The upper-case ISO code of the SIM's country, else the network's, else the locale's; "??"
     * when none is known.
     */
    public static String getCountryCode(Context context) {
        String country = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
            // An empty SIM country falls back to the network's.
            if (TextUtils.isEmpty(country)) {
                country = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Example: "us" gives "US"; Locale.US keeps the upper-casing the same under any default
        // locale.
        return TextUtils.isEmpty(country) ? "??" : country.toUpperCase(Locale.US);
    }
}
