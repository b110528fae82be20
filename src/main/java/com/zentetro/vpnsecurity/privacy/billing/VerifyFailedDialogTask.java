/*
 * Builds the verify-failed dialog on the UI thread for showVerifyFailedDialog. It first closes the
 * agent's other dialogs, then stops if the congratulation dialog is visible, so a failure never
 * covers a success. Both buttons share one RetryClickListener, which reads the agent, activity and
 * purchase from this task. The shown dialog is stored as the agent's errorDialog, so later
 * dismissErrorDialog calls close it.
 */
package com.zentetro.vpnsecurity.privacy.billing;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;
import com.vpn.hub.R;

class VerifyFailedDialogTask implements Runnable {
    final BillingAgent agent;
    final Activity activity;
    final Purchase purchase;

    VerifyFailedDialogTask(BillingAgent agent, Activity activity, Purchase purchase) {
        this.agent = agent;
        this.activity = activity;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        agent.dismissLoadingDialog();
        agent.dismissErrorDialog();
        agent.dismissProcessDialog();

        if (agent.congratsDialog != null && agent.congratsDialog.isShowing()) {
            return;
        }

        RetryClickListener btnClickListener = new RetryClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.vip_sync_failed);
        builder.setMessage(R.string.vip_error_verify_order);
        builder.setPositiveButton(R.string.retry, btnClickListener);
        builder.setNegativeButton(R.string.unable_connect_feedback, btnClickListener);
        agent.errorDialog = builder.show();
    }
}
