/*
 * Drives VpnMainActivity under Robolectric with remote ad config and checks when the return, exit,
 * menu, back-sheet and connecting ads appear. Each test writes the config keys it needs with
 * config, opens the screen with openMain and preloads placements through AdManager.Preloader. It
 * then moves the activity lifecycle or presses back, and advances the main looper's clock with
 * idle so delayed steps run. Ad state lives in statics and preferences (AdManager,
 * AccountManager.currentUser, AdController's connecting-ad time and interval, the last full-ad
 * time in "app.prefs"), so setUp and tearDown reset it around every test.
 */
package com.zentetro.vpnsecurity.privacy.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VipSubscriptionInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ServerListTask;
import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.FullNativeAdActivity;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.util.AppPrefs;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import vpnapi.VpnApiServer;

/** The full-screen, exit, return and menu ads of the main screen, and AdController's ad rules. */
@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {
    /**
     * The application as AppContext, so tests can reach its session start time, foreground hook
     * and initializing flag.
     */
    private AppContext app;
    /**
     * Lifecycle driver of the newest main screen; openMain replaces it, so a test that opens the
     * screen twice works on the second one.
     */
    private ActivityController<VpnMainActivity> controller;
    private VpnMainActivity main;

    @Before
    public void setUp() {
        TestSupport.startApi();
        app = (AppContext) TestSupport.app();
        // The SIM country "de" is what the show_ad_config country lists are matched against: "de"
        // and "DE" both let the exit ad through in exitAdFollowsShowAdConfig, "FR" does not.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        app.onForeground();
        // Waits for app init and the server list so every test starts with servers loaded and no
        // background task still changing them.
        TestSupport.idleUntil(() -> !app.isInitializing() && !ServerListTask.isRunning());
        // Drops ads cached by an earlier test so preload decides what is available.
        AdManager.release();
        // A user who has seen the free-trial guide.
        AppPrefs.setAlreadyShowVipGuide(app);
    }

    @After
    public void tearDown() throws Exception {
        AdManager.release();
        // exitAdFollowsShowAdConfig installs a VIP user; clearing it makes the next test a free
        // user again.
        AccountManager.currentUser = null;
        // AdController keeps the last connecting ad's time and interval in statics.
        setStatic("lastConnectingAdTime", 0L);
        setStatic("adInterval", 60000L);
    }

    @AfterClass
    public static void stopApi() {
        // Runs once after the last test, though setUp starts the API before each one.
        VpnApiServer.stop();
    }

    @Test
    public void returnAdOpensFullNativeAdAndExitAdFinishesApp() {
        // DE is listed with no limit, so full ads may show; return_app points at the
        // back_to_foreground placement (a native ad) and app_exit uses an interstitial.
        config("show_ad_config", "{\"countries\":[\"DE\"],\"show_without_limit\":true}",
                "platform_ad_config", "{\"back_to_foreground\":[{\"ad\":\"admob_native\"}],"
                        + "\"return_app\":\"back_to_foreground\",\"app_exit\":[{\"ad\":\"admob_interstitial\"}]}");
        openMain();
        // Both placements are loaded up front so the return and the back press find a cached ad.
        preload("return_app");
        preload("app_exit");

        // Stopping and restarting the same activity is a round trip through the background, which
        // is what triggers the return ad.
        controller.pause().stop();
        controller.restart().resume();
        // 1100 ms of looper time lets the delayed show step run and start FullNativeAdActivity for
        // a result.
        idle(1100);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(103, started.requestCode);
        assertEquals("return_app", started.intent.getStringExtra("placement_name"));
        // The ad page is built from the very intent main started, so it renders the cached
        // return_app ad.
        FullNativeAdActivity full = Robolectric.buildActivity(FullNativeAdActivity.class, started.intent).setup().get();
        assertTrue(full.findViewById(R.id.admobRootView).isShown());
        // RESULT_OK is already set while the page is open, before it is closed.
        assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
        full.closePage(null);
        assertTrue(full.isFinishing());
        // Hands the ad page's result back to main, as the system would on close.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);

        main.onBackPressed();
        // With an exit ad cached, back does not finish at once.
        assertFalse(main.isFinishing());
        idle(100);
        // After 100 ms the exit tip dialog is up; after 2000 ms more the main screen finishes.
        ProgressDialog tip = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(main.getString(R.string.exit_app_tip), shadowOf(tip).getMessage().toString());
        idle(2000);
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuAdShowsPromotedAppIconAndOpensIt() throws IOException {
        // A real 48×48 PNG in the files dir lets icon_url be a local file: URL that the loader can
        // fetch.
        File png = new File(app.getFilesDir(), "promo-icon.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The icon is cached as menu/ plus icon_name, which is the path waitFor checks next.
        config("promotion_ads_config2", "{\"pkg_name\":\"com.example.promo\",\"icon_name\":\"promo.png\","
                + "\"icon_url\":\"file://" + png.getPath() + "\"}");
        openMain();
        connect();
        // The first connect caches the icon; the menu shows it from the cache.
        waitFor(() -> new File(app.getCacheDir(), "menu/promo.png").exists());
        // The menu was built before the icon existed, so the item stays hidden until the menu is
        // rebuilt.
        assertFalse(menuAd().isVisible());
        main.invalidateOptionsMenu();
        waitFor(() -> menuAd().isVisible());
        ImageView icon = (ImageView) menuAd().getActionView();
        assertNotNull(icon.getDrawable());

        // The promoted package is not installed yet, so the click opens its market details link.
        icon.performClick();
        assertEquals("market://details?id=com.example.promo", shadowOf(main).getNextStartedActivity().getDataString());

        // Registering the package plus an activity with a MAIN/LAUNCHER filter makes it both
        // installed and launchable to the shadow package manager.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.promo";
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName("com.example.promo", "com.example.promo.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Now installed, the same click launches the package and records it as the menu promotion
        // ad.
        icon.performClick();
        assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());
        assertEquals("com.example.promo", AppPrefs.getMenuPromotionAd(app));
    }

    @Test
    public void exitAdFollowsShowAdConfig() {
        // Trace: "de" with show_without_limit shows the ad whatever the last ad time.
        assertTrue(exitAdShown("{\"countries\":[\"de\"],\"show_without_limit\":true}"));
        lastFullAdSecondsAgo(10);
        // Last full ad 10 s ago: an interval of 30 s blocks the ad, one of 5 s lets it through.
        assertFalse(exitAdShown("{\"countries\":[\"DE\"],\"show_interval_secs\":30}"));
        assertTrue(exitAdShown("{\"countries\":[\"DE\"],\"show_interval_secs\":5}"));
        // Outside the listed countries the general rule wants a connected VPN.
        lastFullAdSecondsAgo(100);
        assertFalse(exitAdShown("{\"countries\":[\"FR\"],\"show_without_limit\":true}"));
        // A VIP never gets the exit ad, even in a listed country with no limit.
        AccountManager.currentUser = vipUser();
        assertFalse(exitAdShown("{\"countries\":[\"DE\"],\"show_without_limit\":true}"));
    }

    @Test
    public void withoutExitAdTheBackSheetShowsItsAdThenExits() {
        openMain();
        connect();
        // An ad a moment ago: no exit ad now.
        lastFullAdSecondsAgo(5);
        main.onBackPressed();
        // Connected: the app closes at once and leaves the VPN running.
        assertTrue(main.isFinishing());
        // Disconnecting makes the second main screen start disconnected, which is the case where
        // back shows the sheet.
        VpnAgent.getInstance(app).disconnect();

        openMain();
        main.onBackPressed();
        // The sheet with its native ad appears 1500 ms after the back press.
        idle(1500);
        View sheet = main.findViewById(R.id.appads_view_ad_container);
        assertTrue(sheet.isShown());
        assertTrue(main.findViewById(R.id.appads_view_ad).findViewById(R.id.native_title).isShown());
        backKey();
        // A back key while the sheet is open only shows this toast; it does not exit.
        assertEquals("Tap again to exit", ShadowToast.getTextOfLatestToast());
        // Tapping the dimmed background hides the sheet, and the next back key brings it back.
        main.findViewById(R.id.appads_view_background).performClick();
        assertFalse(sheet.isShown());
        backKey();
        assertTrue(sheet.isShown());
        // The ad's disconnect button asks in the main screen's own dialog.
        main.findViewById(R.id.appads_view_ad).findViewById(R.id.btn_disconnect_vpn).performClick();
        idle(100);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("disconnect"));
        // The first back key is taken by the open disconnect dialog; the following one finishes
        // the main screen.
        backKey();
        assertFalse(main.isFinishing());
        backKey();
        assertTrue(main.isFinishing());
    }

    @Test
    public void returnAfterTheVpnConsentDialogIsAReturn() {
        openMain();
        // No prepare result is set, so connecting starts the system VPN consent activity for a
        // result.
        main.findViewById(R.id.connectButton).performClick();
        // The consent dialog only pauses the main screen.
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The consent screen overlays main, so only pause and resume run around the cancelled
        // result, not stop and restart.
        controller.pause();
        shadowOf(main).receiveResult(consent, Activity.RESULT_CANCELED, null);
        controller.resume();

        // Backdating the session start by 31 s puts the next return past the 30 s wait.
        app.setSessionStartTime(System.currentTimeMillis() - 31000);
        controller.pause().stop();
        controller.restart().resume();
        // The splash on this later return shows the consent round trip did not count as one.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("splash"));
    }

    @Test
    public void returnAdWaitsThirtySecondsAfterAnAd() {
        // No show_ad_config is set, so the default show rules apply; only the return placement is
        // configured.
        config("platform_ad_config", "{\"back_to_foreground\":[{\"ad\":\"admob_interstitial\"}],"
                + "\"return_app\":\"back_to_foreground\"}");
        openMain();
        // A session that began 20 s ago is under the 30 s wait.
        app.setSessionStartTime(System.currentTimeMillis() - 20000);
        controller.pause().stop();
        controller.restart().resume();
        idle(1600);
        // Too soon: no ad and no splash, but the placement is loaded for the next return.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("splash"));
        assertTrue(AdShow.hasCachedAd("return_app"));
        // Zero means no full ad has been recorded as shown.
        assertEquals(0, AppPrefs.getLastShowFullAdTime(app));

        app.setSessionStartTime(System.currentTimeMillis() - 31000);
        controller.pause().stop();
        controller.restart().resume();
        // The return ad first puts up the loading tip dialog; 1100 ms later it is gone and the ad
        // time is recorded.
        ProgressDialog tip = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.app_loading_tip), shadowOf(tip).getMessage().toString());
        idle(1100);
        assertFalse(tip.isShowing());
        assertTrue(AppPrefs.getLastShowFullAdTime(app) > 0);
        // The session start is reset to about now once the ad has shown, so the next 30 s wait
        // starts from this return.
        assertTrue(System.currentTimeMillis() - app.getSessionStartTime() < 5000);
    }

    @Test
    public void connectingAdFollowsConnectingAdConfig() {
        // The first config needs one connected session, a DE SIM, 60 s between connecting ads and
        // shows "Hold on"; connecting reuses the vpn_connected native ad.
        config("connecting_ad_config2", "{\"connected_times\":1,\"local_codes\":[\"DE\"],\"sec_interval\":60,\"toast\":\"Hold on\"}",
                "platform_ad_config", "{\"vpn_connected\":[{\"ad\":\"admob_native\"}],\"connecting\":\"vpn_connected\"}");
        openMain();
        // A null prepare result lets connect go ahead without the consent screen.
        ShadowVpnService.setPrepareResult(null);
        preload("connecting");
        // The connected count has not reached connected_times yet, so no ad starts.
        assertNull(connectingAd(null));
        AppPrefs.setConnectedCount(app, 1);
        Intent ad = connectingAd(null);
        assertEquals(FullNativeAdActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("Hold on", ad.getStringExtra("toast"));
        // Within sec_interval of the last connecting ad.
        assertNull(connectingAd(null));

        // The second config lists only JP servers and sets sec_interval 0, so the earlier ad no
        // longer blocks and the server's flag alone decides.
        config("connecting_ad_config2", "{\"server_codes\":[\"JP\"],\"sec_interval\":0}",
                "platform_ad_config", "{\"vpn_connected\":[{\"ad\":\"admob_native\"}],\"connecting\":\"vpn_connected\"}");
        assertNull(connectingAd("FR"));
        ad = connectingAd("JP");
        // This config has no toast, so the extra is absent.
        assertNull(ad.getStringExtra("toast"));
    }

    private MenuItem menuAd() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menuAd);
    }

    private void openMain() {
        // setup takes the activity through create, start, resume and visible, as a fresh launch
        // would.
        controller = Robolectric.buildActivity(VpnMainActivity.class).setup();
        main = controller.get();
    }

    /** Connects to the server of the flag (null: the fastest), returns the activity the connect started and disconnects. */
    private Intent connectingAd(String flag) {
        // A null currentServer stands for the fastest server; a flag with no matching "ov" server
        // also leaves it null, and with several matches the last one wins.
        main.currentServer = null;
        if (flag != null) {
            for (VpnServer server : VpnAgent.getInstance(app).getServers("ov")) {
                if (flag.equals(server.flag)) {
                    main.currentServer = server;
                }
            }
        }
        main.findViewById(R.id.connectButton).performClick();
        // getNextStartedActivity gives null when the connect started nothing within the 100 ms,
        // which is how the callers see "no ad".
        idle(100);
        Intent started = shadowOf(main).getNextStartedActivity();
        // Disconnecting leaves the agent idle for the next call.
        VpnAgent.getInstance(app).disconnect();
        return started;
    }

    private void connect() {
        ShadowVpnService.setPrepareResult(null);
        main.findViewById(R.id.connectButton).performClick();
        // Robolectric only records the started service, so the test builds ACVpnService from that
        // intent and runs its start command itself.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ACVpnService.class, service).create().startCommand(0, 0);
        TestSupport.idleUntil(() -> VpnAgent.getInstance(app).isConnected());
    }

    private boolean exitAdShown(String showAdConfig) {
        config("show_ad_config", showAdConfig, "platform_ad_config", "{\"app_exit\":[{\"ad\":\"admob_interstitial\"}]}");
        openMain();
        preload("app_exit");
        main.onBackPressed();
        // An exit ad and the back-press sheet are alternatives, so a hidden sheet means the exit
        // ad took the back press.
        boolean shown = main.findViewById(R.id.backpressAdView).getVisibility() != View.VISIBLE;
        idle(3000);
        // After 3000 ms the screen has finished exactly when the exit ad was shown; destroy then
        // frees the screen before the next call.
        assertEquals(shown, main.isFinishing());
        controller.pause().stop().destroy();
        return shown;
    }

    private void preload(String placement) {
        new AdManager.Preloader(main).setPlacement(placement).build().load();
        // Idling the main looper delivers the load callbacks so the ad is cached before the caller
        // acts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void lastFullAdSecondsAgo(int seconds) {
        // Writes the last full-ad time straight into app.prefs; 10 gives now minus 10 000 ms.
        app.getSharedPreferences("app.prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_show_full_ad_time", System.currentTimeMillis() - seconds * 1000L).commit();
    }

    private static UserInfo vipUser() {
        VipSubscriptionInfo vip = new VipSubscriptionInfo();
        // An expiry one hour ahead makes this user a VIP for the length of the test.
        vip.setExpireTime(System.currentTimeMillis() + 3600000);
        UserInfo user = new UserInfo();
        user.setVipInfo(vip);
        return user;
    }

    private void config(String... keysAndJson) {
        Map<String, Object> values = new HashMap<>();
        // Arguments come in key, JSON pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndJson.length; i += 2) {
            values.put(keysAndJson[i], keysAndJson[i + 1]);
        }
        RemoteConfigStore.init(app, values);
    }

    /** Like TestSupport.idleUntil, but lets the clock run (menus are prepared on a later frame). */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        // At most 200 rounds of 50 ms of looper time and 20 ms of real sleep, so about 10 s of
        // looper time before the final assert fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The back key as the window delivers it: to the focused view first. */
    private void backKey() {
        // A down and an up event make a full back key press, so the focused view receives both
        // halves before the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void idle(long millis) {
        // The main looper is paused in tests; idleFor moves its clock forward and runs every task
        // that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void setStatic(String name, long value) throws Exception {
        // Reflection reaches AdController's private statics; the null target works because the
        // fields are static.
        Field field = AdController.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setLong(null, value);
    }
}
