/*
 * Tests the ad waterfall that AdShow and AdManager build for placement "p" from remote config. The
 * config lists an AdMob native ad with a unit id that gets no fill, followed by an AdMob
 * interstitial. Every result reaches the shared callback, which records either the loaded BaseAd
 * or the string "failed". Loads finish only when the main looper is idled, so assertions before
 * idle() see the in-progress state. Each test starts from a released AdManager and clears the user
 * afterwards.
 */
package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.ad.base.AdLoadCallback;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.model.VipSubscriptionInfo;
import co.mellevel.lib.stat.config.RemoteConfigStore;

import com.zentetro.vpnsecurity.privacy.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The placement waterfall: the next ad loads only when the one before gets no fill; VIP users get none. */
@RunWith(RobolectricTestRunner.class)
public class AdShowTest {
    private final List<Object> results = new ArrayList<>();
    /**
     * Records results in arrival order, so results.get(0) is the first outcome the waiting caller
     * heard.
     */
    private final AdLoadCallback callback = new AdLoadCallback() {
        @Override
        public void onLoaded(BaseAd ad) {
            results.add(ad);
        }

        @Override
        public void onFailed() {
            results.add("failed");
        }
    };
    private Context context;

    @Before
    public void setUp() {
        context = TestSupport.app();
        AdManager.release();
        AdManager.init(context);
        unitIds("inter");
    }

    @After
    public void reset() {
        AdManager.release();
        AccountManager.currentUser = null;
    }

    @Test
    public void noFillFallsThroughToTheNextAd() {
        AdShow show = new AdShow.Builder(context).setPlacement("p").setCallback(callback).build();
        // Nothing is loaded yet; building the show starts the first ad's load.
        assertNull(show.getAd());
        List<BaseAd> ads = AdManager.getAds("p");
        assertTrue(ads.get(0).isLoading());
        // The second ad waits until the first one fails.
        assertFalse(ads.get(1).isLoading());
        // Idling delivers the no-fill of "native-fail", which in turn starts and finishes the
        // interstitial load.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ads.get(1).isLoaded());
        assertSame(ads.get(1), show.getAd());
        assertEquals(1, results.size());
        assertSame(ads.get(1), results.get(0));

        // When every ad gets no fill the waiting caller hears so.
        unitIds("inter-fail");
        // Releasing after the config change makes the next build create its ads from the new ids,
        // so both ads now fail.
        AdManager.release();
        results.clear();
        assertNull(new AdShow.Builder(context).setPlacement("p").setCallback(callback).build().getAd());
        shadowOf(Looper.getMainLooper()).idle();
        // The caller hears a single "failed" after the whole waterfall, not one per ad.
        assertEquals("failed", results.get(0));
    }

    @Test
    public void vipUsersGetNoAds() {
        new AdShow.Builder(context).setPlacement("p").build().getAd();
        shadowOf(Looper.getMainLooper()).idle();
        // The preceding load left an ad cached for "p".
        assertTrue(AdShow.hasCachedAd("p"));

        VipSubscriptionInfo vip = new VipSubscriptionInfo();
        // The subscription expires one hour after now, so the user is VIP.
        vip.setExpireTime(System.currentTimeMillis() + 3600000);
        UserInfo user = new UserInfo();
        user.setVipInfo(vip);
        AccountManager.currentUser = user;
        // The cached ad still exists, but a VIP user is told there is none.
        assertFalse(AdShow.hasCachedAd("p"));
        assertNull(new AdShow.Builder(context).setPlacement("p").build().getAd());
        AdManager.release();
        new AdManager.Preloader(context).setPlacement("p").build().load();
        // For a VIP user the preloader builds no ads at all, so the placement has no list.
        assertNull(AdManager.getAds("p"));
    }

    /** Placement "p": an AdMob native that gets no fill, then an AdMob interstitial with the given unit id. */
    private void unitIds(String interstitial) {
        // The first key maps placement "p" to its ordered ad list; the second maps each ad type to
        // its unit id.
        Map<String, Object> config = new HashMap<>();
        config.put("platform_ad_config", "{\"p\":[{\"ad\":\"admob_native\"},{\"ad\":\"admob_interstitial\"}]}");
        config.put("platform_ad_id_config", "{\"admob_native\":\"native-fail\",\"admob_interstitial\":\"" + interstitial + "\"}");
        RemoteConfigStore.init(context, config);
    }
}
