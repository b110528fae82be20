/*
 * Tests a server-list run started by VpnAgent.refreshServers against the local API replacement. A
 * receiver on the step action adds each broadcast STEP to steps, so the list shows the exact order
 * of the run's stages. One test checks a full run's steps, the list sizes and the ping results.
 * The other cancels a run before any answer arrives and checks that nothing is kept.
 */
package co.mellevel.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.utils.VpnActionNames;

import com.zentetro.vpnsecurity.privacy.TestSupport;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vpnapi.VpnApiServer;

/** A server-list run: its steps, the lists it keeps with their ping results, and a cancel. */
@RunWith(RobolectricTestRunner.class)
public class ServerUpdaterTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<STEP> steps = new ArrayList<>();

    @Before
    public void api() {
        TestSupport.startApi();
        // Waits for any earlier run to end first, so its steps are not recorded by the receiver
        // registered next.
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
        TestSupport.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                steps.add((STEP) intent.getSerializableExtra("step"));
            }
        }, new IntentFilter(VpnActionNames.getStepAction(TestSupport.app())));
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
    }

    @Test
    public void runListsAndPingsServers() {
        VpnAgent agent = VpnAgent.getInstance(TestSupport.app());
        agent.refreshServers(true);
        // STEP_FINISH is the last broadcast of a run, whether it was cancelled or not.
        TestSupport.idleUntil(() -> steps.contains(STEP.STEP_FINISH));
        assertEquals(Arrays.asList(STEP.STEP_REFRESH_USER_INFO, STEP.STEP_FILTER_SERVER_SUCCESS, STEP.STEP_PING_SERVER,
                STEP.STEP_PING_SERVER_SUCCESS, STEP.STEP_PING_SERVER_IPSEC, STEP.STEP_PING_SERVER_SUCCESS_IPSEC,
                STEP.STEP_FINISH), steps);
        // Nine "ov" servers and six "ipsec" servers come from the API replacement's answers.
        assertEquals(9, agent.getServers("ov").size());
        assertEquals(6, agent.getServers("ipsec").size());
        for (VpnServer server : agent.getServers("ov")) {
            if (server.flag.equals("CA")) {
                // The CA server never answers its ping and keeps -1.
                assertEquals(-1, server.delay);
            } else {
                // Every other server has a real measured delay, above zero and below
                // DELAY_UNKNOWN.
                assertTrue(server.flag + " " + server.delay, server.delay > 0 && server.delay < VpnServer.DELAY_UNKNOWN);
            }
        }
        // without force, known servers are not fetched again
        agent.refreshServers(false);
        // Checked right after the call: with lists already present, no run is started.
        assertTrue(!ServerListTask.isRunning());
    }

    @Test
    public void canceledRunSendsOnlyFinishAndKeepsNothing() {
        VpnAgent agent = VpnAgent.getInstance(TestSupport.app());
        // the API replacement answers under this lock: the run is cancelled before any answer
        synchronized (VpnApiServer.class) {
            agent.refreshServers(true);
            // The cancel flag is set while the lock is still held, so the run sees it before it
            // receives any answer.
            ServerListTask.setCanceled(true);
        }
        TestSupport.idleUntil(() -> steps.contains(STEP.STEP_FINISH));
        // The task is still running briefly after it sends STEP_FINISH.
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
        assertEquals(Arrays.asList(STEP.STEP_FINISH), steps);
        // A cancelled run leaves the server list empty and sets no user.
        assertTrue(agent.getServers("ov").isEmpty());
        assertTrue(AccountManager.currentUser == null);
    }
}
