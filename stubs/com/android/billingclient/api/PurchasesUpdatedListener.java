// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener of the Play Billing Library
// 1.2.x (not served here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** @param purchases null when the flow did not end in a purchase */
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
