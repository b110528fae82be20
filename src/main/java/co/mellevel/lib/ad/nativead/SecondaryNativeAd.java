package co.mellevel.lib.ad.nativead;

import android.content.Context;

import co.mellevel.lib.ad.base.AdLoadCallback;

/**
 * A native ad of the secondary network (Facebook Audience Network). The app shows it
 * full-screen.
 */
public abstract class SecondaryNativeAd extends BaseNativeAd {
    /**
     * Adds nothing to BaseNativeAd. It only marks the ad as being of the secondary network.
     */
    protected SecondaryNativeAd(Context context, String placementName, String unitId, AdLoadCallback loadCallback) {
        super(context, placementName, unitId, loadCallback);
    }
}
