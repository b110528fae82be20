/*
 * Robolectric tests of the free-trial guide, checked with and without a known user at the time the
 * trial is bought. Each path is expected to end on the main screen with the guide finishing. A
 * test purchase for the trial product is verified through the local API. The main screen is
 * checked to open the guide on first launch only. The one controller field holds the latest guide,
 * and reset releases its billing.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.net.ServerUpdater;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import vpnapi.VpnApiServer;

/** The free-trial guide; its trial purchase, close and back all lead to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class VipGuideActivityTest {
    /**
     * Replaced by each openGuide, so reset only releases the most recent guide; every test builds
     * one before reset runs.
     */
    private ActivityController<VipGuideActivity> controller;

    @Before
    public void setUp() {
        // Any server list fetch still running is waited out before the API starts.
        TestSupport.idleUntil(() -> !ServerUpdater.isRunning());
        TestSupport.startApi();
    }

    @After
    public void reset() {
        TestSupport.closeBilling(Collections.singletonList(controller));
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
    }

    @Test
    public void trialPurchaseEndsOnMainScreen() throws Exception {
        // The user is loaded before the guide opens, which is the case with a known user.
        VpnAgent.getInstance(TestSupport.app()).refreshUserInfo(false);
        TestSupport.idleUntil(() -> AccountManager.currentUser != null);
        VipGuideActivity guide = openGuide();
        buyTrialAndConfirm(guide);
    }

    @Test
    public void trialWaitsForTheUserFirst() throws Exception {
        // No user refresh here: the purchase starts before any user is known, and the trial is
        // still expected to go through.
        VipGuideActivity guide = openGuide();
        buyTrialAndConfirm(guide);
    }

    @Test
    public void mainScreenOpensItOnceAndCloseAndBackReturn() {
        VpnAgent.getInstance(TestSupport.app()).refreshUserInfo(false);
        TestSupport.idleUntil(() -> AccountManager.currentUser != null);
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        // The first main screen is expected to start the guide by itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VipGuideActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(VipGuideActivity.class, intent).setup();
        VipGuideActivity guide = controller.get();
        // The first child of the guide's root layout is the control tested as close.
        page(guide).getChildAt(0).performClick();
        assertMainStarted(guide);
        // let go of the shared BillingAgent, which this guide took for the known user
        controller.destroy();
        main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        // A second main screen starts nothing, so the guide is shown only once.
        assertNull(shadowOf(main).getNextStartedActivity());

        guide = openGuide();
        guide.onBackPressed();
        assertMainStarted(guide);
    }

    private VipGuideActivity openGuide() {
        controller = Robolectric.buildActivity(VipGuideActivity.class).setup();
        return controller.get();
    }

    /**
     * Returns the root view the guide set as its content.
     */
    private static ViewGroup page(VipGuideActivity guide) {
        return (ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void buyTrialAndConfirm(VipGuideActivity guide) throws Exception {
        BillingClient.setTestPurchase(new Purchase("{\"orderId\":\"GPA.5\",\"packageName\":\"com.vpn.hub\","
                + "\"productId\":\"sub_1_month_trial\",\"purchaseToken\":\"tok-5\",\"autoRenewing\":true}", "sig"));
        VpnApiServer.setOrdersAccepted(true);
        // The trial button is reached by position, third child of the second child; the next line
        // checks it by its text.
        View offer = ((ViewGroup) page(guide).getChildAt(1)).getChildAt(2);
        assertEquals(guide.getString(R.string.vip_try_free), ((android.widget.TextView) offer).getText().toString());
        offer.performClick();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.congratsBtn) != null);
        assertTrue(AccountManager.isVip());
        ShadowDialog.getLatestDialog().findViewById(R.id.congratsBtn).performClick();
        assertMainStarted(guide);
    }

    private static void assertMainStarted(VipGuideActivity guide) {
        // Queued main-thread work runs first, so a start posted by the guide is recorded before it
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(VpnMainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
