/*
 * Decides, from the signed-in account, remote JSON configs and AppPrefs values, whether to show
 * upgrade guides, rating prompts, abnormal-connection guides, a menu promotion and flash sales,
 * and starts the matching purchase screens. Most checks fetch a config by key, look up an object
 * for the device's country code, and fall back to a "general" object when the code is empty or has
 * no entry. Many checks return early for VIP accounts, though shouldShowMenuIapGuide returns true
 * for them. shouldShowFlashSales keeps its own first-seen times in "billing.prefs". Menu promotion
 * icons are cached in the app cache's menu folder: one call downloads the icon, and a later call
 * shows it.
 */
package com.zentetro.vpnsecurity.privacy.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.ad.image.ImageLoadListener;
import co.mellevel.lib.ad.image.ImageLoader;
import co.mellevel.lib.ad.store.StoreHelper;
import co.mellevel.lib.stat.config.RemoteConfigStore;
import co.mellevel.lib.stat.executor.TaskExecutor;
import co.mellevel.lib.stat.util.CountryUtils;

import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.activity.iap.FlashSalesActivity;
import com.zentetro.vpnsecurity.privacy.activity.iap.IapGeneralActivity;
import com.zentetro.vpnsecurity.privacy.activity.iap.IapLayoutTestActivity;
import com.zentetro.vpnsecurity.privacy.core.ServerIapGuide;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class GuideHelper {

    /**
     * Returns true for VIP users and whenever the config is missing or leaves menu unset or true.
     * Only a config with menu set to false defers to getIapGuide, which gives false when it
     * resolves to NONE (server 4). With no signed-in user the result is false.
     */
    public static boolean shouldShowMenuIapGuide() {
        if (AccountManager.currentUser == null) {
            return false;
        }

        if (AccountManager.isVip()) {
            return true;
        }

        JSONObject obj = RemoteConfigStore.getConfig("iap_guide_config");
        if (obj != null) {
            if (obj.optBoolean("menu", true)) {
                return true;
            }

            ServerIapGuide guide = getIapGuide();
            return guide != ServerIapGuide.NONE;
        }

        return true;
    }

    /**
     * Maps the remote server values 0 to 3 onto the four tab layouts and 4 onto NONE. A missing
     * config, a missing key (read as 0) or any other number falls back to
     * VIP_TAB_FIRST_WITH_TRIAL, and VIP accounts get VIP_TAB_FIRST_WITHOUT_TRIAL before the config
     * is read.
     */
    public static ServerIapGuide getIapGuide() {
        if (AccountManager.isVip()) {
            return ServerIapGuide.VIP_TAB_FIRST_WITHOUT_TRIAL;
        }

        JSONObject obj = RemoteConfigStore.getConfig("iap_guide_config");
        if (obj != null) {
            int server = obj.optInt("server", 0);
            if (server == 0) {
                return ServerIapGuide.VIP_TAB_FIRST_WITH_TRIAL;
            } else if (server == 1) {
                return ServerIapGuide.VIP_TAB_FIRST_WITHOUT_TRIAL;
            } else if (server == 2) {
                return ServerIapGuide.VIP_TAB_SECOND_WITH_TRIAL;
            } else if (server == 3) {
                return ServerIapGuide.VIP_TAB_SECOND_WITHOUT_TRIAL;
            } else if (server == 4) {
                return ServerIapGuide.NONE;
            }
        }

        return ServerIapGuide.VIP_TAB_FIRST_WITH_TRIAL;
    }

    /**
     * True when the connection count is past the prior-rate threshold or when the account's
     * reinstall age falls inside the configured window.
     */
    public static boolean shouldShowRateGuide(Context context) {
        return shouldShowPriorRate(context) || shouldShowReinstallAd();
    }

    /**
     * show_guide defaults to true once a country or "general" object exists; with no config or no
     * matching object the card stays hidden.
     */
    public static boolean shouldShowGuideCard(Context context) {
        if (AccountManager.isVip()) {
            return false;
        }

        JSONObject obj = RemoteConfigStore.getConfig("abnormal_vip_guide_config2");
        if (obj == null) {
            return false;
        }

        String country = CountryUtils.getCountryCode(context);
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(country)) {
            jsonObject = obj.optJSONObject(country);
        }
        if (jsonObject == null) {
            jsonObject = obj.optJSONObject("general");
        }
        if (jsonObject != null) {
            return jsonObject.optBoolean("show_guide", true);
        }
        return false;
    }

    /**
     * min_connected_times defaults to 0, so without a config any non-negative stored count passes;
     * with a threshold of 5, four connections give false and five give true.
     */
    public static boolean shouldShowRateDialog(Context context) {
        int times = 0;
        JSONObject obj = RemoteConfigStore.getConfig("rate_config");
        if (obj != null) {
            String country = CountryUtils.getCountryCode(context);
            JSONObject jsonObject = null;
            if (!TextUtils.isEmpty(country)) {
                jsonObject = obj.optJSONObject(country);
            }
            if (jsonObject == null) {
                jsonObject = obj.optJSONObject("general");
            }

            if (jsonObject != null) {
                times = jsonObject.optInt("min_connected_times", 0);
            }
        }

        return AppPrefs.getConnectedCount(context) >= times;
    }

    /**
     * Shown unless a matching object sets drawer_rate_us to false.
     */
    public static boolean shouldShowDrawerRate(Context context) {
        JSONObject obj = RemoteConfigStore.getConfig("rate_config");
        if (obj == null) {
            return true;
        }

        String country = CountryUtils.getCountryCode(context);
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(country)) {
            jsonObject = obj.optJSONObject(country);
        }
        if (jsonObject == null) {
            jsonObject = obj.optJSONObject("general");
        }

        if (jsonObject != null) {
            return jsonObject.optBoolean("drawer_rate_us", true);
        }
        return true;
    }

    /**
     * whether should show trial subscription
     */
    public static boolean shouldShowTrialIap(Context context) {
        // Excludes a missing user and any user whose VIP info already carries an order id.
        if (AccountManager.currentUser == null
                || !TextUtils.isEmpty(AccountManager.currentUser.getVipInfo().getOrderId())) {
            return false;
        }

        // Because showDialog is false this starts no activity, but it can still store the sale's
        // first-seen time in billing.prefs; an active flash sale suppresses the trial.
        boolean showFlashSales = shouldShowFlashSales(context, null, false);
        if (showFlashSales) {
            return false;
        }

        // The trial stays on unless iap_config.trial.enable is explicitly false.
        JSONObject obj = RemoteConfigStore.getConfig("iap_config");
        if (obj != null) {
            JSONObject jsonObject = obj.optJSONObject("trial");
            if (jsonObject != null) {
                return jsonObject.optBoolean("enable", true);
            }
        }

        return true;
    }

    /**
     * get abnormal product id
     */
    public static String getAbnormalProductId(Context context) {
        if (AccountManager.isVip()) {
            return null;
        }

        JSONObject obj = RemoteConfigStore.getConfig("abnormal_vip_guide_config2");
        if (obj == null) {
            return null;
        }

        String country = CountryUtils.getCountryCode(context);
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(country)) {
            jsonObject = obj.optJSONObject(country);
        }
        if (jsonObject == null) {
            jsonObject = obj.optJSONObject("general");
        }
        if (jsonObject != null) {
            // optString gives an empty string, not null, when product_id is absent, so callers can
            // receive either null or "".
            return jsonObject.optString("product_id");
        }
        return null;
    }

    /**
     * get abnormal guide config
     */
    public static JSONObject getAbnormalGuideConfig(Context context) {
        if (AccountManager.isVip()) {
            return null;
        }

        JSONObject obj = RemoteConfigStore.getConfig("abnormal_vip_guide_config2");
        if (obj == null) {
            return null;
        }

        String country = CountryUtils.getCountryCode(context);
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(country)) {
            jsonObject = obj.optJSONObject(country);
        }
        if (jsonObject == null) {
            jsonObject = obj.optJSONObject("general");
        }

        // Null for VIP accounts, for a missing config, or when neither the country object nor the
        // "general" object exists.
        return jsonObject;
    }

    public static boolean shouldShowReturnAppRateCard(Context context) {
        JSONObject obj = RemoteConfigStore.getConfig("rate_config");
        if (obj != null) {
            String country = CountryUtils.getCountryCode(context);
            JSONObject jsonObject = null;
            if (!TextUtils.isEmpty(country)) {
                jsonObject = obj.optJSONObject(country);
            }
            if (jsonObject == null) {
                jsonObject = obj.optJSONObject("general");
            }

            if (jsonObject != null) {
                // Unlike the drawer entry, this card stays hidden unless a config enables it.
                return jsonObject.optBoolean("show_return_app_rate_card", false);
            }
        }

        return false;
    }

    /**
     * Returns true only when a cached icon is found and its display is scheduled. Every other path
     * returns false; the uncached path first starts a download so a later call can show the icon.
     */
    public static boolean setupMenuPromotion(final Activity activity, final MenuItem menuItem, final View.OnClickListener listener) {
        if (AccountManager.isVip()) {
            return false;
        }

        JSONObject obj = RemoteConfigStore.getConfig("promotion_ads_config2");
        if (obj == null) {
            return false;
        }

        final String pkgName = obj.optString("pkg_name");
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }

        // A stored package marks the promotion as handled, so the same package is not offered
        // again.
        if (TextUtils.equals(AppPrefs.getMenuPromotionAd(activity), pkgName)) {
            return false;
        }

        // An installed package also counts as handled, and storing it makes later calls stop at
        // the check above.
        if (AppHelper.isPackageInstalled(activity, pkgName)) {
            AppPrefs.setMenuPromotionAd(activity, pkgName);
            return false;
        }

        final String iconName = obj.optString("icon_name");
        String iconUrl = obj.optString("icon_url");
        if (TextUtils.isEmpty(iconName) || TextUtils.isEmpty(iconUrl)) {
            return false;
        }

        // Icons are cached under the cache's menu folder by icon_name, so a new icon_name in the
        // config forces a fresh download.
        final String cacheDir = activity.getCacheDir().getPath() + "/menu/";
        final String iconPath = cacheDir + iconName;
        final File file = new File(iconPath);
        if (file.exists()) {
            // The file is decoded off the UI thread, and only the menu item changes are posted
            // back through runOnUiThread.
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = BitmapFactory.decodeFile(iconPath);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            menuItem.setVisible(true);
                            // The menu item's action view has to be an ImageView, or this cast
                            // throws on the UI thread.
                            ImageView imageView = (ImageView) menuItem.getActionView();
                            imageView.setImageBitmap(bitmap);
                            imageView.setOnClickListener(listener);
                        }
                    });

                    // Runs on the executor after the UI update is posted, and deletes every cached
                    // icon except the current one.
                    clearOldMenuIcons(activity, iconName);
                }
            });

            return true;
        }

        // icon not cached yet: fetch it so it can be shown next time
        downloadMenuIcon(activity.getApplicationContext(), iconUrl, cacheDir, iconName);

        return false;
    }

    private static void clearOldMenuIcons(Context context, String keepName) {
        File file = new File(context.getCacheDir().getPath() + "/menu/");
        File[] files = file.listFiles();
        // listFiles returns null when the folder does not exist, and then there is nothing to
        // delete.
        if (files == null || files.length <= 0) {
            return;
        }

        for (File f : files) {
            if (!TextUtils.equals(f.getName(), keepName)) {
                f.delete();
            }
        }
    }

    private static boolean shouldShowPriorRate(Context context) {
        // The default is 3 and the comparison is strict, so with the default a fourth counted
        // connection is the first that qualifies.
        int priorRateGuideTimes = 3;
        JSONObject obj = RemoteConfigStore.getConfig("rate_config");
        if (obj != null) {
            String country = CountryUtils.getCountryCode(context);
            JSONObject jsonObject = null;
            if (!TextUtils.isEmpty(country)) {
                jsonObject = obj.optJSONObject(country);
            }
            if (jsonObject == null) {
                jsonObject = obj.optJSONObject("general");
            }
            if (jsonObject != null) {
                priorRateGuideTimes = jsonObject.optInt("prior_rate_guide_times", 3);
            }
        }

        return AppPrefs.getConnectedCount(context) > priorRateGuideTimes;
    }

    /**
     * show_ad defaults to true once a country or "general" object exists.
     */
    public static boolean shouldShowAbnormalAd(Context context) {
        if (AccountManager.isVip()) {
            return false;
        }

        JSONObject obj = RemoteConfigStore.getConfig("abnormal_vip_guide_config2");
        if (obj == null) {
            return false;
        }

        String country = CountryUtils.getCountryCode(context);
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(country)) {
            jsonObject = obj.optJSONObject(country);
        }
        if (jsonObject == null) {
            jsonObject = obj.optJSONObject("general");
        }
        if (jsonObject != null) {
            return jsonObject.optBoolean("show_ad", true);
        }
        return false;
    }

    private static boolean shouldShowReinstallAd() {
        if (AccountManager.currentUser == null) {
            return false;
        }

        JSONObject obj = RemoteConfigStore.getConfig("reinstall_config");
        if (obj != null) {
            JSONObject jsonObject = obj.optJSONObject("ad_show_range");
            if (jsonObject != null) {
                int minHours = jsonObject.optInt("min_hours", 0);
                int maxHours = jsonObject.optInt("max_hours", Integer.MAX_VALUE);
                int hours = AccountManager.currentUser.reinstallHours;
                // The window is half-open: with min_hours 24 and max_hours 72, 24 hours qualifies
                // and 72 does not. Missing bounds default to 0 and Integer.MAX_VALUE.
                return hours >= minHours && hours < maxHours;
            }
        }

        return false;
    }

    /**
     * Requires, in order: no VIP account, a matching config object with show_guide or show_ad on,
     * the guide flag on in AppPrefs, fewer shows than show_times_limit, and more connect failures
     * than fail_count.
     */
    public static boolean shouldShowAbnormalVipGuide(final Context context) {
        if (AccountManager.isVip()) {
            return false;
        }

        JSONObject obj = RemoteConfigStore.getConfig("abnormal_vip_guide_config2");
        if (obj == null) {
            return false;
        }

        String country = CountryUtils.getCountryCode(context);
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(country)) {
            jsonObject = obj.optJSONObject(country);
        }
        if (jsonObject == null) {
            jsonObject = obj.optJSONObject("general");
        }
        if (jsonObject != null) {
            boolean showGuide = jsonObject.optBoolean("show_guide", true);
            boolean showAd = jsonObject.optBoolean("show_ad", true);
            if (!showGuide && !showAd) {
                return false;
            }

            int resetHours = jsonObject.optInt("reset_hours", 0);
            // Has to run before the flag is read, because within reset_hours of first launch it
            // may turn the flag on once. With the default of 0 the elapsed hours are not below it
            // unless the clock has moved backwards, so no reset happens.
            AppPrefs.resetAbnormalGuideState(context, resetHours);
            if (AppPrefs.isAbnormalGuideEnabled(context)) {
                int showTimes = AppPrefs.getAbnormalVipGuideShowTimes(context);
                // A default limit of 0 makes the check false for non-negative counts, so the guide
                // needs an explicit limit. With limit 3, one show so far, fail_count 2 and 3
                // failures, the method returns true.
                int limitTimes = jsonObject.optInt("show_times_limit", 0);

                if (showTimes < limitTimes) {
                    int failCountLimit = jsonObject.optInt("fail_count", 0);
                    int connectFailCount = AppPrefs.getConnectFailTimes(context);
                    if (connectFailCount > failCountLimit) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static void downloadMenuIcon(Context context, String iconUrl, final String cacheDir, final String name) {
        ImageLoader.loadImage(context, iconUrl, new ImageLoadListener() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                try {
                    // Only images up to 96 by 96 pixels are cached; null or larger bitmaps are
                    // dropped, so no icon appears on later calls.
                    if (bitmap != null && bitmap.getWidth() <= 96 && bitmap.getHeight() <= 96) {
                        File cacheFile = new File(cacheDir);
                        cacheFile.mkdirs();

                        String path = cacheDir + name;
                        FileOutputStream out = new FileOutputStream(path);
                        // The format follows the end of the file name, so icon_name selects PNG,
                        // WEBP or, for anything else, JPEG.
                        if (path.endsWith("png")) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } else if (path.endsWith("webp")) {
                            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        }

                        out.flush();
                        out.close();
                    }
                } catch (Throwable e) {
                    // Any failure while saving is logged to Crashlytics and stays out of the menu
                    // flow.
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onFailed() {
            }
        });
    }

    private static boolean shouldShowFlashSales(Context context, String entrance, boolean showDialog) {
        if (AccountManager.isVip()) {
            return false;
        }

        JSONObject obj = RemoteConfigStore.getConfig("flash_sales_config");
        if (obj != null) {
            String title = obj.optString("title");
            String description = obj.optString("description");
            String actionText = obj.optString("action_text");
            String productId = obj.optString("product_id");
            String announcement = obj.optString("announcement");
            String dismissText = obj.optString("dismiss_text");

            // A days_displayed of -1 (the default) or 0, or an empty name, skips the expiry check
            // entirely.
            int days = obj.optInt("days_displayed", -1);
            String key = obj.optString("name");
            // a named sale expires after the configured number of days since it was first seen
            if (!TextUtils.isEmpty(key) && days > 0) {
                SharedPreferences preferences = context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
                long currentTime = System.currentTimeMillis();
                long firstShownTime = preferences.getLong(key, -1);
                // The first sighting stores now under the sale's name; this happens on check-only
                // calls too, not just when the dialog opens.
                if (firstShownTime < 0) {
                    preferences.edit().putLong(key, currentTime).apply();
                } else {
                    // Whole elapsed days plus one, so the first day counts as day 1. With
                    // days_displayed 3, 50 hours gives 2+1=3 and the sale still shows; 72 hours
                    // gives 4 and the sale has expired.
                    long diff = (currentTime - firstShownTime) / 24 / 60 / 60 / 1000 + 1;
                    if (diff > days) {
                        return false;
                    }
                }
            }

            // All six texts must be non-empty for the sale to count as active.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(description)
                    && !TextUtils.isEmpty(actionText) && !TextUtils.isEmpty(productId)
                    && !TextUtils.isEmpty(announcement) && !TextUtils.isEmpty(dismissText)) {
                // Launching is optional so the same check can serve startIapActivity and
                // shouldShowTrialIap.
                if (showDialog) {
                    Intent intent = new Intent(context, FlashSalesActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra("description", description);
                    intent.putExtra("action_text", actionText);
                    intent.putExtra("dismiss_text", dismissText);
                    intent.putExtra("announcement", announcement);
                    intent.putExtra("product_id", productId);
                    intent.putExtra("entrance", entrance);
                    context.startActivity(intent);
                }
                return true;
            }
        }

        return false;
    }

    public static void startIapActivity(Context context, String entrance) {
        // An active flash sale replaces the regular purchase screen, and this call has already
        // started it.
        if (shouldShowFlashSales(context, entrance, true)) {
            return;
        }

        Intent intent;
        int mode = 0;
        JSONObject obj = RemoteConfigStore.getConfig("iap_config");
        if (obj != null) {
            // A missing mode reads as 0; 1 and 2 choose the layout tests, and any other value
            // gives the general screen.
            mode = obj.optInt("mode");
        }
        if (mode == 1) {
            intent = new Intent(context, IapLayoutTestActivity.class);
            intent.putExtra("entrance", entrance);
            intent.putExtra("mode", "test_1");
        } else if (mode == 2) {
            intent = new Intent(context, IapLayoutTestActivity.class);
            intent.putExtra("entrance", entrance);
            intent.putExtra("mode", "test_2");
        } else {
            intent = new Intent(context, IapGeneralActivity.class);
            intent.putExtra("entrance", entrance);
        }

        context.startActivity(intent);
    }

    public static void openPromotionApp(Activity activity) {
        JSONObject obj = RemoteConfigStore.getConfig("promotion_ads_config2");
        if (obj == null) {
            return;
        }

        String pkgName = obj.optString("pkg_name");
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }

        // If the app is installed, the package is recorded as handled and launched;
        // getLaunchIntentForPackage can return null for an app with no launcher entry.
        if (AppHelper.isPackageInstalled(activity, pkgName)) {
            try {
                AppPrefs.setMenuPromotionAd(activity, pkgName);
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(pkgName);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            } catch (Throwable e) {
                Crashlytics.logException(e);
            }
        } else {
            // If the app is not installed, a configured app_url takes precedence over the store
            // page for the package.
            String appUrl = obj.optString("app_url");
            if (TextUtils.isEmpty(appUrl)) {
                StoreHelper.openAppPage(activity, pkgName);
            } else {
                StoreHelper.openAppUrl(activity, appUrl);
            }
        }
    }

    public static boolean shouldShowByStars(Context context, int stars) {
        int leastStar = 4;
        JSONObject obj = RemoteConfigStore.getConfig("rate_config");
        if (obj != null) {
            String country = CountryUtils.getCountryCode(context);
            JSONObject jsonObject = null;
            if (!TextUtils.isEmpty(country)) {
                jsonObject = obj.optJSONObject(country);
            }
            if (jsonObject == null) {
                jsonObject = obj.optJSONObject("general");
            }

            if (jsonObject != null) {
                leastStar = jsonObject.optInt("least_star_rate", 4);
            }
        }

        // With the default threshold of 4, a rating of 4 passes and a rating of 3 does not.
        return stars >= leastStar;
    }
}
