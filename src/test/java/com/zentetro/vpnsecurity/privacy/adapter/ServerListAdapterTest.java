/*
 * Feeds VpnAgent a made-up "ov" server list and checks the rows ServerListAdapter builds from it:
 * grouping, order, dropped servers, signal icons and the VIP label. Both the agent's server list
 * and AccountManager.currentUser are shared and changed by the tests, so freeUser clears the user
 * and waits out any server-list task before each one.
 */
package com.zentetro.vpnsecurity.privacy.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VipSubscriptionInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ServerListTask;

import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The server list's groups, order, dropped rows, signal icons and VIP labels. */
@RunWith(RobolectricTestRunner.class)
public class ServerListAdapterTest {
    @Before
    public void freeUser() {
        AccountManager.currentUser = null;
        // A running ServerListTask could replace the list a test sets, so setup waits until none
        // is running.
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
    }

    @Test
    public void freeListGroupsSortsAndDropsDeadServers() {
        VpnAgent.getInstance(TestSupport.app()).setServers("ov", Arrays.asList(
                server("DE", null, 50, false), server("US", null, 300, false), server("GB", null, 200, false),
                server("JP", null, 20, false), server("FR", null, -1, false), server("US", "Netflix", 100, false),
                server("US", null, 30, false), server("US", null, 10, true)));
        ServerListAdapter adapter = new ServerListAdapter(TestSupport.app(), ServerType.FREE, 1);
        // the fastest row, then US groups, GB, the rest by delay; FR did not answer, VIP is not free
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            VpnServer s = (VpnServer) adapter.getItem(i);
            // Type 2 marks the fastest row, which has no flag or delay of its own to print.
            rows.add(s.type == 2 ? "fastest" : s.flag + s.delay);
        }
        // US30 and the Netflix US100 stay together ahead of GB200 even though JP20 is faster; FR
        // with delay -1 and the VIP US server do not appear in the free list.
        assertEquals(Arrays.asList("fastest", "US30", "US100", "GB200", "JP20", "DE50"), rows);
        // Signal icons follow delay: 30 gives the full icon, 100 the one-bar and 200 the two-bar
        // icon.
        assertEquals(R.drawable.server_signal_full, signalRes(adapter, 1));
        assertEquals(R.drawable.server_signal_1, signalRes(adapter, 2));
        assertEquals(R.drawable.server_signal_2, signalRes(adapter, 3));
    }

    @Test
    public void vipRowsShowLabelUntilUserIsVip() {
        VpnAgent.getInstance(TestSupport.app()).setServers("ov", Arrays.asList(server("US", null, 10, true), server("GB", null, 20, false)));
        // For a free user the VIP row shows its type label in place of the signal icon.
        View row = new ServerListAdapter(TestSupport.app(), ServerType.VIP, 1).getView(1, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.serverTypeTextView).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.imageViewSignal).getVisibility());

        // With a subscription expiring an hour from now the user counts as VIP, and the same row
        // swaps back to the signal icon.
        VipSubscriptionInfo vip = new VipSubscriptionInfo();
        vip.setExpireTime(System.currentTimeMillis() + 3600000);
        AccountManager.currentUser = new UserInfo();
        AccountManager.currentUser.setVipInfo(vip);
        row = new ServerListAdapter(TestSupport.app(), ServerType.VIP, 1).getView(1, null, null);
        assertEquals(View.GONE, row.findViewById(R.id.serverTypeTextView).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewSignal).getVisibility());
    }

    private static int signalRes(ServerListAdapter adapter, int position) {
        ImageView signal = adapter.getView(position, null, null).findViewById(R.id.imageViewSignal);
        // The shadow reports which resource the drawable was inflated from, so icons compare as
        // resource ids.
        return shadowOf(signal.getDrawable()).getCreatedFromResId();
    }

    /**
     * The vip flag sets both isVipServer and serverType, so a row is VIP by either check.
     */
    private static VpnServer server(String flag, String area, int delay, boolean vip) {
        VpnServer server = new VpnServer(flag);
        server.area = area;
        server.delay = delay;
        server.host = "127.0.0.1";
        server.port = 1;
        server.protocol = "ov";
        server.isVipServer = vip;
        server.serverType = vip ? ServerType.VIP : ServerType.FREE;
        return server;
    }
}
