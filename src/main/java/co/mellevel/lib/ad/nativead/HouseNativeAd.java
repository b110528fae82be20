package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import co.mellevel.lib.ad.base.AdLoadCallback;
import co.mellevel.lib.ad.store.StoreHelper;

/**
 * An ad for an app, made from a config entry with the keys title, description, btn_action,
 * app_pkg_name, app_url (either of these two), icon_url, image_url and rating. A click opens the
 * app when it is installed, else app_url, else its store page.
 */
public class HouseNativeAd extends NativeAd {
    /**
     * May be null. PromoNativeAd passes null and supplies its config through getAppConfig.
     */
    private final JSONObject app;
    private String packageName;
    private String appUrl;

    public HouseNativeAd(Context context, String placementName, JSONObject app, AdLoadCallback loadCallback) {
        // House ads have no unit id.
        super(context, placementName, null, loadCallback);
        this.app = app;
    }

    /** The config entry of the advertised app, or null when there is none. */
    protected JSONObject getAppConfig() {
        return app;
    }

    @Override
    protected void requestAd() {
        // Answered on the main thread like the network ads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject config = getAppConfig();
                // Loading fails without a title, or when both app_pkg_name and app_url are empty.
                if (config == null || TextUtils.isEmpty(config.optString("title"))
                        || (TextUtils.isEmpty(config.optString("app_pkg_name")) && TextUtils.isEmpty(config.optString("app_url")))) {
                    onLoadFailed();
                    return;
                }
                title = config.optString("title");
                description = config.optString("description");
                callToAction = config.optString("btn_action");
                // The rating is 0 when absent or not a number.
                rating = (float) config.optDouble("rating", 0);
                packageName = config.optString("app_pkg_name");
                appUrl = config.optString("app_url");
                String icon = config.optString("icon_url");
                // A bitmap is cleared only when its URL changes. A reload with the same URL keeps
                // the fetched bitmap, and loadImages skips fetching it again.
                if (!TextUtils.equals(icon, iconUrl)) {
                    iconBitmap = null;
                    iconUrl = icon;
                }
                String image = config.optString("image_url");
                if (!TextUtils.equals(image, imageUrl)) {
                    imageBitmap = null;
                    imageUrl = image;
                }
                onLoadSucceeded();
            }
        });
    }

    /**
     * True when the advertised app is installed, so the button should read "View".
     */
    public boolean useViewAction() {
        // An empty or unset package counts as not installed without asking the package manager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onViewClicked(Context context) {
        // The launch intent may be null even for an installed app (for example one with no
        // launcher activity). That falls through to appUrl, then to the store page.
        Intent launch = useViewAction() ? context.getPackageManager().getLaunchIntentForPackage(packageName) : null;
        if (launch != null) {
            // The context may not be an Activity, which needs a new task to start one.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        } else if (!TextUtils.isEmpty(appUrl)) {
            StoreHelper.openAppUrl(context, appUrl);
        } else {
            StoreHelper.openAppPage(context, packageName);
        }
        // The click is reported after the app, link or store page has been opened.
        super.onViewClicked(context);
    }
}
