/*
 * Drives VpnAgent and ACVpnService end to end against a local test API under Robolectric. The test
 * connects, checks the foreground notification's title and where tapping it leads, then
 * disconnects and reconnects with notifications turned off. Each service instance is built from
 * the start intent the agent sent.
 */
package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.ProxyActivity;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.net.ServerListTask;
import vpnapi.VpnApiServer;

/** The VPN notification while connected, and tapping it back to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ACVpnServiceTest {
    @Before
    public void setUp() {
        TestSupport.startApi();
        // A null prepare result means VPN permission is already granted, so connect needs no
        // consent activity.
        ShadowVpnService.setPrepareResult(null);
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
        // The stopped API forgets the user's token.
        AccountManager.currentUser = null;
    }

    @Test
    public void notificationWhileConnectedOpensMainScreen() {
        Application app = (Application) TestSupport.app();
        // Lets any server list load already running finish before this test starts its own.
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
        VpnAgent agent = VpnAgent.getInstance(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        agent.refreshServers(true);
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
        agent.connect(null);
        // Robolectric records the intent the agent sent but does not run the service, so the test
        // builds and starts it from that intent.
        ServiceController<ACVpnService> service = Robolectric.buildService(ACVpnService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
        TestSupport.idleUntil(agent::isConnected);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Exactly one notification is showing while connected.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Connected to " + agent.getCurrentServer().country,
                notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, tap).setup().get();
        // The notification goes to ProxyActivity, which must pass the tap on to the main screen
        // and then finish.
        Intent main = shadowOf(proxy).getNextStartedActivity();
        assertEquals(VpnMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(proxy.isFinishing());

        // Disconnecting removes it; with notifications turned off a new connection shows none.
        agent.disconnect();
        // Disconnecting sends the service another start intent; delivering it with startId 1 is
        // what takes the notification down.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertEquals(0, shadowOf(notifications).size());
        ACVpnService.setNotificationEnabled(app, false);
        agent.connect(null);
        // A fresh service instance is built for the second connection, so the disabled setting
        // must come from stored state.
        Robolectric.buildService(ACVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
        TestSupport.idleUntil(agent::isConnected);
        assertEquals(0, shadowOf(notifications).size());
    }
}
