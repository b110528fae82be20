/*
 * Runs the month purchase through IapGeneralActivity against the local VpnApiServer and checks how
 * BillingAgent files the order's token in the "billing.prefs" sets illegal_orders, finished_order
 * and pending_sku, and whether the user becomes VIP. buyMonth opens the paywall, waits for prices,
 * installs a test purchase carrying TOKEN and taps the month plan; authorize fetches a user first
 * when a test needs one. Tests stop, restart and switch the API to accepting orders, and reset
 * closes billing with the paywall after each test.
 */
package com.zentetro.vpnsecurity.privacy.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.net.ServerUpdater;
import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.iap.IapGeneralActivity;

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
import java.util.Set;

import vpnapi.VpnApiServer;

/** How BillingAgent treats the API's answer to an order it verifies. */
@RunWith(RobolectricTestRunner.class)
public class BillingAgentTest {
    /**
     * Purchase token of the test purchase; BillingAgent keys its per-order records in
     * billing.prefs by it.
     */
    private static final String TOKEN = "tok-7";
    private ActivityController<IapGeneralActivity> paywall;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Waits out ServerUpdater so it cannot run in the middle of a purchase.
        TestSupport.idleUntil(() -> !ServerUpdater.isRunning());
        RemoteConfigStore.init(TestSupport.app(), Collections.<String, Object>emptyMap());
        TestSupport.startApi();
        // Where BillingAgent keeps order tokens and their verify times.
        prefs = TestSupport.app().getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
    }

    @After
    public void reset() {
        TestSupport.closeBilling(Collections.singletonList(paywall));
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
    }

    @Test
    public void refusedOrderIsMarkedIllegalAndUserStaysFree() throws Exception {
        authorize();
        IapGeneralActivity page = buyMonth();
        // Orders are not set to be accepted, so the API refuses this one: the token is marked
        // illegal and finished, and the month plan is still offered.
        TestSupport.idleUntil(() -> tokens("illegal_orders").contains(TOKEN));
        TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(tokens("finished_order").contains(TOKEN));
        assertFalse(AccountManager.isVip());
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout1Month).getVisibility());
    }

    @Test
    public void unansweredOrderIsVerifiedAgainLater() throws Exception {
        authorize();
        // With the API down the verify call gets no answer.
        VpnApiServer.stop();
        IapGeneralActivity page = buyMonth();
        // A verify time is stored under the token and it leaves pending_sku, yet it is not
        // finished, so it can be verified again.
        TestSupport.idleUntil(() -> prefs.getLong(TOKEN, 0) != 0 && !tokens("pending_sku").contains(TOKEN));
        assertFalse(tokens("finished_order").contains(TOKEN));
        assertFalse(AccountManager.isVip());

        // a minute later, with the API back, buying again verifies the same order
        TestSupport.startApi();
        VpnApiServer.setOrdersAccepted(true);
        // Backdating the stored time by 61 s puts the order past a minute, and the next month
        // click verifies it again instead of buying anew.
        prefs.edit().putLong(TOKEN, System.currentTimeMillis() - 61000).apply();
        page.findViewById(R.id.layout1Month).performClick();
        TestSupport.idleUntil(AccountManager::isVip);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.congratsBtn) != null);
    }

    @Test
    public void verifyErrorDialogRetriesTheOrder() throws Exception {
        // no user yet: the order cannot be sent
        buyMonth();
        String failure = TestSupport.app().getString(R.string.vip_error_verify_order);
        TestSupport.idleUntil(() -> failure.equals(message(ShadowDialog.getLatestDialog())));
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());
        // The negative button of the error dialog is Feedback.
        assertEquals("Feedback", failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        authorize();
        VpnApiServer.setOrdersAccepted(true);
        // With a user and orders now accepted, the positive button retries the same order, which
        // makes the user VIP and shows the congratulations dialog.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(AccountManager::isVip);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.congratsBtn) != null);
    }

    private void authorize() {
        // Asks the API for the user without forcing, then waits until AccountManager holds one.
        VpnAgent.getInstance(TestSupport.app()).refreshUserInfo(false);
        TestSupport.idleUntil(() -> AccountManager.currentUser != null);
    }

    /** Opens the paywall and buys the month plan, which the store pays with the test purchase. */
    private IapGeneralActivity buyMonth() throws Exception {
        // The entrance extra says the paywall was opened from the drawer.
        paywall = Robolectric.buildActivity(IapGeneralActivity.class, new Intent().putExtra("entrance", "drawer")).setup();
        IapGeneralActivity page = paywall.get();
        // A visible month price means the product details have loaded and the plan can be bought.
        TestSupport.idleUntil(() -> page.findViewById(R.id.textView1MonthPrice).getVisibility() == View.VISIBLE);
        // The store hands back this purchase, with product sub_1_month and TOKEN, when the month
        // plan is bought.
        BillingClient.setTestPurchase(new Purchase("{\"orderId\":\"GPA.7\",\"packageName\":\"com.vpn.hub\","
                + "\"productId\":\"sub_1_month\",\"purchaseToken\":\"" + TOKEN + "\",\"autoRenewing\":true}", "sig"));
        page.findViewById(R.id.layout1Month).performClick();
        return page;
    }

    private static String message(Dialog dialog) {
        // Returns null when there is no dialog or its message view is not a TextView, so idleUntil
        // can poll before a dialog appears.
        View view = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    private Set<String> tokens(String key) {
        // An absent key reads as an empty set, so contains checks work before BillingAgent writes
        // anything.
        return prefs.getStringSet(key, Collections.<String>emptySet());
    }
}
