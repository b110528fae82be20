package co.mellevel.lib.ad.nativead;

import android.content.Context;

import co.mellevel.lib.ad.base.AdLoadCallback;

/**
 * The Facebook native ad the ad manager makes for "fb_native" sources.
 */
public class FbNativeAd extends FacebookNativeAd {

    public FbNativeAd(Context context, String placementName, String unitId, AdLoadCallback loadCallback) {
        super(context, placementName, unitId, loadCallback);
    }

    /**
     * Destroys the ad, first detaching it from its views when unregister is true.
     */
    public void destroy(boolean unregister) {
        // Views are detached while the ad still exists, before it is destroyed.
        if (unregister) {
            unregisterView();
        }
        destroy();
    }
}
