package co.mellevel.lib.ad.fb;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.NativeAdView;
import com.vpn.hub.R;

import co.mellevel.lib.ad.base.AdLoadCallback;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;

/**
 * A Facebook native ad for a banner slot, drawn with the SDK's own template.
 */
public class FbNativeAd extends FacebookNativeAd {
    private ViewGroup adFrame;

    public FbNativeAd(Context context, String placementName, String unitId, AdLoadCallback loadCallback) {
        super(context, placementName, unitId, loadCallback);
    }

    /**
     * The rendered ad in a frame with the id fbBannerRootView, or null while no ad is loaded.
     */
    public ViewGroup getAdView() {
        if (fbAd == null) {
            return null;
        }
        // Rendered once per ad and then reused, so repeated calls return the same view, which may
        // already have a parent.
        if (adFrame == null) {
            adFrame = new FrameLayout(context);
            adFrame.setId(R.id.fbBannerRootView);
            adFrame.addView(NativeAdView.render(context, fbAd, NativeAdView.Type.HEIGHT_300));
        }
        return adFrame;
    }

    @Override
    protected void onLoadSucceeded() {
        // A new ad gets a new view.
        adFrame = null;
        super.onLoadSucceeded();
    }

    @Override
    public void destroy() {
        super.destroy();
        // The next getAdView renders a new view.
        adFrame = null;
    }
}
