package co.mellevel.lib.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * One VPN server as the API lists it. Ordered by delay (unreachable servers last), then by
 * country.
 */
public class VpnServer implements Serializable, Comparable<VpnServer> {
    private static final long serialVersionUID = 1L;

    /**
     * Delay of a listed server that has not been pinged yet.
     */
    public static final int DELAY_UNKNOWN = 10000;

    public String host;
    public int port;
    /**
     * Display name of the country.
     */
    public String country;
    /**
     * ISO country code, e.g. "US".
     */
    public String flag;
    public String area;
    /**
     * "ov" (OpenVPN) or "ipsec".
     */
    public String protocol;
    public ServerType serverType = ServerType.FREE;
    public boolean isVipServer;
    /**
     * 2 marks the synthetic "fastest server" row of the server list.
     */
    public int type;
    /**
     * Connect time in ms; -1 when the server did not answer.
     */
    public int delay;

    public VpnServer() {
    }

    /**
     * A placeholder for a country group that has no server listed: no host, delay 0.
     */
    public VpnServer(String countryToken) {
        flag = countryToken;
        country = new Locale("", countryToken).getDisplayCountry(Locale.ENGLISH);
    }

    /**
     * Index into the signal icons: 0 is full, 4 is one bar (also for failed or unmeasured
     * servers).
     */
    public int getSignal() {
        if (delay <= 0 || delay >= DELAY_UNKNOWN) {
            return 4;
        }
        if (delay < 100) {
            return 0;
        } else if (delay < 200) {
            return 1;
        } else if (delay < 400) {
            return 2;
        } else if (delay < 800) {
            return 3;
        }
        return 4;
    }

    /**
     * Same country, same area and same (free or VIP) group.
     */
    public boolean isSameArea(VpnServer other) {
        return other != null
                && isVipServer == other.isVipServer
                && text(flag).equals(text(other.flag))
                && text(area).equals(text(other.area));
    }

    public boolean isNetflixServer() {
        return text(area).toLowerCase(Locale.ENGLISH).contains("netflix");
    }

    @Override
    public int compareTo(VpnServer o) {
        int d1 = delay < 0 ? Integer.MAX_VALUE : delay;
        int d2 = o.delay < 0 ? Integer.MAX_VALUE : o.delay;
        if (d1 != d2) {
            return d1 < d2 ? -1 : 1;
        }
        return text(country).compareTo(text(o.country));
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
