package co.mellevel.lib.ad.nativead;

import android.content.Context;

import co.mellevel.lib.ad.base.AdLoadCallback;

/**
 * A native ad of the primary network (AdMob). The app shows it full-screen.
 */
public abstract class PrimaryNativeAd extends BaseNativeAd {
    /**
     * Adds nothing to BaseNativeAd. It only marks the ad as being of the primary network.
     */
    protected PrimaryNativeAd(Context context, String placementName, String unitId, AdLoadCallback loadCallback) {
        super(context, placementName, unitId, loadCallback);
    }
}
