/*
 * Tests the alternate splash in com.sollalor.splash under Robolectric, moving the main looper
 * forward in whole seconds with idle(). The first test goes through the policy text and Start,
 * which records acceptance under key_accept_policy in the "splash_screen" preferences. It then
 * checks the native ad with its skip countdown, and finally the hand-over to VpnMainActivity. The
 * second test sets the policy as accepted and the user as VIP, and expects the splash to go
 * straight to the main screen without the ad flow.
 */
package com.sollalor.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VipSubscriptionInfo;

import com.sollalor.mediation.adview.GANNativeView;
import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.activity.PrivacyPolicyActivity;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The alternate splash asks for the policy, then shows a native ad with skip and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashViewTest {

    @Test
    public void policyThenAdThenMainScreen() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // Four seconds let the logo, slogan and policy text appear.
        idle(4);
        assertTrue(splash.findViewById(R.id.appads_splash_iv_logo).isShown());
        assertTrue(splash.findViewById(R.id.appads_splash_tv_slogan).isShown());
        TextView policy = splash.findViewById(R.id.appads_splash_tv_policy);
        assertTrue(policy.isShown());
        assertTrue(policy.getText().toString().contains("Privacy policy"));

        policy.performClick();
        // The policy text opens PrivacyPolicyActivity.
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Back from the policy screen before Start: no countdown runs while no ad is shown.
        controller.pause().resume();
        idle(4);

        View start = splash.findViewById(R.id.appads_splash_view_start);
        assertTrue(start.isShown());
        start.performClick();
        // Start stores the policy acceptance.
        assertTrue(splash.getSharedPreferences("splash_screen", Context.MODE_PRIVATE).getBoolean("key_accept_policy", false));
        assertFalse(policy.isShown());

        // Skip counts down from 3 once the ad panel has faded in; only then does it leave.
        View skip = splash.findViewById(R.id.appads_btn_skip_ad);
        idle(4);
        assertTrue(splash.findViewById(R.id.appads_view_skip_ad_timer).isShown());
        // A tap while the timer is still counting does not leave the splash.
        skip.performClick();
        assertFalse(splash.isFinishing());
        // Three more seconds run the countdown to the end, after which the skip text shows.
        idle(3);
        assertTrue(splash.findViewById(R.id.appads_tv_skip_ads).isShown());
        ViewGroup nativeAd = (ViewGroup) ((ViewGroup) splash.findViewById(R.id.appads_native_splash)).getChildAt(0);
        // The native ad view is the last child of the panel's first child.
        View ad = nativeAd.getChildAt(nativeAd.getChildCount() - 1);
        assertTrue(ad instanceof GANNativeView && ad.isShown());

        // After the countdown, skip starts the main screen and finishes the splash.
        skip.performClick();
        assertEquals(VpnMainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void vipUserGoesStraightToTheMainScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the splash built below reads the accepted policy.
        app.getSharedPreferences("splash_screen", Context.MODE_PRIVATE).edit().putBoolean("key_accept_policy", true).commit();
        VipSubscriptionInfo vip = new VipSubscriptionInfo();
        vip.setExpireTime(System.currentTimeMillis() + 3600000);
        UserInfo user = new UserInfo();
        user.setVipInfo(vip);
        AccountManager.saveUser(app, user, false);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(3);
        assertEquals(VpnMainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // No ad flow: its skip button never showed.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.appads_btn_skip_ad).getVisibility());
        // Clears the static user saved above so it does not reach other tests.
        AccountManager.currentUser = null;
    }

    private static void idle(int seconds) {
        // Runs every main-looper task due within the given number of seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
