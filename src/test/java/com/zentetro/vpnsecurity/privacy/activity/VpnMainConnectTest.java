/*
 * Exercises the main screen's connect button end to end against the API replacement: connecting
 * and disconnecting with the ads shown around them, the disconnect confirm dialog, the rating
 * card, and the failure paths with their retry, promo and upgrade dialogs. setUp clears the shared
 * ad state and waits out any running server fetch before taking the agent, and openMain forces a
 * fresh server list, so each test starts from the same servers. The system never starts the VPN
 * service here: each test builds ACVpnService from the intent the app queued and feeds later
 * intents with rising start ids. Connecting to the CA server fails, which the failure tests rely
 * on.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vpn.hub.R;
import com.sollalor.mediation.adview.NativeAdView;
import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.iap.IapGeneralActivity;
import com.zentetro.vpnsecurity.privacy.ad.AdController;
import com.zentetro.vpnsecurity.privacy.core.ConnectFailDialog;
import com.zentetro.vpnsecurity.privacy.core.PromoDialogs;
import com.zentetro.vpnsecurity.privacy.fragment.DisconnectAdDialogFragment;
import com.zentetro.vpnsecurity.privacy.util.AppPrefs;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ServerListTask;
import co.mellevel.lib.stat.config.RemoteConfigStore;
import vpnapi.VpnApiServer;

/** Connecting, disconnecting and failing from the main screen's connect button. */
@RunWith(RobolectricTestRunner.class)
public class VpnMainConnectTest {
    /**
     * The app's singleton agent, taken after any earlier server run has ended.
     */
    private VpnAgent agent;

    @Before
    public void setUp() throws Exception {
        TestSupport.startApi();
        // Drops ads loaded by an earlier test, so the ad checks see only this test's loads.
        AdManager.release();
        // No connecting ad shown yet in this install.
        Field last = AdController.class.getDeclaredField("lastConnectingAdTime");
        // The field is private and static; setLong with a null target writes it.
        last.setAccessible(true);
        last.setLong(null, 0L);
        // A server run of an earlier test would swap in its own app's agent when it ends.
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
        agent = VpnAgent.getInstance(TestSupport.app());
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
        // The stopped API forgets the user's token.
        AccountManager.currentUser = null;
    }

    @Test
    public void connectAndDisconnect() {
        VpnMainActivity main = openMain();
        Map<String, Object> config = new HashMap<>();
        // The codes name the countries the API serves besides CA, so the connecting ad applies to
        // whichever server is picked; the "Ad" toast is checked on the second connect.
        config.put("connecting_ad_config2", "{\"server_codes\":[\"US\",\"GB\",\"DE\",\"JP\",\"FR\"],\"toast\":\"Ad\"}");
        RemoteConfigStore.init(main, config);
        TextView state = main.findViewById(R.id.stateTextView);

        main.findViewById(R.id.connectButton).performClick();
        // The first connect asks for VPN permission through a start for result; answering OK with
        // a null prepare result lets the connect go on.
        Intent permission = shadowOf(main).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(permission, Activity.RESULT_OK, null);
        // The state reads connecting as soon as the permission result arrives, before the service
        // runs.
        assertEquals(main.getString(R.string.main_state_connecting), state.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.hareAnimView).getVisibility());
        ServiceController<ACVpnService> service = Robolectric.buildService(ACVpnService.class, nextService()).create().startCommand(0, 0);
        TestSupport.idleUntil(() -> agent.isConnected());
        assertEquals(main.getString(R.string.main_state_connected), state.getText().toString());
        VpnServer server = agent.getCurrentServer();
        // The picked server has a measured delay and is not a VIP server.
        assertTrue(server.delay > 0 && !server.isVipServer);
        assertEquals(server.country, ((TextView) main.findViewById(R.id.serverNameView)).getText().toString());

        // The connecting ad's request loaded the shared ad in time for the connected ad (no toast).
        Intent connectedAd = shadowOf(main).getNextStartedActivity();
        assertEquals(FullNativeAdActivity.class.getName(), connectedAd.getComponent().getClassName());
        assertFalse(connectedAd.hasExtra("toast"));

