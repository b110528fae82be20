package co.mellevel.lib.net;

/**
 * Progress of a server-list run, broadcast as extra "step" on
 * {@link co.mellevel.lib.utils.VpnActionNames#getStepAction}. Steps up to
 * {@link #STEP_FILTER_SERVER_SUCCESS} are the fetch phases; the ping steps come after.
 */
public enum STEP {
    /** The user record was authorized or refreshed. */
    STEP_REFRESH_USER_INFO(1),
    /** The user could not be authorized; the run ends. */
    STEP_FAIL_TO_AUTHORIZE(2),
    /** The server list was fetched and filtered; servers are listed, not yet pinged. */
    STEP_FILTER_SERVER_SUCCESS(3),
    STEP_PING_SERVER(4),
    STEP_PING_SERVER_SUCCESS(5),
    /** The OpenVPN ping was stopped because the run was restarted. */
    STEP_PING_SERVER_CANCEL(6),
    /** No OpenVPN server answered. */
    STEP_PING_SERVER_ERROR(7),
    STEP_PING_SERVER_IPSEC(8),
    STEP_PING_SERVER_SUCCESS_IPSEC(9),
    /** No IPsec server answered. */
    STEP_PING_SERVER_ERROR_IPSEC(10),
    /** Sent once at the end of every run, cancelled ones included. */
    STEP_FINISH(11);

    public final int mStepNum;

    STEP(int stepNum) {
        mStepNum = stepNum;
    }
}
