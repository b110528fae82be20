package co.mellevel.lib.utils;

import android.content.Context;

/**
 * Broadcast actions of the VPN library, qualified with the app's package.
 */
public class VpnActionNames {

    /**
     * Progress of a server-list or user refresh; extra "step" is a {@link co.mellevel.lib.net.STEP}.
     */
    public static String getStepAction(Context context) {
        // The package prefix gives each app that embeds the library its own action name.
        return context.getPackageName() + ".action.VPN_STEP";
    }

    /**
     * Sent every few minutes while the VPN is connected.
     */
    public static String getTimerAction(Context context) {
        return context.getPackageName() + ".action.VPN_TIMER";
    }
}