        // A click while connected opens the disconnect fragment instead of disconnecting at once.
        main.findViewById(R.id.connectButton).performClick();
        disconnectDialog(main).findViewById(R.id.disconnectButton).performClick();
        // The disconnect queues the stop intent, given as start id 1; the service then stops
        // itself.
        service.withIntent(nextService()).startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(agent.isConnected());
        assertEquals(main.getString(R.string.main_state_disconnected), state.getText().toString());

        // The next connect shows the connecting ad, loaded meanwhile, with the configured toast.
        main.findViewById(R.id.connectButton).performClick();
        // The ad screen is started after the click returns, so wait until one is queued.
        TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("Ad", shadowOf(main).getNextStartedActivity().getStringExtra("toast"));

        // While connecting the button cancels the attempt.
        TextView button = main.findViewById(R.id.connectButton);
        assertEquals(main.getString(R.string.main_cancel), button.getText().toString());
        button.performClick();
        assertFalse(agent.isConnecting());
        assertEquals(main.getString(R.string.main_state_disconnected), state.getText().toString());
    }

    @Test
    public void confirmDisconnect() {
        VpnMainActivity main = openMain();
        ShadowVpnService.setPrepareResult(null);
        main.findViewById(R.id.connectButton).performClick();
        ServiceController<ACVpnService> service = Robolectric.buildService(ACVpnService.class, nextService()).create().startCommand(0, 0);
        TestSupport.idleUntil(() -> agent.isConnected());

        // The disconnect button of a native ad view made in code on the main screen asks first;
        // Cancel keeps the VPN.
        NativeAdView adView = new NativeAdView(main);
        ((ViewGroup) main.findViewById(R.id.bannerContainer)).addView(adView);
        // One second of looper time lets work posted by the new view run before its button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        adView.findViewById(R.id.btn_disconnect_vpn).performClick();
        disconnectDialog(main).findViewById(R.id.cancelButton).performClick();
        // Cancel removes the fragment and must queue no stop intent.
        TestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("disconnect") == null);
        assertTrue(agent.isConnected());
        assertNull(shadowOf(main.getApplication()).getNextStartedService());

        // Asked again, the dialog carries the "will_disconnect" ad loaded meanwhile; Disconnect stops the VPN.
        main.findViewById(R.id.connectButton).performClick();
        Dialog dialog = disconnectDialog(main);
        assertNotNull(dialog.findViewById(R.id.admobRootView));
        dialog.findViewById(R.id.disconnectButton).performClick();
        assertFalse(agent.isConnected());
        // The stop intent is fed only after the agent already reports disconnected.
        service.withIntent(nextService()).startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(main.getString(R.string.main_state_disconnected), ((TextView) main.findViewById(R.id.stateTextView)).getText().toString());
    }

    @Test
    public void ratingCardClosedWithXStaysClosed() {
        // The fourth connection is past the three before the rating card.
        AppPrefs.setConnectedCount(TestSupport.app(), 3);
        VpnMainActivity main = openMain();
        ShadowVpnService.setPrepareResult(null);
        main.findViewById(R.id.connectButton).performClick();
        ServiceController<ACVpnService> service = Robolectric.buildService(ACVpnService.class, nextService()).create().startCommand(0, 0);
        // After the fourth connection the rating card appears as the fragment tagged "rating".
        TestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("rating") != null);
        main.getSupportFragmentManager().findFragmentByTag("rating").getView().findViewById(R.id.cancelImageView).performClick();
        TestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("rating") == null);

        // The stop intent is fed so the next connect starts a fresh service.
        agent.disconnect();
        service.withIntent(nextService()).startCommand(0, 1);
        main.findViewById(R.id.connectButton).performClick();
        Robolectric.buildService(ACVpnService.class, nextService()).create().startCommand(0, 0);
        TestSupport.idleUntil(() -> agent.isConnected());
        // Two more seconds of looper time cover a delayed showing of the card, which must stay
        // absent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rating"));
        // Leaves the shared agent disconnected for the next test.
        agent.disconnect();
    }

    @Test
    public void failedConnectOffersRetry() {
        VpnMainActivity main = openMain();
        ShadowVpnService.setPrepareResult(null);
        main.findViewById(R.id.serverLayout).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // Returns CA as the picked server, which starts a connect to it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("vpn_server", closedServer()));
        // Two attempts: the first starts from the pick, the second from the button; each waits
        // until connecting has ended in failure.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (attempt > 0) {
                main.findViewById(R.id.connectButton).performClick();
            }
            Robolectric.buildService(ACVpnService.class, nextService()).create().startCommand(0, 0);
            TestSupport.idleUntil(() -> !agent.isConnecting());
        }
        // The second failure shows the connect-fail ad, then the retry / upgrade dialog.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ConnectFailDialog);
        ConnectFailDialog dialog = (ConnectFailDialog) ShadowDialog.getLatestDialog();
        assertEquals("Retry", ((TextView) dialog.findViewById(R.id.negativeTv)).getText().toString());
        // The negative button retries; the next queued service intent shows it targets the same CA
        // server.
        dialog.findViewById(R.id.negativeTv).performClick();
        assertTrue(agent.isConnecting());
        assertEquals("CA", ((VpnServer) nextService().getSerializableExtra("vpn_server")).flag);
    }

    @Test
    public void repeatedFailuresShowPromoCardPerConfig() {
        VpnMainActivity main = openMain();
        ShadowVpnService.setPrepareResult(null);
        Map<String, Object> config = new HashMap<>();
        config.put("promote_app_config", "{\"btn_action\":\"Install\",\"app_pkg_name\":\"com.example.promo\",\"app_url\":\"https://example.com/p\"}");
        config.put("home_ad_show_params", "{\"retry_times_to_show\":3}");
        RemoteConfigStore.init(main, config);
        // Two stored failures plus this one reach retry_times_to_show of 3, so this failure shows
        // the promo card.
        AppPrefs.setConnectFailTimes(main, 2);
        // Sets the server directly, skipping the list screen.
        main.currentServer = closedServer();
        main.findViewById(R.id.connectButton).performClick();
        Robolectric.buildService(ACVpnService.class, nextService()).create().startCommand(0, 0);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog card = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative label is btn_action with "(AD)" appended.
        assertEquals("Install(AD)", card.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button starts a new connect.
        card.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(agent.isConnecting());

        // A threshold under 3 turns the card off.
        config.put("home_ad_show_params", "{\"retry_times_to_show\":2}");
        RemoteConfigStore.init(main, config);
        // Even a count of 9 gets false with the threshold at 2.
        assertFalse(PromoDialogs.showPromoAd(main, 9, null));
    }

    @Test
    public void failDialogFollowsItsConfig() {
        VpnMainActivity main = openMain();
        Map<String, Object> config = new HashMap<>();
        config.put("abnormal_vip_guide_config2", "{\"general\":{\"reset_hours\":72,\"show_times_limit\":1,"
                + "\"guide_text\":\"Busy\",\"positive_text\":\"Go VIP\",\"negative_text\":\"Retry\"}}");
        RemoteConfigStore.init(main, config);
        // One stored failure is set before the dialog is shown by hand.
        AppPrefs.setConnectFailTimes(main, 1);
        // Called directly, so no real failed connect is needed.
        main.showConfirmDialog();
        ConnectFailDialog dialog = (ConnectFailDialog) ShadowDialog.getLatestDialog();
        assertEquals("Busy", ((TextView) dialog.findViewById(R.id.descTv)).getText().toString());
        // Upgrade without a product id opens the paywall.
        dialog.findViewById(R.id.positiveTv).performClick();
        assertEquals(IapGeneralActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Shown as often as show_times_limit allows.
        main.showConfirmDialog();
        // With show_times_limit 1 the second call shows no new dialog, so the latest is still the
        // first one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    private VpnServer closedServer() {
        // Searches the "ov" list that openMain fetched.
        for (VpnServer server : agent.getServers("ov")) {
            if ("CA".equals(server.flag)) {
                return server;
            }
        }
        throw new AssertionError("no CA server");
    }

    private static Dialog disconnectDialog(VpnMainActivity main) {
        // Polls because the fragment tagged "disconnect" need not exist right after the click.
        TestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("disconnect") != null);
        return ((DisconnectAdDialogFragment) main.getSupportFragmentManager().findFragmentByTag("disconnect")).getDialog();
    }

    private VpnMainActivity openMain() {
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        // Waits for the fetch begun at start, then forces another and waits for it, so the list is
        // fresh and no run is left to end later.
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
        agent.refreshServers(true);
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
        return main;
    }

    private static Intent nextService() {
        Intent intent = shadowOf((Application) TestSupport.app()).getNextStartedService();
        // Fails when the app queued no service start.
        assertNotNull(intent);
        return intent;
    }
}
