package co.mellevel.lib.model;

/**
 * The VIP subscription of a user, as the API returns it (read with Gson, so the field names are
 * the JSON keys). Times are epoch milliseconds.
 */
public class VipSubscriptionInfo {
    private String orderId;
    private String productId;
    private boolean autoRenewing;
    private long expireTime;
    private long requestTime;

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }
}
