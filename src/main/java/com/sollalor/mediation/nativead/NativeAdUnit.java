/*
 * Base for one network's native ad: keeps the context, unit id and listener fixed at construction
 * for subclasses, which implement load and show and report results through getListener.
 */
package com.sollalor.mediation.nativead;

import android.content.Context;

/**
 * One native ad unit of one ad network; load() reports to the listener.
 */
public abstract class NativeAdUnit {
    private final Context context;
    private final String adUnitId;
    private final NativeAdListener listener;

    public NativeAdUnit(Context context, String adUnitId, NativeAdListener listener) {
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

    public NativeAdListener getListener() {
        return listener;
    }

    public abstract void show();

    public abstract void load();
}
