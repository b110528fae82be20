package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.ad.base.AdLoadCallback;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.SimpleAdListener;

/**
 * Fills the banner slot of a screen that implements BannerAdCallback. The remote config
 * "banner_all_config" (default: the asset configs/banner_all_config.json) maps the screen's
 * placement to an ordered list of entries {"ad": source} (see AdManager). They load as a
 * waterfall, and each loaded ad is offered to the screen with its position as the channel.
 */
public class BannerAdAgent {
    private final BannerAdCallback callback;
    private final List<BaseAd> ads = new ArrayList<>();
    private boolean destroyed;

    public BannerAdAgent(Activity host) {
        // Without a callback the ads list stays empty, so refresh and loadFrom stop at the size
        // check and never touch the null callback.
        callback = host instanceof BannerAdCallback ? (BannerAdCallback) host : null;
        if (callback == null || !canLoadAds(host)) {
            return;
        }
        String placement = callback.getPlacement();
        JSONObject config = AdManager.readConfig(AdManager.KEY_BANNERS, "configs/banner_all_config.json");
        JSONArray entries = config != null ? config.optJSONArray(placement) : null;
        if (entries == null) {
            return;
        }
        JSONObject unitIds = AdManager.readUnitIds();
        // One listener shared by every ad; a close that arrives after destroy is not passed on.
        SimpleAdListener closeListener = new SimpleAdListener() {
            @Override
            public void onAdClosed() {
                if (!destroyed) {
                    callback.onAdClosed();
                }
            }
        };
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            // The channel is the index in ads, not in entries: skipped entries and ads createAd
            // could not make leave no gap, so channel + 1 is always the next real ad.
            final int channel = ads.size();
            BaseAd ad = AdManager.createAd(host, entry, unitIds, placement, new AdLoadCallback() {
                @Override
                public void onLoaded(BaseAd loaded) {
                    offer(loaded, channel);
                }

                @Override
                public void onFailed() {
                    // Waterfall step: a failure moves on to the next ad; past the last one
                    // loadFrom does nothing.
                    loadFrom(channel + 1);
                }
            });
            if (ad != null) {
                ad.setAdListener(closeListener);
                ads.add(ad);
            }
        }
        // Only the first ad loads now; the others load only when the one before fails.
        loadFrom(0);
    }

    /**
     * Whether ads may be loaded at all: the user is not VIP and the ad config is there.
     */
    public static boolean canLoadAds(Context context) {
        AdManager.attach(context);
        return !AccountManager.isVip() && AdManager.readPlacements() != null;
    }

    private void loadFrom(int channel) {
        // isAdAllowed is asked at each step, so a screen that stops wanting ads halts the
        // waterfall.
        if (!destroyed && channel < ads.size() && callback.isAdAllowed(callback.getPlacement())) {
            ads.get(channel).load();
        }
    }

    private void offer(BaseAd ad, int channel) {
        if (!destroyed && callback.isAdAllowed(callback.getPlacement())) {
            callback.showBannerAd(ad, channel);
        }
    }

    /**
     * Offers the loaded ads to the screen again, or starts loading again when none is loaded or
     * loading.
     */
    public void refresh() {
        if (destroyed || AccountManager.isVip()) {
            return;
        }
        boolean busy = false;
        for (int i = 0; i < ads.size(); i++) {
            BaseAd ad = ads.get(i);
            if (ad.isLoaded()) {
                offer(ad, i);
            }
            // Any loaded or loading ad means a waterfall has run or is running; only when all are
            // idle does it start again from the first ad.
            busy |= ad.isLoaded() || ad.isLoading();
        }
        if (!busy) {
            loadFrom(0);
        }
    }

    /** Stops offering ads and destroys them. */
    public void destroy() {
        // Set first, so callbacks arriving during or after teardown are dropped.
        destroyed = true;
        for (BaseAd ad : ads) {
            ad.setAdListener(null);
            ad.destroy();
        }
        ads.clear();
    }
}
