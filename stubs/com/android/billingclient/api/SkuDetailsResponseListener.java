// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener of the Play Billing
// Library 1.2.x (not served here).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
