package co.mellevel.lib.ad;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.ad.admob.AdmobBannerAd;
import co.mellevel.lib.ad.base.AdLoadCallback;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.fb.FbBannerAd;
import co.mellevel.lib.ad.fullscreen.AdmobInterstitialAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FbNativeAd;
import co.mellevel.lib.ad.nativead.HouseNativeAd;
import co.mellevel.lib.ad.nativead.NativeAd;
import co.mellevel.lib.ad.nativead.PromoNativeAd;
import co.mellevel.lib.stat.config.RemoteConfigStore;
import co.mellevel.lib.utils.AppUtils;

/**
 * Keeps the ads of every placement.
 * <p>
 * The remote config "platform_ad_config" (default: the asset platform_ad_config.json) maps each
 * placement to an ordered list of ad entries {"ad": source, "type": ad type, "flags": [server
 * flags]} ("type" and "flags" optional, see Slot.matches), or to the name of another placement
 * whose ads it shares. "platform_ad_id_config" (platform_ad_id_config.json) gives the unit id of
 * each source. Sources: admob_native, admob_interstitial, admob_banner, fb_native,
 * fb_native_banner, fb_banner, house (the entry itself describes the app, see HouseNativeAd) and
 * promo.
 * <p>
 * A placement loads as a waterfall: its first matching entry is asked for an ad, and the next one
 * only when that fails. Ads are shown in list order. Used on the main thread.
 */
public class AdManager {
    static final String KEY_UNIT_IDS = "platform_ad_id_config";
    static final String KEY_BANNERS = "banner_all_config";
    private static final String KEY_PLACEMENTS = "platform_ad_config";

    private static Context appContext;
    /**
     * Built placements, keyed by resolved name; only placements that have a config are kept.
     */
    private static final Map<String, List<Slot>> slots = new HashMap<>();
    /**
     * Waiting callbacks; each one is served at most once.
     */
    private static final List<Request> pendingRequests = new ArrayList<>();

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Destroys every ad and drops the waiting callbacks (for users who see no ads).
     */
    public static void release() {
        for (List<Slot> list : slots.values()) {
            for (Slot slot : list) {
                slot.ad.destroy();
            }
        }
        slots.clear();
        pendingRequests.clear();
    }

    /**
     * All ads of a placement, loaded or not; null when it has none yet.
     */
    public static List<BaseAd> getAds(String placement) {
        // Resolved, so a placement that shares another's ads returns that placement's list.
        List<Slot> list = slots.get(resolve(placement));
        if (list == null || list.isEmpty()) {
            return null;
        }
        List<BaseAd> ads = new ArrayList<>();
        for (Slot slot : list) {
            ads.add(slot.ad);
        }
        return ads;
    }

    /** Remembers the application context when init has not run yet. */
    static void attach(Context context) {
        if (appContext == null) {
            init(context);
        }
    }

