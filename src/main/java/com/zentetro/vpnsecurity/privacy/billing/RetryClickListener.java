/*
 * Handles both buttons of the verify-failed dialog. The positive button (Android's -1) shows
 * progress and queues a new VerifyOrderTask for the same purchase, which restamps its start time.
 * The other button opens feedback from the failing activity.
 */
package com.zentetro.vpnsecurity.privacy.billing;

import android.content.DialogInterface;

import co.mellevel.lib.stat.executor.TaskExecutor;

import com.zentetro.vpnsecurity.privacy.util.AppHelper;

class RetryClickListener implements DialogInterface.OnClickListener {

    final VerifyFailedDialogTask task;

    RetryClickListener(VerifyFailedDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == -1) { // retry
            task.agent.showPurchaseProcess();
            TaskExecutor.getInstance().execute(new BillingAgent.VerifyOrderTask(task.activity, task.agent, task.purchase));

        } else { // unable connect vpn
            AppHelper.openFeedback(task.activity);
        }
    }
}
