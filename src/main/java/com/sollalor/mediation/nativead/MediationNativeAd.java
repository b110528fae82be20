package com.sollalor.mediation.nativead;

import android.content.Context;
import android.view.View;

import com.sollalor.mediation.adview.GANNativeView;
import com.sollalor.mediation.network.admob.GANAdOptions;
import com.sollalor.mediation.network.admob.GANAdUnit;

/**
 * Loads a native ad from the configured network (AdMob native, from the GAN options), trying
 * again up to numberReload times after a failure, and passes the callbacks on to the listener.
 * Only the last failure is reported.
 */
public class MediationNativeAd {
    private final Context context;
    private final GANAdOptions ganOptions;
    private NativeAdListener listener;
    /**
     * 0 unless set: a single load with no retry.
     */
    private int numberReload;

    /**
     * The listener and the reload count are not part of the Builder; set them after build().
     */
    private MediationNativeAd(Builder builder) {
        context = builder.context;
        ganOptions = builder.ganOptions;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void setNumberReload(int numberReload) {
        this.numberReload = numberReload;
    }

    /**
     * @param previousAdView the view of the previous load, or null; when the new ad arrives, the
     *                       ad it shows is destroyed
     */
    public void load(View previousAdView) {
        // Example: numberReload 2 allows up to three loads in all.
        loadUnit(previousAdView, numberReload);
    }

    /**
     * Each try builds a new GANAdUnit; previousAdView is carried through every retry, so the old
     * ad is destroyed only once a new one arrives.
     */
    private void loadUnit(final View previousAdView, final int reloadsLeft) {
        new GANAdUnit(context, ganOptions, new NativeAdListener() {
            @Override
            public void onAdLoaded(NativeAdUnit unit, View adView) {
                if (previousAdView instanceof GANNativeView) {
                    try {
                        ((GANNativeView) previousAdView).destroyNativeAd();
                    } catch (Exception ignored) {
                        // The previous load failed, so there was no ad to destroy.
                    }
                }
                // The listener is read when the callback runs, so a setListener after load() still
                // takes effect.
                if (listener != null) {
                    listener.onAdLoaded(unit, adView);
                }
            }

            @Override
            public void onAdFailedToLoad(NativeAdUnit unit, View adView, String message, int errorCode) {
                // A retry starts at once, with no delay between loads.
                if (reloadsLeft > 0) {
                    loadUnit(previousAdView, reloadsLeft - 1);
                } else if (listener != null) {
                    listener.onAdFailedToLoad(unit, adView, message, errorCode);
                }
            }

            @Override
            public void onAdClicked(NativeAdUnit unit) {
                if (listener != null) {
                    listener.onAdClicked(unit);
                }
            }

            @Override
            public void onAdImpression(NativeAdUnit unit) {
                if (listener != null) {
                    listener.onAdImpression(unit);
                }
            }
        }).load();
    }

    public static class Builder {
        private final Context context;
        private GANAdOptions ganOptions;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setGANOptions(GANAdOptions options) {
            ganOptions = options;
            return this;
        }

        /**
         * The order of the networks to try, e.g. "gan,fan". AdMob native (GAN) is the only network
         * built in, so the order does not change what is loaded.
         */
        public Builder setPriority(String priority) {
            // The value is ignored.
            return this;
        }

        public MediationNativeAd build() {
            return new MediationNativeAd(this);
        }
    }
}