    /**
     * A config object from the remote config, or from its asset while the remote config does not
     * have it yet.
     */
    static JSONObject readConfig(String key, String assetPath) {
        JSONObject config = RemoteConfigStore.getConfig(key);
        // The remote value wins; without a context the asset cannot be read.
        if (config != null || appContext == null) {
            return config;
        }
        String text = AppUtils.readAssetFile(appContext, assetPath);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    static JSONObject readUnitIds() {
        return readConfig(KEY_UNIT_IDS, "platform_ad_id_config.json");
    }

    static JSONObject readPlacements() {
        return readConfig(KEY_PLACEMENTS, "platform_ad_config.json");
    }

    /** Follows placements that name another placement. */
    private static String resolve(String placement) {
        JSONObject config = readPlacements();
        // At most 5 hops, so a placement that names itself, or a loop, still ends. For example,
        // "a" naming "b" and "b" naming "c", which holds an array, give "c".
        for (int i = 0; i < 5 && config != null && config.opt(placement) instanceof String; i++) {
            placement = config.optString(placement);
        }
        return placement;
    }

    /**
     * Makes the ad for one config entry, or null for an unknown source.
     */
    static BaseAd createAd(Context context, JSONObject entry, JSONObject unitIds, String placement, AdLoadCallback callback) {
        String source = entry.optString("ad");
        // Without unit ids, or for a source missing from them, the unit id is "".
        String unitId = unitIds != null ? unitIds.optString(source) : "";
        switch (source) {
            case "admob_native":
                return new AdmobNativeAd(context, placement, unitId, callback);
            case "admob_interstitial":
                return new AdmobInterstitialAd(context, placement, unitId, callback);
            case "admob_banner":
                return new AdmobBannerAd(context, placement, unitId, callback);
            case "fb_native":
                return new FbNativeAd(context, placement, unitId, callback);
            case "fb_native_banner":
                // fb_native_banner uses the FbNativeAd of the fb package, not the one in nativead.
                return new co.mellevel.lib.ad.fb.FbNativeAd(context, placement, unitId, callback);
            case "fb_banner":
                return new FbBannerAd(context, placement, unitId, callback);
            case "house":
                // A house ad reads its content from the config entry itself.
                return new HouseNativeAd(context, placement, entry, callback);
            case "promo":
                return new PromoNativeAd(context, placement, callback);
            default:
                return null;
        }
    }

    /**
     * The ads of a placement, made from the config on first use. Empty while there is no config.
     */
    static List<Slot> slotsOf(String placement) {
        final String name = resolve(placement);
        List<Slot> list = slots.get(name);
        if (list != null) {
            return list;
        }
        list = new ArrayList<>();
        JSONObject config = readPlacements();
        JSONArray entries = config != null ? config.optJSONArray(name) : null;
        if (entries == null || appContext == null) {
            // Not kept, so the placement is built once its config is there.
            return list;
        }
        JSONObject unitIds = readUnitIds();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            final Slot slot = new Slot(entry);
            // The callback captures the resolved name and the slot, so results reach the placement
            // that was built.
            slot.ad = createAd(appContext, entry, unitIds, name, new AdLoadCallback() {
                @Override
                public void onLoaded(BaseAd ad) {
                    onSlotLoaded(name, slot);
                }

                @Override
                public void onFailed() {
                    onSlotFailed(name, slot);
                }
            });
            // Entries of unknown sources are left out, so list positions can differ from config
            // positions.
            if (slot.ad != null) {
                list.add(slot);
            }
        }
        // Kept even when empty, so a placement whose entries are all unknown is not built again.
        slots.put(name, list);
        return list;
    }

    /**
     * The first loaded ad of the placements, in order, that has one of the types (any type when
     * null) and suits the server flag.
     */
    static BaseAd findLoaded(List<String> placements, String[] types, String flag) {
        for (String placement : placements) {
            for (Slot slot : slotsOf(placement)) {
                // List order gives priority: the earliest loaded matching ad wins.
                if (slot.matches(types, flag) && slot.ad.isLoaded()) {
                    return slot.ad;
                }
            }
        }
        return null;
    }

    /** Starts loading each placement that has no matching ad loaded or loading. */
    static void load(List<String> placements, String[] types, String flag) {
        if (AccountManager.isVip()) {
            return;
        }
        for (String placement : placements) {
            // Each placement starts from its first entry.
            loadFrom(slotsOf(placement), 0, types, flag);
        }
    }

    /**
     * Starts the first matching ad at or after start, unless a matching ad is already loaded or
     * loading. Returns false when no ad is left to try.
     */
    private static boolean loadFrom(List<Slot> list, int start, String[] types, String flag) {
        for (Slot slot : list) {
            // The whole list is checked, not only from start, so a matching ad that is already
            // loaded or loading anywhere stops the waterfall.
            if (slot.matches(types, flag) && (slot.ad.isLoaded() || slot.ad.isLoading())) {
                return true;
            }
        }
        for (int i = start; i < list.size(); i++) {
            Slot slot = list.get(i);
            if (slot.matches(types, flag)) {
                // The filter is kept so onSlotFailed can go on with the same filter.
                slot.requestTypes = types;
                slot.requestFlag = flag;
                slot.ad.load();
                return true;
            }
        }
        return false;
    }

    private static void onSlotLoaded(String placement, Slot slot) {
        List<Request> served = new ArrayList<>();
        Iterator<Request> it = pendingRequests.iterator();
        while (it.hasNext()) {
            Request request = it.next();
            // Only requests whose filter this ad matches are served; the others keep waiting.
            if (request.placement.equals(placement) && slot.matches(request.types, request.flag)) {
                it.remove();
                served.add(request);
            }
        }
        // Callbacks run after the removal, so a callback that adds a request does not disturb the
        // iteration and is not served twice.
        for (Request request : served) {
            request.callback.onLoaded(slot.ad);
        }
    }

