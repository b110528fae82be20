package co.mellevel.lib.prefs;

import android.content.Context;

/**
 * The library's own preferences ("lib.prefs").
 */
public class LibPrefs {
    /** Whether the user may still be asked to rate the app. */
    public static void setRateFlag(Context context, boolean flag) {
        // apply() writes to disk in the background; a later read in this process already sees the
        // new value.
        context.getSharedPreferences("lib.prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("rate_flag", flag)
                .apply();
    }
}
