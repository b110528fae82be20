package co.mellevel.lib.feedback.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import co.mellevel.lib.stat.config.RemoteConfigStore;
import co.mellevel.lib.stat.util.StatUtils;

import java.util.Locale;

/**
 * Config values, the device summary for feedback and the soft keyboard.
 */
public class AppInfoUtils {

    /**
     * The config value for the key, or null when the config does not hold it.
     */
    public static String getConfigString(Context context, String key) {
        return RemoteConfigStore.getString(key);
    }

    /**
     * The user, app and device summary placed in feedback.
     */
    public static String getAppInfo(Context context, int userId) {
        String content = "--------------------------\n";
        content += "user_id: " + userId + "\n";
        content += "country: " + StatUtils.getCountry(context) + "\n";
        content += "app_version: " + StatUtils.getAppVersion(context) + "\n";
        content += "network_type: " + StatUtils.getNetworkType(context) + "\n";
        content += "sys_version: " + "Android " + Build.VERSION.RELEASE + "\n";
        content += "dev_model: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
        content += "sys_language: " + Locale.getDefault().toString();
        return content;
    }

    public static void hideSoftInput(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
