/*
 * Tests which paywall GuideHelper.startIapActivity opens and when the trial offer is allowed.
 * config loads one remote-config key into RemoteConfigStore; startIap starts the paywall from a
 * bare Activity and returns the intent it recorded; firstSeen writes a flash sale's first-seen
 * time into "billing.prefs" under the sale's name. Paywall choice follows a valid flash sale
 * first, then iap_config's mode: 1 and 2 open IapLayoutTestActivity with "test_1" or "test_2", and
 * any other mode opens IapGeneralActivity. The current user is cleared after each test.
 */
package com.zentetro.vpnsecurity.privacy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.google.gson.Gson;
import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.iap.FlashSalesActivity;
import com.zentetro.vpnsecurity.privacy.activity.iap.IapGeneralActivity;
import com.zentetro.vpnsecurity.privacy.activity.iap.IapLayoutTestActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** GuideHelper's IAP gating: the trial offer, the paywall chosen by mode, and the flash sale. */
@RunWith(RobolectricTestRunner.class)
public class GuideHelperTest {
    /**
     * A complete flash sale: every text is non-empty, and flashSaleNeedsEveryText blanks them one
     * at a time.
     */
    private static final String SALE = "{\"title\":\"Flash sale\",\"description\":\"Half price\",\"action_text\":\"Go\","
            + "\"product_id\":\"sub_1_month_promo\",\"announcement\":\"Today only\",\"dismiss_text\":\"No thanks\"}";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context app = TestSupport.app();

    @After
    public void reset() {
        AccountManager.currentUser = null;
    }

    @Test
    public void trialOnlyForNewUsersWithoutSaleWhenEnabled() {
        config("iap_config", "{}");
        // Without a current user there is no trial; a fresh UserInfo gets one.
        assertFalse(GuideHelper.shouldShowTrialIap(app));
        AccountManager.currentUser = new UserInfo();
        assertTrue(GuideHelper.shouldShowTrialIap(app));
        // A user whose vip_info has an orderId has bought before and gets no trial.
        AccountManager.currentUser = new Gson().fromJson("{\"vip_info\":{\"orderId\":\"GPA.1\"}}", UserInfo.class);
        assertFalse(GuideHelper.shouldShowTrialIap(app));

        AccountManager.currentUser = new UserInfo();
        config("flash_sales_config", SALE);
        // A valid flash sale config blocks the trial for a new user, and so does trial.enable
        // false.
        assertFalse(GuideHelper.shouldShowTrialIap(app));
        config("iap_config", "{\"trial\":{\"enable\":false}}");
        assertFalse(GuideHelper.shouldShowTrialIap(app));
    }

    @Test
    public void paywallFollowsTheConfiguredMode() {
        config("iap_config", "{\"mode\":1}");
        // The mode number maps to the extra "test_" plus the number, and the entrance given to
        // startIapActivity is passed along.
        Intent intent = startIap();
        assertEquals(IapLayoutTestActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("test_1", intent.getStringExtra("mode"));
        assertEquals("drawer", intent.getStringExtra("entrance"));

        config("iap_config", "{\"mode\":2}");
        intent = startIap();
        assertEquals(IapLayoutTestActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("test_2", intent.getStringExtra("mode"));

        config("iap_config", "{\"mode\":3}");
        // Mode 3, and a config without iap_config, both fall back to the general paywall.
        assertEquals(IapGeneralActivity.class.getName(), startIap().getComponent().getClassName());
        config("other", "{}");
        assertEquals(IapGeneralActivity.class.getName(), startIap().getComponent().getClassName());
    }

    @Test
    public void flashSaleShownUntilItsDaysRunOut() throws Exception {
        // The sale's name "spring" is the preference key that firstSeen writes, and days_displayed
        // 3 is its window.
        config("flash_sales_config", new JSONObject(SALE).put("name", "spring").put("days_displayed", 3).toString());
        Intent intent = startIap();
        assertEquals(FlashSalesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("sub_1_month_promo", intent.getStringExtra("product_id"));
        assertEquals("drawer", intent.getStringExtra("entrance"));

        // first seen two days ago: day 3 of 3, still shown; three days ago: over
        firstSeen(System.currentTimeMillis() - 2 * DAY);
        assertEquals(FlashSalesActivity.class.getName(), startIap().getComponent().getClassName());
        // Three days plus one second elapsed is past the three-day window, so the general paywall
        // is used.
        firstSeen(System.currentTimeMillis() - 3 * DAY - 1000);
        assertEquals(IapGeneralActivity.class.getName(), startIap().getComponent().getClassName());
    }

    @Test
    public void flashSaleNeedsEveryText() throws Exception {
        // Each pass blanks one text field; the key is the assertion message, so a failure names
        // which empty field still let the sale through.
        for (String key : new String[] {"title", "description", "action_text", "product_id", "announcement", "dismiss_text"}) {
            config("flash_sales_config", new JSONObject(SALE).put(key, "").toString());
            assertEquals(key, IapGeneralActivity.class.getName(), startIap().getComponent().getClassName());
        }
    }

    /** Opens the paywall from a screen, as the app's callers do, and returns what it started. */
    private Intent startIap() {
        // create is enough here, since the shadow activity records startActivity calls without
        // needing a resumed screen.
        Activity screen = Robolectric.buildActivity(Activity.class).create().get();
        GuideHelper.startIapActivity(screen, "drawer");
        return shadowOf(screen).getNextStartedActivity();
    }

    private void firstSeen(long time) {
        // Keyed by the sale's name, the stored time counts as when the sale was first shown.
        app.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit().putLong("spring", time).apply();
    }

    private static void config(String key, String json) {
        RemoteConfigStore.init(TestSupport.app(), Collections.singletonMap(key, (Object) json));
    }
}
