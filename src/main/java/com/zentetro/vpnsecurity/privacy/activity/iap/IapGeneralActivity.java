/*
 * A purchase page on top of AbstractVipActivity that uses views inherited from it. On tall screens
 * it adds top padding to the VIP indicator. refreshVipState switches the page between two states.
 * A VIP user sees the subscription's status, renewal or expiry date and plan name, with
 * check-marked feature icons. Anyone else sees the plan choices, the trial entry when it is
 * allowed, and plain feature icons. In right-to-left layouts the icons go on the right; otherwise
 * they go on the left.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.model.VipSubscriptionInfo;
import co.mellevel.lib.account.AccountManager;

import com.zentetro.vpnsecurity.privacy.util.GuideHelper;
import com.vpn.hub.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IapGeneralActivity extends AbstractVipActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_iap_general;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // The metrics follow the current orientation. For 1080x2160, 2160/1080 = 2.0 >= 1.9, so
        // padding is added; for 1080x1920 the ratio is 1.78 and nothing changes; in landscape the
        // ratio is below 1.
        float width = getResources().getDisplayMetrics().widthPixels;
        float height = getResources().getDisplayMetrics().heightPixels;
        // Extra top padding on tall screens
        if (height / width >= 1.9f) {
            ImageView vipIndicatorImg = findViewById(R.id.vipIndicatorImg);
            // Converts 45 dp to pixels; at density 3.0 this gives 135 px. The other three sides
            // are reset to 0.
            int padding = (int) (45 * getResources().getDisplayMetrics().density);
            vipIndicatorImg.setPadding(0, padding, 0, 0);
        }
    }

    @Override
    protected void refreshVipState() {
        // This resource flag, not the view's layout direction, decides which side the icons go on.
        boolean isRtlLayout = getResources().getBoolean(R.bool.is_right_to_left);
        // Looked up on each refresh rather than kept as an inherited field.
        TextView noCommitmentTextView = findViewById(R.id.noCommitmentTextView);
        if (AccountManager.isVip()) {
            Drawable noAdDrawable = context.getResources().getDrawable(R.drawable.ic_no_ad_done);
            // setCompoundDrawables draws with the bounds as given, so each drawable needs explicit
            // bounds; without them the icons would not appear.
            noAdDrawable.setBounds(0, 0, noAdDrawable.getIntrinsicWidth(), noAdDrawable.getIntrinsicHeight());

            Drawable fasterDrawable = context.getResources().getDrawable(R.drawable.ic_faster_connection_done);
            fasterDrawable.setBounds(0, 0, fasterDrawable.getIntrinsicWidth(), fasterDrawable.getIntrinsicHeight());

            Drawable worldWideDrawable = context.getResources().getDrawable(R.drawable.ic_worldwide_location_done);
            worldWideDrawable.setBounds(0, 0, worldWideDrawable.getIntrinsicWidth(), worldWideDrawable.getIntrinsicHeight());

            Drawable deviceLimitsDrawable = context.getResources().getDrawable(R.drawable.ic_devices_limitation_done);
            deviceLimitsDrawable.setBounds(0, 0, deviceLimitsDrawable.getIntrinsicWidth(), deviceLimitsDrawable.getIntrinsicHeight());

            // In right-to-left layouts the icon goes into the third (right) slot; otherwise into
            // the first (left) slot.
            if (isRtlLayout) {
                noAdText.setCompoundDrawables(null, null, noAdDrawable, null);
                fasterConnectionText.setCompoundDrawables(null, null, fasterDrawable, null);
                worldWideText.setCompoundDrawables(null, null, worldWideDrawable, null);
                deviceLimitsText.setCompoundDrawables(null, null, deviceLimitsDrawable, null);
            } else {
                noAdText.setCompoundDrawables(noAdDrawable, null, null, null);
                fasterConnectionText.setCompoundDrawables(fasterDrawable, null, null, null);
                worldWideText.setCompoundDrawables(worldWideDrawable, null, null, null);
                deviceLimitsText.setCompoundDrawables(deviceLimitsDrawable, null, null, null);
            }

            // INVISIBLE hides the plan choices but keeps their space. The introductory text uses
            // GONE and gives its space up.
            layout1Month.setVisibility(View.INVISIBLE);
            layout12Months.setVisibility(View.INVISIBLE);
            layoutTryVip.setVisibility(View.INVISIBLE);
            noCommitmentTextView.setVisibility(View.INVISIBLE);
            layoutSubscription.setVisibility(View.VISIBLE);
            savePercentText.setVisibility(View.INVISIBLE);
            introductoryText.setVisibility(View.GONE);
            // Relies on currentUser being set whenever isVip() is true.
            VipSubscriptionInfo subscriptionInfo = AccountManager.currentUser.getVipInfo();
            String planId = subscriptionInfo.getProductId();

            // Auto-renewing plans show a renewal date; the others show an expiry date with the
            // same value.
            if (subscriptionInfo.isAutoRenewing()) {
                subscriptionStatusText.setText(R.string.vip_text_subscription_status_on);
                renewTitleText.setText(R.string.vip_text_renew_day);
            } else {
                subscriptionStatusText.setText(R.string.vip_text_subscription_status_off);
                renewTitleText.setText(R.string.vip_text_expire_day);
            }

            // The US locale fixes English month names whatever the device language. The Date
            // constructor reads the expire time as epoch milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy", Locale.US);
            renewDayText.setText(sdf.format(new Date(subscriptionInfo.getExpireTime())));

            // Checks run in order, so a trial id wins. For example, "sub_1_month_trial" shows the
            // trial text, "sub_12_months" shows the 12-month text, and a null or unrecognised id
            // also falls back to the trial text.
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
            // The trial entry appears only when GuideHelper allows it and the page is not in
            // introductory mode. Otherwise it uses GONE, so it takes no space.
            if (GuideHelper.shouldShowTrialIap(context) && !isIntroductory) {
                layoutTryVip.setVisibility(View.VISIBLE);
                noCommitmentTextView.setVisibility(View.VISIBLE);
            } else {
                layoutTryVip.setVisibility(View.GONE);
                noCommitmentTextView.setVisibility(View.GONE);
            }

            // 根据手机系统设置，调整drawableLeft & drawableRight
            Drawable noAdDrawable = context.getResources().getDrawable(R.drawable.ic_no_ad);
            noAdDrawable.setBounds(0, 0, noAdDrawable.getIntrinsicWidth(), noAdDrawable.getIntrinsicHeight());

            Drawable fasterDrawable = context.getResources().getDrawable(R.drawable.ic_faster_connection);
            fasterDrawable.setBounds(0, 0, fasterDrawable.getIntrinsicWidth(), fasterDrawable.getIntrinsicHeight());

            Drawable worldWideDrawable = context.getResources().getDrawable(R.drawable.ic_worldwide_location);
            worldWideDrawable.setBounds(0, 0, worldWideDrawable.getIntrinsicWidth(), worldWideDrawable.getIntrinsicHeight());

            Drawable deviceLimitsDrawable = context.getResources().getDrawable(R.drawable.ic_devices_limitation);
            deviceLimitsDrawable.setBounds(0, 0, deviceLimitsDrawable.getIntrinsicWidth(), deviceLimitsDrawable.getIntrinsicHeight());

            if (isRtlLayout) {
                noAdText.setCompoundDrawables(null, null, noAdDrawable, null);
                fasterConnectionText.setCompoundDrawables(null, null, fasterDrawable, null);
                worldWideText.setCompoundDrawables(null, null, worldWideDrawable, null);
                deviceLimitsText.setCompoundDrawables(null, null, deviceLimitsDrawable, null);
            } else {
                noAdText.setCompoundDrawables(noAdDrawable, null, null, null);
                fasterConnectionText.setCompoundDrawables(fasterDrawable, null, null, null);
                worldWideText.setCompoundDrawables(worldWideDrawable, null, null, null);
                deviceLimitsText.setCompoundDrawables(deviceLimitsDrawable, null, null, null);
            }

            // The plan choices come back while the subscription panel stays INVISIBLE, so its
            // space is kept.
            layout1Month.setVisibility(View.VISIBLE);
            layout12Months.setVisibility(View.VISIBLE);
            layoutSubscription.setVisibility(View.INVISIBLE);
        }
    }
}
