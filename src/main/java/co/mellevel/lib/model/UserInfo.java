package co.mellevel.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user record the API hands out at authorization. It is stored as JSON with Gson; the JSON
 * keys of the id and the VIP info are those of the API's answer.
 */
public class UserInfo {
    @SerializedName("user_id")
    public int userId;
    public String token;
    public String activatedAt;
    /** Hours since the app was reinstalled, as the API counts them. */
    public int reinstallHours;
    @SerializedName("vip_info")
    private VipSubscriptionInfo vipInfo;

    /**
     * Never null: a user who never subscribed gets an empty record (no order id, no product id,
     * expired).
     */
    public VipSubscriptionInfo getVipInfo() {
        return vipInfo != null ? vipInfo : new VipSubscriptionInfo();
    }

    public void setVipInfo(VipSubscriptionInfo vipInfo) {
        this.vipInfo = vipInfo;
    }

    /** True while the subscription's expire time lies in the future. */
    public boolean isVip() {
        return vipInfo != null && vipInfo.getExpireTime() > System.currentTimeMillis();
    }
}
