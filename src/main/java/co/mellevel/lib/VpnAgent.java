package co.mellevel.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.net.ServerUpdater;
import co.mellevel.lib.net.VpnApi;
import co.mellevel.lib.stat.StatTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN client: server lists per protocol, the chosen server, and the connection through
 * {@link ACVpnService}. Listener callbacks run on the main thread.
 */
public class VpnAgent {
    /**
     * Codes passed to handleConnectError and onError.
     */
    static final int ERROR_NO_SERVER = 1;
    static final int ERROR_START_SERVICE = 2;
    static final int ERROR_CONNECT = 3;

    /**
     * ACVpnService also keeps its notification setting in these preferences.
     */
    static final String PREFS = "vpn_share_preference";

    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private static VpnAgent instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<VpnStatusListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Read and replaced across threads. Each list is unmodifiable and is only replaced as a whole.
     */
    private volatile List<VpnServer> ovServers;
    private volatile List<VpnServer> ipsecServers;
    /**
     * Goes from IDLE to CONNECTING in connect and from CONNECTING to CONNECTED in
     * onServiceConnected. It returns to IDLE on disconnect, failure or stop.
     */
    private volatile int state = STATE_IDLE;
    private volatile VpnServer currentServer;
    /**
     * The server of a connect that waits for the VPN permission.
     */
    private VpnServer pendingServer;
    private ServerType serverType = ServerType.FREE;
    private String selectedArea;
    /**
     * The start of the current connect while it waits out its delay; set to null once it runs or
     * is cancelled.
     */
    private Runnable pendingStart;

    private VpnAgent(Context context) {
        this.context = context;
        ovServers = loadServers("ov");
        ipsecServers = loadServers("ipsec");
    }

    public static synchronized VpnAgent getInstance(Context context) {
        // Only the application context is kept, so an Activity passed in is not held by the
        // singleton.
        Context app = context.getApplicationContext();
        // A new Application (a new test) gets a new agent.
        if (instance == null || instance.context != app) {
            instance = new VpnAgent(app);
        }
        return instance;
    }

    /**
     * Creates the agent at app start and fetches the user and the servers when none are known.
     */
    public static void initialize(Context context) {
        getInstance(context).refreshServers(false);
    }

    /**
     * Connects to {@code server}; null picks the fastest server the user may use.
     */
    public void connect(VpnServer server) {
        // A new connect replaces a delayed start that has not run yet.
        if (pendingStart != null) {
            mainHandler.removeCallbacks(pendingStart);
            pendingStart = null;
        }
        if (server == null) {
            // A null server reuses the one that waited for the permission, or else the fastest
            // server the user may use.
            server = pendingServer != null ? pendingServer : selectFastest();
            // In auto mode the type follows the VIP state, not the server.
            serverType = AccountManager.isVip() ? ServerType.UNIFIED : ServerType.FREE;
        } else {
            serverType = server.serverType;
        }
        // Cleared on every path, so a permission request that was abandoned is not reused by a
        // later connect.
        pendingServer = null;
        if (server == null || TextUtils.isEmpty(server.host)) {
            fail(ERROR_NO_SERVER, "No server to connect to");
            return;
        }
        for (VpnStatusListener l : listeners) {
            // The first listener that returns true ends the connect. Later listeners are not
            // asked, and the state stays as it was.
            if (l.interceptConnect(server)) {
                return;
            }
        }
        // Returns an Intent while the user has not yet allowed this app's VPN, or null once it is
        // allowed.
        Intent intent = VpnService.prepare(context);
        if (intent != null) {
            // Kept for the next connect(null), which resumes with this server.
            pendingServer = server;
            for (VpnStatusListener l : listeners) {
                l.onPermissionRequest(intent);
            }
            return;
        }
        for (VpnStatusListener l : listeners) {
            l.onPrepared();
        }
        state = STATE_CONNECTING;
        currentServer = server;
        selectedArea = server.area;
        for (VpnStatusListener l : listeners) {
            l.onStartConnect();
        }
        for (VpnStatusListener l : listeners) {
            l.onConnecting(server);
        }
        // The longest delay any listener asks for, or 0 to start at once; for example, delays of
        // 0, 500 and 1500 give 1500 ms.
        long delay = 0;
        for (VpnStatusListener l : listeners) {
            delay = Math.max(delay, l.getConnectDelay(server));
        }
        final VpnServer target = server;
        pendingStart = new Runnable() {
            @Override
            public void run() {
                pendingStart = null;
                startService(target);
            }
        };
        // A delayed start runs later on the main thread, where disconnect or another connect can
        // still cancel it.
        if (delay > 0) {
            mainHandler.postDelayed(pendingStart, delay);
        } else {
            pendingStart.run();
        }
    }

