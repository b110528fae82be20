/*
 * Forwards screen views, foreground time and named events to Firebase Analytics, all through one
 * private send that drops every event until init has set the started flag; events logged earlier
 * are not queued. onResume stamps the shared resumedAt and onPause reports the time since that
 * stamp, so the two are called around each foreground spell of an activity. The logEvent overloads
 * differ only in how they fill the Bundle: empty, one "value" string, or one string per map entry.
 */
package co.mellevel.lib.stat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Sends analytics events to Firebase Analytics. Nothing is sent before {@link #init}: the app
 * starts stats only once it has been activated.
 */
public class StatTracker {
    /**
     * Volatile so that init on one thread is seen by send on another; nothing here clears it once
     * set.
     */
    private static volatile boolean started;
    /**
     * One stamp for all activities: each onResume overwrites it, so onPause measures from the most
     * recent resume of any activity.
     */
    private static long resumedAt;

    public static void init(Context context) {
        started = true;
    }

    /** Reports the screen the activity shows. */
    public static void onResume(Activity activity) {
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the
        // difference taken in onPause stays valid if the user changes the clock.
        resumedAt = SystemClock.elapsedRealtime();
        Bundle params = new Bundle();
        params.putString("screen_name", activity.getClass().getSimpleName());
        params.putString("screen_class", activity.getClass().getName());
        send(activity, "screen_view", params);
    }

    /** Reports how long the activity was in the foreground. */
    public static void onPause(Activity activity) {
        Bundle params = new Bundle();
        params.putString("screen_class", activity.getClass().getName());
        // E.g. resumed at 120000 ms and paused at 125500 ms gives 5500.
        params.putLong("engagement_time_msec", SystemClock.elapsedRealtime() - resumedAt);
        send(activity, "user_engagement", params);
    }

    public static void logEvent(Context context, String event) {
        send(context, event, new Bundle());
    }

    public static void logEvent(Context context, String event, String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        send(context, event, params);
    }

    public static void logEvent(Context context, String event, Map<String, String> params) {
        Bundle bundle = new Bundle();
        if (params != null) {
            // A null map sends the event with no parameters; each entry becomes one string
            // parameter under its own key.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        send(context, event, bundle);
    }

    private static void send(Context context, String event, Bundle params) {
        if (started) {
            FirebaseAnalytics.getInstance(context).logEvent(event, params);
        }
    }
}
