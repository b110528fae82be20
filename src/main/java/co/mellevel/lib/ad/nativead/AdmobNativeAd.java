/*
 * Loads one AdMob unified native ad per request and binds it into an app layout. requestAd builds
 * an AdLoader. Its loaded listener stores the ad and copies its headline, body, call to action,
 * rating and bitmaps into the NativeAd fields before onLoadSucceeded. Its AdListener forwards
 * failures, clicks, impressions, opens and closes to the base notifications. bindView needs a
 * loaded ad and hands the inflated UnifiedNativeAdView to bindAdView, which fills and registers
 * the asset views, while destroy releases the stored ad that loading and binding share.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.vpn.hub.R;

import java.util.List;

import co.mellevel.lib.ad.base.AdLoadCallback;

/**
 * An AdMob unified native ad. Its layouts have a UnifiedNativeAdView at the root holding the
 * views native_title, native_body, native_cta, native_icon and native_media_view (each optional).
 */
public class AdmobNativeAd extends PrimaryNativeAd {
    /**
     * The ad currently loaded; null before the first load and after destroy, and bindView refuses
     * to run while it is null.
     */
    private UnifiedNativeAd nativeAd;

    public AdmobNativeAd(Context context, String placementName, String unitId, AdLoadCallback loadCallback) {
        super(context, placementName, unitId, loadCallback);
    }

    @Override
    protected void requestAd() {
        AdLoader loader = new AdLoader.Builder(context, unitId)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        // A reload replaces the stored ad, so the previous one is destroyed before
                        // the reference to it is lost.
                        if (nativeAd != null) {
                            nativeAd.destroy();
                        }
                        nativeAd = ad;
                        title = ad.getHeadline();
                        description = ad.getBody();
                        callToAction = ad.getCallToAction();
                        // getStarRating gives a Double that may be null: 4.5 becomes 4.5f, and a
                        // missing rating becomes 0.
                        rating = ad.getStarRating() != null ? ad.getStarRating().floatValue() : 0;
                        // Only BitmapDrawable assets yield a bitmap; this class never sets iconUrl
                        // or imageUrl, so NativeAd.loadImages fetches nothing for it and other
                        // drawables leave the bitmaps null.
                        iconBitmap = ad.getIcon() != null ? bitmapOf(ad.getIcon().getDrawable()) : null;
                        List<com.google.android.gms.ads.formats.NativeAd.Image> images = ad.getImages();
                        // Only the first of the ad's images is used; an absent or empty list gives
                        // no image.
                        imageBitmap = images != null && !images.isEmpty() ? bitmapOf(images.get(0).getDrawable()) : null;
                        // The fields are filled before this call so the native-ad callback it
                        // triggers sees the new assets.
                        onLoadSucceeded();
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        onLoadFailed();
                    }

                    @Override
                    public void onAdClicked() {
                        notifyClick();
                    }

                    @Override
                    public void onAdImpression() {
                        notifyShown();
                    }

                    @Override
                    public void onAdOpened() {
                        notifyOpened();
                    }

                    @Override
                    public void onAdClosed() {
                        notifyClosed();
                    }
                })
                .build();
        // One request per call; each success replaces the stored ad.
        loader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Returns null for any drawable that is not a BitmapDrawable, including null.
     */
    private static android.graphics.Bitmap bitmapOf(Drawable drawable) {
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Override
    protected void bindView(View view) {
        // attachTo calls bindView before adding the view, so this throw leaves the root untouched.
        if (nativeAd == null) {
            throw new IllegalStateException("The ad is not loaded");
        }
        // The layout root must be a UnifiedNativeAdView, or this cast throws ClassCastException.
        bindAdView((UnifiedNativeAdView) view, nativeAd);
    }

    /**
     * Puts the assets of ad into the views of an AdMob ad layout and registers them.
     */
    private static void bindAdView(UnifiedNativeAdView adView, UnifiedNativeAd ad) {
        // Each asset view is optional; a view that is found is filled and also registered with
        // adView so the SDK can tie the ad's assets and clicks to it.
        TextView titleView = adView.findViewById(R.id.native_title);
        if (titleView != null) {
            titleView.setText(ad.getHeadline());
            adView.setHeadlineView(titleView);
        }
        TextView bodyView = adView.findViewById(R.id.native_body);
        if (bodyView != null) {
            bodyView.setText(ad.getBody());
            adView.setBodyView(bodyView);
        }
        TextView actionView = adView.findViewById(R.id.native_cta);
        if (actionView != null) {
            actionView.setText(ad.getCallToAction());
            adView.setCallToActionView(actionView);
        }
        ImageView iconView = adView.findViewById(R.id.native_icon);
        if (iconView != null) {
            if (ad.getIcon() != null) {
                iconView.setImageDrawable(ad.getIcon().getDrawable());
                iconView.setVisibility(View.VISIBLE);
            } else {
                // With no icon the view is GONE, so it takes no space in the layout.
                iconView.setVisibility(View.GONE);
            }
            adView.setIconView(iconView);
        }
        MediaView mediaView = adView.findViewById(R.id.native_media_view);
        if (mediaView != null) {
            // Registering the MediaView lets the SDK show the ad's main media in it.
            adView.setMediaView(mediaView);
        }
        // Called after all asset views are set, so the ad is registered together with the views
        // found above.
        adView.setNativeAd(ad);
    }

    @Override
    public void destroy() {
        // Base cleanup runs first; nulling the ad afterwards makes a second destroy a no-op and a
        // later bindView throw.
        super.destroy();
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }
}
