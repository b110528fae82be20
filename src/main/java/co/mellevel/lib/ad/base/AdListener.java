package co.mellevel.lib.ad.base;

/**
 * User-facing events of an ad. They arrive on the main thread.
 */
public interface AdListener {
    /** The ad was clicked. */
    void onClick();

    /** The ad is on screen (its impression was recorded). */
    void onAdShown();

    /** The ad opened a screen of its own (a full-screen ad or its landing page). */
    void onAdOpened();

    /** The ad's own screen was dismissed. */
    void onAdClosed();
}
