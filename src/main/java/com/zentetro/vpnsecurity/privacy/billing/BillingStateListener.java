package com.zentetro.vpnsecurity.privacy.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Gets the purchases Google Play reports; the list may be null before the first query.
 */
public interface BillingStateListener {
    /**
     * A null list carries no purchases, so check before iterating.
     */
    void onPurchasesUpdated(List<Purchase> purchases);
}
