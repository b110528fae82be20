/*
 * Robolectric test of the offer page's guards: an offer without saved_percent closes the page at
 * once, and a complete trial offer shows its trial texts and ignores back inside the configured
 * hold.
 */
package com.zentetro.vpnsecurity.privacy.activity.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.vpn.hub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The offer page's guards: a complete offer only, and back held for a moment. */
@RunWith(RobolectricTestRunner.class)
public class VipPromotionActivityTest {
    @Test
    public void incompleteOfferClosesAndBackIsHeldAtFirst() {
        // A null context is passed because only the config map matters here; back is held for
        // 60000 ms.
        RemoteConfigStore.init(null, Collections.singletonMap("promotion_text_config", (Object) "{\"intercept_back_btn_millis\":60000}"));
        Intent offer = new Intent().putExtra("promotion_id", "sub_1_month_trial_promotion").putExtra("is_trial", true)
                .putExtra("origin_price", "$11.99").putExtra("promotion_price", "$6.99");
        // Without saved_percent, the page is expected to finish during setup.
        assertTrue(Robolectric.buildActivity(VipPromotionActivity.class, offer).setup().get().isFinishing());

        // putExtra changes the same intent and returns it, so this run gets every earlier extra
        // plus saved_percent.
        VipPromotionActivity page = Robolectric.buildActivity(VipPromotionActivity.class,
                offer.putExtra("saved_percent", "40%")).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.trialTextView).getVisibility());
        assertEquals("Start free trial", ((TextView) page.findViewById(R.id.buyNowTextView)).getText().toString());
        // Pressed well within the 60 s hold, so back must not finish the page.
        page.onBackPressed();
        assertFalse(page.isFinishing());
    }
}
