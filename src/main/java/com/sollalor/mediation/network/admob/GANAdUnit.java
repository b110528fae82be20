/*
 * Loads a Google unified native ad into a GANNativeView and hands that view to a NativeAdListener.
 * The constructor builds one AdRequest with the configured test devices and picks the template
 * layout. Each load() creates a new hidden, transparent view and fills it when the ad arrives. It
 * then passes the view to onAdLoaded, and the receiver has to make it visible. Failures and clicks
 * are forwarded to the same listener, with this unit as the source.
 */
package com.sollalor.mediation.network.admob;

import android.content.Context;
import android.view.View;

import com.sollalor.mediation.adview.GANNativeView;
import com.sollalor.mediation.nativead.NativeAdListener;
import com.sollalor.mediation.nativead.NativeAdUnit;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.vpn.hub.R;

import java.util.List;

public class GANAdUnit extends NativeAdUnit {
    /**
     * This is the default layout, replaced in the constructor by any non-zero template from the
     * options.
     */
    private int templateType = R.layout.appads_layout_gan_native_template_1;
    private AdRequest adRequest;

    public GANAdUnit(Context context, GANAdOptions adOptions, NativeAdListener listener) {
        super(context, adOptions.getAdUnitId(), listener);
        AdRequest.Builder builder = new AdRequest.Builder();
        addTestDevices(adOptions.getDeviceList(), builder);
        adRequest = builder.build();
        // 0 means no layout was chosen, since 0 is never a valid Android resource ID.
        if (adOptions.getTemplateLayout() != 0) {
            templateType = adOptions.getTemplateLayout();
        }
    }

    private void addTestDevices(List<String> listDevices, AdRequest.Builder builder) {
        // A null or empty list leaves the builder unchanged, and each ID is added separately so
        // one rejected ID does not stop the rest.
        if (listDevices == null || listDevices.isEmpty()) return;
        for (String id : listDevices) {
            try {
                builder.addTestDevice(id);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void show() {
        
    }
    @Override
    public void load() {
        try {
            // A new view is created per load, so each ad gets its own view. It starts GONE and at
            // alpha 0, so nothing appears until the listener reveals it.
            final GANNativeView nativeView = new GANNativeView(getContext());
            nativeView.setVisibility(View.GONE);
            nativeView.setAlpha(0f);
            nativeView.setTemplateType(templateType);
            AdLoader adLoader = new AdLoader.Builder(getContext(), getAdUnitId())
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            // The ad is bound before the listener is told, so the view it receives
                            // already holds the ad.
                            nativeView.setNativeAd(unifiedNativeAd);
                            getListener().onAdLoaded(GANAdUnit.this, nativeView);
                        }
                    }).withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(int errorCode) {
                                    // The failure callback also receives the unfilled view; the
                                    // message is empty because the SDK gives only an integer code.
                                    getListener().onAdFailedToLoad(GANAdUnit.this, nativeView, "", errorCode);
                                }
                                @Override
                                public void onAdLoaded() {
                                }
                                @Override
                                public void onAdClicked() {
                                    getListener().onAdClicked(GANAdUnit.this);
                                }
                                @Override
                                public void onAdImpression() {
                                    getListener().onAdImpression(GANAdUnit.this);
                                }
                            })
                    .build();
            adLoader.loadAd(adRequest);
        } catch (Exception ex) {
            // Setup errors are only printed, and the listener is not called.
            ex.printStackTrace();
        }
    }
}
