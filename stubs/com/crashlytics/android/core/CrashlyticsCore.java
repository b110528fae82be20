// Stand-in for com.crashlytics.android.core.CrashlyticsCore of Crashlytics 2.x (Fabric, shut down;
// not served here). Its settings have no effect: nothing is reported anywhere.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    private CrashlyticsCore() {
    }

    public static class Builder {
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
