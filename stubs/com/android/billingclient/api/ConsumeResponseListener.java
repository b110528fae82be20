// Stand-in for com.android.billingclient.api.ConsumeResponseListener of the Play Billing Library
// 1.2.x (not served here).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
