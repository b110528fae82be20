/*
 * Tests how VpnAgent picks the server it connects to, both in auto-select mode and when the
 * protocol is switched. setUp fills the shared agent's "ov" and "ipsec" lists with hand-made
 * servers. Each test then calls connect, disconnect or applyProtocol and reads the server the
 * agent handed to the started service through its EXTRA_SERVER extra. Started-service intents are
 * taken from the application's shadow queue one at a time, in order. So a stop intent must be
 * consumed with next() before started() can read the following start.
 */
package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zentetro.vpnsecurity.privacy.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.Arrays;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VipSubscriptionInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ServerListTask;

/** The server choice the connect jobs rest on: auto-select and the protocol switch. */
@RunWith(RobolectricTestRunner.class)
public class VpnAgentTest {
    private VpnAgent agent;

    @Before
    public void setUp() {
        // Waits for any running server-list fetch to end before the lists below are set.
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
        // With no user, only non-VIP servers qualify in the auto-select test.
        AccountManager.currentUser = null;
        // A null prepare result makes VpnService.prepare report the permission as already granted,
        // so connect can start the service without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        agent = VpnAgent.getInstance(TestSupport.app());
        // In the "ov" list, delays -1 and 0 count as no answer, and the 5 ms US server is VIP
        // only. For a plain user the fastest answering server is therefore GB at 20 ms, ahead of
        // US at 30. For a VIP user it is US at 5.
        agent.setServers("ov", Arrays.asList(server("US", "ov", 30, false), server("US", "ov", 5, true),
                server("GB", "ov", 20, false), server("CA", "ov", -1, false), server("FR", "ov", 0, false)));
        agent.setServers("ipsec", Arrays.asList(server("US", "ipsec", 40, false), server("GB", "ipsec", 10, false)));
    }

    @Test
    public void autoSelectPicksFastestAnsweringAllowedServer() {
        // A null server lets auto-select choose from the "ov" list.
        agent.connect(null);
        assertEquals("GB", started().flag);

        UserInfo vip = new UserInfo();
        VipSubscriptionInfo info = new VipSubscriptionInfo();
        // The subscription expires one day after now, so the user counts as VIP for the rest of
        // the test.
        info.setExpireTime(System.currentTimeMillis() + 86400000L);
        vip.setVipInfo(info);
        AccountManager.currentUser = vip;
        agent.disconnect();
        // Drops the stop intent that disconnect queued, so started() reads the new start.
        next();
        agent.connect(null);
        VpnServer server = started();
        assertEquals("US", server.flag);
        assertEquals(true, server.isVipServer);
    }

    @Test
    public void protocolSwitchMovesTheConnection() {
        agent.setAutoSelect(false);
        // Both "ov" US entries have flag US, so either one satisfies the check below.
        agent.connect(agent.getServers("ov").get(0));
        assertEquals("US", started().flag);

        // A chosen server moves to the same country under the other protocol.
        agent.setProtocol("ipsec");
        agent.applyProtocol();
        // applyProtocol stops the running connection first, then starts the new one.
        assertEquals(ACVpnService.ACTION_STOP, next().getAction());
        VpnServer server = started();
        assertEquals("US", server.flag);
        assertEquals("ipsec", server.protocol);

        // In auto-select mode it moves to the fastest server of the other protocol.
        agent.setAutoSelect(true);
        agent.setProtocol("ov");
        agent.applyProtocol();
        assertEquals(ACVpnService.ACTION_STOP, next().getAction());
        server = started();
        // currentUser is null here, so the VIP US server is skipped and GB (20 ms) wins over US
        // (30 ms).
        assertEquals("GB", server.flag);
        assertEquals("ov", server.protocol);

        // The protocol in use already: nothing changes.
        agent.applyProtocol();
        // No stop and no start was queued, because "ov" is already the protocol in use.
        assertNull(shadowOf((Application) TestSupport.app()).getNextStartedService());
    }

    /**
     * Builds a server for the local host on port 9. Only flag, protocol, delay and the VIP flag
     * matter to these tests.
     */
    private static VpnServer server(String flag, String protocol, int delay, boolean vip) {
        VpnServer server = new VpnServer(flag);
        server.host = "127.0.0.1";
        server.port = 9;
        server.protocol = protocol;
        server.delay = delay;
        server.isVipServer = vip;
        return server;
    }

    private static Intent next() {
        return shadowOf((Application) TestSupport.app()).getNextStartedService();
    }

    /** The server of the next service start. */
    private static VpnServer started() {
        // Consumes one queued intent, so it must not be called on a stop intent.
        return (VpnServer) next().getSerializableExtra(ACVpnService.EXTRA_SERVER);
    }
}
