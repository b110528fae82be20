package co.mellevel.lib.ad.store;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an app's store page or a link for it.
 */
public class StoreHelper {

    /**
     * Opens the Play Store page of pkg, or its web page when no store app takes market links.
     */
    public static void openAppPage(Context context, String pkg) {
        // The market scheme is tried first. The https page opens only when no app takes market
        // links. pkg is appended as it is.
        if (!start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)))) {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    /** Opens url (a store or tracking link) in whatever app handles it. */
    public static void openAppUrl(Context context, String url) {
        // A failure is ignored here, and there is no fallback.
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static boolean start(Context context, Intent intent) {
        // Starting an activity from a non-Activity context needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
