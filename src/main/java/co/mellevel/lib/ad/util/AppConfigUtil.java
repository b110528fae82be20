package co.mellevel.lib.ad.util;

import android.content.Context;

import org.json.JSONObject;

import co.mellevel.lib.stat.config.RemoteConfigStore;

/**
 * Reads the ad library's app-promotion settings.
 */
public class AppConfigUtil {
    /** Remote-config key of the promoted app. */
    private static final String KEY_PROMOTE_APP = "promote_app_config";

    /**
     * The promoted app: {btn_action, app_pkg_name, app_url, use_track_url, and for its native ad
     * title, description, icon_url, image_url}; null when none is configured.
     */
    public static JSONObject getPromoteAppConfig(Context context) {
        // Null when the key is not configured. It is read again on every call.
        return RemoteConfigStore.getConfig(KEY_PROMOTE_APP);
    }
}
