/*
 * Wraps a Google Play BillingClient and sends each answer to one PurchaseEventListener. The
 * constructor makes the wrapper the client's purchase listener and starts a connection; once setup
 * succeeds, it asks for the held subscriptions. Every request is wrapped in a Runnable and passed
 * through executeServiceRequest. It runs at once while serviceConnected is true; otherwise it
 * waits for a new setup and runs only if that setup returns OK. Purchase-flow results come back
 * through onPurchasesUpdated, which sorts response codes into separate listener calls.
 */
package com.zentetro.vpnsecurity.privacy.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the BillingClient and turns its answers into PurchaseEventListener calls. Requests made
 * while the service is disconnected connect it again first.
 */
class BillingClientWrapper implements PurchasesUpdatedListener {

    /**
     * The calls the wrapper makes on its owner, each carrying a Billing Library response code or
     * the data that came with it.
     */
    interface PurchaseEventListener {
        void onBillingClientSetupFinished(int resultCode);

        void onConsumeFinished(String purchaseToken, int result);

        void onServiceUnavailable(int code);

        void onPlayConsoleError(int code);

        void onPurchaseError(int code);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private BillingClient billingClient;
    private PurchaseEventListener listener;
    private boolean serviceConnected;
    /**
     * The code of the last setup; -1 until a setup has finished.
     */
    private int billingClientResponseCode = -1;

    BillingClientWrapper(Activity activity, PurchaseEventListener listener) {
        this.listener = listener;
        // Registering this object as the PurchasesUpdatedListener is what routes results of
        // launchBillingFlow into onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // The first successful setup runs queryPurchases, so the listener learns of subscriptions
        // already held without being asked.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        });
    }

    /**
     * Runs onConnected once setup succeeds; every setup result goes to the listener.
     */
    private void startServiceConnection(final Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Stored even when setup fails, so getBillingClientResponseCode can report the
                // failure code.
                billingClientResponseCode = responseCode;
                // Only OK counts as connected; any other code leaves requests queued for a fresh
                // startConnection.
                serviceConnected = responseCode == BillingResponse.OK;
                listener.onBillingClientSetupFinished(responseCode);
                // If setup fails, the pending request is dropped and the listener sees only the
                // failure code.
                if (serviceConnected && onConnected != null) {
                    onConnected.run();
                }
            }
        });
    }

    private void executeServiceRequest(Runnable request) {
        if (serviceConnected) {
            request.run();
        } else {
            startServiceConnection(request);
        }
    }

    /**
     * Service problems, store or console set-up errors, and other failures (a cancel included) go
     * to their own listener calls.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        switch (responseCode) {
            case BillingResponse.OK:
                listener.onPurchasesUpdated(purchases);
                break;
            case BillingResponse.SERVICE_DISCONNECTED:
            case BillingResponse.SERVICE_UNAVAILABLE:
            case BillingResponse.BILLING_UNAVAILABLE:
                listener.onServiceUnavailable(responseCode);
                break;
            case BillingResponse.FEATURE_NOT_SUPPORTED:
            case BillingResponse.ITEM_UNAVAILABLE:
            case BillingResponse.DEVELOPER_ERROR:
                listener.onPlayConsoleError(responseCode);
                break;
            // Every code not listed above lands here, for example USER_CANCELED, ERROR or
            // ITEM_ALREADY_OWNED.
            default:
                listener.onPurchaseError(responseCode);
        }
    }

    void destroy() {
        billingClient.endConnection();
    }

    int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    /**
     * Asks the client directly, not the serviceConnected flag that executeServiceRequest relies
     * on.
     */
    boolean isReady() {
        return billingClient.isReady();
    }

    /**
     * Reports the subscriptions Google Play holds to the listener.
     */
    void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                // A failed query calls no listener method at all.
                if (result.getResponseCode() == BillingResponse.OK) {
                    listener.onPurchasesUpdated(result.getPurchasesList());
                }
            }
        });
    }

    void querySkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsResponseListener responseListener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The params are built inside the Runnable, so the query is made only once a
                // connection exists.
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
                billingClient.querySkuDetailsAsync(params, responseListener);
            }
        });
    }

    void initiatePurchaseFlow(Activity activity, String sku, String billingType) {
        // Passing null old SKUs makes the flow a plain purchase rather than a replacement of
        // existing subscriptions.
        initiateUpgradeFlow(activity, sku, null, billingType);
    }

    /**
     * The result arrives through onPurchasesUpdated.
     */
    void initiateUpgradeFlow(final Activity activity, final String sku, final ArrayList<String> oldSkus, final String billingType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setSku(sku)
                        .setType(billingType)
                        .setOldSkus(oldSkus)
                        .build();
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    void consumeAsync(final String purchaseToken) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String token) {
                        // The listener takes the token first, the reverse of the order in the
                        // library callback.
                        listener.onConsumeFinished(token, responseCode);
                    }
                });
            }
        });
    }
}
