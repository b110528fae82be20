// Stand-in for com.android.billingclient.api.BillingFlowParams of the Play Billing Library 1.2.x
// (not served here).
package com.android.billingclient.api;

import java.util.ArrayList;

public class BillingFlowParams {
    private String sku;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder() {
        }

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        /** Ignored: the stand-in's purchase flow needs only the SKU. */
        public Builder setType(String type) {
            return this;
        }

        /** Ignored, as setType. */
        public Builder setOldSkus(ArrayList<String> oldSkus) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
