package co.mellevel.lib.ad.fb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;

import co.mellevel.lib.ad.base.AdLoadCallback;
import co.mellevel.lib.ad.base.BaseAd;

/**
 * A Facebook Audience Network banner (50 dp high).
 */
public class FbBannerAd extends BaseAd {
    private AdView bannerAd;
    private View bannerView;

    public FbBannerAd(Context context, String placementName, String unitId, AdLoadCallback loadCallback) {
        super(context, placementName, unitId, loadCallback);
    }

    @Override
    protected void requestAd() {
        // Does nothing when the SDK is already set up.
        AudienceNetworkAds.initialize(context);
        // A new view for each request; the banner already loaded stays in bannerAd until this one
        // loads.
        final AdView view = new AdView(context, unitId, AdSize.BANNER_HEIGHT_50);
        view.loadAd(view.buildLoadAdConfig().withAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Only the failed view is destroyed; the earlier loaded banner stays usable.
                view.destroy();
                onLoadFailed();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The old banner is destroyed only once its replacement has loaded; the identity
                // check keeps a repeated onAdLoaded for the same view from destroying it.
                if (bannerAd != null && bannerAd != view) {
                    bannerAd.destroy();
                }
                bannerAd = view;
                onLoadSucceeded();
            }

            @Override
            public void onAdClicked(Ad ad) {
                notifyClick();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                notifyShown();
            }
        }).build());
    }

    /**
     * Banners show themselves once added to a view, so this does nothing.
     */
    @Override
    public void show() {
    }

    /**
     * Inflates layoutRes (a ViewGroup, the banner's frame) into container with params, and puts
     * the loaded banner in it.
     */
    public void inflateInto(ViewGroup container, int layoutRes, ConstraintLayout.LayoutParams params) {
        ViewGroup frame = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(layoutRes, container, false);
        // Needs a loaded banner: bannerAd is null before the first load and after destroy. A view
        // can have one parent only, so the banner leaves the frame of an earlier inflateInto
        // first.
        if (bannerAd.getParent() != null) {
            ((ViewGroup) bannerAd.getParent()).removeView(bannerAd);
        }
        frame.addView(bannerAd);
        container.addView(frame, params);
        // The frame, not the banner view itself.
        bannerView = frame;
    }

    /** The frame made by the last inflateInto. */
    public View getBannerView() {
        return bannerView;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }
}
