/*
 * Opens Settings from the main screen's drawer and checks that each control writes its setting:
 * the connect-on-start switch into AppPrefs, the notification switch with its confirm dialog, and
 * the protocol radio buttons on the shared VpnAgent. The test first waits until the fetched
 * servers report IPsec support, since the mode group is asserted visible.
 */
package com.zentetro.vpnsecurity.privacy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;

import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.util.AppPrefs;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vpnapi.VpnApiServer;

/** The settings screen from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Before
    public void api() {
        TestSupport.startApi();
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
    }

    @Test
    public void switchesAndModeChangeTheirSettings() {
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        VpnAgent agent = VpnAgent.getInstance(main);
        // The main screen's start fetches the servers; the API lists IPsec ones too.
        TestSupport.idleUntil(agent::isIpsecSupported);
        main.findViewById(R.id.drawerSettings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        // Off in a new install; one click turns it on.
        assertFalse(AppPrefs.isConnectWhenVpnStarts(settings));
        settings.findViewById(R.id.connect_vpn_starts_btn).performClick();
        assertTrue(AppPrefs.isConnectWhenVpnStarts(settings));

        // Turning the notification off asks first; "no" turns it back on.
        settings.findViewById(R.id.switchNotification).performClick();
        // The setting goes off at once, before the dialog is answered; the negative button is what
        // turns it back on.
        assertFalse(ACVpnService.isNotificationEnabled(settings));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles so work posted by the button click has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ACVpnService.isNotificationEnabled(settings));

        assertEquals(View.VISIBLE, settings.findViewById(R.id.rgMode).getVisibility());
        // "ov" is the protocol before any choice; the IPsec button changes the agent itself, not
        // only a stored preference.
        assertEquals("ov", agent.getProtocol());
        settings.findViewById(R.id.rbIPsec).performClick();
        assertEquals("ipsec", agent.getProtocol());
    }
}
