// Stand-in for com.google.android.gms.ads.AdRequest of the Google Mobile Ads SDK 19.x (not served
// here). It only carries the test device ids; loads answer locally without any network.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ad request. A request with test devices gets ads labelled "Test Ad".
 */
public final class AdRequest {
    /** The failure code a load reports when no ad is available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = Collections.unmodifiableList(new ArrayList<>(testDevices));
    }

    boolean isTestRequest() {
        return !testDevices.isEmpty();
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevices);
        }
    }

    /**
     * True when the unit id cannot be served: empty, or containing "fail" (a test's way to ask
     * for a no-fill).
     */
    static boolean isNoFill(String adUnitId) {
        return adUnitId == null || adUnitId.isEmpty() || adUnitId.contains("fail");
    }
}
