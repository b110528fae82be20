/*
 * Tests two GuideHelper decisions read from remote config: the rate guide, gated by the user's
 * reinstall hours, and the ad shown on a failed connection, chosen by country block with "general"
 * as fallback. setUp sets the SIM country to "de" and installs a fresh UserInfo as the current
 * user, which reset clears after each test. config loads a single key into RemoteConfigStore
 * before each check. The rate guide uses a half-open range: with min 24 and max 72, 24 passes
 * while 23 and 72 fail. A VIP user gets no connect-fail ad.
 */
package com.zentetro.vpnsecurity.privacy.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VipSubscriptionInfo;
import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.zentetro.vpnsecurity.privacy.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

/** GuideHelper's ad rules: the reinstall range behind the rate guide and the connect-fail ad. */
@RunWith(RobolectricTestRunner.class)
public class GuideHelperAdRulesTest {
    private Context context;
    private UserInfo user;

    @Before
    public void setUp() {
        context = TestSupport.app();
        // The lowercase SIM country "de" is what selects the "DE" blocks in the configs below.
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        user = new UserInfo();
        // GuideHelper reads the user through AccountManager.currentUser, so the reinstallHours and
        // VIP changes made later in the tests take effect without reinstalling the user.
        AccountManager.currentUser = user;
    }

    @After
    public void reset() {
        AccountManager.currentUser = null;
    }

    @Test
    public void rateGuideShowsWithinTheReinstallRange() {
        config("reinstall_config", "{\"ad_show_range\":{\"min_hours\":24,\"max_hours\":72}}");
        // Lower bound inclusive: min_hours 24 with 24 reinstall hours shows the guide.
        user.reinstallHours = 24;
        assertTrue(GuideHelper.shouldShowRateGuide(context));
        // Upper bound exclusive: 72 with max_hours 72 does not show it.
        user.reinstallHours = 72;
        assertFalse(GuideHelper.shouldShowRateGuide(context));
        user.reinstallHours = 23;
        assertFalse(GuideHelper.shouldShowRateGuide(context));
        // Missing bounds mean 0 and no upper limit; no range at all means no guide.
        config("reinstall_config", "{\"ad_show_range\":{}}");
        // An empty ad_show_range means 0 to unbounded, so the current 23 hours passes.
        assertTrue(GuideHelper.shouldShowRateGuide(context));
        config("reinstall_config", "{}");
        assertFalse(GuideHelper.shouldShowRateGuide(context));
        // The same empty range with no current user gives no guide.
        AccountManager.currentUser = null;
        config("reinstall_config", "{\"ad_show_range\":{}}");
        assertFalse(GuideHelper.shouldShowRateGuide(context));
    }

    @Test
    public void connectFailAdFollowsTheCountryBlockElseGeneral() {
        // The "DE" block is empty but present, so it wins over general's show_ad false and the ad
        // shows.
        config("abnormal_vip_guide_config2", "{\"general\":{\"show_ad\":false},\"DE\":{}}");
        assertTrue(GuideHelper.shouldShowAbnormalAd(context));
        config("abnormal_vip_guide_config2", "{\"general\":{\"show_ad\":false},\"FR\":{}}");
        assertFalse(GuideHelper.shouldShowAbnormalAd(context));
        // Neither a matching country block nor "general" is present here, so no ad is shown.
        config("abnormal_vip_guide_config2", "{\"FR\":{}}");
        assertFalse(GuideHelper.shouldShowAbnormalAd(context));
        config("other", "{}");
        assertFalse(GuideHelper.shouldShowAbnormalAd(context));

        config("abnormal_vip_guide_config2", "{\"general\":{}}");
        assertTrue(GuideHelper.shouldShowAbnormalAd(context));
        VipSubscriptionInfo vip = new VipSubscriptionInfo();
        // An expiry one hour ahead makes the user VIP, which turns the ad off even though
        // "general" allows it.
        vip.setExpireTime(System.currentTimeMillis() + 3600000);
        user.setVipInfo(vip);
        assertFalse(GuideHelper.shouldShowAbnormalAd(context));
    }

    private static void config(String key, String json) {
        Map<String, Object> map = Collections.singletonMap(key, json);
        // Loads the store with a null context and a map holding just this one key.
        RemoteConfigStore.init(null, map);
    }
}
