/*
 * Wraps a Google Mobile Ads InterstitialAd behind the mediation InterAdUnit contract. The
 * constructor builds one AdRequest carrying the configured test devices, and every load reuses it.
 * Each load() creates a fresh InterstitialAd and forwards the SDK lifecycle callbacks to the
 * InterAdListener, passing this unit as the source. show() only works after a load has completed;
 * otherwise it reports a failure through onAdFailedToLoad with code -1.
 */
package com.sollalor.mediation.network.admob;

import android.content.Context;

import com.sollalor.mediation.interstitial.InterAdListener;
import com.sollalor.mediation.interstitial.InterAdUnit;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

public class GADInterAdUnit extends InterAdUnit {
    /**
     * Built once in the constructor and reused by every load() call.
     */
    private AdRequest adRequest;
    /**
     * Replaced on each load(); it stays null until the first load, which show() checks for.
     */
    private InterstitialAd interAd;

    public GADInterAdUnit(Context context, GADInterAdOptions interAdOptions, InterAdListener listener) {
        super(context, interAdOptions.getAdUnitId(), listener);
        AdRequest.Builder builder = new AdRequest.Builder();
        addTestDevices(interAdOptions.getDeviceList(), builder);
        adRequest = builder.build();
        if (interAdOptions.isTestMode()) enableTestMode();
    }

    private void addTestDevices(List<String> listDevices, AdRequest.Builder builder) {
        // A null or empty list leaves the builder unchanged.
        if (listDevices == null || listDevices.isEmpty()) return;
        for (String id : listDevices) {
            // Each ID is added separately, so one rejected ID does not stop the rest.
            try {
                builder.addTestDevice(id);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void show() {
        try {
            // An ad that is still loading or has failed counts as no ad, and is reported as a load
            // failure with code -1.
            if (interAd != null && interAd.isLoaded()) {
                interAd.show();
            } else {
                getListener().onAdFailedToLoad(this, "No ad to show ", -1);
            }
        } catch (Exception ex) {
            // Exceptions from show are also sent to the load-failure callback with code -1, with
            // the exception message appended.
            getListener().onAdFailedToLoad(this, "show ads error: " + ex.getMessage(), -1);
            ex.printStackTrace();
        }
    }

    @Override
    public void load() {

        try {
            // A new object on every call drops any earlier ad, so show() always uses the latest
            // load.
            interAd = new InterstitialAd(getContext());
            // In test mode a fixed unit ID is used in place of the one from the options.
            if (isTestMode()) {
                interAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            } else {
                interAd.setAdUnitId(getAdUnitId());
            }
            interAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    getListener().onAdDismissed(GADInterAdUnit.this);
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // The SDK gives only an integer code here, so the message is empty.
                    getListener().onAdFailedToLoad(GADInterAdUnit.this, "", errorCode);
                }
                @Override
                public void onAdLoaded() {
                    getListener().onAdLoaded(GADInterAdUnit.this);
                }
                @Override
                public void onAdClicked() {
                    getListener().onAdClicked(GADInterAdUnit.this);
                }
                @Override
                public void onAdImpression() {
                    getListener().onAdImpression(GADInterAdUnit.this);
                }
            });
            interAd.loadAd(adRequest);
        } catch (Exception ex) {
            // Setup errors are only printed, and neither listener callback fires.
            ex.printStackTrace();
        }

    }
}
