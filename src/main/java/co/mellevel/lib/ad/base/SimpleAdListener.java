package co.mellevel.lib.ad.base;

/**
 * An AdListener that does nothing; callers override the events they need.
 */
public class SimpleAdListener implements AdListener {
    @Override
    public void onClick() {
    }

    @Override
    public void onAdShown() {
    }

    @Override
    public void onAdOpened() {
    }

    /**
     * BannerAdAgent overrides just this event.
     */
    @Override
    public void onAdClosed() {
    }
}
