/*
 * Base for one network's interstitial: holds the context, unit id and listener fixed at
 * construction for subclasses to read, plus a test-mode flag. Subclasses implement load and show
 * and report through getListener.
 */
package com.sollalor.mediation.interstitial;

import android.content.Context;

/**
 * One interstitial ad unit of one ad network; load() and show() report to the listener.
 */
public abstract class InterAdUnit {
    private final Context context;
    private final String adUnitId;
    private final InterAdListener listener;
    /**
     * Starts false; enableTestMode only switches it on, and nothing here turns it back off.
     */
    private boolean testMode;

    public InterAdUnit(Context context, String adUnitId, InterAdListener listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public InterAdListener getListener() {
        return listener;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void enableTestMode() {
        testMode = true;
    }

    public abstract void show();

    public abstract void load();
}
