package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import co.mellevel.lib.ad.base.AdLoadCallback;

/**
 * A native ad of an ad network, which binds its assets into a layout of the app.
 */
public abstract class BaseNativeAd extends NativeAd {
    /** The view made by the last attachTo. */
    protected View adView;
    /**
     * Told on every impression, after the base class has handled it.
     */
    private NativeAdImpressionListener impressionListener;

    protected BaseNativeAd(Context context, String placementName, String unitId, AdLoadCallback loadCallback) {
        super(context, placementName, unitId, loadCallback);
    }

    public void unbindView() {
        unregisterView();
    }

    public void setLoadListener(NativeAdLoadListener listener) {
        setNativeAdCallback(listener);
    }

    public void setImpressionListener(NativeAdImpressionListener listener) {
        impressionListener = listener;
    }

    /**
     * Inflates layoutRes, binds the ad's assets into it and adds it to root with the given
     * params (ConstraintLayout params are copied, as they hold per-view state).
     */
    public void attachTo(ViewGroup root, int layoutRes, ViewGroup.LayoutParams params) {
        // Passing root with false gives the view root's layout params without attaching it, so
        // addView below attaches it only once.
        View view = LayoutInflater.from(root.getContext()).inflate(layoutRes, root, false);
        // Binding comes before addView, so an ad that is not loaded throws before anything is
        // added to root.
        bindView(view);
        // The params are copied so one object can be passed to several attachTo calls without
        // views sharing ConstraintLayout state.
        if (params instanceof ConstraintLayout.LayoutParams) {
            params = new ConstraintLayout.LayoutParams((ConstraintLayout.LayoutParams) params);
        }
        root.addView(view, params);
        // Set only once the view has been bound and added.
        adView = view;
    }

    /** Same as attachTo. */
    public void show(ViewGroup root, int layoutRes, ViewGroup.LayoutParams params) {
        attachTo(root, layoutRes, params);
    }

    /** Fills the inflated ad layout with the loaded assets and registers it with the network. */
    protected abstract void bindView(View view);

    @Override
    protected void notifyShown() {
        // The base handling runs before the impression listener.
        super.notifyShown();
        if (impressionListener != null) {
            impressionListener.onImpression(this);
        }
    }
}
