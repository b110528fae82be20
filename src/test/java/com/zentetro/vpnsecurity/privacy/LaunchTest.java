/*
 * Tests the launcher SplashActivity against the local API replacement. One test expects the splash
 * to open VpnMainActivity and finish within eight seconds, and the main screen to start out
 * disconnected. The other test closes the splash early and expects that it opens nothing.
 */
package com.zentetro.vpnsecurity.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.activity.SplashActivity;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import android.os.Looper;

import vpnapi.VpnApiServer;

/** The launcher splash shows its logo, then hands over to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void api() {
        TestSupport.startApi();
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
    }

    @Test
    public void launchReachesMainScreen() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The logo shows as soon as the splash is set up.
        assertTrue(splash.get().findViewById(R.id.logoImgView).isShown());
        // Eight seconds are enough for the splash to hand over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(VpnMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // The main screen is built from the splash's own intent.
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class, next).setup().get();
        assertEquals(main.getString(R.string.main_state_disconnected), ((TextView) main.findViewById(R.id.stateTextView)).getText().toString());
    }

    @Test
    public void aSplashClosedEarlyOpensNothing() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Closing after one second stops the pending hand-over, so no activity starts even after
        // eight more seconds.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
