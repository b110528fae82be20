/*
 * Full-screen page for a native ad from the placement named in the "placement_name" extra. onStart
 * shows the first loaded AdmobNativeAd or FacebookNativeAd from AdManager, sized to adSpace and
 * placed in rootLayout. The click listener sets adClicked and adReady, which tell onResume the
 * user is returning from the ad: it then shows another loaded ad or finishes. onResume also
 * finishes when no ad was shown. onStop reloads an unclicked ad while the VPN is connected, and
 * onDestroy releases the ad and records the show time.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.constraintlayout.widget.ConstraintLayout;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.SimpleAdListener;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;

import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.util.AppPrefs;
import com.zentetro.vpnsecurity.privacy.util.ToastUtils;
import com.vpn.hub.R;

import java.util.List;

public class FullNativeAdActivity extends BaseActivity {

    /**
     * If empty, onStart shows nothing, currentAd stays null and onResume finishes the page.
     */
    private String placementName;
    private String toastMessage;
    private Context context;
    private ConstraintLayout rootLayout;
    private Space adSpace;
    private BaseNativeAd currentAd;
    private boolean adClicked = false;
    /**
     * Set true only by an ad click and reset to false whenever showAd displays an ad; onResume
     * treats it as "returning from a click".
     */
    private boolean adReady = false;

    /**
     * Removes both possible ad layouts so that only the newly shown one stays in rootLayout.
     */
    private void removeAdViews() {
        View adView = findViewById(R.id.fbRootView);
        if (adView != null) {
            rootLayout.removeView(adView);
        }

        adView = findViewById(R.id.admobRootView);
        if (adView != null) {
            rootLayout.removeView(adView);
        }
    }

    private void showToast() {
        if (!TextUtils.isEmpty(toastMessage)) {
            ToastUtils.showToastText(this, toastMessage);
            // Cleared after showing so the toast appears once, even when showAd runs again after a
            // click.
            toastMessage = null;
        }
    }

    public void closePage(View view) {
        try {
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_full_native_ad);
        rootLayout = findViewById(R.id.rootView);
        adSpace = findViewById(R.id.adSpaceView);
        placementName = getIntent().getStringExtra("placement_name");
        toastMessage = getIntent().getStringExtra("toast");
    }

    @Override
    protected void onDestroy() {
        if (currentAd != null) {
            currentAd.unbindView();
            currentAd.setLoadListener(null);
            currentAd.setImpressionListener(null);
            currentAd.setAdListener(null);
            // Only these two types get destroy(); the unbind and listener clearing above apply to
            // any ad.
            if (currentAd instanceof AdmobNativeAd) {
                ((AdmobNativeAd) currentAd).destroy();
            } else if (currentAd instanceof FacebookNativeAd) {
                ((FacebookNativeAd) currentAd).destroy();
            }
        }
        // Recorded on every destroy, even when no ad was ever shown.
        AppPrefs.setLastShowFullAdTime(context);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: the user taps the ad, leaves, then comes back. Both flags are true, so a loaded
        // ad of either type is shown and the page stays open; otherwise it finishes.
        if (adReady) {
            if (adClicked) {
                List<BaseAd> ads = AdManager.getAds(placementName);
                if (ads != null) {
                    for (BaseAd ad : ads) {
                        if (ad.isLoaded() && (ad instanceof AdmobNativeAd || ad instanceof FacebookNativeAd)) {
                            try {
                                showAd((BaseNativeAd) ad);
                                return;
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }
                    }
                }
            }
            try {
                finish();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else if (currentAd == null) {
            try {
                finish();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (TextUtils.isEmpty(placementName)) return;

        List<BaseAd> ads = AdManager.getAds(placementName);
        if (ads != null) {
            for (BaseAd ad : ads) {
                // The list order decides which ad is used; an ad whose show throws is logged and
                // the next one is tried.
                if (ad.isLoaded() && (ad instanceof FacebookNativeAd || ad instanceof AdmobNativeAd)) {
                    try {
                        showAd((BaseNativeAd) ad);
                        // RESULT_OK is returned only when an ad was actually displayed.
                        setResult(RESULT_OK);
                        return;
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped after a click, since onResume then swaps in a fresh ad anyway.
        if (VpnAgent.getInstance(context).isConnected() && !adClicked && currentAd != null) {
            currentAd.load();
        }
    }

    private void showAd(final BaseNativeAd ad) {
        if (currentAd != null) {
            // The previous ad is only unbound; onDestroy releases just the ad held last.
            currentAd.unbindView();
        }

        if (ad instanceof AdmobNativeAd) {
            removeAdViews();
            ViewGroup.LayoutParams params = adSpace.getLayoutParams();
            ((AdmobNativeAd) ad).show(rootLayout, R.layout.layout_admob_full_native, params);
            // The Admob ad reloads when its ad is closed, while the Facebook ad below reloads on
            // click. Each listener is removed before load().
            ad.setAdListener(new SimpleAdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    ad.setAdListener(null);
                    ad.load();
                }

                @Override
                public void onClick() {
                    super.onClick();
                    adClicked = true;
                    adReady = true;
                }
            });

            // The flags are reset after the listener is attached, so only a later click sets them
            // again.
            currentAd = ad;
            adClicked = false;
            adReady = false;
            showToast();
        } else if (ad instanceof FacebookNativeAd) {
            removeAdViews();
            ViewGroup.LayoutParams params = adSpace.getLayoutParams();
            ((FacebookNativeAd) ad).show(rootLayout, R.layout.content_full_fb_native_ad, params);
            ad.setAdListener(new SimpleAdListener() {

                @Override
                public void onClick() {
                    super.onClick();
                    adClicked = true;
                    adReady = true;
                    ad.setAdListener(null);
                    ad.load();
                }
            });

            currentAd = ad;
            adClicked = false;
            adReady = false;
            showToast();
        }
    }

}
