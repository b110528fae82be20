/*
 * Reads and writes single values in the private shared preferences file "app.prefs". Each method
 * opens the preferences itself, and each write goes through apply(), which updates the in-memory
 * copy at once and saves to disk in the background. Several setters take no value and store true
 * or the current time, so those flags and timestamps can be set but not cleared through this
 * class. Defaults matter: missing timestamps and counters read as 0, vpn_start_connect_time reads
 * as the current time, and agree_to_gdpr reads as true. resetAbnormalGuideState and
 * saveActivateTime combine the first-launch timestamp with other keys.
 */
package com.zentetro.vpnsecurity.privacy.util;

import android.content.Context;

public class AppPrefs {

    /**
     * Read back by isConnectWhenVpnStarts, which returns false until this has written a value.
     */
    public static void setConnectWhenVpnStarts(Context context, boolean connect) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("connect_when_vpn_starts", connect).apply();
    }

    /**
     * Pairs with getVpnStartConnectTime, which falls back to the current time when nothing has
     * been stored here.
     */
    public static void setVpnStartConnectTime(Context context, long time) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putLong("vpn_start_connect_time", time).apply();
    }

    /**
     * Number of counted connections, 0 when never stored; GuideHelper compares it with remote
     * thresholds for rating prompts, and shouldDelayFirstConnect treats 0 or less as no connection
     * yet.
     */
    public static long getConnectedCount(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getLong("connected_count", 0);
    }

    /**
     * Returns 0 until setFirstLaunchTimestamp has run; saveActivateTime treats 0 as not recorded,
     * and in resetAbnormalGuideState a 0 makes the elapsed hours count from the epoch.
     */
    public static long getFirstLaunchTimestamp(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getLong("first_launch_timestamp", 0);
    }

    /**
     * Package name of a promotion already handled, or null; GuideHelper hides the menu promotion
     * when this equals the configured package.
     */
    public static String getMenuPromotionAd(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getString("menu_promotion_ad", null);
    }

    public static long getLastShowFullAdTime(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getLong("last_show_full_ad_time", 0);
    }

    public static long getLastUpgradeDialogTime(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getLong("last_time_show_upgrade_dialog", 0);
    }

    /**
     * Kept as a string, null when unset; this class stores and returns it without parsing.
     */
    public static String getSingleVersionUpgradeTimesCount(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getString("single_version_upgrade_times_count", null);
    }

    /**
     * With no stored start time the default is the current time, so an elapsed time computed from
     * it comes out near zero instead of reaching back to the epoch.
     */
    public static long getVpnStartConnectTime(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getLong("vpn_start_connect_time", System.currentTimeMillis());
    }

    public static boolean isAbnormalGuideEnabled(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getBoolean("abnormal_guide_enable", false);
    }

    /**
     * Unset reads as true, so consent counts as given until a value is written, and setAgreeToGdpr
     * can only write true.
     */
    public static boolean isAgreeToGdpr(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getBoolean("agree_to_gdpr", true);
    }

    public static boolean isConnectWhenVpnStarts(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getBoolean("connect_when_vpn_starts", false);
    }

    public static boolean isCancelRateCard(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getBoolean("cancel_rate_card", false);
    }

    public static boolean isRatingClient(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getBoolean("rating_client", false);
    }

    public static boolean isAlreadyShowVipGuide(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getBoolean("already_show_vip_guide", false);
    }

    public static void setAlreadyShowVipGuide(Context context) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("already_show_vip_guide", true).apply();
    }

    public static void setAgreeToGdpr(Context context) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("agree_to_gdpr", true).apply();
    }

    /**
     * Overwrites any earlier value with now on every call; saveActivateTime is the path that
     * writes it only once.
     */
    public static void setFirstLaunchTimestamp(Context context) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putLong("first_launch_timestamp", System.currentTimeMillis()).apply();
    }

    public static void setRatingClient(Context context) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("rating_client", true).apply();
    }

    public static void setLastShowFullAdTime(Context context) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putLong("last_show_full_ad_time", System.currentTimeMillis()).apply();
    }

    public static void setLastUpgradeDialogTime(Context context) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putLong("last_time_show_upgrade_dialog", System.currentTimeMillis()).apply();
    }

    /**
     * Read back by getConnectFailTimes with default 0; GuideHelper.shouldShowAbnormalVipGuide
     * compares it with the remote fail_count.
     */
    public static void setConnectFailTimes(Context context, int times) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putInt("connect_fail_times", times).apply();
    }

    public static void setConnectedCount(Context context, long times) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putLong("connected_count", times).apply();
    }

    public static void setCancelRateCard(Context context, boolean cancel) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("cancel_rate_card", cancel).apply();
    }

    public static void setMenuPromotionAd(Context context, String pkgName) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putString("menu_promotion_ad", pkgName).apply();
    }

    public static void setSingleVersionUpgradeTimesCount(Context context, String value) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putString("single_version_upgrade_times_count", value).apply();
    }

    public static int getAbnormalVipGuideShowTimes(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getInt("abnormal_vip_guide_show_times", 0);
    }

    public static void setAbnormalVipGuideShowTimes(Context context, int times) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putInt("abnormal_vip_guide_show_times", times).apply();
    }

    /**
     * Turns the abnormal guide on once, and only while the install is younger than threshold
     * hours; reset_abnormal_guide_state records that this happened, so later calls inside the
     * window change nothing.
     */
    public static void resetAbnormalGuideState(Context context, int threshold) {
        long now = System.currentTimeMillis();
        long firstTime = getFirstLaunchTimestamp(context);
        // Integer division truncates to whole hours: a first launch 10.5 hours ago gives 10, and
        // with threshold 24 the branch runs; an unset first launch of 0 gives hours since the
        // epoch.
        long hours = (now - firstTime) / 1000 / 60 / 60;
        if (hours < threshold) {
            boolean reset = context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                    .getBoolean("reset_abnormal_guide_state", false);
            // Both keys go through one editor so they are applied together, and because apply()
            // updates memory at once, an isAbnormalGuideEnabled call right after this returns
            // true.
            if (!reset) {
                context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                        .edit().putBoolean("reset_abnormal_guide_state", true)
                        .putBoolean("abnormal_guide_enable", true).apply();
            }
        }
    }

    public static int getConnectFailTimes(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getInt("connect_fail_times", 0);
    }

    public static boolean isActivated(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getBoolean("activated", false);
    }

    public static void setActivated(Context context) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("activated", true).apply();
    }

    /**
     * Keeps the first activation as the first launch (install) time; later activations leave it.
     */
    public static void saveActivateTime(Context context) {
        // An unset timestamp reads as 0, so only the first call records the time.
        if (getFirstLaunchTimestamp(context) <= 0) {
            setFirstLaunchTimestamp(context);
        }
    }

    public static int getConnectFailAdTimes(Context context) {
        return context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .getInt("connect_fail_ad_times", 0);
    }

    public static void setConnectFailAdTimes(Context context, int times) {
        context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE)
                .edit().putInt("connect_fail_ad_times", times).apply();
    }

    /**
     * True until the first connection has been counted.
     */
    public static boolean shouldDelayFirstConnect(Context context) {
        return getConnectedCount(context) <= 0;
    }

    /**
     * True once a connect-fail ad has been shown.
     */
    public static boolean shouldDelayConnect(Context context) {
        return getConnectFailAdTimes(context) > 0;
    }
}
