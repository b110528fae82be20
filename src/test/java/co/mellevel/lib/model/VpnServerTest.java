/*
 * Tests VpnServer.getSignal and compareTo on servers that differ only in flag and delay.
 */
package co.mellevel.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signal bars from the delay, and the order of servers (unreachable ones last, ties by country). */
@RunWith(RobolectricTestRunner.class)
public class VpnServerTest {
    @Test
    public void signalFollowsDelay() {
        // Signal is 0 below 100 ms, 1 from 100 to 199, 2 from 200 to 399, 3 from 400 to 799 and 4
        // from 800 up. Delays -1, 0 and DELAY_UNKNOWN also give 4; for example 199 gives 1 and 200
        // gives 2.
        int[] delays = {1, 99, 100, 199, 200, 399, 400, 799, 800, -1, 0, VpnServer.DELAY_UNKNOWN};
        int[] signals = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 4, 4};
        for (int i = 0; i < delays.length; i++) {
            assertEquals("delay " + delays[i], signals[i], server("US", delays[i]).getSignal());
        }
    }

    @Test
    public void orderByDelayWithDeadServersLast() {
        // A dead server (-1) sorts after even a slow one (500).
        assertTrue(server("US", 500).compareTo(server("DE", -1)) < 0);
        assertTrue(server("US", 20).compareTo(server("DE", 30)) < 0);
        // Equal delays fall back to the flag, so DE comes before US.
        assertTrue(server("DE", 20).compareTo(server("US", 20)) < 0);
        // Two dead servers with the same flag compare equal.
        assertEquals(0, server("DE", -1).compareTo(server("DE", -1)));
    }

    private static VpnServer server(String flag, int delay) {
        VpnServer server = new VpnServer(flag);
        server.delay = delay;
        return server;
    }
}
