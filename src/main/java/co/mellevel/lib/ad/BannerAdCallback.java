package co.mellevel.lib.ad;

import co.mellevel.lib.ad.base.BaseAd;

/**
 * The screen that hosts a BannerAdAgent's banner slot.
 */
public interface BannerAdCallback {
    /** The banner placement of this screen in banner_all_config. */
    String getPlacement();

    /**
     * Puts a loaded banner ad on screen. adChannel is its position in the placement's list (lower
     * is preferred). Returns true if the ad was shown.
     */
    boolean showBannerAd(BaseAd adData, int adChannel);

    /** Whether the screen wants ads for the given placement now. */
    boolean isAdAllowed(String placement);

    /** A banner's own screen (its landing page) was closed. */
    void onAdClosed();
}
