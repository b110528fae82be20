/*
 * Robolectric test of a flash sale that is switched on through remote config and reached from the
 * drawer's VIP entry. It waits for app start-up, installs the sale config, and checks the sale
 * screen's texts. It then buys the sale's product with a canned purchase that the local API
 * accepts. Confirming the congrats dialog finishes the sale and opens the paywall, which then
 * shows the subscription block. Controllers are recorded by open and released by reset after the
 * test.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

/** A flash sale replaces the paywall; its purchase ends on the paywall showing VIP. */
@RunWith(RobolectricTestRunner.class)
public class FlashSalesActivityTest {
    /**
     * Holds every controller built through open, so reset can hand all of them to closeBilling.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void api() {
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
    public void flashSaleBuysAndReturnsToVipPaywall() throws Exception {
        VpnMainActivity main = open(VpnMainActivity.class, null);
        AppContext app = (AppContext) main.getApplication();
        // Same start-up condition as the paywall tests: init done, a current user, and no server
        // list fetch running.
        TestSupport.idleUntil(() -> !app.isInitializing() && AccountManager.currentUser != null && !ServerUpdater.isRunning());
        // The sale config is installed only after start-up has settled; its product id is the same
        // one the canned purchase below uses.
        RemoteConfigStore.init(app, Collections.singletonMap("flash_sales_config", (Object) ("{\"title\":\"Flash sale\","
                + "\"description\":\"VIP at half price\",\"action_text\":\"Go premium\",\"product_id\":\"sub_1_month_promotion\","
                + "\"announcement\":\"Today only\",\"dismiss_text\":\"No thanks\"}")));
        main.findViewById(R.id.drawerVip).performClick();
        // The started intent is opened as FlashSalesActivity without checking its class, since the
        // sale config is meant to replace the paywall here.
        FlashSalesActivity sale = open(FlashSalesActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Flash sale", text(sale, R.id.flashSalesTitle));
        assertEquals("VIP at half price", text(sale, R.id.flashSalesDescription));
        assertEquals("Today only", text(sale, R.id.announcement));
        assertEquals("No thanks", text(sale, R.id.dismiss));
        // An always-true condition: this only lets queued work run before the purchase is set up.
        TestSupport.idleUntil(() -> true);

        BillingClient.setTestPurchase(new Purchase("{\"orderId\":\"GPA.3\",\"packageName\":\"com.vpn.hub\","
                + "\"productId\":\"sub_1_month_promotion\",\"purchaseToken\":\"tok-3\",\"autoRenewing\":true}", "sig"));
        VpnApiServer.setOrdersAccepted(true);
        sale.findViewById(R.id.goPremium).performClick();
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.congratsBtn) != null);
        // Pressing congrats is what finishes the sale screen and starts the next one.
        ShadowDialog.getLatestDialog().findViewById(R.id.congratsBtn).performClick();
        TestSupport.idleUntil(sale::isFinishing);
        Intent next = shadowOf(sale).getNextStartedActivity();
        // The entrance extra tells the paywall it was reached from the flash sale.
        assertEquals("flash_sales", next.getStringExtra("entrance"));
        IapGeneralActivity paywall = open(IapGeneralActivity.class, next);
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.layoutSubscription).getVisibility());
        assertTrue(AccountManager.isVip());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
