package co.mellevel.lib.ad.admob;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import co.mellevel.lib.ad.base.AdLoadCallback;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;

/**
 * An AdMob native ad in a banner slot, laid out by a small banner layout.
 */
public class AdmobBannerAd extends AdmobNativeAd {

    public AdmobBannerAd(Context context, String placementName, String unitId, AdLoadCallback loadCallback) {
        super(context, placementName, unitId, loadCallback);
    }

    /**
     * Inflates layoutRes (an AdMob ad layout), binds the ad into it and adds it to container.
     */
    public void inflateInto(ViewGroup container, int layoutRes, ConstraintLayout.LayoutParams params) {
        // Same as the native ad's attachTo; the caller chooses the banner layout through
        // layoutRes.
        attachTo(container, layoutRes, params);
    }

    /** The view made by the last inflateInto. */
    public View getBannerView() {
        // Returns the inherited adView field as it is.
        return adView;
    }
}
