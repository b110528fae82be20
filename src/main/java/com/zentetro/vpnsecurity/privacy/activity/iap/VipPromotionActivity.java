/*
 * A promotional subscription offer, reached either from a push deep link or from inside the app;
 * the statistics label the in-app path "pay_cancel". readIntentExtras fills the offer fields from
 * one of two sets of extra keys. onCreate finishes at once unless the product id, both prices and
 * the saved percentage are present; otherwise it logs a show event and binds the views. Title,
 * slogan and button texts come from push extras or from a remote config entry, with layout or
 * string-resource defaults behind them. Buying starts a subscription purchase, and the page closes
 * when that dialog is dismissed. Back presses are ignored for a configurable time after opening.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.android.billingclient.api.BillingClient;
import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.activity.BaseActivity;
import com.zentetro.vpnsecurity.privacy.billing.BillingAgent;
import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.vpn.hub.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VipPromotionActivity extends BaseActivity implements DialogInterface.OnDismissListener {

    /**
     * Holds this activity from the start of onCreate; the statistics calls use it.
     */
    private Context context;
    private BillingAgent billingAgent;
    /**
     * Set first thing in onCreate as the start of the back-press window.
     */
    private long startTimeMillis;

    /**
     * Defaults to 2000 ms. Only the in-app path can replace it, from remote config in
     * bindPromotionViews.
     */
    private long interceptBackMillis = 2000;
    private String promotionId;
    private boolean isTrial;
    private String originPrice;
    private String promotionPrice;
    private String savedPercent;
    /**
     * True for any non-empty deep_link extra, even one whose path is not "/promotion".
     */
    private boolean fromPush = false;

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            String deepLink = intent.getStringExtra("deep_link");
            if (!TextUtils.isEmpty(deepLink)) {
                fromPush = true;
                Uri uri = Uri.parse(deepLink);
                String path = uri.getPath();
                // Any other path leaves every offer field null, so onCreate then finishes.
                if ("/promotion".equalsIgnoreCase(path)) {
                    promotionId = intent.getStringExtra("product_id");
                    // Here "is_trial" is a string compared with "true" ignoring case: "TRUE" gives
                    // true, while "1" or a missing value gives false. Note the keys "product_id"
                    // and "new_price".
                    isTrial = "true".equalsIgnoreCase(intent.getStringExtra("is_trial"));
                    originPrice = intent.getStringExtra("origin_price");
                    promotionPrice = intent.getStringExtra("new_price");
                    savedPercent = intent.getStringExtra("saved_percent");
                }
            } else {
                promotionId = intent.getStringExtra("promotion_id");
                // The in-app path reads "is_trial" as a boolean extra that defaults to false, and
                // uses the keys "promotion_id" and "promotion_price".
                isTrial = intent.getBooleanExtra("is_trial", false);
                originPrice = intent.getStringExtra("origin_price");
                promotionPrice = intent.getStringExtra("promotion_price");
                savedPercent = intent.getStringExtra("saved_percent");
            }
        }
    }

    private void bindPromotionViews() {
        TextView savePercentTextView = findViewById(R.id.savePercentTextView);
        // savedPercent is passed as the format argument of the string resource.
        savePercentTextView.setText(getString(R.string.vip_promotion_percent_off, savedPercent));

        TextView originPriceTextView = findViewById(R.id.originPriceTextView);
        TextView promotionPriceTextView = findViewById(R.id.promotionPriceTextView);
        promotionPriceTextView.setText(getString(R.string.vip_text_price_per_month, promotionPrice));
        originPriceTextView.setText(getString(R.string.vip_text_price_per_month, originPrice));
        // OR keeps the existing paint flags while adding the strike-through.
        originPriceTextView.setPaintFlags(originPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        TextView trialTextView = findViewById(R.id.trialTextView);
        TextView buyNowTextView = findViewById(R.id.buyNowTextView);
        // INVISIBLE hides the trial note but keeps its space, so the layout does not shift between
        // the two cases.
        if (isTrial) {
            trialTextView.setVisibility(View.VISIBLE);
            buyNowTextView.setText(R.string.vip_promotion_start_trial);
        } else {
            trialTextView.setVisibility(View.INVISIBLE);
            buyNowTextView.setText(R.string.vip_promotion_buy_now);
        }

        if (fromPush) {
            Intent intent = getIntent();
            String promotionTitle = intent.getStringExtra("promotion_title");
            // The push path always sets a title and a slogan, falling back to string resources;
            // the in-app path keeps the layout's text unless config supplies one.
            if (!TextUtils.isEmpty(promotionTitle)) {
                ((TextView) findViewById(R.id.titleTextView)).setText(promotionTitle);
            } else {
                ((TextView) findViewById(R.id.titleTextView)).setText(R.string.push_promotion_title);
            }

            String promotionSlogan = intent.getStringExtra("promotion_slogan");
            if (!TextUtils.isEmpty(promotionSlogan)) {
                // Every '#' becomes a line break: "Fast#Private" shows as two lines.
                promotionSlogan = promotionSlogan.replace('#', '\n');
                ((TextView) findViewById(R.id.sloganTextView)).setText(promotionSlogan);
            } else {
                ((TextView) findViewById(R.id.sloganTextView)).setText(R.string.push_promotion_slogan);
            }

            // Button text from the push replaces the default set above only when it is non-empty.
            if (isTrial) {
                String startTrialText = intent.getStringExtra("start_trial");
                if (!TextUtils.isEmpty(startTrialText)) {
                    buyNowTextView.setText(startTrialText);
                }
            } else {
                String buyNow = intent.getStringExtra("buy_now");
                if (!TextUtils.isEmpty(buyNow)) {
                    buyNowTextView.setText(buyNow);
                }
            }
        } else {
            // When the config entry is missing, the layout texts and the 2000 ms back window stay
            // as they are.
            JSONObject obj = RemoteConfigStore.getConfig("promotion_text_config");
            if (obj != null) {
                // optLong falls back to 2000 when the key is absent or cannot be read as a number.
                interceptBackMillis = obj.optLong("intercept_back_btn_millis", 2000);
                // optString returns an empty string for a missing key, so the isEmpty checks skip
                // it.
                String promotionTitle = obj.optString("promotion_title");
                if (!TextUtils.isEmpty(promotionTitle)) {
                    ((TextView) findViewById(R.id.titleTextView)).setText(promotionTitle);
                }

                String promotionSlogan = obj.optString("promotion_slogan");
                if (!TextUtils.isEmpty(promotionSlogan)) {
                    ((TextView) findViewById(R.id.sloganTextView)).setText(promotionSlogan);
                }

                if (isTrial) {
                    String startTrialText = obj.optString("start_trial");
                    if (!TextUtils.isEmpty(startTrialText)) {
                        buyNowTextView.setText(startTrialText);
                    }
                } else {
                    String buyNow = obj.optString("buy_now");
                    if (!TextUtils.isEmpty(buyNow)) {
                        buyNowTextView.setText(buyNow);
                    }
                }
            }
        }

    }

    /*--------------------------------------------------------------------------*
     *  XML Event Handlers
     *--------------------------------------------------------------------------*/

    public void buyNow(View view) {

        // Logs the promoted product, the live VPN state and the entrance. The billing source below
        // is "pay_cancel_promotion" even for push visits.
        Map<String, String> params = new HashMap<>();
        params.put("vip_type", promotionId);
        params.put("vpn_connected", String.valueOf(VpnAgent.getInstance(context).isConnected()));
        if (fromPush) {
            params.put("entrance", "push");
        } else {
            params.put("entrance", "pay_cancel");
        }
        AppHelper.sendStatEvent(context, "vip_promo_click", params);

        // Created on the first buy tap, so onDestroy finds it only after a purchase was started.
        if (billingAgent == null) {
            billingAgent = BillingAgent.getInstance(this);
        }
        billingAgent.setOnDismissListener(this);
        billingAgent.setSource("pay_cancel_promotion");
        billingAgent.startPurchase(promotionId, BillingClient.SkuType.SUBS);
    }

    public void closePage(View view) {

        Map<String, String> params = new HashMap<>();
        params.put("vpn_connected", String.valueOf(VpnAgent.getInstance(context).isConnected()));
        if (fromPush) {
            params.put("entrance", "push");
        } else {
            params.put("entrance", "pay_cancel");
        }
        AppHelper.sendStatEvent(context, "vip_promo_close", params);

        // Disabled before finishing so repeated taps cannot log more close events.
        view.setClickable(false);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Ignore back presses for a short time after the page opens
        if (System.currentTimeMillis() - startTimeMillis < interceptBackMillis) {
            return;
        }
        super.onBackPressed();
    }

    /*--------------------------------------------------------------------------*
     *  Activity Lifecycle
     *--------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTimeMillis = System.currentTimeMillis();
        context = this;

        readIntentExtras();

        // Validation runs before any layout inflation. A rejected offer never logs a show event
        // and never binds views.
        if (TextUtils.isEmpty(promotionId) || TextUtils.isEmpty(originPrice) || TextUtils.isEmpty(promotionPrice) || TextUtils.isEmpty(savedPercent)) {
            finish();
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (fromPush) {
            params.put("entrance", "push");
        } else {
            params.put("entrance", "pay_cancel");
        }
        AppHelper.sendStatEvent(context, "vip_promo_show", params);

        // Inflated only after validation, and before binding, because bindPromotionViews looks up
        // views in this layout.
        setContentView(R.layout.activity_vip_promotion);
        bindPromotionViews();
    }

    @Override
    protected void onDestroy() {
        if (billingAgent != null) {
            billingAgent.setOnDismissListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // The page closes whenever the purchase dialog is dismissed; the result is not checked
            // here. Exceptions are logged.
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
