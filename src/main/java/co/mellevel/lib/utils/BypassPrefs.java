/*
 * Keeps the package names excluded from the VPN as one string set in the "vpn_share_preference"
 * file, copying the set on both read and write.
 */
package co.mellevel.lib.utils;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Packages of the apps that bypass the VPN.
 */
public class BypassPrefs {
    private static final String PREFS = "vpn_share_preference";
    private static final String KEY = "bypass_packages";

    /**
     * A mutable copy of the saved set.
     */
    public static Set<String> getBypassPackages(Context context) {
        // The copy matters: the set returned by getStringSet must not be modified. An empty set
        // stands in when nothing is saved.
        return new HashSet<>(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(KEY, Collections.<String>emptySet()));
    }

    public static void saveBypassPackages(Context context, Set<String> packages) {
        // Copying keeps later changes to the caller's set out of the stored value; apply writes in
        // the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet(KEY, new HashSet<>(packages)).apply();
    }
}
