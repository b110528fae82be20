package co.mellevel.lib.ad.fullscreen;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import co.mellevel.lib.ad.base.AdLoadCallback;
import co.mellevel.lib.ad.base.BaseAd;

/**
 * An AdMob interstitial, shown full-screen by show(). It is used up once shown. Not a native ad:
 * the app shows it as an exit ad too.
 */
public class AdmobInterstitialAd extends BaseAd {
    private InterstitialAd interstitialAd;

    public AdmobInterstitialAd(Context context, String placementName, String unitId, AdLoadCallback loadCallback) {
        super(context, placementName, unitId, loadCallback);
    }

    @Override
    protected void requestAd() {
        final InterstitialAd ad = new InterstitialAd(context);
        ad.setAdUnitId(unitId);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Kept only on success, so a failed request leaves the earlier interstitial in
                // place.
                interstitialAd = ad;
                onLoadSucceeded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                onLoadFailed();
            }

            @Override
            public void onAdOpened() {
                // Opening is reported as both shown and opened.
                notifyShown();
                notifyOpened();
            }

            @Override
            public void onAdClicked() {
                notifyClick();
            }

            @Override
            public void onAdClosed() {
                notifyClosed();
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public boolean isLoaded() {
        // Also requires the SDK's own loaded state, not just the flag from onLoadSucceeded.
        return super.isLoaded() && interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    public void show() {
        if (isLoaded()) {
            // Marked used before showing, so a second show() or isLoaded call while it is up finds
            // no ad.
            setLoaded(false);
            interstitialAd.show();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        interstitialAd = null;
    }
}
