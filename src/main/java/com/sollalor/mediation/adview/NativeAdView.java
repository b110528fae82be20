/*
 * Hosts a mediated native ad. It reads ad unit ids, priority, delay, reload count, test mode and
 * layouts from XML attributes, and by default starts a load after the configured delay.
 * loadNativeAd shows a shimmer loading view while no ad is loaded, builds a MediationNativeAd, and
 * sets isAdLoading and isAdLoaded from its callbacks, passing each callback on to an optional
 * outside listener. showAds fades a new ad view in on top of the loading view. Any disconnect
 * button in the loading or ad view calls VpnAgent's disconnect, or hands off to VpnMainActivity
 * when that activity is the context.
 */
package com.sollalor.mediation.adview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.mellevel.lib.VpnAgent;

import com.sollalor.mediation.nativead.MediationNativeAd;
import com.sollalor.mediation.nativead.NativeAdListener;
import com.sollalor.mediation.nativead.NativeAdUnit;
import com.sollalor.mediation.network.admob.GANAdOptions;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;
import com.vpn.hub.R;

public class NativeAdView extends FrameLayout {

    /**
     * In milliseconds: 0 without attributes, and 500 when attributes are given but lack loadDelay.
     */
    private int timeDelay = 0;
    private boolean isLoadOnInit = true;
    private boolean isTestMode = false;
    /**
     * TypedArray.getString returns null for an unset attribute, so these ids and priority may be
     * null once attributes are read.
     */
    private String ganUnitId = "";
    private String gabUnitId = "";
    private String fanUnitId = "";
    private String priority = "";
    private int templateLayout = R.layout.appads_layout_gan_native_template_1;
    private int shimmerLayout = R.layout.appads_layout_shimmer_loading_1;
    /**
     * The view from the last load callback. It is null until the first callback and is passed into
     * each new load.
     */
    private View adView;
    private View loadingView;
    private int numberReload = 0;
    private NativeAdListener listener;
    private boolean isAdLoaded = false;
    /**
     * Guards loadNativeAd, so a call made while a load is running returns at once. Both result
     * callbacks clear it.
     */
    private boolean isAdLoading = false;
    /**
     * Optional; it is dismissed after a disconnect made outside VpnMainActivity.
     */
    private AlertDialog dialog;

    public NativeAdView(@NonNull Context context) {
        this(context, null);
    }

    public NativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray ta = getContext().obtainStyledAttributes(attrs,
                    R.styleable.nativeView,
                    0, 0);

            // Without attrs these ids stay empty and the layouts keep their default templates.
            gabUnitId = ta.getString(R.styleable.nativeView_gabUnitId);
            ganUnitId = ta.getString(R.styleable.nativeView_ganUnitId);
            fanUnitId = ta.getString(R.styleable.nativeView_fanUnitId);
            priority = ta.getString(R.styleable.nativeView_priority);
            timeDelay = ta.getInt(R.styleable.nativeView_loadDelay, 500);
            isLoadOnInit = ta.getBoolean(R.styleable.nativeView_loadOnInit, true);
            numberReload = ta.getInt(R.styleable.nativeView_numberReload, 0);
            isTestMode = ta.getBoolean(R.styleable.nativeView_testMode, false);
            templateLayout = ta.getResourceId(R.styleable.nativeView_templateLayout, com.vpn.hub.R.layout.appads_layout_gan_native_template_1);
            shimmerLayout = ta.getResourceId(R.styleable.nativeView_shimmerLayout, com.vpn.hub.R.layout.appads_layout_shimmer_loading_1);

