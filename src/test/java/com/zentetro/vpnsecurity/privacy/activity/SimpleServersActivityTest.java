/*
 * Tests the free server list: its order, picking a row to connect, the fastest row returning auto
 * select, and the refresh paths (deep link, empty view, menu, a refresh during a running fetch,
 * and the API being down). The API replacement serves a fixed list that shows as seven rows, with
 * a CA server that fails its ping. Two tests hold the VpnApiServer class lock to freeze a fetch at
 * the API while they inspect the screen, since the server answers under that same lock.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ServerListTask;

import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import vpnapi.VpnApiServer;

/** Pick a server from the free list, refresh the list. */
@RunWith(RobolectricTestRunner.class)
public class SimpleServersActivityTest {
    @Before
    public void api() {
        TestSupport.startApi();
        // Waits for any fetch already running, so no run begun earlier ends inside this test.
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
    }

    @Test
    public void pickedServerIsConnected() {
        // Permission counts as given, so the pick goes straight to the service.
        ShadowVpnService.setPrepareResult(null);
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        VpnAgent agent = VpnAgent.getInstance(main);
        // Waits until the fetched list has "ov" servers, so the list screen has rows to show.
        TestSupport.idleUntil(() -> !ServerListTask.isRunning() && !agent.getServers("ov").isEmpty());

        main.findViewById(R.id.serverLayout).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SimpleServersActivity.class.getName(), open.getComponent().getClassName());
        SimpleServersActivity screen = Robolectric.buildActivity(SimpleServersActivity.class, open).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        // fastest row, then US (plain and Netflix area), GB, the rest; CA failed its ping
        assertEquals(Arrays.asList(null, "US", "US", "GB"), flags(list).subList(0, 4));
        // Rows after the first four have no fixed order, so they are compared sorted.
        assertEquals(Arrays.asList("DE", "FR", "JP"), sorted(flags(list).subList(4, list.getCount())));

        // Position 3 is the GB row; the click needs no view, and the screen finishes with
        // RESULT_OK and the server in its result.
        list.performItemClick(null, 3, 0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Hands the pick back to the main screen, which queues the service start with it.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // Plays the system's part by creating the VPN service from the queued intent.
        Robolectric.buildService(ACVpnService.class, shadowOf(main.getApplication()).getNextStartedService()).create().startCommand(0, 0);
        TestSupport.idleUntil(agent::isConnected);
        assertEquals("GB", agent.getCurrentServer().flag);
        assertEquals("United Kingdom", ((TextView) main.findViewById(R.id.serverNameView)).getText().toString());
    }

