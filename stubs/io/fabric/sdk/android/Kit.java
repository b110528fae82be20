// Stand-in for io.fabric.sdk.android.Kit of the Fabric SDK 1.4.x (shut down; not served here):
// the base type of what Fabric.Builder.kits takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
