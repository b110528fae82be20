package co.mellevel.lib.stat.config;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's configuration: each key holds the JSON text the app gave as its default.
 */
public class RemoteConfigStore {
    /**
     * Empty until init, so every lookup gives null before then; the map is swapped whole, so
     * readers see one map or the other.
     */
    private static volatile Map<String, Object> values = Collections.emptyMap();

    /** Takes a copy of the defaults; later changes to the map are seen at the next init. */
    public static void init(Context context, Map<String, Object> defaults) {
        values = new HashMap<>(defaults);
    }

    /**
     * installTime is not used; this is the same as init.
     */
    public static void initWithInstallTime(Context context, Map<String, Object> defaults, long installTime) {
        init(context, defaults);
    }

    /** The value parsed as a JSON object; null when absent or not a JSON object. */
    public static JSONObject getConfig(String key) {
        String value = getString(key);
        if (value == null) return null;
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The value as text; null when absent. */
    public static String getString(String key) {
        Object value = values.get(key);
        // A value that is not a string gives its toString text, which getConfig then tries to
        // parse.
        return value == null ? null : value.toString();
    }
}
