package co.mellevel.lib.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.utils.VpnActionNames;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Holds the signed-in user. The record lives in memory as {@link #currentUser} and is kept as
 * JSON in the "account.prefs" preferences.
 */
public class AccountManager {
    private static final String PREFS = "account.prefs";
    private static final String KEY_USER = "user_info";

    /** The user in memory; null until loaded from storage or authorized. */
    public static volatile UserInfo currentUser;

    /** True while the current user's subscription has not expired. */
    public static boolean isVip() {
        // Read once, so a concurrent save cannot swap the user between the null check and isVip.
        UserInfo user = currentUser;
        return user != null && user.isVip();
    }

    /** True when the stored record, not just the one in memory, holds an unexpired subscription. */
    public static boolean isVipValid(Context context) {
        UserInfo stored = loadUser(context);
        // Both the user in memory and the stored user must be VIP; either one alone gives false.
        return isVip() && stored != null && stored.isVip();
    }

    /** Reads the stored user; null when none was saved or the record cannot be read. */
    public static UserInfo loadUser(Context context) {
        String json = prefs(context).getString(KEY_USER, null);
        // Nothing has been saved yet.
        if (json == null) return null;
        try {
            return new Gson().fromJson(json, UserInfo.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Makes the user the current one and stores it. With notify, the STEP_REFRESH_USER_INFO step
     * is broadcast so open screens refresh their VIP state. Saves of concurrent threads (the
     * app's init task, the server update) run one after another.
     */
    public static synchronized void saveUser(Context context, UserInfo user, boolean notify) {
        // stored first: a concurrent loadUser (the app's init task) must not read an older record
        // after the new user is current
        prefs(context).edit().putString(KEY_USER, new Gson().toJson(user)).apply();
        currentUser = user;
        if (notify) {
            Intent intent = new Intent(VpnActionNames.getStepAction(context));
            intent.putExtra("step", STEP.STEP_REFRESH_USER_INFO);
            context.sendBroadcast(intent);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
