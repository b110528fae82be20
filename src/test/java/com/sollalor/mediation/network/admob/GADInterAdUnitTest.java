/*
 * Tests GADInterAdUnit through a listener that adds one string to events for each callback. The
 * callback order can then be compared through the list's toString. The main looper is idled after
 * load and after show so that their callbacks are delivered.
 */
package com.sollalor.mediation.network.admob;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollalor.mediation.interstitial.InterAdListener;
import com.sollalor.mediation.interstitial.InterAdUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The AdMob interstitial unit loads the unit id its options give, shows it and reports dismissal. */
@RunWith(RobolectricTestRunner.class)
public class GADInterAdUnitTest {
    private final List<String> events = new ArrayList<>();

    @Test
    public void loadsShowsAndDismissesTheGivenUnit() {
        GADInterAdUnit unit = unit(new GADInterAdOptions.Builder().setAdUnitId("ca-app-pub-1/2").build());
        unit.load();
        shadowOf(Looper.getMainLooper()).idle();
        // The loaded callback reports the unit id taken from the options.
        assertEquals("[loaded ca-app-pub-1/2]", events.toString());

        unit.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Showing reports an impression and then a dismissal, with no click in between.
        assertEquals("[loaded ca-app-pub-1/2, impression, dismissed]", events.toString());
    }

    @Test
    public void showBeforeAnyLoadReportsFailureMinusOne() {
        // This failure is reported immediately, before any idling, with error code -1.
        unit(new GADInterAdOptions.Builder().setAdUnitId("ca-app-pub-1/2").build()).show();
        assertEquals("[failed -1]", events.toString());
    }

    private GADInterAdUnit unit(GADInterAdOptions options) {
        // Runs in the Robolectric application context.
        return new GADInterAdUnit(RuntimeEnvironment.getApplication(), options, new InterAdListener() {
            @Override
            public void onAdLoaded(InterAdUnit unit) {
                events.add("loaded " + unit.getAdUnitId());
            }

            @Override
            public void onAdFailedToLoad(InterAdUnit unit, String message, int errorCode) {
                events.add("failed " + errorCode);
            }

            @Override
            public void onAdDismissed(InterAdUnit unit) {
                events.add("dismissed");
            }

            @Override
            public void onAdClicked(InterAdUnit unit) {
                events.add("clicked");
            }

            @Override
            public void onAdImpression(InterAdUnit unit) {
                events.add("impression");
            }
        });
    }
}
