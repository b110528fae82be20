package co.mellevel.lib;

import android.content.Intent;

import co.mellevel.lib.model.VpnServer;

/**
 * VPN connection callbacks of {@link VpnAgent}; all arrive on the main thread.
 */
public interface VpnStatusListener {

    /**
     * The system must confirm the VPN first: the host starts {@code intent} for result and calls
     * {@link VpnAgent#connect} again on RESULT_OK.
     */
    void onPermissionRequest(Intent intent);

    /**
     * @return true to stop this connect
     */
    boolean interceptConnect(VpnServer server);

    /**
     * Called on each connect after onStartConnect, with the server being connected.
     */
    void onConnecting(VpnServer server);

    /**
     * Called on disconnect and when the service stops by itself, with the agent's current server.
     */
    void onDisconnected(VpnServer server);

    /**
     * A connect has started (the VPN permission is granted).
     */
    void onStartConnect();

    /**
     * Only called when no listener's handleConnectError returned true.
     */
    void onError(int error, String msg);

    /**
     * @return true when the error was handled, so {@link #onError} is not called
     */
    boolean handleConnectError(int code, String message);

    /**
     * Receives the agent's current server.
     */
    void onConnected(VpnServer server);

    /**
     * @return ms to wait before the VPN service is started
     */
    long getConnectDelay(VpnServer server);

    /**
     * The VPN permission is granted; sent before {@link #onStartConnect}.
     */
    void onPrepared();
}
