package com.zentetro.vpnsecurity.privacy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.net.ServerUpdater;

import com.android.billingclient.api.BillingClient;

import com.vpn.hub.R;

import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;

import vpnapi.VpnApiServer;

/** Runs the API replacement and waits for work that the app finishes on other threads. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * This is the application context, not an activity.
     */
    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the API replacement on the port that the app's setting names. The user of an earlier
     * test is dropped, since a new API run knows no earlier user.
     */
    public static void startApi() {
        AccountManager.currentUser = null;
        // The port comes from the API URL in the app's string resource, so the server listens
        // where the app will call.
        VpnApiServer.start(URI.create(app().getString(R.string.vpn_api_url)).getPort());
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline uses wall-clock time because other threads need real time. Idling the
        // looper doesn't move the real clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs work that other threads posted to the main looper, so the condition sees their
            // results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition met on the last pass
            // still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                // Gives the background threads real time before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Ends a billing test: waits out a server update, finishes and destroys the screens in the order
     * opened (so the shared BillingAgent is let go), and clears the test purchase, the API's order
     * answer and the user.
     */
    public static void closeBilling(List<? extends ActivityController<?>> opened) {
        // Screens are closed only once no server update is running.
        idleUntil(() -> !ServerUpdater.isRunning());
        for (ActivityController<?> controller : opened) {
            controller.get().finish();
            controller.destroy();
        }
        BillingClient.setTestPurchase(null);
        VpnApiServer.setOrdersAccepted(false);
        AccountManager.currentUser = null;
    }

    /** The next activity the app started, or fails when it started none. */
    public static Intent nextStarted() {
        // Uses the application's shadow, so it finds starts made from any context of the app.
        Intent intent = shadowOf((android.app.Application) app()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity started");
        }
        return intent;
    }
}
