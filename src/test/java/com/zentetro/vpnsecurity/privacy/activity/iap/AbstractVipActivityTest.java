/*
 * Robolectric tests of the VIP paywall against a local API server that verifies orders and a
 * billing client that returns a canned purchase. Each test first waits for app start-up, then
 * drives activities through open, which records every controller so reset can hand them to
 * closeBilling. The tests cover buying from the paywall until VIP status shows, the price-cut
 * offer that back can trigger after a tried purchase, and how store prices and remote config
 * prices mix. Config changes are made in place on the parsed JSON and then pushed with
 * useIapConfig before the paywall is opened.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.net.ServerUpdater;
import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vpnapi.VpnApiServer;

/** The paywall, a purchase the API verifies, and the offer after backing out. */
@RunWith(RobolectricTestRunner.class)
public class AbstractVipActivityTest {
    /**
     * Every controller built through open goes here, so reset can pass all of them to closeBilling
     * after each test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void api() {
        // The API server is started before every test but stopped only once, after the whole
        // class.
        TestSupport.startApi();
    }

    @After
    public void reset() {
        TestSupport.closeBilling(opened);
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
    }

    @Test
    public void drawerVipBuysVerifiedMonthAndShowsStatus() throws Exception {
        // A null intent lets Robolectric build its default launch intent for the main screen.
        VpnMainActivity main = open(VpnMainActivity.class, null);
        awaitApp();
        main.findViewById(R.id.drawerVip).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IapGeneralActivity.class.getName(), intent.getComponent().getClassName());

        IapGeneralActivity page = openPaywall(intent);
        // The 12-month plan is shown per month, and the expected saving matches it: 1 − 2.99/11.99
        // ≈ 0.75, shown as 75%.
        assertEquals("$11.99/month", text(page, R.id.textView1MonthPrice));
        assertEquals("$2.99/month", text(page, R.id.textView12MonthsPrice));
        assertEquals("Save 75%", text(page, R.id.textViewSavePercent));

        // The canned purchase's productId must match the plan clicked below (sub_1_month), or the
        // purchase would not belong to the 1-month plan.
        BillingClient.setTestPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.vpn.hub\","
                + "\"productId\":\"sub_1_month\",\"purchaseToken\":\"tok-1\",\"autoRenewing\":true}", "sig"));
        // With orders accepted, the API confirms the purchase, and only then is VIP expected.
        VpnApiServer.setOrdersAccepted(true);
        page.findViewById(R.id.layout1Month).performClick();
        // The wait ends once the latest dialog holds the congrats button, that is, after
        // verification has finished.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.congratsBtn) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AccountManager.isVip());
        // After the purchase, the paywall switches to its subscription status block; INVISIBLE
        // keeps the hidden plan's space in the layout.
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutSubscription).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.layout1Month).getVisibility());
        assertEquals("1 month plan", text(page, R.id.textViewVipPlan));
        assertEquals("Auto-renew: on", text(page, R.id.textViewSubscriptionStatus));
    }

    @Test
    public void backAfterCancelledPurchaseOffersStoreDiscount() throws Exception {
        awaitApp();
        JSONObject iap = RemoteConfigStore.getConfig("iap_config");
        // The nested promotion object is changed in place, so iap carries the zero window when it
        // is pushed again.
        iap.getJSONObject("promotion_config").put("min_millis_before_cancel", 0);
        useIapConfig(iap);

        IapGeneralActivity page = openPaywall(new Intent().putExtra("entrance", "drawer"));
        page.findViewById(R.id.layout1Month).performClick();
        // The condition is always true, so this waits on no state; it only lets the purchase
        // attempt's queued work run before cancel is pressed.
        TestSupport.idleUntil(() -> true);
        page.findViewById(R.id.imageViewCancel).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(VipPromotionActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(page.isFinishing());

        VipPromotionActivity offer = open(VipPromotionActivity.class, intent);
        // 42% follows from the prices: 1 − 6.99/11.99 ≈ 0.417.
        assertEquals("42% OFF", text(offer, R.id.savePercentTextView));
        assertEquals("$6.99/month", text(offer, R.id.promotionPriceTextView));
        TextView origin = offer.findViewById(R.id.originPriceTextView);
        assertEquals("$11.99/month", origin.getText().toString());
        // The original price is checked to be drawn struck through.
        assertTrue((origin.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void offerOnlyAfterATriedPurchaseAndOncePerInterval() throws Exception {
        awaitApp();
        JSONObject iap = RemoteConfigStore.getConfig("iap_config");
        JSONObject promotion = iap.getJSONObject("promotion_config");

        // no purchase tried: back just closes
        IapGeneralActivity page = openPaywall(new Intent());
        page.onBackPressed();
        assertNull(shadowOf(page).getNextStartedActivity());
        // back within min_millis_before_cancel of the cancelled purchase: no offer
        page = openPaywall(new Intent());
        page.findViewById(R.id.layout1Month).performClick();
        TestSupport.idleUntil(() -> true);
        page.onBackPressed();
        assertNull(shadowOf(page).getNextStartedActivity());

        // A zero window lets a back right after a tried purchase qualify; useIapConfig then
        // re-inits the store with the change.
        promotion.put("min_millis_before_cancel", 0);
        useIapConfig(iap);
        page = openPaywall(new Intent());
        page.findViewById(R.id.layout12Months).performClick();
        TestSupport.idleUntil(() -> true);
        page.onBackPressed();
        Intent offer = shadowOf(page).getNextStartedActivity();
        assertEquals("sub_12_months_promotion", offer.getStringExtra("promotion_id"));
        // The year offer's 40% matches its price: 1 − 1.79/2.99 ≈ 0.40.
        assertEquals("$1.79", offer.getStringExtra("promotion_price"));
        assertEquals("40%", offer.getStringExtra("saved_percent"));
        // shown once: not again within day_interval
        page = openPaywall(new Intent());
        page.findViewById(R.id.layout12Months).performClick();
        TestSupport.idleUntil(() -> true);
        page.onBackPressed();
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void storePricesWinAndConfigPricesFillTheGaps() throws Exception {
        awaitApp();
        // put returns the same object, so iap is the fetched config with saved_percent overridden.
        JSONObject iap = RemoteConfigStore.getConfig("iap_config").put("saved_percent", "60%");
        // A product id the store does not know leaves the month plan without a store price, so the
        // configured "$9.5" is used.
        iap.getJSONObject("month").put("product_id", "sub_unknown").put("price", "$9.5");
        useIapConfig(iap);

        IapGeneralActivity page = openPaywall(new Intent());
        // the month SKU is unknown to the store: config price; the year's store price per month
        assertEquals("$9.50/month", text(page, R.id.textView1MonthPrice));
        assertEquals("$2.99/month", text(page, R.id.textView12MonthsPrice));
        // The text follows the configured 60%, not the 69% the shown prices would give (1 −
        // 2.99/9.50 ≈ 0.69).
        assertEquals("Save 60%", text(page, R.id.textViewSavePercent));
    }

    /** Waits for the app's start-up: config loaded, user authorized, server list fetched. */
    private void awaitApp() {
        AppContext app = (AppContext) TestSupport.app();
        // Services are started by hand only when nothing has started them yet, as in tests that
        // open no main screen.
        if (!app.isServicesStarted()) {
            app.onForeground();
        }
        TestSupport.idleUntil(() -> !app.isInitializing() && AccountManager.currentUser != null
                && !ServerUpdater.isRunning());
    }

    /**
     * The store is re-initialized with only this key; the cast to Object makes singletonMap a map
     * of String to Object.
     */
    private static void useIapConfig(JSONObject iap) {
        RemoteConfigStore.init(TestSupport.app(), Collections.singletonMap("iap_config", (Object) iap.toString()));
    }

    /**
     * The paywall counts as ready once the month price text is visible, and the price assertions
     * rely on this wait.
     */
    private IapGeneralActivity openPaywall(Intent intent) {
        IapGeneralActivity page = open(IapGeneralActivity.class, intent);
        TestSupport.idleUntil(() -> page.findViewById(R.id.textView1MonthPrice).getVisibility() == View.VISIBLE);
        return page;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * The id must name a TextView in the activity; any other view fails the cast.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
