// Stand-in for io.fabric.sdk.android.Fabric of the Fabric SDK 1.4.x (shut down; not served here).
// Initializing starts nothing: it marks Fabric initialized and reports success.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile Fabric singleton;

    private final InitializationCallback<Fabric> callback;

    private Fabric(InitializationCallback<Fabric> callback) {
        this.callback = callback;
    }

    /** The first call initializes; later calls keep the first instance and report nothing. */
    public static Fabric with(Fabric fabric) {
        synchronized (Fabric.class) {
            if (singleton != null) {
                return singleton;
            }
            singleton = fabric;
        }
        if (fabric.callback != null) {
            fabric.callback.success(fabric);
        }
        return fabric;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public static class Builder {
        private InitializationCallback<Fabric> callback;

        public Builder(Context context) {
        }

        public Builder initializationCallback(InitializationCallback<Fabric> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Kits are ignored here; the real builder keeps them and initializes each one.
         */
        public Builder kits(Kit... kits) {
            return this;
        }

        public Fabric build() {
            return new Fabric(callback);
        }
    }
}
