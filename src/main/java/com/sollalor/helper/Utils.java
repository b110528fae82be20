package com.sollalor.helper;

import android.content.Context;

import co.mellevel.lib.VpnAgent;

public final class Utils {

    /**
     * True while the VPN is connected. The back-press ad sheet is skipped then, and the app just
     * closes, leaving the VPN running.
     */
    public static boolean isConnected(Context context) {
        // Asks the VPN agent on every call; nothing is cached here.
        return VpnAgent.getInstance(context).isConnected();
    }
}
