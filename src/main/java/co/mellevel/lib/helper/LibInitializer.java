package co.mellevel.lib.helper;

import android.content.Context;

import co.mellevel.lib.account.AccountManager;

/**
 * Prepares the library's state for code that runs without the app's start-up, such as a
 * background task.
 */
public class LibInitializer {
    /** Loads the stored user when none is in memory yet. */
    public static void init(Context context) {
        if (AccountManager.currentUser == null) {
            AccountManager.currentUser = AccountManager.loadUser(context);
        }
    }
}
