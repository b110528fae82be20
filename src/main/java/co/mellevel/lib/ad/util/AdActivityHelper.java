package co.mellevel.lib.ad.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * Helps with the full-screen activities that ad SDKs open in this app.
 */
public class AdActivityHelper {
    /**
     * These are matched as prefixes of class names. The trailing dot limits them to these packages
     * and their subpackages.
     */
    private static final String[] AD_PACKAGES = {"com.facebook.ads.", "com.google.android.gms.ads."};

    /**
     * Closes the app's tasks that an ad SDK's activity started (for example one left behind by
     * an ad click), so the user is back on the app's own screens.
     */
    public static void finishAdActivity(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Without the activity service there is nothing to close.
        if (manager == null) {
            return;
        }
        // getAppTasks lists only this app's own tasks.
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            try {
                // Tasks whose base intent names no component are left open.
                ComponentName base = task.getTaskInfo().baseIntent.getComponent();
                if (base != null && isAdActivity(base.getClassName())) {
                    task.finishAndRemoveTask();
                }
            } catch (IllegalArgumentException e) {
                // The task is already gone.
            }
        }
    }

    private static boolean isAdActivity(String className) {
        for (String prefix : AD_PACKAGES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
