package co.mellevel.lib.ad;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.ad.base.AdLoadCallback;
import co.mellevel.lib.ad.base.BaseAd;

/**
 * Takes a loaded ad of a placement for showing. When none is loaded, the placement starts loading
 * for the next request (and the callback, if set, gets the ad that arrives).
 */
public class AdShow {
    private final String flag;
    private final List<String> placements;
    private final List<String> extraPlacements;
    private final String[] adTypes;
    private final AdLoadCallback callback;

    private AdShow(Builder builder) {
        flag = builder.flag;
        placements = builder.placements;
        extraPlacements = builder.extraPlacements;
        adTypes = builder.adTypes;
        callback = builder.callback;
    }

    /** Whether the placement has ads configured and the user sees ads. */
    public static boolean isEnabled(String placement) {
        return !AccountManager.isVip() && !AdManager.slotsOf(placement).isEmpty();
    }

    /**
     * Same as hasCachedAd for one placement.
     */
    public static boolean hasAd(String placement) {
        return hasCachedAd(placement);
    }

    /** Whether any of the placements has a loaded ad. */
    public static boolean hasCachedAd(String... placements) {
        // Passes no ad types and no flag, unlike getAd, which passes the builder's.
        return !AccountManager.isVip() && AdManager.findLoaded(Arrays.asList(placements), null, null) != null;
    }

    /** Drops the ads' bitmaps after running out of memory. */
    public static void releaseMemory() {
        AdManager.releaseMemory();
    }

    /**
     * The first loaded ad of the placements, then of the extra placements; null when there is none
     * (or the user is VIP).
     */
    public BaseAd getAd() {
        // VIP users and builders with no placements get null without any load starting;
        // placements.get(0) below also needs at least one placement.
        if (AccountManager.isVip() || placements.isEmpty()) {
            return null;
        }
        // A fresh list, so the extra placements are searched after the main ones without changing
        // either field.
        List<String> all = new ArrayList<>(placements);
        all.addAll(extraPlacements);
        BaseAd ad = AdManager.findLoaded(all, adTypes, flag);
        if (ad == null) {
            if (callback != null) {
                // The callback is registered under the first placement only, with the same types
                // and flag as the load below.
                AdManager.addCallback(placements.get(0), adTypes, flag, callback);
            }
            // Only the main placements are loaded; extra placements are searched above but never
            // loaded here.
            AdManager.load(placements, adTypes, flag);
        }
        return ad;
    }

    /** Shows the ad getAd gives, if any (full-screen ads show themselves). */
    public void show() {
        BaseAd ad = getAd();
        if (ad != null) {
            ad.show();
        }
    }

    public static class Builder {
        private String flag;
        private List<String> placements = new ArrayList<>();
        private List<String> extraPlacements = new ArrayList<>();
        private String[] adTypes;
        private AdLoadCallback callback;

        public Builder(Context context) {
            // Every AdShow is built after AdManager has been attached to this context.
            AdManager.attach(context);
        }

        /** The country flag of the connected server, or null. */
        public Builder setFlag(String flag) {
            this.flag = flag;
            return this;
        }

        public Builder setPlacement(String placement) {
            // Replaces any earlier placements, including those from setPlacements.
            placements = new ArrayList<>();
            placements.add(placement);
            return this;
        }

        /** Placements tried in order. */
        public Builder setPlacements(String... placements) {
            // Copied, so later writes to the caller's array do not reach the builder.
            this.placements = new ArrayList<>(Arrays.asList(placements));
            return this;
        }

        /** Placements whose loaded ads are taken when the main ones have none; never loaded here. */
        public Builder setExtraPlacements(String[] placements) {
            extraPlacements = new ArrayList<>(Arrays.asList(placements));
            return this;
        }

        /** Only ads of these types (the "type" of their config entries). */
        public Builder setAdTypes(String... adTypes) {
            this.adTypes = adTypes;
            return this;
        }

        /** Gets the ad that loads later when getAd finds none. */
        public Builder setCallback(AdLoadCallback callback) {
            this.callback = callback;
            return this;
        }

        public AdShow build() {
            return new AdShow(this);
        }
    }
}
