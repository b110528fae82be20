/*
 * Static helpers for an Android app. They read bundled assets as UTF-8 text, query package,
 * network, settings and process state, and build or launch intents for sharing, store pages, a
 * social page and user feedback. Several paths chain together: the share text embeds getStoreUrl,
 * and openInStore checks for the store app through isPackageInstalled. openFeedback chooses
 * between a mail chooser and an in-app feedback screen depending on whether any activity resolves
 * a mailto intent, and fills the mail body from buildDeviceInfo. sendStatEvent adds country and
 * network type to each event it logs.
 */
package com.zentetro.vpnsecurity.privacy.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.common.AppVersion;
import co.mellevel.lib.feedback.util.AppInfoUtils;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.stat.util.StatUtils;

import com.vpn.hub.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppHelper {
    /**
     * True when the store app's package is known to the package manager; openInStore uses this to
     * pin its market intent to that app.
     */
    private static boolean isGooglePlayInstalled(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    /**
     * Returns the whole asset as one string. A missing file name or any read error prints the
     * stack trace and yields null instead.
     */
    public static String readAssetFile(Context context, String fileName) {
        try {
            AssetManager assets = context.getAssets();
            InputStream inputStream = assets.open(fileName);
            return readStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes the stream as UTF-8 in 8 KB chunks. For example, a 20,000-char asset can arrive as
     * reads of 8192, 8192 and 3616 chars, and the loop ends when read returns -1. Closing the
     * reader in finally also closes the wrapped stream, even when a read throws.
     */
    private static String readStream(InputStream stream) throws IOException {
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        StringBuilder builder = new StringBuilder();
        try {
            char[] buffer = new char[1024 * 8];
            int n;
            while ((n = reader.read(buffer, 0, buffer.length)) > 0) {
                builder.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }

        return builder.toString();
    }



    /**
     * Builds a plain-text ACTION_SEND intent. The subject is the share string, and the body is
     * that string, a CRLF, then this app's store URL. NEW_TASK lets it be started from a
     * non-activity context.
     */
    public static Intent createShareIntent(Context context) {
        String subject = context.getString(R.string.settings_share_content);
        String content = subject + "\r\n" + getStoreUrl(context);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return shareIntent;
    }

    /**
     * Reads one entry from this package's manifest meta-data and returns it through
     * String.valueOf, so a number or boolean comes back as text such as "42" or "true". The result
     * is null when the key is absent or when anything throws, including a missing meta-data
     * bundle.
     */
    public static String getMetaData(Context context, String name) {
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData.get(name) != null) {
                return String.valueOf(info.metaData.get(name));
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * getApplicationInfo throws for an unknown package, so the catch is what turns "not installed"
     * into false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm.getApplicationInfo(packageName, 0) != null) {
                installed = true;
            }
        } catch (Throwable e) {
            installed = false;
        }

        return installed;
    }

    /**
     * Reports animations as off when the device is in power-save mode (API 21+) or when any of the
     * three system animation scales is exactly 0.
     */
    public static boolean areAnimationsDisabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && powerManager.isPowerSaveMode()) return true;
        }

        // The scales start at 1, so a setting that cannot be read counts as enabled rather than
        // disabled.
        float transitionScale = 1;
        float windowScale = 1;
        float animatorScale = 1;

        // API 17+ reads Global settings. Older releases read the same keys from System settings,
        // and read the animator scale only from API 16 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                transitionScale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE);
            } catch (Settings.SettingNotFoundException ignored) {
            }
            try {
                windowScale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.WINDOW_ANIMATION_SCALE);
            } catch (Settings.SettingNotFoundException ignored) {
            }
            try {
                animatorScale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE);
            } catch (Settings.SettingNotFoundException ignored) {
            }
        } else {
            try {
                transitionScale = Settings.System.getFloat(context.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE);
            } catch (Settings.SettingNotFoundException ignored) {
            }
            try {
                windowScale = Settings.System.getFloat(context.getContentResolver(), Settings.Global.WINDOW_ANIMATION_SCALE);
            } catch (Settings.SettingNotFoundException ignored) {
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    animatorScale = Settings.System.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE);
                } catch (Settings.SettingNotFoundException ignored) {
                }
            }
        }

        // Example: transition 0.5, window 1 and animator 0 give true, because a single zero is
        // enough.
        return transitionScale == 0 || windowScale == 0 || animatorScale == 0;
    }

    /**
     * The context is unused; both version getters return the shared AppVersion fields.
     */
    public static int getVersionCode(Context context) {
        return AppVersion.versionCode;
    }

    public static String getVersionName(Context context) {
        return AppVersion.versionName;
    }

    /**
     * False for a null context, a missing service, no active network, or an active network other
     * than Wi-Fi. Otherwise it returns whether that Wi-Fi network is connected.
     */
    public static boolean isWifiConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null) return false;
        int type = networkInfo.getType();
        if (type != ConnectivityManager.TYPE_WIFI) return false;
        return networkInfo.isConnected();
    }

    /**
     * True when at least one activity accepts the intent under MATCH_DEFAULT_ONLY, which limits
     * results to activities that declare the default category.
     */
    private static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> handleList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return handleList.size() > 0;
    }

    /**
     * Logs a click event, then picks the feedback address. VIP accounts get a fixed resource
     * string; everyone else gets the configured value under "ac_fb_email".
     */
    public static void openFeedback(final Context context) {
        StatTracker.logEvent(context, "user_feedback_click");
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        String emailConfigKey = "ac_fb_email";
        String feedbackEmail;
        if (AccountManager.isVip()) {
            feedbackEmail = context.getString(R.string.ac_vip_fb_email);
        } else {
            feedbackEmail = AppInfoUtils.getConfigString(context, emailConfigKey);
        }
        intent.setData(Uri.parse("mailto:" + feedbackEmail));
        // With no mail handler, it falls back to the in-app feedback screen. User id, token and
        // whether an email must be entered are passed only when a user is signed in.
        if (!canHandleIntent(context, intent)) {
            intent = new Intent(context, ACFeedbackActivity.class);
            if (AccountManager.currentUser != null) {
                intent.putExtra("user_id", AccountManager.currentUser.userId);
                intent.putExtra("token", AccountManager.currentUser.token);
                intent.putExtra("email_required", AccountManager.isVip());
            }
            context.startActivity(intent);
        } else {
            int userId = 0;
            if (AccountManager.currentUser != null) {
                userId = AccountManager.currentUser.userId;
            }

            // The mail body is the feedback template with the device info block filled in.
            String content = context.getString(R.string.ac_fb_format_email_content, buildDeviceInfo(context, userId));

            intent.putExtra(Intent.EXTRA_SUBJECT, "HUB VPN  Feedback");
            intent.putExtra(Intent.EXTRA_TEXT, content);

            intent.setData(Uri.parse("mailto:" + feedbackEmail));
            // Wrapped in a chooser so the user picks the mail app on each send.
            context.startActivity(Intent.createChooser(intent, "Feedback by"));
        }
    }

    public static String getPrivacyPolicyUrl(final Context context) {
        return context.getString(R.string.privacy_policy_url);
    }

    /**
     * Maps a country code to a drawable named flag_ plus the lowercased code, so "US" becomes
     * flag_us. It returns 0 for empty input, the placeholder "??", a name with no matching
     * drawable, or any lookup exception.
     */
    public static int getFlagResourceId(Context context, String countryCode) {
        if (TextUtils.isEmpty(countryCode) || TextUtils.equals(countryCode, "??")) return 0;

        int identifier = 0;
        try {
            Resources resources = context.getResources();
            String fileName = "flag_" + countryCode.toLowerCase(Locale.US);
            identifier = resources.getIdentifier(fileName, "drawable", context.getPackageName());
        } catch (Exception ignore) {
        }

        return identifier;
    }

    /**
     * Opens the market: URI for the package, pinned to the store app when that app is installed.
     * If no activity handles it, the web details page opens instead. Any other failure, including
     * one from the fallback, is swallowed, and a null context does nothing.
     */
    public static void openInStore(final Context context, String packageName) {
        if (context == null) return;
        try {
            try {
                final Uri uri = Uri.parse("market://details?id=" + packageName);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (isGooglePlayInstalled(context)) {
                    intent.setPackage("com.android.vending");
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)
                ));
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * A tap on the app icon (FAQ footer) opens this app's store page.
     */
    public static void handleAppIconClick(Context context) {
        openInStore(context, context.getPackageName());
    }

    public static Intent createFacebookIntent(Context context, String fbPageId) {
        String facebookScheme = "fb://page/";
        String pageUrl = "https://m.facebook.com/";
        Uri uri;

        if (isPackageInstalled(context, "com.facebook.katana")) {
            uri = Uri.parse(facebookScheme + fbPageId);
            return new Intent(Intent.ACTION_VIEW, uri);
        } else {
            uri = Uri.parse(pageUrl + fbPageId);
            return new Intent(Intent.ACTION_VIEW, uri);
        }
    }

    /**
     * Web store URL built from this app's package name; createShareIntent also uses it as the
     * shared link.
     */
    public static String getStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * Builds a block of text under a dashed header, with one labelled line per item: country, app
     * name, app version, carrier name, network type, Android release, manufacturer and model, and
     * default locale. The carrier line appears only when the telephony service exists and reports
     * a non-empty name. The last line has no trailing newline.
     */
    private static String buildDeviceInfo(Context context, int userId) {
        String content = "--------------------------\n";
        content += "country: " + StatUtils.getCountry(context) + "\n";
        content += "app_name: " + context.getString(R.string.app_name) + "\n";
        content += "app_version: " + StatUtils.getAppVersion(context) + "\n";

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String operator = tm.getNetworkOperatorName();
            if (!TextUtils.isEmpty(operator)) {
                content += "operator_name: " + operator + "\n";
            }
        }

        content += "network_type: " + StatUtils.getNetworkType(context) + "\n";

        content += "sys_version: " + "Android " + Build.VERSION.RELEASE + "\n";
        content += "dev_model: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
        content += "sys_language: " + Locale.getDefault().toString();
        return content;
    }

    /**
     * Adds country and network type to the given map and logs the event, replacing a null map with
     * a new one. A non-null map is changed in place, and any "country" or "network" entries the
     * caller put there are overwritten.
     */
    public static void sendStatEvent(Context context, String eventName, Map<String, String> additional) {
        Map<String, String> params = additional;
        if (params == null) params = new HashMap<>();

        params.put("country", StatUtils.getCountry(context));
        params.put("network", StatUtils.getNetworkType(context));

        StatTracker.logEvent(context, eventName, params);
    }

    /**
     * Scans the running app processes for a matching pid. It returns null when the service, the
     * list or a match is missing.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (am == null) return null;

        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

        if (processInfoList == null) return null;

        for (ActivityManager.RunningAppProcessInfo appProcess : processInfoList) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }

        return null;
    }

    /**
     * Sends the event with only the country and network parameters that sendStatEvent adds.
     */
    public static void logEvent(Context context, String event) {
        sendStatEvent(context, event, null);
    }
}
