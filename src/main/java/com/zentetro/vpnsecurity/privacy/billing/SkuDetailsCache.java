package com.zentetro.vpnsecurity.privacy.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Keeps the store's details of each queried product (its JSON, keyed by SKU) in sku_details.prefs.
 */
public class SkuDetailsCache {
    private static final String PREFS = "sku_details.prefs";

    /**
     * A product queried again overwrites its old entry, and products missing from the list keep
     * theirs.
     */
    public static void saveDetails(Context context, List<SkuDetails> detailsList) {
        if (detailsList == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (SkuDetails details : detailsList) {
            editor.putString(details.getSku(), details.getOriginalJson());
        }
        // The write to disk runs in the background, but getDetails in this process sees the new
        // values at once.
        editor.apply();
    }

    /**
     * The saved JSON of the product, or null when it was never queried.
     */
    static String getDetails(Context context, String sku) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(sku, null);
    }
}
