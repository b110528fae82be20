/*
 * Shows long toasts from a string resource id or from plain text. Each method catches any
 * Exception thrown by the resource lookup or by creating and showing the toast, so that Exception
 * never reaches the caller.
 */
package com.zentetro.vpnsecurity.privacy.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToastResource(Context context, int id) {
        try {
            String res = context.getResources().getString(id);
            Toast.makeText(context, res, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs the same steps as showToastResource, and both methods behave identically.
     */
    public static void showToastResourceSafe(Context context, int id) {
        try {
            String res = context.getResources().getString(id);
            Toast.makeText(context, res, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }

    public static void showToastText(Context context, String text) {
        try {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs the same steps as showToastText.
     */
    public static void showToastTextSafe(Context context, String text) {
        try {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }
}
