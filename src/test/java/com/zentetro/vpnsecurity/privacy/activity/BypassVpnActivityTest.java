/*
 * Checks that excluding an app from the tunnel is saved to BypassPrefs and that the VPN reconnects
 * only when the list changed. Before each test the API replacement starts, the screen's static app
 * cache is cleared and one fake launcher app is registered, so the bypass list always has exactly
 * one row. The connect helper brings the shared agent to connected and returns the service
 * controller. Each test then feeds that service the intents the app queued, in order and with
 * rising start ids, and waits for the agent's state.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.Collections;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.net.ServerListTask;
import co.mellevel.lib.utils.BypassPrefs;
import vpnapi.VpnApiServer;

/** Choosing the apps that bypass the VPN, from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class BypassVpnActivityTest {
    /**
     * Package of the only launcher app registered in setUp; it is the single row of the bypass
     * list.
     */
    private static final String BROWSER = "com.example.browser";
    /**
     * Set by connect() to the same singleton the app uses, so state read here is the app's own.
     */
    private VpnAgent agent;

    @Before
    public void setUp() throws Exception {
        TestSupport.startApi();
        // The scanned list is cached across screens of one process; every test is a new install.
        Field cache = BypassVpnActivity.class.getDeclaredField("cachedApps");
        // The field is private and static, so reflection is needed; setting null puts this test's
        // package manager contents on the screen.
        cache.setAccessible(true);
        cache.set(null, null);
        AccountManager.currentUser = null;
        // A null prepare result makes VpnService.prepare report the permission as already given,
        // so connecting opens no permission screen.
        ShadowVpnService.setPrepareResult(null);
        // Registers one launcher activity, labelled "Browser", so a query for MAIN/LAUNCHER
        // intents returns only this entry.
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = BROWSER;
        activity.name = BROWSER + ".Main";
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = BROWSER;
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = activity;
        info.nonLocalizedLabel = "Browser";
        shadowOf(TestSupport.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    @AfterClass
    public static void stopApi() {
        // Runs once, after the last test of the class.
        VpnApiServer.stop();
        // The stopped API forgets the user's token.
        AccountManager.currentUser = null;
    }

    @Test
    public void bypassedAppIsSavedAndVpnReconnects() {
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        ServiceController<ACVpnService> service = connect();
        main.findViewById(R.id.drawerBypass).performClick();
        // The drawer opens the bypass screen for a result; the intent is kept so the result can be
        // routed back to the main screen below.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        BypassVpnActivity bypass = Robolectric.buildActivity(BypassVpnActivity.class, open).setup().get();
        turnOffBrowser(bypass);
        // Back finishes the screen with a result code and saves the switched-off package.
        bypass.onBackPressed();
        assertEquals(Collections.singleton(BROWSER), BypassPrefs.getBypassPackages(bypass));

        // The main screen takes the result and reconnects, so the new tunnel leaves the app out.
        shadowOf(main).receiveResult(open, shadowOf(bypass).getResultCode(), null);
        // The reconnect queues two service intents; they go to the same service in the order
        // queued, with start ids 1 and 2.
        service.withIntent(nextService()).startCommand(0, 1);
        service.withIntent(nextService()).startCommand(0, 2);
        TestSupport.idleUntil(agent::isConnected);
        assertEquals(main.getString(R.string.main_state_connected),
                ((TextView) main.findViewById(R.id.stateTextView)).getText().toString());
    }

    @Test
    public void leavingWithoutBackSavesAndReconnectsToTheSameServer() {
        Robolectric.buildActivity(VpnMainActivity.class).setup();
        ServiceController<ACVpnService> service = connect();
        // Keeps the country flag of the server in use, to show that the reconnect after leaving
        // picks that same server.
        String flag = agent.getCurrentServer().flag;
        ActivityController<BypassVpnActivity> bypass = Robolectric.buildActivity(BypassVpnActivity.class).setup();
        turnOffBrowser(bypass.get());
        // Leaving through pause and stop alone, with no back press, must still save the change and
        // queue the reconnect.
        bypass.pause().stop();
        assertEquals(Collections.singleton(BROWSER), BypassPrefs.getBypassPackages(bypass.get()));
        service.withIntent(nextService()).startCommand(0, 1);
        service.withIntent(nextService()).startCommand(0, 2);
        TestSupport.idleUntil(agent::isConnected);
        assertEquals(flag, agent.getCurrentServer().flag);
    }

    @Test
    public void leavingWithoutChangesLeavesALaterDisconnectAlone() {
        Robolectric.buildActivity(VpnMainActivity.class).setup();
        ServiceController<ACVpnService> service = connect();
        ActivityController<BypassVpnActivity> bypass = Robolectric.buildActivity(BypassVpnActivity.class).setup();
        // Waits for the single row so that leaving does not happen before the scan has filled the
        // list.
        TestSupport.idleUntil(() -> ((ListView) bypass.get().findViewById(R.id.appListView)).getChildCount() == 1);
        bypass.pause().stop();
        // The disconnect queues one stop intent; after it runs, no further start may be queued,
        // which shows the unchanged list scheduled no reconnect.
        agent.disconnect();
        service.withIntent(nextService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(agent.isConnecting() || agent.isConnected());
        assertNull(shadowOf((Application) TestSupport.app()).getNextStartedService());
    }

    /** Connects from the main screen to the fastest server. */
    private ServiceController<ACVpnService> connect() {
        // Waits out any fetch the main screen began, so the forced refresh below runs on its own
        // and is awaited by the next wait.
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
        agent = VpnAgent.getInstance(TestSupport.app());
        agent.refreshServers(true);
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
        agent.connect(null);
        // connect only queues a start intent; building the service from it and delivering start id
        // 0 plays the system's part.
        ServiceController<ACVpnService> service = Robolectric.buildService(ACVpnService.class, nextService()).create().startCommand(0, 0);
        TestSupport.idleUntil(agent::isConnected);
        return service;
    }

    private static void turnOffBrowser(BypassVpnActivity bypass) {
        ListView list = bypass.findViewById(R.id.appListView);
        // The row shows up only once the scan is done, so the helper polls for it.
        TestSupport.idleUntil(() -> list.getChildCount() == 1);
        SwitchCompat toggle = list.getChildAt(0).findViewById(R.id.switchCompatApp);
        // Apps start checked, meaning they use the VPN; one click moves the browser into the
        // bypass set.
        assertTrue(toggle.isChecked());
        toggle.performClick();
    }

    private static Intent nextService() {
        Intent intent = shadowOf((Application) TestSupport.app()).getNextStartedService();
        // Fails when the app queued no service start.
        assertTrue(intent != null);
        return intent;
    }
}
