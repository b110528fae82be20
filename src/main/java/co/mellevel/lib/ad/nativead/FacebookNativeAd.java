/*
 * Loads a Facebook Audience Network native ad and binds it into an app layout. Each requestAd
 * makes a new SDK ad. Its listener either destroys that ad on error or keeps it in fbAd, copying
 * the advertiser name, body, call to action and a five-point rating into the NativeAd fields
 * before onLoadSucceeded. bindView fills the text views and registers the layout with the kept ad,
 * and unregisterView and destroy release that registration and the ad.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.vpn.hub.R;

import java.util.ArrayList;
import java.util.List;

import co.mellevel.lib.ad.base.AdLoadCallback;

/**
 * A Facebook Audience Network native ad. Its layouts hold the views native_title, native_body,
 * native_cta, native_icon (an ImageView) and native_fb_media (a com.facebook.ads.MediaView).
 */
public class FacebookNativeAd extends SecondaryNativeAd {
    /**
     * The loaded SDK ad; null until a load succeeds and again after destroy.
     */
    protected com.facebook.ads.NativeAd fbAd;

    public FacebookNativeAd(Context context, String placementName, String unitId, AdLoadCallback loadCallback) {
        super(context, placementName, unitId, loadCallback);
    }

    @Override
    protected void requestAd() {
        // Does nothing when the SDK is already set up.
        AudienceNetworkAds.initialize(context);
        // A fresh SDK ad per request, so a failed request is destroyed on its own without touching
        // the ad already loaded.
        final com.facebook.ads.NativeAd ad = new com.facebook.ads.NativeAd(context, unitId);
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad a) {
            }

            @Override
            public void onError(Ad a, AdError adError) {
                ad.destroy();
                onLoadFailed();
            }

            @Override
            public void onAdLoaded(Ad a) {
                // The previous ad is destroyed only when it is a different object from the one
                // just loaded.
                if (fbAd != null && fbAd != ad) {
                    fbAd.destroy();
                }
                fbAd = ad;
                title = ad.getAdvertiserName();
                description = ad.getAdBodyText();
                callToAction = ad.getAdCallToAction();
                NativeAdBase.Rating starRating = ad.getAdStarRating();
                // Rescales to five points: 8 on a scale of 10 gives 8 * 5 / 10 = 4.0; a null
                // rating or a scale of 0 or less gives 0, which also avoids dividing by zero.
                rating = starRating != null && starRating.getScale() > 0
                        ? (float) (starRating.getValue() * 5 / starRating.getScale()) : 0;
                onLoadSucceeded();
            }

            @Override
            public void onAdClicked(Ad a) {
                notifyClick();
            }

            @Override
            public void onLoggingImpression(Ad a) {
                notifyShown();
            }
        }).build());
    }

    @Override
    protected void bindView(View view) {
        if (fbAd == null) {
            throw new IllegalStateException("The ad is not loaded");
        }
        // Only the title and call-to-action views are passed as clickable; the body view just
        // shows text.
        List<View> clickableViews = new ArrayList<>();
        TextView titleView = view.findViewById(R.id.native_title);
        if (titleView != null) {
            titleView.setText(title);
            clickableViews.add(titleView);
        }
        TextView bodyView = view.findViewById(R.id.native_body);
        if (bodyView != null) {
            bodyView.setText(description);
        }
        TextView actionView = view.findViewById(R.id.native_cta);
        if (actionView != null) {
            actionView.setText(callToAction);
            clickableViews.add(actionView);
        }
        ImageView iconView = view.findViewById(R.id.native_icon);
        MediaView mediaView = view.findViewById(R.id.native_fb_media);
        // The icon and media views are passed as found, so either is null when the layout lacks
        // it.
        fbAd.registerViewForInteraction(view, mediaView, iconView, clickableViews);
    }

    @Override
    public void unregisterView() {
        // Clears the click listener set by registerView, then detaches the SDK ad from its views.
        super.unregisterView();
        if (fbAd != null) {
            fbAd.unregisterView();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Nulling fbAd after destroying it makes a later bindView throw and a repeated destroy do
        // nothing.
        if (fbAd != null) {
            fbAd.destroy();
            fbAd = null;
        }
    }
}
