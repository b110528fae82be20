/*
 * Robolectric tests for the rating card that the main activity's drawer opens. Before each test a
 * local API is started, and it is stopped once after the class. Each test builds VpnMainActivity
 * and calls openCard, which clicks the drawer entry, advances the main looper and returns the
 * fragment tagged "rating". The first test checks a low-star click (a toast, the card removed,
 * nothing started) and a high-star click (a store intent, the card removed, the user stored as
 * rated). The second test reads the card's private resetRunnable and checks that removing the card
 * takes it off the card's handler.
 */
package com.zentetro.vpnsecurity.privacy.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;
import com.zentetro.vpnsecurity.privacy.util.AppPrefs;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import vpnapi.VpnApiServer;

/** The rating card from the main screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class RatingFragmentTest {
    @Before
    public void api() {
        TestSupport.startApi();
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
    }

    @Test
    public void highStarsOpenStoreLowStarsThank() {
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        // Activities started while the main screen was set up are dropped here, so the null check
        // after the two-star click only sees what that click started.
        shadowOf(main).clearNextStartedActivities();

        // Two stars: thanks, and the card goes away without the store.
        Fragment card = openCard(main);
        card.getView().findViewById(R.id.imageViewStar2).performClick();
        assertEquals(main.getString(R.string.toast_rate_successfully), ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rating"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Five stars: the store page, and the user counts as rated.
        card = openCard(main);
        card.getView().findViewById(R.id.imageViewStar5).performClick();
        // Advances the main looper 300 ms so that work posted with a delay of up to that long has
        // run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent store = shadowOf(main).getNextStartedActivity();
        // The store link is built from the running package name, so the test holds under any
        // application id.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rating"));
        assertTrue(AppPrefs.isRatingClient(main));
    }

    @Test
    public void aRemovedCardStopsItsHintLoop() throws Exception {
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        RatingFragment card = (RatingFragment) openCard(main);
        // Reflection ties the test to the private field name "resetRunnable", so renaming that
        // field breaks this lookup.
        Field field = RatingFragment.class.getDeclaredField("resetRunnable");
        field.setAccessible(true);
        Runnable reset = (Runnable) field.get(card);
        // Polls in steps of 100 ms for at most 50 rounds (5 simulated seconds) and stops early as
        // soon as the hint runnable is queued on the card's handler.
        for (int i = 0; i < 50 && !card.handler.hasCallbacks(reset); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(card.handler.hasCallbacks(reset));
        // commitNow runs the removal synchronously, so the card's teardown has already happened
        // when the handler is checked again.
        main.getSupportFragmentManager().beginTransaction().remove(card).commitNow();
        assertFalse(card.handler.hasCallbacks(reset));
    }

    private static Fragment openCard(VpnMainActivity main) {
        main.findViewById(R.id.drawerRate).performClick();
        // Advances two seconds so that the work posted by the click, including the fragment
        // transaction, has run before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // If no card was added under the tag "rating", this is null and the next line fails with a
        // NullPointerException rather than an assertion message.
        Fragment card = main.getSupportFragmentManager().findFragmentByTag("rating");
        assertTrue(card.getView().isShown());
        return card;
    }
}
