package com.sollalor.mediation.network.admob;

import java.util.Collections;
import java.util.List;

/**
 * Settings of an AdMob interstitial unit. Nothing in the app sets any: no unit id, no test
 * devices, not in test mode.
 */
public class GADInterAdOptions {

    public String getAdUnitId() {
        return null;
    }

    public List<String> getDeviceList() {
        return Collections.emptyList();
    }

    public boolean isTestMode() {
        return false;
    }
}
