package com.zentetro.vpnsecurity.privacy.ad;

import static org.junit.Assert.assertEquals;

import com.zentetro.vpnsecurity.privacy.TestSupport;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ServerListTask;
import co.mellevel.lib.stat.config.RemoteConfigStore;

/** The wait AdController puts before an IPsec connect so that the connected ad can finish loading. */
@RunWith(RobolectricTestRunner.class)
public class ConnectDelayTest {
    private AdController controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
        AccountManager.currentUser = null;
        AdManager.release();
        // The static outlives the test instance; 0 means no connecting ad has been shown.
        setLastConnectingAdTime(0);
        VpnMainActivity main = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        // The controller is private to the main screen, so it is read by reflection.
        Field field = VpnMainActivity.class.getDeclaredField("adController");
        field.setAccessible(true);
        controller = (AdController) field.get(main);
        // The interval between connecting ads is 60 s (the config's default).
        RemoteConfigStore.init(main, Collections.singletonMap("connecting_ad_config2", "{\"sec_interval\":60}"));
        main.connectedAt = System.currentTimeMillis();
        // The connected ad starts loading and has not arrived yet.
        new AdShow.Builder(main).setPlacement("connected").build().getAd();
    }

    /** The main screen's server run must not outlive this test. */
    @After
    public void settle() {
        TestSupport.idleUntil(() -> !ServerListTask.isRunning());
    }

    @Test
    public void ipsecConnectWaitsOutsideTheConnectingAdInterval() throws Exception {
        assertEquals(0, delay("ov"));
        // Only IPsec waits: 2000 ms for the connected ad that is still loading.
        assertEquals(2000, delay("ipsec"));
        // A connecting ad shown longer than the interval ago lets the wait apply; a recent one not.
        setLastConnectingAdTime(System.currentTimeMillis() - 120000);
        // 120 s ago is past the 60 s interval.
        assertEquals(2000, delay("ipsec"));
        setLastConnectingAdTime(System.currentTimeMillis());
        // Just now is within the interval, so there is no wait.
        assertEquals(0, delay("ipsec"));
    }

    /** Asks the way VpnAgent.connect does: onConnecting first, then getConnectDelay. */
    private long delay(String protocol) {
        VpnServer server = new VpnServer("US");
        server.protocol = protocol;
        controller.onConnecting(server);
        return controller.getConnectDelay(server);
    }

    private static void setLastConnectingAdTime(long time) throws Exception {
        Field field = AdController.class.getDeclaredField("lastConnectingAdTime");
        field.setAccessible(true);
        field.setLong(null, time);
    }
}
