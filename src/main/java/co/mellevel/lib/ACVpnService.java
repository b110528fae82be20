/*
 * Runs a VPN service that, on each start carrying a server, connects a TCP socket to that server
 * on a worker thread and then builds a tunnel interface that routes all IPv4 traffic except the
 * bypassed apps. The worker posts its result to the main thread. There the result is kept or
 * thrown away by comparing the worker's id with the session counter, and success or failure is
 * reported to VpnAgent. A stop command, a revoke or destroy each bump the session and close the
 * socket, tunnel, timer and foreground notification. While connected, a repeating timer broadcasts
 * a timer action.
 */
package co.mellevel.lib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.utils.BypassPrefs;
import co.mellevel.lib.utils.VpnActionNames;

import com.vpn.hub.R;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The VPN service: holds a connection to the server and sets up the VPN interface, leaving out
 * the bypassed apps. The protocol engine that would carry the traffic is not part of this app.
 * Started by {@link VpnAgent} with extra {@link #EXTRA_SERVER}, stopped with {@link #ACTION_STOP}.
 */
public class ACVpnService extends VpnService {
    static final String EXTRA_SERVER = "vpn_server";
    static final String ACTION_STOP = "co.mellevel.lib.action.STOP_VPN";

    private static final String CHANNEL_ID = "vpn_status";
    private static final int NOTIFICATION_ID = 1;
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * 10 * 60 * 1000 = 600000 ms, that is, ten minutes.
     */
    private static final long TIMER_INTERVAL = 10 * 60 * 1000;
    private static final byte[] TUN_ADDRESS = {10, 8, 0, 2};
    /**
     * Used with prefix 0 as the route, so every IPv4 destination goes into the tunnel, while the
     * address itself gets prefix 32.
     */
    private static final byte[] ANY_ADDRESS = {0, 0, 0, 0};

    /**
     * Worker results are posted here, so session, socket and tunnel are read and written on the
     * main thread only.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Socket socket;
    private ParcelFileDescriptor tunnel;
    /**
     * Bumped on every start and stop, so a connect that finishes late is dropped.
     */
    private int session;

    /**
     * Broadcasts the VPN timer action while connected.
     */
    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(VpnActionNames.getTimerAction(ACVpnService.this));
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            // Reschedules itself until closeConnection removes it.
            handler.postDelayed(this, TIMER_INTERVAL);
        }
    };

    public static void setNotificationEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(VpnAgent.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("notification_enabled", enabled).apply();
    }

    public static boolean isNotificationEnabled(Context context) {
        return context.getSharedPreferences(VpnAgent.PREFS, Context.MODE_PRIVATE)
                .getBoolean("notification_enabled", true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or a missing server extra is handled the same way as a stop.
        final VpnServer server = intent == null ? null : (VpnServer) intent.getSerializableExtra(EXTRA_SERVER);
        if (server == null || ACTION_STOP.equals(intent.getAction())) {
            // The agent has reported this stop already and may have started a new connect since,
            // whose start (a later startId) keeps the service.
            session++;
            closeConnection();
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Drops any earlier connection first, so a second start with a new server replaces it.
        closeConnection();
        // For example, session 3 becomes 4, and a worker still carrying id 3 will find its result
        // stale.
        final int id = ++session;
        new Thread(new Runnable() {
            @Override
            public void run() {
                open(id, server);
            }
        }, "ACVpnService").start();
        return START_NOT_STICKY;
    }

    /**
     * Runs on a worker thread: connects to the server (a closed port fails), then sets up the
     * interface.
     */
    private void open(final int id, final VpnServer server) {
        // Created outside the try so the catch can close it after a failed connect.
        final Socket s = new Socket();
        final ParcelFileDescriptor pfd;
        try {
            s.connect(new InetSocketAddress(server.host, server.port), CONNECT_TIMEOUT);
            // Exempts the socket from the VPN's routing; it is called before establish so the
            // server connection stays outside the tunnel.
            protect(s);
            // May be null (see establish), and is then stored and closed as null without error.
            pfd = establish(server);
        } catch (IOException | RuntimeException e) {
            close(s);
            final String message = e.toString();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A stop or a newer start came in meanwhile, so this failure is not reported.
                    if (id != session) {
                        return;
                    }
                    VpnAgent.getInstance(ACVpnService.this).onServiceFailed(VpnAgent.ERROR_CONNECT, message);
                    stopSelf();
                }
            });
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (id != session) {
                    // Results of a superseded attempt are closed here so they do not stay open.
                    close(s);
                    close(pfd);
                    return;
                }
                socket = s;
                tunnel = pfd;
                // Enters the foreground only when notifications are enabled.
                showNotification(server);
                // The first broadcast comes one interval after connecting, not at once.
                handler.postDelayed(timer, TIMER_INTERVAL);
                VpnAgent.getInstance(ACVpnService.this).onServiceConnected(server);
            }
        });
    }

    /**
     * @return the interface, or null when the system refuses it (also under Robolectric)
     */
    private ParcelFileDescriptor establish(VpnServer server) throws IOException {
        Builder builder = new Builder();
        // For example, country "DE" with an empty area gives "DE"; with area "North" it gives "DE
        // North".
        builder.setSession(TextUtils.isEmpty(server.area) ? server.country : server.country + " " + server.area);
        builder.addAddress(InetAddress.getByAddress(TUN_ADDRESS), 32);
        builder.addRoute(InetAddress.getByAddress(ANY_ADDRESS), 0);
        for (String packageName : BypassPrefs.getBypassPackages(this)) {
            try {
                builder.addDisallowedApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // uninstalled since it was chosen
            } catch (RuntimeException e) {
                // the system's package check failed (there is no package service under
                // Robolectric); the app stays in the tunnel
            }
        }
        return builder.establish();
    }

    private void showNotification(VpnServer server) {
        if (!isNotificationEnabled(this)) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26 on; the channel is created only once, while it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.vpn_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent();
        open.setClassName(this, "com.zentetro.vpnsecurity.privacy.activity.ProxyActivity");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The immutable flag exists from API 23 on.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getString(R.string.vpn_notification_connected, server.country))
                .setContentText(getString(R.string.vpn_notification_text))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Unlike a stop command, this also reports the stop to the agent.
     */
    private void stopVpn() {
        session++;
        closeConnection();
        stopSelf();
        VpnAgent.getInstance(this).onServiceStopped();
    }

    private void closeConnection() {
        handler.removeCallbacks(timer);
        // Passing true removes the notification as well.
        stopForeground(true);
        close(socket);
        close(tunnel);
        // Nulling the fields makes a repeated closeConnection a no-op for both handles.
        socket = null;
        tunnel = null;
    }

    @Override
    public void onRevoke() {
        stopVpn();
    }

    @Override
    public void onDestroy() {
        // Bumping the session makes any result still posted by a worker close its own handles
        // instead of storing them.
        session++;
        closeConnection();
        VpnAgent.getInstance(this).onServiceStopped();
        super.onDestroy();
    }

    private static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
