package co.mellevel.lib.net;

/**
 * Health of the VPN API as seen by the last call.
 */
public enum ApiStatus {
    NORMAL,
    /** The last call failed, but the user is authorized. */
    WARNING,
    /** The last call failed and no user is authorized. */
    ERROR
}
