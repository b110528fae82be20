package co.mellevel.lib.ad.nativead;

/**
 * Told when a native ad has loaded new assets.
 */
public interface NativeAdCallback {
    /**
     * Called after each successful load, reloads included, once any image fetches have started.
     */
    void onNativeAdLoaded(NativeAd ad);
}
