package com.zentetro.vpnsecurity.privacy.net;

import android.content.Context;

import co.mellevel.lib.net.VpnApi;

import java.util.Map;

/**
 * Requests to the VPN service's API (R.string.vpn_api_url).
 */
public class HttpHelper {

    /**
     * POSTs the order JSON to api/order/verify with the given headers. Returns the answer body,
     * or "" when the request fails or the answer is not HTTP 200.
     */
    public static String verifyOrder(Context context, Map<String, String> headers, String json) {
        // An empty answer means the request failed, so callers test for "" rather than for null.
        return VpnApi.post(context, "api/order/verify", headers, json);
    }
}
