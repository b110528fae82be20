// Stand-in for com.android.billingclient.api.BillingClientStateListener of the Play Billing
// Library 1.2.x (not served here).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
}
