package co.mellevel.lib.ad.base;

import android.content.Context;

import co.mellevel.lib.account.AccountManager;

/**
 * Root of every ad kind. An ad belongs to one placement and one unit id of its network; it loads
 * on request and reports the result to the load callback it was made with, and user events to its
 * AdListener. Both arrive on the main thread.
 */
public abstract class BaseAd {
    protected final Context context;
    protected final String placementName;
    protected final String unitId;
    private final AdLoadCallback loadCallback;
    private AdListener adListener;
    private boolean loaded;
    private boolean loading;

    protected BaseAd(Context context, String placementName, String unitId, AdLoadCallback loadCallback) {
        this.context = context;
        this.placementName = placementName;
        this.unitId = unitId;
        this.loadCallback = loadCallback;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * The placement whose configuration made this ad; AdManager.getAds gives its ads back.
     */
    public String getPlacementName() {
        return placementName;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public abstract void show();

    /**
     * Requests a new ad unless a request is running. VIP users get no ads. A loaded ad stays
     * usable until the new one arrives.
     */
    public void load() {
        // A load during a running request is ignored, so each ad has at most one request at a
        // time.
        if (loading || AccountManager.isVip()) {
            return;
        }
        // Set before requestAd, so a failure caught below clears it again through onLoadFailed.
        loading = true;
        try {
            // LinkageError is caught as well, for an SDK class that is missing or does not match.
            requestAd();
        } catch (Exception | LinkageError e) {
            // An ad network that cannot start counts as a failed load.
            onLoadFailed();
        }
    }

    /**
     * Releases the network's ad; the ad counts as not loaded until the next load.
     */
    public void destroy() {
        // Only loaded is reset; loading is left as it is.
        loaded = false;
    }

    /** Asks the network for an ad; the answer must end in onLoadSucceeded or onLoadFailed. */
    protected abstract void requestAd();

    protected void onLoadSucceeded() {
        // Cleared before the callback, so the callback can start another load of this ad.
        loading = false;
        loaded = true;
        if (loadCallback != null) {
            loadCallback.onLoaded(this);
        }
    }

    protected void onLoadFailed() {
        // Cleared before the callback, so a retry from the callback is not ignored.
        loading = false;
        if (loadCallback != null) {
            loadCallback.onFailed();
        }
    }

    /** Marks a one-time ad as used up once it has been shown. */
    protected void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    protected void notifyClick() {
        // Read once, so the check and the call use the same listener.
        AdListener listener = adListener;
        if (listener != null) {
            listener.onClick();
        }
    }

    protected void notifyShown() {
        AdListener listener = adListener;
        if (listener != null) {
            listener.onAdShown();
        }
    }

    protected void notifyOpened() {
        AdListener listener = adListener;
        if (listener != null) {
            listener.onAdOpened();
        }
    }

    protected void notifyClosed() {
        AdListener listener = adListener;
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
