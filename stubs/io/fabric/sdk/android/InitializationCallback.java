// Stand-in for io.fabric.sdk.android.InitializationCallback of the Fabric SDK 1.4.x (shut down;
// not served here).
package io.fabric.sdk.android;

public interface InitializationCallback<T> {
    void success(T result);

    void failure(Exception exception);
}
