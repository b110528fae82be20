/*
 * Tests GuideHelper's rating and guide readers: each looks up the block for the SIM country and
 * falls back to "general", and defaults apply when a key is missing. countryBlockWinsElseGeneral
 * loads both configs and switches the SIM country between "de" (which has its own block) and "fr"
 * (which falls back to "general"). rateGates checks the defaults without rate_config and the
 * min_connected_times gate, which compares against the connection count stored in AppPrefs.
 */
package com.zentetro.vpnsecurity.privacy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.zentetro.vpnsecurity.privacy.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The remote-config readers by country with "general" as fallback, and the rating gates. */
@RunWith(RobolectricTestRunner.class)
public class GuideHelperConfigRulesTest {
    @Test
    public void countryBlockWinsElseGeneral() {
        Context app = TestSupport.app();
        Map<String, Object> config = new HashMap<>();
        config.put("rate_config", "{\"DE\":{\"least_star_rate\":2,\"drawer_rate_us\":false},"
                + "\"general\":{\"least_star_rate\":5}}");
        config.put("abnormal_vip_guide_config2", "{\"DE\":{\"product_id\":\"de_sku\",\"show_guide\":false},"
                + "\"general\":{\"product_id\":\"general_sku\"}}");
        RemoteConfigStore.init(app, config);

        setSimCountry(app, "de");
        // DE's least_star_rate of 2 lets a two-star rating pass.
        assertTrue(GuideHelper.shouldShowByStars(app, 2));
        assertFalse(GuideHelper.shouldShowDrawerRate(app));
        assertEquals("de_sku", GuideHelper.getAbnormalProductId(app));
        // show_guide false is set only in DE's block.
        assertFalse(GuideHelper.shouldShowGuideCard(app));

        setSimCountry(app, "fr");
        // FR falls back to general's least_star_rate of 5: four stars fail and five pass.
        assertFalse(GuideHelper.shouldShowByStars(app, 4));
        assertTrue(GuideHelper.shouldShowByStars(app, 5));
        // "general" sets no drawer_rate_us, so the drawer entry defaults to shown; the guide card
        // likewise defaults to shown without show_guide.
        assertTrue(GuideHelper.shouldShowDrawerRate(app));
        assertEquals("general_sku", GuideHelper.getAbnormalProductId(app));
        assertTrue(GuideHelper.shouldShowGuideCard(app));
    }

    @Test
    public void rateGates() {
        Context app = TestSupport.app();
        // Without rate_config: 4 stars and up pass, the dialog and the drawer entry are allowed.
        RemoteConfigStore.init(app, Collections.emptyMap());
        // With no rate_config the star threshold is 4: three fails and four passes.
        assertFalse(GuideHelper.shouldShowByStars(app, 3));
        assertTrue(GuideHelper.shouldShowByStars(app, 4));
        assertTrue(GuideHelper.shouldShowRateDialog(app));
        assertTrue(GuideHelper.shouldShowDrawerRate(app));

        // The dialog needs at least min_connected_times connections.
        RemoteConfigStore.init(app, Collections.singletonMap("rate_config", "{\"general\":{\"min_connected_times\":2}}"));
        // With min_connected_times 2, one connection is too few and two is enough.
        AppPrefs.setConnectedCount(app, 1);
        assertFalse(GuideHelper.shouldShowRateDialog(app));
        AppPrefs.setConnectedCount(app, 2);
        assertTrue(GuideHelper.shouldShowRateDialog(app));
    }

    private static void setSimCountry(Context context, String iso) {
        // The lowercase ISO code set on the shadow TelephonyManager is the country the readers
        // match.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }
}
