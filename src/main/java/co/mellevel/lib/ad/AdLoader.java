package co.mellevel.lib.ad;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.mellevel.lib.account.AccountManager;

/**
 * Loads the ads of placements ahead of showing them.
 */
public class AdLoader {
    private final List<String> placements;
    private final String[] adTypes;
    private final String flag;

    /**
     * Package-private: made through Builder or AdManager.Preloader.
     */
    AdLoader(Context context, List<String> placements, String[] adTypes, String flag) {
        this.placements = placements;
        this.adTypes = adTypes;
        this.flag = flag;
        // Gives AdManager the context when init has not run yet.
        AdManager.attach(context);
    }

    /**
     * Drops the callbacks waiting for the placement's ads, so they no longer reach a closed screen.
     */
    public static void release(String placement) {
        AdManager.removeCallbacks(placement);
    }

    /** Starts loading the placements that have no ad loaded or loading. */
    public void load() {
        // VIP users, and an empty placement list, load nothing.
        if (AccountManager.isVip() || placements.isEmpty()) {
            return;
        }
        AdManager.load(placements, adTypes, flag);
    }

    public static class Builder {
        private final Context context;
        private List<String> placements = new ArrayList<>();
        private String[] adTypes;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setPlacement(String placement) {
            // Replaces any earlier placements instead of adding to them.
            placements = new ArrayList<>();
            placements.add(placement);
            return this;
        }

        public Builder setPlacements(String... placements) {
            // Copied into a list of its own.
            this.placements = new ArrayList<>(Arrays.asList(placements));
            return this;
        }

        /** Only ads of these types (the "type" of their config entries). */
        public Builder setAdTypes(String... adTypes) {
            this.adTypes = adTypes;
            return this;
        }

        /** What asked for the load (for example "app_launch"); nothing uses it. */
        public Builder setTrigger(String trigger) {
            return this;
        }

        public AdLoader build() {
            // Builder loads carry no server flag, so the flag lists of the entries do not filter
            // them.
            return new AdLoader(context, placements, adTypes, null);
        }
    }
}
