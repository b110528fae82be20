// Stand-in for com.android.billingclient.api.BillingClient of the Play Billing Library 1.2.x
// (int response codes; not served here). A local store that answers unpaid: no purchases, and a
// purchase flow that charges nothing and reports USER_CANCELED. Only a test's own call to
// setTestPurchase makes it hold a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every asynchronous answer is posted to the main looper. The SKU catalogue (prices shown on the
 * paywall) is the CATALOG text below.
 */
public class BillingClient {

    /** Product types. */
    public @interface SkuType {
        String SUBS = "subs";
    }

    /** Response codes of the 1.x library. */
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    /**
     * The SKUs the store knows, as Play's SkuDetails JSON: the products of the app's own config
     * (src/main/assets/configs/online_config_defaults.json) at its prices, a year shown there per
     * month, with the 3-day trial that the app's texts name.
     */
    private static final String CATALOG = "["
            + "{\"productId\":\"sub_1_month\",\"type\":\"subs\",\"price\":\"$11.99\","
            + "\"price_amount_micros\":11990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\","
            + "\"title\":\"VIP 1 month\",\"description\":\"VIP access for one month\"},"
            + "{\"productId\":\"sub_12_months\",\"type\":\"subs\",\"price\":\"$35.88\","
            + "\"price_amount_micros\":35880000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1Y\","
            + "\"title\":\"VIP 12 months\",\"description\":\"VIP access for one year\"},"
            + "{\"productId\":\"sub_1_month_trial\",\"type\":\"subs\",\"price\":\"$11.99\","
            + "\"price_amount_micros\":11990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\","
            + "\"freeTrialPeriod\":\"P3D\",\"title\":\"VIP 1 month with trial\","
            + "\"description\":\"VIP access for one month after a 3-day free trial\"},"
            + "{\"productId\":\"sub_1_month_promotion\",\"type\":\"subs\",\"price\":\"$6.99\","
            + "\"price_amount_micros\":6990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\","
            + "\"title\":\"VIP 1 month (offer)\",\"description\":\"VIP access for one month at a discount\"},"
            + "{\"productId\":\"sub_12_months_promotion\",\"type\":\"subs\",\"price\":\"$21.48\","
            + "\"price_amount_micros\":21480000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1Y\","
            + "\"title\":\"VIP 12 months (offer)\",\"description\":\"VIP access for one year at a discount\"},"
            + "{\"productId\":\"sub_1_month_trial_promotion\",\"type\":\"subs\",\"price\":\"$6.99\","
            + "\"price_amount_micros\":6990000,\"price_currency_code\":\"USD\",\"subscriptionPeriod\":\"P1M\","
            + "\"freeTrialPeriod\":\"P3D\",\"title\":\"VIP 1 month with trial (offer)\","
            + "\"description\":\"VIP access for one month at a discount after a 3-day free trial\"}"
            + "]";

    private static Purchase testPurchase;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesListener = listener;
    }

    /**
     * The context is ignored here, unlike the Play Billing Library, which uses it to bind to the
     * Play Store's billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: makes the store hold this purchase (null clears it). Purchase flows for its
     * SKU then answer OK with it, and queryPurchases(SUBS) lists it (the app sells subscriptions),
     * until it is cleared or consumed.
     */
    public static synchronized void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    private static synchronized Purchase heldPurchase() {
        return testPurchase;
    }

    /**
     * For the API replacement, which checks an order with the store as the service does with
     * Play: the held purchase with this token, or null.
     */
    public static synchronized Purchase getPurchase(String purchaseToken) {
        return testPurchase != null && testPurchase.getPurchaseToken().equals(purchaseToken) ? testPurchase : null;
    }

    /** The catalogue's details of the SKU, or null when the store does not sell it. */
    public static SkuDetails getSkuDetails(String sku) throws JSONException {
        JSONArray catalog = new JSONArray(CATALOG);
        for (int i = 0; i < catalog.length(); i++) {
            if (catalog.getJSONObject(i).getString("productId").equals(sku)) {
                return new SkuDetails(catalog.getJSONObject(i).toString());
            }
        }
        return null;
    }

    /** Always succeeds: the listener gets OK on the main thread. */
    public void startConnection(final BillingClientStateListener listener) {
        // Setup never fails here, unlike the library, which can report BILLING_UNAVAILABLE or a
        // disconnect when Play's billing service cannot be reached.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        List<Purchase> purchases = new ArrayList<>();
        Purchase held = heldPurchase();
        if (held != null && SkuType.SUBS.equals(skuType)) {
            purchases.add(held);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    /** Answers with the catalogue's details of the asked SKUs of the asked type; others are left out. */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null);
                    return;
                }
                List<SkuDetails> details = new ArrayList<>();
                try {
                    JSONArray catalog = new JSONArray(CATALOG);
                    for (int i = 0; i < catalog.length(); i++) {
                        JSONObject item = catalog.getJSONObject(i);
                        if (params.getSkusList().contains(item.getString("productId"))
                                && item.getString("type").equals(params.getSkuType())) {
                            details.add(new SkuDetails(item.toString()));
                        }
                    }
                } catch (JSONException e) {
                    listener.onSkuDetailsResponse(BillingResponse.ERROR, null);
                    return;
                }
                listener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /**
     * Nothing is charged: the flow answers USER_CANCELED, or OK with the test purchase when one is
     * held for the SKU.
     */
    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        // No purchase screen opens and the activity is ignored, unlike the library, which starts
        // Play's purchase dialog in that activity.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Purchase held = heldPurchase();
                if (held != null && held.getSku().equals(params.getSku())) {
                    purchasesListener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(held));
                } else {
                    purchasesListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    /** Consuming the held test purchase clears it; any other token is not owned. */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int code = BillingResponse.ITEM_NOT_OWNED;
                synchronized (BillingClient.class) {
                    if (testPurchase != null && testPurchase.getPurchaseToken().equals(purchaseToken)) {
                        testPurchase = null;
                        code = BillingResponse.OK;
                    }
                }
                listener.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
