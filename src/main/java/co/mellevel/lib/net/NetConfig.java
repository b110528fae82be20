package co.mellevel.lib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

/**
 * Whether traffic is routed through a proxy or a VPN.
 */
public class NetConfig {

    /**
     * True when a system HTTP proxy is set.
     */
    public static boolean isEnabled() {
        return !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
    }

    /**
     * True when the active network is a VPN (this app's or another one).
     */
    public static boolean isEnabled(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_VPN;
    }
}