    private void startService(VpnServer server) {
        try {
            Intent intent = new Intent(context, ACVpnService.class);
            intent.putExtra(ACVpnService.EXTRA_SERVER, server);
            context.startService(intent);
        } catch (RuntimeException e) {
            onServiceFailed(ERROR_START_SERVICE, e.getMessage());
        }
    }

    /**
     * Stops the VPN service and reports the disconnect.
     */
    public void disconnect() {
        if (pendingStart != null) {
            mainHandler.removeCallbacks(pendingStart);
            pendingStart = null;
        }
        if (state == STATE_IDLE) {
            return;
        }
        // The state goes idle before the stop intent is sent. The service's later onServiceStopped
        // then finds the agent idle and reports no second disconnect.
        state = STATE_IDLE;
        Intent intent = new Intent(context, ACVpnService.class);
        intent.setAction(ACVpnService.ACTION_STOP);
        // Stopping through an intent makes the service bump its session and drop a connect that is
        // still in flight.
        context.startService(intent);
        for (VpnStatusListener l : listeners) {
            l.onDisconnected(currentServer);
        }
    }

    void onServiceConnected(VpnServer server) {
        // Drops a late report that arrives after a disconnect or failure.
        if (state != STATE_CONNECTING) {
            return;
        }
        state = STATE_CONNECTED;
        for (VpnStatusListener l : listeners) {
            l.onConnected(currentServer);
        }
    }

    void onServiceFailed(int code, String message) {
        // Already idle means a disconnect or failure was reported before, so nothing is sent
        // twice.
        if (state == STATE_IDLE) {
            return;
        }
        state = STATE_IDLE;
        fail(code, message);
    }

    /**
     * The service went down by itself (revoked or destroyed).
     */
    void onServiceStopped() {
        if (state == STATE_IDLE) {
            return;
        }
        state = STATE_IDLE;
        for (VpnStatusListener l : listeners) {
            l.onDisconnected(currentServer);
        }
    }

    private void fail(int code, String message) {
        boolean handled = false;
        for (VpnStatusListener l : listeners) {
            // |= rather than ||, so every listener is asked, even after one has handled the error.
            handled |= l.handleConnectError(code, message);
        }
        if (!handled) {
            for (VpnStatusListener l : listeners) {
                l.onError(code, message);
            }
        }
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return state == STATE_CONNECTING;
    }

    /**
     * The server connected or last chosen, or null.
     */
    public VpnServer getCurrentServer() {
        return currentServer;
    }

