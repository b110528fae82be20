package com.sollalor.mediation.network.admob;

import java.util.Collections;
import java.util.List;

/**
 * Settings of an AdMob interstitial unit. In test mode the unit loads the test ad unit id instead.
 */
public class GADInterAdOptions {
    private final String adUnitId;
    private final boolean testMode;

    public GADInterAdOptions(String adUnitId, boolean testMode) {
        this.adUnitId = adUnitId;
        this.testMode = testMode;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** No test devices are configured. */
    public List<String> getDeviceList() {
        return Collections.emptyList();
    }

    public boolean isTestMode() {
        return testMode;
    }
}
