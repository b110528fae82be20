package co.mellevel.lib.ad.base;

/**
 * The result of an ad load, on the main thread.
 */
public interface AdLoadCallback {
    /**
     * Gets the ad itself, so one callback can serve several ads.
     */
    void onLoaded(BaseAd ad);

    void onFailed();
}
