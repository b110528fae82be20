package com.zentetro.vpnsecurity.privacy.billing;

/**
 * Told by BillingAgent about the purchase the user started.
 */
public interface AgentCallback {
    /**
     * The purchase failed or the user cancelled it.
     */
    void onPurchaseFailed();
}
