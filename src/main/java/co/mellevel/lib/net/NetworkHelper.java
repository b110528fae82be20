package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.VpnAgent;

/**
 * Whether the VPN library is using the network.
 */
public class NetworkHelper {

    /**
     * True while a server-list update runs.
     */
    public static boolean isBusy() {
        return ServerUpdater.isRunning();
    }

    /**
     * True while the VPN is connecting or connected.
     */
    public static boolean isActive(Context context) {
        VpnAgent agent = VpnAgent.getInstance(context);
        return agent.isConnected() || agent.isConnecting();
    }
}
