// Stand-in for com.google.android.gms.ads.formats.UnifiedNativeAd of the Google Mobile Ads SDK
// 19.x (not served here). Its assets are made locally from the ad unit id; no network.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.google.android.gms.ads.AdListener;

import java.util.Collections;
import java.util.List;

/**
 * A native ad whose texts are derived from the unit id and whose icon and image are plain
 * drawables of one colour (taken from the unit id). Clicks and the impression are reported to the
 * AdListener of the load; after destroy() nothing is reported.
 */
public class UnifiedNativeAd {
    private final String headline;
    private final String body;
    private final NativeAd.Image icon;
    private final List<NativeAd.Image> images;
    private AdListener adListener;
    private boolean impressionRecorded;

    /** Made by AdLoader for a successful load. */
    public UnifiedNativeAd(String adUnitId, boolean testAd, AdListener adListener) {
        String name = adUnitId.substring(adUnitId.lastIndexOf('/') + 1);
        headline = (testAd ? "Test Ad: " : "") + "Sample ad " + name;
        body = "An ad served for unit " + adUnitId;
        int color = 0xFF000000 | (adUnitId.hashCode() & 0xFFFFFF);
        icon = new ColorImage(color, 96, 96);
        images = Collections.<NativeAd.Image>singletonList(new ColorImage(color, 640, 360));
        this.adListener = adListener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    /**
     * Fixed text here; the SDK gives the call to action the ad was served with.
     */
    public String getCallToAction() {
        return "Learn more";
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    public List<NativeAd.Image> getImages() {
        return images;
    }

    /** Null: the ad is not for an app in a store. */
    public String getStore() {
        return null;
    }

    public String getAdvertiser() {
        return "Sample Advertiser";
    }

    /** Null: the ad has no rating. */
    public Double getStarRating() {
        return null;
    }

    /**
     * Only stops reporting to the listener; in the SDK destroy frees the ad, which must not be
     * used afterwards.
     */
    public void destroy() {
        adListener = null;
    }

    void reportClick() {
        if (adListener != null) {
            adListener.onAdClicked();
        }
    }

    /** Reports the impression once. */
    void reportImpression() {
        if (adListener != null && !impressionRecorded) {
            impressionRecorded = true;
            adListener.onAdImpression();
        }
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    private static class ColorImage extends NativeAd.Image {
        private final int color;
        private final int width;
        private final int height;

        ColorImage(int color, int width, int height) {
            this.color = color;
            this.width = width;
            this.height = height;
        }

        /** A new drawable each call, as views must not share one. */
        @Override
        public Drawable getDrawable() {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(color);
            drawable.setSize(width, height);
            return drawable;
        }
    }
}
