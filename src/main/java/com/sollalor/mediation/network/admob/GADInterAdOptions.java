/*
 * Settings for an AdMob interstitial, made through Builder: each setter returns the builder for
 * chaining, and build copies its three fields into final fields of a new options object. Nothing
 * is checked, so the unit id is null when never set.
 */
package com.sollalor.mediation.network.admob;

import java.util.Collections;
import java.util.List;

/**
 * Settings of an AdMob interstitial unit: its id, the test devices and whether it runs in test
 * mode, as its creator sets them.
 */
public class GADInterAdOptions {
    private final String adUnitId;
    private final List<String> deviceList;
    private final boolean testMode;

    private GADInterAdOptions(Builder builder) {
        adUnitId = builder.adUnitId;
        // The list is stored as given, not copied, so later changes to the caller's list show
        // through getDeviceList.
        deviceList = builder.deviceList;
        testMode = builder.testMode;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public List<String> getDeviceList() {
        return deviceList;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public static class Builder {
        private String adUnitId;
        /**
         * Empty by default, so getDeviceList returns null only when null is passed to
         * setDeviceList.
         */
        private List<String> deviceList = Collections.emptyList();
        private boolean testMode;

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setDeviceList(List<String> deviceList) {
            this.deviceList = deviceList;
            return this;
        }

        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        /**
         * Each call makes a new options object, so one builder can produce several.
         */
        public GADInterAdOptions build() {
            return new GADInterAdOptions(this);
        }
    }
}
