package com.sollalor.mediation.nativead;

import android.view.View;

/**
 * Callbacks of a native ad load, on the main thread. adView is the view the unit built for the
 * ad; it is passed on failure too, unfilled.
 */
public interface NativeAdListener {
    /**
     * adView is the filled view of the loaded ad.
     */
    void onAdLoaded(NativeAdUnit unit, View adView);

    void onAdFailedToLoad(NativeAdUnit unit, View adView, String message, int errorCode);

    void onAdClicked(NativeAdUnit unit);

    void onAdImpression(NativeAdUnit unit);
}