    public void addStatusListener(VpnStatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeStatusListener(VpnStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Fetches the user and the server lists in the background; without {@code force} only when
     * none are known yet. Progress arrives as STEP broadcasts.
     */
    public void refreshServers(boolean force) {
        // Skips the fetch when a user is loaded and the "ov" list is not empty; an empty IPsec
        // list alone does not trigger a fetch.
        if (!force && AccountManager.currentUser != null && !ovServers.isEmpty()) {
            return;
        }
        ServerUpdater.start(context);
    }

    /**
     * Authorizes the user, or with {@code force} reloads the user's VIP state, in the background;
     * the result is broadcast as STEP_REFRESH_USER_INFO (or STEP_FAIL_TO_AUTHORIZE).
     */
    public void refreshUserInfo(final boolean force) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserInfo user = AccountManager.currentUser;
                boolean ok;
                if (user == null) {
                    user = VpnApi.authorize(context);
                    // authorize returns null when it fails.
                    ok = user != null;
                } else {
                    // Without force, an existing user counts as success and no request is made.
                    ok = !force || VpnApi.refreshUser(context, user);
                }
                if (ok) {
                    // saving with notify broadcasts STEP_REFRESH_USER_INFO
                    AccountManager.saveUser(context, user, true);
                } else {
                    ServerUpdater.broadcastStep(context, STEP.STEP_FAIL_TO_AUTHORIZE);
                }
            }
        }, "VpnUserInfo").start();
    }

    /**
     * "ov" (OpenVPN, the default) or "ipsec".
     */
    public String getProtocol() {
        return prefs().getString("protocol", "ov");
    }

    public void setProtocol(String protocol) {
        prefs().edit().putString("protocol", protocol).apply();
    }

    /**
     * Moves the current server to the saved protocol (the same area there, or the fastest
     * server), reconnecting when the VPN is up.
     */
    public void applyProtocol() {
        VpnServer server = currentServer;
        String protocol = getProtocol();
        // There is nothing to move when no server is chosen or it already uses this protocol.
        if (server == null || TextUtils.equals(server.protocol, protocol)) {
            return;
        }
        // In auto mode next is null, so connect picks the fastest server of the new protocol.
        VpnServer next = isAutoSelected() ? null : bestInArea(server, protocol);
        // May be null when the area has no server in the new protocol; getCurrentServer then
        // returns null until a connect.
        currentServer = next;
        if (state != STATE_IDLE) {
            // The stop intent is sent before the new start, so the service handles them in that
            // order.
            disconnect();
            connect(next);
        }
    }

    /**
     * IPsec can be chosen when the API lists IPsec servers.
     */
    public boolean isIpsecSupported() {
        return !ipsecServers.isEmpty();
    }

    /**
     * Auto-select ("fastest server") mode; on by default.
     */
    public void setAutoSelect(boolean autoSelect) {
        prefs().edit().putBoolean("auto_select", autoSelect).apply();
    }

    public boolean isAutoSelected() {
        return prefs().getBoolean("auto_select", true);
    }

    /**
     * The best listed server of the area of {@code server} (a list row or placeholder), or null
     * when that area has none.
     */
    public VpnServer resolveServer(VpnServer server) {
        if (server == null) {
            return null;
        }
        // A server without a protocol is looked up in the saved protocol.
        return bestInArea(server, server.protocol != null ? server.protocol : getProtocol());
    }

    public void trackEvent(String event, Map<String, String> params) {
        StatTracker.logEvent(context, event, params);
    }

    /**
     * The listed servers of "ov" or "ipsec"; never null.
     */
    public List<VpnServer> getServers(String protocol) {
        // Any value other than "ipsec" gives the "ov" list.
        return "ipsec".equals(protocol) ? ipsecServers : ovServers;
    }

    /**
     * Replaces the server list of {@code protocol} and caches it.
     */
    public void setServers(String protocol, List<VpnServer> servers) {
        // Copied, so later changes to the caller's list do not reach the agent.
        List<VpnServer> list = Collections.unmodifiableList(new ArrayList<>(servers));
        if ("ipsec".equals(protocol)) {
            ipsecServers = list;
        } else {
            ovServers = list;
        }
        // Cached under "servers_" plus the protocol, for example "servers_ov", and read back by
        // loadServers when the agent is created.
        prefs().edit().putString("servers_" + protocol, new Gson().toJson(list)).apply();
    }

    /**
     * True when every server is open to the user (a VIP).
     */
    public boolean isVipUnlocked() {
        return AccountManager.isVip();
    }

    /**
     * The group tokens of all listed servers, see {@link #getGroupToken}.
     */
    public List<String> getGroupTokens() {
        // LinkedHashSet drops duplicates but keeps the first-seen order, with ov servers before
        // IPsec servers.
        Set<String> tokens = new LinkedHashSet<>();
        for (VpnServer server : ovServers) {
            tokens.add(getGroupToken(server));
        }
        for (VpnServer server : ipsecServers) {
            tokens.add(getGroupToken(server));
        }
        return new ArrayList<>(tokens);
    }

    /**
     * "country:area" for area servers, "country:vip" for VIP servers, else "country".
     */
    public String getGroupToken(VpnServer server) {
        if (!TextUtils.isEmpty(server.area)) {
            // Built from flag and area; for example, flag "us" and area "east" give "us:east".
            return server.flag + ":" + server.area;
        }
        return server.isVipServer ? server.flag + ":" + ServerType.VIP.type : server.flag;
    }

    /**
     * Type of the current choice: the chosen server's type, or FREE/UNIFIED (VIP) in auto mode.
     */
    public ServerType getServerType() {
        return serverType;
    }

    /**
     * Area of the server last connected to.
     */
    public String getSelectedArea() {
        return selectedArea;
    }

    private VpnServer selectFastest() {
        boolean vip = AccountManager.isVip();
        VpnServer best = null;
        for (VpnServer server : getServers(getProtocol())) {
            // Skips servers without a measured delay (0 or less), and VIP servers unless the user
            // is a VIP.
            if (server.delay <= 0 || (server.isVipServer && !vip)) {
                continue;
            }
            // The server that compares smaller wins; on a tie the one found first stays.
            if (best == null || server.compareTo(best) < 0) {
                best = server;
            }
        }
        return best;
    }

    private VpnServer bestInArea(VpnServer area, String protocol) {
        VpnServer best = null;
        for (VpnServer server : getServers(protocol)) {
            // Unlike selectFastest, there is no delay or VIP check here.
            if (server.isSameArea(area) && (best == null || server.compareTo(best) < 0)) {
                best = server;
            }
        }
        return best;
    }

    private List<VpnServer> loadServers(String protocol) {
        String json = prefs().getString("servers_" + protocol, null);
        // Nothing cached yet gives an empty list, never null.
        if (json == null) {
            return Collections.emptyList();
        }
        List<VpnServer> list = new Gson().fromJson(json, new TypeToken<List<VpnServer>>() {
        }.getType());
        return Collections.unmodifiableList(list);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