    private static void onSlotFailed(String placement, Slot slot) {
        List<Slot> list = slots.get(placement);
        // Goes on with the waterfall after the failed ad. Requests fail only when no later ad
        // could be started; after release the list is null and nothing is reported.
        if (list == null || loadFrom(list, list.indexOf(slot) + 1, slot.requestTypes, slot.requestFlag)) {
            return;
        }
        List<Request> failed = new ArrayList<>();
        Iterator<Request> it = pendingRequests.iterator();
        while (it.hasNext()) {
            Request request = it.next();
            // Every waiting request of the placement fails, whatever its filter.
            if (request.placement.equals(placement)) {
                it.remove();
                failed.add(request);
            }
        }
        for (Request request : failed) {
            request.callback.onFailed();
        }
    }

    /** Calls callback once when the placement loads a matching ad, or when all its ads failed. */
    static void addCallback(String placement, String[] types, String flag, AdLoadCallback callback) {
        // One request per callback: adding it again replaces the earlier request.
        removeCallback(callback);
        pendingRequests.add(new Request(resolve(placement), types, flag, callback));
    }

    private static void removeCallback(AdLoadCallback callback) {
        Iterator<Request> it = pendingRequests.iterator();
        while (it.hasNext()) {
            // Callbacks are compared by identity.
            if (it.next().callback == callback) {
                it.remove();
            }
        }
    }

    /** Drops the callbacks waiting for a placement. */
    static void removeCallbacks(String placement) {
        String name = resolve(placement);
        Iterator<Request> it = pendingRequests.iterator();
        while (it.hasNext()) {
            if (it.next().placement.equals(name)) {
                it.remove();
            }
        }
    }

    /** Drops the bitmaps of all native ads; they are fetched again on the next load. */
    static void releaseMemory() {
        for (List<Slot> list : slots.values()) {
            for (Slot slot : list) {
                if (slot.ad instanceof NativeAd) {
                    ((NativeAd) slot.ad).iconBitmap = null;
                    ((NativeAd) slot.ad).imageBitmap = null;
                }
            }
        }
    }

    /** One configured ad of a placement. */
    static class Slot {
        final String type;
        final JSONArray flags;
        BaseAd ad;
        /** The filter of the load that reached this ad, for the next ad when it fails. */
        String[] requestTypes;
        String requestFlag;

        Slot(JSONObject entry) {
            type = entry.optString("type");
            flags = entry.optJSONArray("flags");
        }

        /**
         * True when the entry has one of types (an entry without a type, or a null or empty
         * types, matches any) and, if it lists server flags, flag is one of them (any when flag is
         * null).
         */
        boolean matches(String[] types, String flag) {
            // For example, types {"native"} rejects an entry typed "banner" but accepts an entry
            // without a type.
            if (types != null && types.length > 0 && !type.isEmpty() && !Arrays.asList(types).contains(type)) {
                return false;
            }
            // No flag asked for, or no flags listed, both match.
            if (flag == null || flags == null) {
                return true;
            }
            for (int i = 0; i < flags.length(); i++) {
                // Case is ignored, so "US" matches "us".
                if (flag.equalsIgnoreCase(flags.optString(i))) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class Request {
        final String placement;
        final String[] types;
        final String flag;
        final AdLoadCallback callback;

        Request(String placement, String[] types, String flag, AdLoadCallback callback) {
            this.placement = placement;
            this.types = types;
            this.flag = flag;
            this.callback = callback;
        }
    }

    /**
     * Loads a placement (and extra placements) ahead of showing.
     */
    public static class Preloader {
        private final Context context;
        private String flag;
        private String placement;
        private String[] extraPlacements;

        public Preloader(Context context) {
            this.context = context;
        }

        /** The country flag of the connected server, or null. */
        public Preloader setFlag(String flag) {
            this.flag = flag;
            return this;
        }

        public Preloader setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        public Preloader setExtraPlacements(String[] placements) {
            extraPlacements = placements;
            return this;
        }

        public AdLoader build() {
            List<String> placements = new ArrayList<>();
            // A null placement is left out.
            if (placement != null) {
                placements.add(placement);
            }
            if (extraPlacements != null) {
                placements.addAll(Arrays.asList(extraPlacements));
            }
            // Preloader loads have no type filter.
            return new AdLoader(context, placements, null, flag);
        }
    }
}
