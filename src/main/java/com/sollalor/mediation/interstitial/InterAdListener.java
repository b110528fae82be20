package com.sollalor.mediation.interstitial;

/**
 * Callbacks of an interstitial unit, on the main thread.
 */
public interface InterAdListener {
    /**
     * The unit passed back is the one whose load or show caused the call.
     */
    void onAdLoaded(InterAdUnit unit);

    /** errorCode -1 means there was no loaded ad to show, or showing failed. */
    void onAdFailedToLoad(InterAdUnit unit, String message, int errorCode);

    void onAdDismissed(InterAdUnit unit);

    void onAdClicked(InterAdUnit unit);

    void onAdImpression(InterAdUnit unit);
}