    @Test
    public void fastestRowReturnsAutoSelect() {
        VpnAgent agent = VpnAgent.getInstance(TestSupport.app());
        // Auto select is turned off first, so the last assertion shows the fastest row turned it
        // on.
        agent.setAutoSelect(false);
        SimpleServersActivity screen = refreshed();
        ((ListView) screen.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The fastest row returns no "vpn_server" extra; the choice is carried by the agent's auto
        // select flag.
        assertNull(shadowOf(screen).getResultIntent().getSerializableExtra("vpn_server"));
        assertTrue(agent.isAutoSelected());
    }

    @Test
    public void refreshUriShowsSpinnerUntilListArrives() {
        // A deep link with action=refresh makes the screen refresh as it opens.
        Intent intent = new Intent(TestSupport.app(), SimpleServersActivity.class).setData(Uri.parse("vpnhub://server?action=refresh"));
        SimpleServersActivity screen;
        // the API replacement answers under this lock: the fetch waits while the screen is checked
        synchronized (VpnApiServer.class) {
            // Setup runs on the test thread while the fetch blocks on the lock, so the spinner and
            // the empty view are seen before any list arrives.
            screen = Robolectric.buildActivity(SimpleServersActivity.class, intent).setup().get();
            assertTrue(((SwipeRefreshLayout) screen.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
            assertTrue(screen.findViewById(R.id.layoutRefresh).isShown());
        }
        SwipeRefreshLayout spinner = screen.findViewById(R.id.swipeRefreshLayout);
        // Leaving the block frees the fetch; once the spinner stops, all seven rows show and the
        // empty view is hidden.
        TestSupport.idleUntil(() -> !spinner.isRefreshing());
        assertEquals(7, ((ListView) screen.findViewById(R.id.listView)).getCount());
        assertFalse(screen.findViewById(R.id.layoutRefresh).isShown());
    }

    @Test
    public void menuAndEmptyViewRefresh() {
        SimpleServersActivity screen = Robolectric.buildActivity(SimpleServersActivity.class).setup().get();
        SwipeRefreshLayout spinner = screen.findViewById(R.id.swipeRefreshLayout);
        ListView list = screen.findViewById(R.id.listView);
        // The empty view's refresh control starts a fetch and the spinner.
        screen.findViewById(R.id.layoutRefresh).performClick();
        assertTrue(spinner.isRefreshing());
        TestSupport.idleUntil(() -> !spinner.isRefreshing());
        assertEquals(7, list.getCount());

        // clickMenuItem is true only when the screen handled the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_refresh));
        assertTrue(spinner.isRefreshing());
        TestSupport.idleUntil(() -> !spinner.isRefreshing());
    }

    /** A refresh while another fetch runs cancels it; that run's STEP_FINISH must not end the spinner. */
    @Test
    public void refreshDuringRunningFetchWaitsForNewList() {
        SimpleServersActivity screen = Robolectric.buildActivity(SimpleServersActivity.class).setup().get();
        SwipeRefreshLayout spinner = screen.findViewById(R.id.swipeRefreshLayout);
        // a push refresh runs (held at the API) when the user asks for one
        synchronized (VpnApiServer.class) {
            // The forced refresh starts a fetch that stalls at the API under the held lock; the
            // user's refresh then cancels it.
            VpnAgent.getInstance(screen).refreshServers(true);
            screen.findViewById(R.id.layoutRefresh).performClick();
        }
        // Both the spinner and the fetch must be done; the cancelled run's finish must not have
        // stopped the spinner early.
        TestSupport.idleUntil(() -> !spinner.isRefreshing() && !ServerListTask.isRunning());
        // One more looper pass handles messages posted by the last run before the rows are
        // counted.
        TestSupport.idleUntil(() -> true);
        assertEquals(7, ((ListView) screen.findViewById(R.id.listView)).getCount());
    }

    @Test
    public void refreshWithApiDownEndsSpinnerOnEmptyList() {
        // With the API stopped the fetch fails; the spinner must still end, and the empty view
        // stays.
        VpnApiServer.stop();
        SimpleServersActivity screen = Robolectric.buildActivity(SimpleServersActivity.class).setup().get();
        SwipeRefreshLayout spinner = screen.findViewById(R.id.swipeRefreshLayout);
        screen.findViewById(R.id.layoutRefresh).performClick();
        TestSupport.idleUntil(() -> !spinner.isRefreshing());
        assertTrue(screen.findViewById(R.id.layoutRefresh).isShown());
    }

    /**
     * Opens the list, refreshes it from the empty view and returns once the spinner stops, so the
     * list is loaded.
     */
    private static SimpleServersActivity refreshed() {
        SimpleServersActivity screen = Robolectric.buildActivity(SimpleServersActivity.class).setup().get();
        screen.findViewById(R.id.layoutRefresh).performClick();
        SwipeRefreshLayout spinner = screen.findViewById(R.id.swipeRefreshLayout);
        TestSupport.idleUntil(() -> !spinner.isRefreshing());
        return screen;
    }

    private static List<String> flags(ListView list) {
        List<String> flags = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            VpnServer server = (VpnServer) list.getItemAtPosition(i);
            // Rows of type 2 are listed as null, which is what the expected lists use for the
            // first row.
            flags.add(server.type == 2 ? null : server.flag);
        }
        return flags;
    }

    private static List<String> sorted(List<String> list) {
        // Copies before sorting, since a subList view writes through to the list it came from.
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }
}
