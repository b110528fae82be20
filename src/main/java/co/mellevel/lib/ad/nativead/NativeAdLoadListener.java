package co.mellevel.lib.ad.nativead;

/**
 * The load callback under the name BaseNativeAd.setLoadListener takes.
 */
public interface NativeAdLoadListener extends NativeAdCallback {
}
