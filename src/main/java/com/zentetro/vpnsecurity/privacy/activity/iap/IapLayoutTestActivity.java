/*
 * A variant of the purchase page that picks one of two layouts from the launching Intent. It
 * switches between the same VIP and non-VIP states as the general page, but sets no feature icons
 * and adds no screen-size padding.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.model.VipSubscriptionInfo;
import co.mellevel.lib.account.AccountManager;

import com.zentetro.vpnsecurity.privacy.util.GuideHelper;
import com.vpn.hub.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IapLayoutTestActivity extends AbstractVipActivity {


    @Override
    protected int getLayoutId() {
        // TextUtils.equals copes with null. Only a "mode" extra equal to "test_1" selects the
        // first layout; any other value, a missing extra or a null Intent gives the second.
        Intent intent = getIntent();
        if (intent != null) {
            String layoutMode = intent.getStringExtra("mode");
            if (TextUtils.equals(layoutMode, "test_1")) {
                return R.layout.activity_iap_test1;
            }
        }

        return R.layout.activity_iap_test2;
    }

    @Override
    protected void refreshVipState() {

        // Looked up on each refresh, so both test layouts are expected to contain this id.
        TextView noCommitmentTextView = findViewById(R.id.noCommitmentTextView);
        if (AccountManager.isVip()) {

            layout1Month.setVisibility(View.INVISIBLE);
            layout12Months.setVisibility(View.INVISIBLE);
            layoutTryVip.setVisibility(View.INVISIBLE);
            noCommitmentTextView.setVisibility(View.INVISIBLE);
            layoutSubscription.setVisibility(View.VISIBLE);
            savePercentText.setVisibility(View.INVISIBLE);
            introductoryText.setVisibility(View.GONE);
            // Relies on currentUser being set whenever isVip() is true. The expire time is read as
            // epoch milliseconds below.
            VipSubscriptionInfo subscriptionInfo = AccountManager.currentUser.getVipInfo();
            String planId = subscriptionInfo.getProductId();

            if (subscriptionInfo.isAutoRenewing()) {
                subscriptionStatusText.setText(R.string.vip_text_subscription_status_on);
                renewTitleText.setText(R.string.vip_text_renew_day);
            } else {
                subscriptionStatusText.setText(R.string.vip_text_subscription_status_off);
                renewTitleText.setText(R.string.vip_text_expire_day);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy", Locale.US);
            renewDayText.setText(sdf.format(new Date(subscriptionInfo.getExpireTime())));

            // The trial check comes first: "sub_1_month_trial" gives the trial text,
            // "sub_12_months" the 12-month text, and a null or unknown id the trial text.
            if (TextUtils.isEmpty(planId) || planId.contains("trial")) {
                vipPlanText.setText(R.string.vip_text_free_vip_trial);
            } else if (planId.contains("12_months")) {
                vipPlanText.setText(R.string.vip_text_12_months_plan);
            } else if (planId.contains("1_month") || planId.contains("monthly")) {
                vipPlanText.setText(R.string.vip_text_1_month_plan);
            } else {
                vipPlanText.setText(R.string.vip_text_free_vip_trial);
            }
        } else {
            // The trial entry and its note show only when GuideHelper allows a trial and the page
            // is not introductory. Otherwise they are GONE.
            if (GuideHelper.shouldShowTrialIap(context) && !isIntroductory) {
                layoutTryVip.setVisibility(View.VISIBLE);
                noCommitmentTextView.setVisibility(View.VISIBLE);
            } else {
                layoutTryVip.setVisibility(View.GONE);
                noCommitmentTextView.setVisibility(View.GONE);
            }

            // The plan choices are shown and the subscription panel is hidden but keeps its space.
            layout1Month.setVisibility(View.VISIBLE);
            layout12Months.setVisibility(View.VISIBLE);
            layoutSubscription.setVisibility(View.INVISIBLE);
        }
    }
}
