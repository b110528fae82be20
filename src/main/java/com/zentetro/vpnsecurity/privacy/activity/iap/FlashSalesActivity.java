/*
 * Shows a one-off subscription offer and buys it through BillingAgent. The launching Intent
 * supplies every visible text and the product to buy. onCreate inflates the layout, fills the
 * views from the extras and then gets the agent. Tapping buy logs a click, registers this activity
 * as the agent's dismiss listener and starts a subscription purchase. When that dialog closes, the
 * activity opens the general purchase page and finishes; onDestroy clears the listener again.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.stat.StatTracker;

import com.android.billingclient.api.BillingClient;
import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.activity.BaseActivity;
import com.zentetro.vpnsecurity.privacy.billing.BillingAgent;
import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.zentetro.vpnsecurity.privacy.util.GuideHelper;
import com.vpn.hub.R;

import java.util.HashMap;
import java.util.Map;

public class FlashSalesActivity extends BaseActivity implements DialogInterface.OnDismissListener {
    /**
     * Obtained at the end of onCreate and used by goPremium and onDestroy.
     */
    private BillingAgent billingAgent;
    /**
     * Not validated, so it may be null; an empty or null value suppresses the buy-click event.
     */
    private String entrance;
    private String productId;

    /**
     * Views must already be inflated, since this method writes straight into them.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String title = intent.getStringExtra("title");
        String desc = intent.getStringExtra("description");
        String productId = intent.getStringExtra("product_id");
        String actionText = intent.getStringExtra("action_text");
        String dismissText = intent.getStringExtra("dismiss_text");
        String announcement = intent.getStringExtra("announcement");

        // All six text extras must be non-empty. For example, an Intent without "announcement"
        // makes this true, so no view is filled and no show event is logged.
        boolean invalid = TextUtils.isEmpty(title) || TextUtils.isEmpty(desc) || TextUtils.isEmpty(productId) || TextUtils.isEmpty(actionText) || TextUtils.isEmpty(dismissText) || TextUtils.isEmpty(announcement);
        if (invalid) {
            // finish() only schedules the close, so onCreate still goes on to fetch the billing
            // agent.
            finish();
            return;
        }

        ((TextView) findViewById(R.id.flashSalesTitle)).setText(title);
        ((TextView) findViewById(R.id.flashSalesDescription)).setText(desc);
        ((TextView) findViewById(R.id.goPremium)).setText(actionText);
        ((TextView) findViewById(R.id.dismiss)).setText(dismissText);
        ((TextView) findViewById(R.id.announcement)).setText(announcement);

        // Stored only after validation, so a stored product id is never empty.
        this.productId = productId;
        this.entrance = intent.getStringExtra("entrance");

        Map<String, String> params = new HashMap<>();
        params.put("entrance", entrance);
        StatTracker.logEvent(this, "vip_buy_guide_show", params);
    }

    /**
     * Skipped when entrance is empty. Otherwise it records the product, whether the VPN is
     * connected right now, and the entrance as "source".
     */
    private void reportBuyClick() {
        if (TextUtils.isEmpty(entrance)) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("vip_type", productId);
        params.put("vpn_connected", String.valueOf(VpnAgent.getInstance(this).isConnected()));
        params.put("source", entrance);
        AppHelper.sendStatEvent(this, "vip_buy_click", params);
    }

    /*--------------------------------------------------------------------------*
     *  XML Event Handlers
     *--------------------------------------------------------------------------*/

    public void closePage(View view) {
        try {
            // Any Throwable from finish() is logged rather than allowed to crash the page.
            finish();
        } catch (Throwable e) {
            Crashlytics.logException(e);
        }
    }

    public void goPremium(View view) {
        reportBuyClick();

        // Registered before the purchase starts, so the dismiss callback of this flow reaches
        // onDismiss.
        billingAgent.setOnDismissListener(this);
        billingAgent.setSource(entrance);
        billingAgent.startPurchase(productId, BillingClient.SkuType.SUBS);
    }

    /*--------------------------------------------------------------------------*
     *  Activity Lifecycle
     *--------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before readIntentExtras, which looks up views in this layout.
        setContentView(R.layout.activity_flash_sales);

        readIntentExtras();

        billingAgent = BillingAgent.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        // Removes the listener set in goPremium, so the agent keeps no reference to this destroyed
        // activity.
        billingAgent.setOnDismissListener(null);
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // After the purchase dialog closes, the general purchase page is opened with the
            // "flash_sales" tag and this page closes. Any exception is logged instead.
            GuideHelper.startIapActivity(this, "flash_sales");
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
