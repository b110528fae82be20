// Stand-in for com.android.billingclient.api.SkuDetails of the Play Billing Library 1.2.x (not
// served here): a product's details read from Play's SKU JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    /** The formatted price, e.g. "$11.99". */
    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    /** ISO 8601 period such as "P1M"; empty for in-app products. */
    public String getSubscriptionPeriod() {
        return json.optString("subscriptionPeriod");
    }

    /** Empty when there is no free trial. */
    public String getFreeTrialPeriod() {
        return json.optString("freeTrialPeriod");
    }

    /** Empty when there is no introductory price. */
    public String getIntroductoryPrice() {
        return json.optString("introductoryPrice");
    }

    /** A string in the 1.x library; empty when there is no introductory price. */
    public String getIntroductoryPriceAmountMicros() {
        return json.optString("introductoryPriceAmountMicros");
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
