// Stand-in for com.google.android.gms.ads.formats.UnifiedNativeAdView of the Google Mobile Ads SDK
// 19.x (not served here): the frame that registers a native ad's asset views.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

/**
 * A click on a registered asset view reports a click of the ad set with setNativeAd; the ad's
 * impression is reported once the view is attached to a window with the ad set. setNativeAd
 * fills the registered MediaView with the ad's image.
 */
public class UnifiedNativeAdView extends FrameLayout {
    private UnifiedNativeAd nativeAd;
    private MediaView mediaView;

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (nativeAd != null) {
                nativeAd.reportClick();
            }
        }
    };

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        register(view);
    }

    public void setBodyView(View view) {
        register(view);
    }

    public void setCallToActionView(View view) {
        register(view);
    }

    public void setIconView(View view) {
        register(view);
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
        register(view);
    }

    public void setNativeAd(UnifiedNativeAd ad) {
        nativeAd = ad;
        if (mediaView != null) {
            List<NativeAd.Image> images = ad.getImages();
            mediaView.showImage(images.isEmpty() ? null : images.get(0).getDrawable());
        }
        if (isAttachedToWindow()) {
            ad.reportImpression();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (nativeAd != null) {
            nativeAd.reportImpression();
        }
    }

    private void register(View view) {
        if (view != null) {
            view.setOnClickListener(clickListener);
        }
    }
}
