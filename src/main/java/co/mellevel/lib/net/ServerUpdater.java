package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.utils.VpnActionNames;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the server-list update on a background thread: authorizes the user if needed, fetches
 * the servers, lists them per protocol, pings them and saves the result to {@link VpnAgent},
 * broadcasting each {@link STEP}.
 */
public class ServerUpdater {
    private static final int PING_TIMEOUT = 3000;

    private static volatile Run current;

    /**
     * Starts a run unless one is going on that is not cancelled.
     */
    public static synchronized void start(Context context) {
        Run run = current;
        if (run != null && !run.finished && !run.canceled) {
            return;
        }
        current = new Run(context.getApplicationContext());
        new Thread(current, "ServerUpdater").start();
    }

    public static boolean isRunning() {
        Run run = current;
        return run != null && !run.finished;
    }

    /**
     * Makes the running update start over (e.g. after the user became VIP).
     */
    public static void restart() {
        Run run = current;
        if (run != null) {
            run.restart = true;
        }
    }

    static STEP getCurrentStep() {
        Run run = current;
        return run == null ? null : run.step;
    }

    static void setCanceled(boolean canceled) {
        Run run = current;
        if (run != null) {
            run.canceled = canceled;
        }
    }

    /**
     * Sends {@code step} as extra "step" of {@link VpnActionNames#getStepAction}.
     */
    public static void broadcastStep(Context context, STEP step) {
        Intent intent = new Intent(VpnActionNames.getStepAction(context));
        intent.setPackage(context.getPackageName());
        intent.putExtra("step", step);
        context.sendBroadcast(intent);
    }

    private static class Run implements Runnable {
        private final Context context;
        volatile boolean canceled;
        volatile boolean restart;
        volatile boolean finished;
        /**
         * A run starts in the user phase.
         */
        volatile STEP step = STEP.STEP_REFRESH_USER_INFO;

        Run(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                while (update() && !canceled) {
                    restart = false;
                }
            } finally {
                step = STEP.STEP_FINISH;
                finished = true;
                broadcastStep(context, STEP.STEP_FINISH);
            }
        }

        /**
         * @return true when a restart was asked for
         */
        private boolean update() {
            UserInfo user = AccountManager.currentUser;
            if (user == null) {
                user = VpnApi.authorize(context);
                if (canceled) {
                    return false;
                }
                if (user == null) {
                    send(STEP.STEP_FAIL_TO_AUTHORIZE);
                    return false;
                }
                // the app's init task may have loaded or migrated a stored user meanwhile: that one
                // stays (saveUser holds the same lock)
                synchronized (AccountManager.class) {
                    if (AccountManager.currentUser != null) {
                        user = AccountManager.currentUser;
                    } else {
                        // saving with notify broadcasts STEP_REFRESH_USER_INFO
                        AccountManager.saveUser(context, user, true);
                        step = STEP.STEP_REFRESH_USER_INFO;
                    }
                }
            }

            String json = VpnApi.fetchServers(context, user);
            if (canceled || json == null) {
                return false;
            }
            if (restart) {
                return true;
            }
            VpnAgent agent = VpnAgent.getInstance(context);
            agent.setServers("ov", filter(json, "ov"));
            agent.setServers("ipsec", filter(json, "ipsec"));
            send(STEP.STEP_FILTER_SERVER_SUCCESS);

            if (!ping(agent, json, "ov", STEP.STEP_PING_SERVER, STEP.STEP_PING_SERVER_SUCCESS, STEP.STEP_PING_SERVER_ERROR)) {
                return restart;
            }
            if (!ping(agent, json, "ipsec", STEP.STEP_PING_SERVER_IPSEC, STEP.STEP_PING_SERVER_SUCCESS_IPSEC, STEP.STEP_PING_SERVER_ERROR_IPSEC)) {
                return restart;
            }
            return restart;
        }

        /**
         * Pings the servers of {@code protocol} and saves them with their delays.
         *
         * @return false when cancelled or restarted on the way
         */
        private boolean ping(VpnAgent agent, String json, String protocol, STEP start, STEP success, STEP error) {
            List<VpnServer> servers = filter(json, protocol);
            send(start);
            boolean answered = false;
            for (VpnServer server : servers) {
                if (canceled) {
                    return false;
                }
                if (restart) {
                    if ("ov".equals(protocol)) {
                        send(STEP.STEP_PING_SERVER_CANCEL);
                    }
                    return false;
                }
                server.delay = connectTime(server);
                answered |= server.delay > 0;
            }
            if (canceled) {
                return false;
            }
            agent.setServers(protocol, servers);
            send(answered ? success : error);
            return true;
        }

        private void send(STEP s) {
            if (canceled) {
                return;
            }
            step = s;
            broadcastStep(context, s);
        }
    }

    /**
     * The listed servers of {@code protocol} that have an address, not yet pinged. VIP servers
     * stay: the server list shows them to free users with the VIP label.
     */
    private static List<VpnServer> filter(String json, String protocol) {
        List<VpnServer> all = new Gson().fromJson(json, new TypeToken<List<VpnServer>>() {
        }.getType());
        List<VpnServer> result = new ArrayList<>();
        for (VpnServer server : all) {
            if (!protocol.equals(server.protocol) || TextUtils.isEmpty(server.host) || server.port <= 0) {
                continue;
            }
            server.delay = VpnServer.DELAY_UNKNOWN;
            result.add(server);
        }
        return result;
    }

    /**
     * TCP connect time in ms, at least 1 (the server list drops delays <= 0); -1 when the server
     * does not answer.
     */
    private static int connectTime(VpnServer server) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.host, server.port), PING_TIMEOUT);
            return (int) Math.max(1, (System.nanoTime() - start) / 1000000);
        } catch (IOException e) {
            return -1;
        }
    }
}
