package co.mellevel.lib.ad.fullscreen;

import android.content.Context;

import co.mellevel.lib.ad.base.AdLoadCallback;
import co.mellevel.lib.ad.nativead.NativeAd;

/**
 * A native ad that shows itself full-screen through show() and the AdListener, like an
 * interstitial. The app checks for the type; no ad source of its configs makes one.
 */
public abstract class InterstitialNativeAd extends NativeAd {

    /**
     * Adds nothing to NativeAd; subclasses supply show() and the full-screen behaviour.
     */
    protected InterstitialNativeAd(Context context, String placementName, String unitId, AdLoadCallback loadCallback) {
        super(context, placementName, unitId, loadCallback);
    }
}
