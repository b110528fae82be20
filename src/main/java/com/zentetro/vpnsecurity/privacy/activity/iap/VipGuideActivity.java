/*
 * A guide screen that offers a free VIP trial; its showing is recorded in preferences when it
 * opens. A purchase needs loaded user info. If the account is not loaded at creation, a receiver
 * listens for the step broadcast. A trial tap before then shows a progress dialog, asks the VPN
 * agent to refresh user info and marks the tap as pending; the receiver retries the purchase when
 * the refresh arrives. Closing, pressing back, dismissing the purchase dialog and finding that the
 * user is VIP all lead to the main screen.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.utils.VpnActionNames;

import com.android.billingclient.api.BillingClient;
import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.activity.BaseActivity;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.billing.BillingAgent;
import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.zentetro.vpnsecurity.privacy.util.AppPrefs;
import com.vpn.hub.R;

public class VipGuideActivity extends BaseActivity implements DialogInterface.OnDismissListener {

    private BillingAgent billingAgent;
    /**
     * Non-null only while registered; it is nulled after unregistering so no later path
     * unregisters it twice.
     */
    private UserInfoReceiver receiver;
    private AlertDialog processDialog;
    /**
     * Set when the trial is tapped before user info exists. The receiver clears it after its one
     * retry chance.
     */
    private boolean pendingVipFree = false;

    private void showBillingProcessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog can be cancelled with back but not by touching outside it.
        builder.setCancelable(true);
        builder.setView(R.layout.layout_billing_process);
        processDialog = builder.create();
        processDialog.setCanceledOnTouchOutside(false);
        try {
            processDialog.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /*--------------------------------------------------------------------------*
     *  XML Event Handlers
     *--------------------------------------------------------------------------*/

    public void closePage(View view) {
        // Disabled first so a quick second tap cannot start the main screen twice.
        view.setClickable(false);
        startActivity(new Intent(this, VpnMainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Starts the main screen before the default handling finishes this activity.
        startActivity(new Intent(this, VpnMainActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppContext) getApplication()).setCheckVpnEnabled(false);
        // Marked as shown when the screen opens, whatever the user does next.
        AppPrefs.setAlreadyShowVipGuide(this);
        AppHelper.logEvent(this, "vip_guide_show_a");

        setContentView(R.layout.activity_vip_guide_a);

        // The receiver is needed only while the account is missing; otherwise the billing agent
        // can be taken at once.
        if (AccountManager.currentUser == null) {
            receiver = new UserInfoReceiver();
            registerReceiver(receiver, new IntentFilter(VpnActionNames.getStepAction(this)));
        } else {
            billingAgent = BillingAgent.getInstance(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        // The agent exists only if it was obtained in onCreate, tryVipFree or the receiver.
        if (billingAgent != null) {
            billingAgent.setOnDismissListener(null);
        }

        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            startActivity(new Intent(this, VpnMainActivity.class));
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public void tryVipFree(View view) {
        // User info not loaded yet: show progress, request it and retry once it arrives
        if (AccountManager.currentUser == null) {
            // The receiver reads this flag later. It is set before the refresh request so that a
            // quick reply still finds it.
            pendingVipFree = true;
            showBillingProcessDialog();
            VpnAgent.getInstance(this).refreshUserInfo(true);
            return;
        }

        if (billingAgent == null) {
            billingAgent = BillingAgent.getInstance(this);
        }

        billingAgent.setOnDismissListener(this);

        AppHelper.logEvent(this, "vip_guide_click_a");
        billingAgent.setSource("guide_a");
        // The product id and subscription type are fixed here, with source "guide_a".
        billingAgent.startPurchase("sub_1_month_trial", BillingClient.SkuType.SUBS);

        // Once a purchase has started, user-info broadcasts are no longer needed. Nulling the
        // receiver also makes onDestroy skip it.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class UserInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Enum identity check; other steps and broadcasts without a "step" extra are ignored.
            if (intent.getSerializableExtra("step") == STEP.STEP_REFRESH_USER_INFO) {

                if (billingAgent == null) {
                    billingAgent = BillingAgent.getInstance(VipGuideActivity.this);
                }

                // A dialog exists only if the trial was tapped while the user info was loading.
                if (processDialog != null && processDialog.isShowing()) {
                    try {
                        processDialog.dismiss();
                        processDialog = null;

                        // Retries only if the refreshed account is still not VIP. The retry goes
                        // through tryVipFree, which also unregisters this receiver.
                        if (pendingVipFree && !AccountManager.isVip()) {
                            tryVipFree(null);
                        }
                        pendingVipFree = false;
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                // A user who turns out to be VIP skips the guide and goes to the main screen.
                if (AccountManager.isVip()) {
                    startActivity(new Intent(VipGuideActivity.this, VpnMainActivity.class));
                    finish();
                }
            }
        }
    }
}
