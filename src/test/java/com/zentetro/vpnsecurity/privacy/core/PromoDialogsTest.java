/*
 * Checks the dialogs PromoDialogs puts on VpnMainActivity: the upgrade prompt and its limits, the
 * unsupported-device dialog, and the counterfeit and avoid dialogs. The upgrade prompt is driven
 * by an "upgrade_config" JSON built from the UPGRADE template and by two preferences: the
 * per-version show count stored as "version,count", and the last prompt time in "app.prefs".
 * Confirming a dialog either opens the app's market link, kills the process, or both, and
 * ShadowProcess records the kill so the tests can check it.
 */
package com.zentetro.vpnsecurity.privacy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.ServerListTask;
import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.util.AppPrefs;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;

import vpnapi.VpnApiServer;

/** The upgrade, unsupported, counterfeit and avoid dialogs of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PromoDialogsTest {
    /**
     * %d is the offered version code; %s adds extra JSON fields before the closing brace, or
     * nothing with "".
     */
    private static final String UPGRADE = "{\"version_code\":%d,\"title\":\"New version\","
            + "\"content\":\"Please update\",\"upgrade_btn\":\"Update\"%s}";
    private AppContext app;

    @Before
    public void setUp() {
        TestSupport.startApi();
        app = (AppContext) TestSupport.app();
        // Foregrounding and waiting for init and the server list gives each test a loaded app.
        app.onForeground();
        TestSupport.idleUntil(() -> !app.isInitializing() && !ServerListTask.isRunning());
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
    }

    @Test
    public void upgradeThenUnsupportedDeviceOnMainScreen() {
        // 99999999 is above the installed version, so the prompt is due on the first main screen.
        RemoteConfigStore.init(app, Collections.singletonMap("upgrade_config", String.format(UPGRADE, 99999999, "")));
        // Auto-connect is on so the test can see it held back while the prompt is open.
        AppPrefs.setConnectWhenVpnStarts(app, true);
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        assertEquals("Please update", ((TextView) upgrade.findViewById(android.R.id.message)).getText().toString());
        // The auto-connect waits for the prompt.
        assertFalse(VpnAgent.getInstance(app).isConnecting());

        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing it continues the auto-connect, which asks for the VPN permission (latest first).
        assertEquals(100, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // One started activity is taken off so that the next one read is the market link.
        shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());

        // A device without the system's VPN permission screen cannot run a VPN.
        shadowOf(app).checkActivities(true);
        main.findViewById(R.id.connectButton).performClick();
        AlertDialog unsupported = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.no_vpn_support_system),
                ((TextView) unsupported.findViewById(android.R.id.message)).getText().toString());
        // Confirming the unsupported-device dialog kills the app's process.
        unsupported.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void upgradeDialogLimits() {
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        upgradeConfig(99999999, "");
        assertTrue(PromoDialogs.showUpgradeDialog(main, null));
        // The first show stores version and count as "99999999,1".
        assertEquals("99999999,1", AppPrefs.getSingleVersionUpgradeTimesCount(main));
        // Within hours_limit (48) of the last prompt.
        assertFalse(PromoDialogs.showUpgradeDialog(main, null));
        // 49 hours is past the 48-hour limit, so the prompt shows again and the count goes to 2.
        lastPromptHoursAgo(49);
        assertTrue(PromoDialogs.showUpgradeDialog(main, null));
        assertEquals("99999999,2", AppPrefs.getSingleVersionUpgradeTimesCount(main));
        lastPromptHoursAgo(2);
        // Two hours ago is past the new one-hour limit, but the count of 2 has reached
        // single_version_show_times_limit 2, so no prompt.
        upgradeConfig(99999999, ",\"hours_limit\":1,\"single_version_show_times_limit\":2");
        assertFalse(PromoDialogs.showUpgradeDialog(main, null));
        // The installed version is not older.
        upgradeConfig(1, ",\"hours_limit\":1");
        assertFalse(PromoDialogs.showUpgradeDialog(main, null));
    }

    /** Nothing in the app decides when these two show; each one ends the app. */
    @Test
    public void counterfeitAndAvoidDialogsCloseTheApp() {
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        PromoDialogs.showCounterfeitWarning(main);
        AlertDialog counterfeit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(counterfeit.isShowing());
        // Confirming the counterfeit warning opens the app's market link and kills the process.
        counterfeit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Clears the recorded kill so the next assert sees only the avoid dialog's own kill.
        ShadowProcess.clearKilledProcesses();
        PromoDialogs.showAvoidDialog(main);
        AlertDialog avoid = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.text_dlg_avoid_msg),
                ((TextView) avoid.findViewById(android.R.id.message)).getText().toString());
        avoid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private void upgradeConfig(int versionCode, String extra) {
        // Each call replaces the upgrade_config read by showUpgradeDialog.
        RemoteConfigStore.init(app, Collections.singletonMap("upgrade_config", String.format(UPGRADE, versionCode, extra)));
    }

    private void lastPromptHoursAgo(int hours) {
        // Backdates the last prompt; 49 hours gives now minus 176 400 000 ms.
        app.getSharedPreferences("app.prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_time_show_upgrade_dialog", System.currentTimeMillis() - hours * 3600000L).commit();
    }
}
