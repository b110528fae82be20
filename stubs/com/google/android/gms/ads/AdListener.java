// Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK 19.x (not
// served here): the callbacks the local ad stand-ins call on the main thread.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    /** @param errorCode 3 (AdRequest.ERROR_CODE_NO_FILL) when no ad is available. */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }

    public void onAdOpened() {
    }
}
