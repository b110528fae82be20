/*
 * Tests the drawer's feedback entry and the verify-failed dialog on the paywall, both of which end
 * in mail or the in-app feedback screen. Activities are opened through open, which records their
 * controllers; after each test reset finishes and destroys them and clears the stub's held
 * purchase, so billing state does not carry into the next test. The first test clicks feedback
 * twice: without a mail handler it expects ACFeedbackActivity with the user's id and token, and
 * with one registered it expects a chooser wrapping a mailto intent. The second test holds a
 * purchase with no current user, so paying succeeds but verification fails, and the dialog's
 * negative button opens feedback.
 */
package com.zentetro.vpnsecurity.privacy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import co.mellevel.lib.net.ServerListTask;
import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.zentetro.vpnsecurity.privacy.activity.iap.IapGeneralActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;

import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import vpnapi.VpnApiServer;

/** Feedback from the drawer, by mail or in the app's feedback screen. */
@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    /**
     * The controllers of activities opened by this test, torn down in reset.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void api() {
        TestSupport.startApi();
    }

    @After
    public void reset() {
        // closed, so the shared BillingAgent lets the paywall go and starts afresh in later tests
        for (ActivityController<?> controller : opened) {
            // Each activity is finished and then destroyed, so it goes through the end of its
            // lifecycle before the next test runs.
            controller.get().finish();
            controller.destroy();
        }
        // With no held purchase, the stub's billing flows answer USER_CANCELED again and
        // queryPurchases lists nothing.
        BillingClient.setTestPurchase(null);
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
    }

    @Test
    public void feedbackOpensMailOrFeedbackScreen() {
        VpnMainActivity main = open(Robolectric.buildActivity(VpnMainActivity.class));
        // The feedback intent carries AccountManager.currentUser's id and token, so the test waits
        // until a user exists and the application has finished initializing.
        TestSupport.idleUntil(() -> AccountManager.currentUser != null && !((AppContext) main.getApplication()).isInitializing());

        // No mail app: the feedback screen, told who the user is.
        main.findViewById(R.id.drawerFeedback).performClick();
        Intent screen = shadowOf(main).getNextStartedActivity();
        assertEquals(ACFeedbackActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(AccountManager.currentUser.userId, screen.getIntExtra("user_id", -1));
        assertEquals(AccountManager.currentUser.token, screen.getStringExtra("token"));
        // The fallback here is true, so this assertion passes only if the extra is present and set
        // to false.
        assertFalse(screen.getBooleanExtra("email_required", true));

        // A mail app: a mail to the configured address with the device summary.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@example.com")), new ResolveInfo());
        main.findViewById(R.id.drawerFeedback).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the mail intent in EXTRA_INTENT, and that is where the address and
        // body are checked.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@example.com", email.getDataString());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("app_name: " + main.getString(R.string.app_name)));
    }

    @Test
    public void verifyFailedDialogOffersFeedback() throws Exception {
        // No user yet: the order cannot be verified and the verify-failed dialog comes up.
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
        // The user is cleared only after the server fetch has finished, which leaves no known user
        // when the order is checked.
        AccountManager.currentUser = null;
        // An empty remote config makes the paywall run on its defaults.
        RemoteConfigStore.init(TestSupport.app(), Collections.<String, Object>emptyMap());
        IapGeneralActivity page = open(Robolectric.buildActivity(IapGeneralActivity.class, new Intent().putExtra("entrance", "drawer")));
        // The one-month price is visible only after the SKU details have been shown, so clicking
        // earlier could find the paywall not ready.
        TestSupport.idleUntil(() -> page.findViewById(R.id.textView1MonthPrice).getVisibility() == View.VISIBLE);
        // The held purchase uses sub_1_month, so the stub's billing flow for that SKU answers OK
        // with it instead of USER_CANCELED.
        BillingClient.setTestPurchase(new Purchase("{\"orderId\":\"GPA.8\",\"packageName\":\"com.vpn.hub\","
                + "\"productId\":\"sub_1_month\",\"purchaseToken\":\"tok-8\"}", "sig"));
        page.findViewById(R.id.layout1Month).performClick();
        // Waits until the latest dialog is an AlertDialog that already has a negative button,
        // since the dialog appears only after asynchronous billing and verification work.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the button click before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ACFeedbackActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    private <T extends Activity> T open(ActivityController<T> controller) {
        // setup takes the activity through create, start and resume; the controller is recorded so
        // that reset can tear it down.
        opened.add(controller.setup());
        return controller.get();
    }
}
