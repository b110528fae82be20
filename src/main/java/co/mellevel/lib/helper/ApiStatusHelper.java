package co.mellevel.lib.helper;

import android.content.Context;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.net.ApiStatus;

/**
 * Health of the VPN API, from the outcome of the last API call.
 */
public class ApiStatusHelper {
    private static final String PREFS = "vpn_share_preference";

    /**
     * NORMAL unless the last API call got no answer; then WARNING when a user is authorized
     * (orders can still be verified later), else ERROR.
     */
    public static ApiStatus getApiStatus(Context context) {
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("api_failed", false)) {
            return ApiStatus.NORMAL;
        }
        return AccountManager.currentUser != null ? ApiStatus.WARNING : ApiStatus.ERROR;
    }

    public static void setLastCallFailed(Context context, boolean failed) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("api_failed", failed).apply();
    }
}
