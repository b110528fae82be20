/*
 * Tests that a data push handled by AppFirebaseMessagingService either refreshes the server list
 * or opens the pushed offer. push builds a MESSAGING_EVENT intent from key/value pairs and starts
 * the service with it. Before each test the local API is started and the test waits until no
 * server-list fetch is running, so any later wait only covers the fetch that the push triggered.
 * The promotion intent that the service starts is then used to build VipPromotionActivity, and its
 * text views are read through text.
 */
package com.zentetro.vpnsecurity.privacy.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.ServerListTask;

import com.vpn.hub.R;
import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.iap.VipPromotionActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vpnapi.VpnApiServer;

/** A pushed deep link refreshes the servers or opens the pushed offer. */
@RunWith(RobolectricTestRunner.class)
public class AppFirebaseMessagingServiceTest {
    @Before
    public void api() {
        TestSupport.startApi();
        // Waiting here lets the startup fetch finish, so the idle wait after the refresh push
        // cannot return before that push's own fetch has run.
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
    }

    @AfterClass
    public static void stopApi() {
        VpnApiServer.stop();
    }

    @Test
    public void pushRefreshesServersAndOpensPromotion() {
        push("deep_link", "https://vpn.hub/server?action=refresh");
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
        // The expected count depends on the server list that the local API serves for the "ov"
        // type.
        assertEquals(9, VpnAgent.getInstance(TestSupport.app()).getServers("ov").size());

        push("deep_link", "https://vpn.hub/promotion", "product_id", "sub_1_month", "origin_price", "$9.99",
                "new_price", "$4.99", "saved_percent", "50%", "promotion_title", "Flash deal",
                "promotion_slogan", "Half price#today only");
        Intent open = TestSupport.nextStarted();
        assertEquals(VipPromotionActivity.class.getName(), open.getComponent().getClassName());
        VipPromotionActivity offer = Robolectric.buildActivity(VipPromotionActivity.class, open).setup().get();
        assertEquals("Flash deal", text(offer, R.id.titleTextView));
        // The '#' in the pushed slogan comes out as a line break in the shown text.
        assertEquals("Half price\ntoday only", text(offer, R.id.sloganTextView));
        // Only the new price is shown, with "/month" added, for the one-month product id.
        assertEquals("$4.99/month", text(offer, R.id.promotionPriceTextView));
        assertEquals("50% OFF", text(offer, R.id.savePercentTextView));
    }

    /** Delivers a data message the way the host does: the service started with the payload. */
    private static void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments are read as key, value pairs; an odd count makes the last key read past the
        // end of the array and throw.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // Creates the service and then delivers the intent through onStartCommand with flags 0 and
        // start id 1, so the payload arrives as extras.
        Robolectric.buildService(AppFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static String text(VipPromotionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
