package co.mellevel.lib.ad.nativead;

import android.content.Context;

import org.json.JSONObject;

import co.mellevel.lib.ad.base.AdLoadCallback;
import co.mellevel.lib.ad.util.AppConfigUtil;

/**
 * A house ad for the promoted app of AppConfigUtil.getPromoteAppConfig, read at each load.
 */
public class PromoNativeAd extends HouseNativeAd {

    public PromoNativeAd(Context context, String placementName, AdLoadCallback loadCallback) {
        // No config is passed here, because getAppConfig reads the current remote config at every
        // load and a changed config applies on the next load.
        super(context, placementName, null, loadCallback);
    }

    @Override
    protected JSONObject getAppConfig() {
        return AppConfigUtil.getPromoteAppConfig(context);
    }

    public boolean isAppInstalled() {
        // Gives the same answer as useViewAction: false when no package is configured.
        return useViewAction();
    }
}
