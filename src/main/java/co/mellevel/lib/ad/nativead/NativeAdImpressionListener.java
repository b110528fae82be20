package co.mellevel.lib.ad.nativead;

/**
 * Told when a native ad's impression is recorded.
 */
public interface NativeAdImpressionListener {
    /**
     * Called each time notifyShown runs for a BaseNativeAd.
     */
    void onImpression(NativeAd ad);
}