            ta.recycle();
        }

        // With loadOnInit false, nothing loads until loadNativeAd is called from outside.
        if (!isLoadOnInit) return;

        // Deferred through the view's message queue. Example: a loadDelay of 500 starts the load
        // half a second after construction.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNativeAd();
            }
        }, timeDelay);
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void loadNativeAd() {
        if (isAdLoading) return;
        isAdLoading = true;

        // The loading view is inflated once and reused across loads.
        if (loadingView == null) {
            loadingView = LayoutInflater.from(getContext()).inflate(shimmerLayout, null);
        }

        // Done on every load, so the loading view's disconnect button works while the ad loads.
        initDisconnectBtn(loadingView);

        // Show the loading view while no ad is loaded
        if (!isAdLoaded) {
            // If an ad is already loaded, it stays on screen during the reload.
            removeAllViews();
            addLoadingView();
        }

        // Starts with the fixed unit id used in test mode; outside test mode it is replaced by
        // ganUnitId.
        GANAdOptions.Builder builder = new GANAdOptions.Builder()
                .setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                .setTemplateLayout(templateLayout);

        if (!isTestMode) {
            builder.setAdUnitId(ganUnitId);
        }

        MediationNativeAd.Builder nativeAdBuilder = new MediationNativeAd.Builder(getContext())
                .setGANOptions(builder.build());

        // An empty or null priority leaves the builder's own order in place.
        if (!TextUtils.isEmpty(priority)) {
            nativeAdBuilder.setPriority(priority);
        }

        MediationNativeAd nativeAd = nativeAdBuilder.build();
        nativeAd.setListener(new NativeAdListener() {

            @Override
            public void onAdFailedToLoad(NativeAdUnit unit, View adView, String message, int errorCode) {
                if (listener != null) {
                    listener.onAdFailedToLoad(unit, adView, message, errorCode);
                }

                // A failure still supplies a view. It is kept and handed to the next load.
                NativeAdView.this.adView = adView;
                initDisconnectBtn(NativeAdView.this.adView);

                isAdLoaded = false;
                isAdLoading = false;
            }

            @Override
            public void onAdImpression(NativeAdUnit unit) {
                if (listener != null) {
                    listener.onAdImpression(unit);
                }
            }

            @Override
            public void onAdLoaded(NativeAdUnit unit, View adView) {
                if (listener != null) {
                    listener.onAdLoaded(unit, adView);
                }

                NativeAdView.this.adView = adView;
                initDisconnectBtn(NativeAdView.this.adView);

                isAdLoaded = true;
                isAdLoading = false;
            }

            @Override
            public void onAdClicked(NativeAdUnit unit) {
                if (listener != null) {
                    listener.onAdClicked(unit);
                }
            }
        });

        // Set number of reloads
        nativeAd.setNumberReload(numberReload);

        // adView is null on the first load and holds the previous callback's view after that.
        nativeAd.load(adView);
    }

    /**
     * Looks the button up by id each time; a view without one is left alone.
     */
    private void initDisconnectBtn(View adView) {
        View btnDisconnectVpn = adView.findViewById(com.vpn.hub.R.id.btn_disconnect_vpn);
        if (btnDisconnectVpn != null) {
            btnDisconnectVpn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside VpnMainActivity, the disconnect is done here and the dialog closed
                    // if one was set. Inside it, the activity handles the disconnect.
                    if (!(getContext() instanceof VpnMainActivity)) {
                        VpnAgent.getInstance(getContext()).disconnect();
                        if (dialog == null) return;
                        dialog.dismiss();
                        return;
                    }

                    ((VpnMainActivity) getContext()).showDisconnectAds();
                }
            });
        }
    }

    public boolean isAdLoaded() {
        return isAdLoaded;
    }

    public void setNativeAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Any exception from removing children is swallowed, so callers carry on either way.
     */
    @Override
    public void removeAllViews() {
        try {
            super.removeAllViews();
        } catch (Exception ignored) {}
    }

    /**
     * Clears the children, puts the loading view back underneath, then adds the ad centred on top.
     * In a FrameLayout, later children draw above earlier ones.
     */
    private void addAdView(View adView) {
        removeAllViews();
        addLoadingView();

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(adView, layoutParams);

        adView.setVisibility(VISIBLE);
        // Fades from the alpha 0 that showAds left up to 1 over 500 ms. setListener(null) clears
        // the end listener showAds set on this same animator, so addAdView does not run again.
        adView.animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(null)
                .start();
    }

    public void addLoadingView() {
        addView(loadingView);
    }

    /**
     * Fades the new view to alpha 0 over 500 ms. Then it hides the stored adView and adds the new
     * view through addAdView.
     */
    public void showAds(final View adView) {
        adView.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // A load callback must already have set adView.
                        NativeAdView.this.adView.setVisibility(INVISIBLE);
                        addAdView(adView);
                    }
                })
                .start();
    }
}
