/*
 * Shows a native ad sheet on back presses. When Utils.isConnected is true, back finishes the
 * activity at once. Otherwise the first press fades in a background and slides up the ad
 * container, the second press while it shows asks the user to tap again, and the third finishes
 * the activity. The view takes focus and listens for keys itself, taking focus again whenever it
 * becomes visible. The inner NativeAdView is built from this view's own XML attributes and shows
 * each ad as it loads.
 */
package com.sollalor.mediation.adview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollalor.helper.Utils;
import com.sollalor.mediation.nativead.NativeAdListener;
import com.sollalor.mediation.nativead.NativeAdUnit;
import com.vpn.hub.R;

public class NativeBackpressAdView extends FrameLayout implements View.OnKeyListener, View.OnClickListener {

    private NativeAdView nativeAdView;
    private ViewGroup viewBannerAd;
    private View viewClose, viewBackground, viewContainer;
    /**
     * Set by the first back press that finds the sheet open; a tap on the background resets it.
     */
    private boolean isTapAgain = false;

    public NativeBackpressAdView(@NonNull Context context) {
        this(context, null);
    }

    public NativeBackpressAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeBackpressAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Inflated with this view as root, so the layout's children are added directly to this
        // view.
        View layout = LayoutInflater.from(getContext()).inflate(com.vpn.hub.R.layout.appads_layout_native_ad_backpress, this);
        viewBannerAd = layout.findViewById(com.vpn.hub.R.id.appads_view_ad);
        viewContainer = layout.findViewById(com.vpn.hub.R.id.appads_view_ad_container);
        viewBackground = layout.findViewById(com.vpn.hub.R.id.appads_view_background);
        viewBackground.setOnClickListener(this);
        viewClose = layout.findViewById(com.vpn.hub.R.id.appads_view_close);
        viewClose.setOnClickListener(this);

        // The view must hold focus for its key listener to receive back key events.
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        this.setOnKeyListener(this);

        // Without attrs no ad view is created, and back presses only show or dismiss the sheet.
        if (attrs != null) {
            nativeAdView = new NativeAdView(getContext(), attrs);
            nativeAdView.setNativeAdListener(new NativeAdListener() {
                @Override
                public void onAdFailedToLoad(NativeAdUnit unit, View adView, String message, int errorCode) {

                }

                @Override
                public void onAdImpression(NativeAdUnit unit) {

                }

                @Override
                public void onAdLoaded(NativeAdUnit unit, View adView) {
                    // Each successful load fades the new ad in through showAds.
                    nativeAdView.showAds(adView);
                }

                // A click on the ad finishes the host activity, so getContext must be an Activity.
                @Override
                public void onAdClicked(NativeAdUnit unit) {
                    ((Activity) getContext()).finish();
                }
            });
            viewBannerAd.addView(nativeAdView);
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Reattaches the key listener and takes focus whenever the view is shown again.
        if (visibility == VISIBLE) {
            this.setOnKeyListener(this);
            this.requestFocus();
        }
    }

    /**
     * Also reached from onKey when the back key is released.
     */
    public void onBackPressed() {
        if (Utils.isConnected(getContext())) {
            ((Activity) getContext()).finish();
            return;
        }

        // Each back press while disconnected requests a load; loadNativeAd ignores the call while
        // a load is running.
        if (nativeAdView != null) {
            nativeAdView.loadNativeAd();
        }

        if (viewBackground.getVisibility() == VISIBLE) {
            if (isTapAgain) {
                ((Activity) getContext()).finish();
            } else {
                isTapAgain = true;
                Toast.makeText(getContext(), "Tap again to exit", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        viewBackground.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.appads_fade_in));
        viewBackground.setVisibility(VISIBLE);

        viewContainer.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.appads_slide_up));
        viewContainer.setVisibility(VISIBLE);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts only on the key release, so one back press runs onBackPressed once.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // A tap on the background closes the sheet and resets the tap-again state, so the next
        // back press opens the sheet again.
        if (v == viewBackground) {
            isTapAgain = false;
            viewBackground.clearAnimation();
            viewContainer.clearAnimation();

            viewBackground.setVisibility(GONE);
            viewContainer.setVisibility(GONE);
        } else if (v == viewClose) {
            ((Activity) getContext()).finish();
        }
    }
}
