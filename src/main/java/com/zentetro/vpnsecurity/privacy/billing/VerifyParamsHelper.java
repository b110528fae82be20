package com.zentetro.vpnsecurity.privacy.billing;

import android.content.Context;
import android.os.Build;

import co.mellevel.lib.stat.util.CountryUtils;

import com.zentetro.vpnsecurity.privacy.util.AppHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the app and device fields, and the store's details of the product, to an order
 * verification request.
 */
class VerifyParamsHelper {

    static void appendParams(Context context, String productId, JSONObject params) throws JSONException {
        params.put("version_code", AppHelper.getVersionCode(context));
        params.put("country", CountryUtils.getCountryCode(context));
        params.put("os_version", Build.VERSION.SDK_INT);

        // A product that was never queried gets no sku_details field.
        String details = SkuDetailsCache.getDetails(context, productId);
        if (details != null) {
            // The JSON is parsed so it nests as an object, and a corrupt saved string throws to
            // the caller.
            params.put("sku_details", new JSONObject(details));
        }
    }
}
