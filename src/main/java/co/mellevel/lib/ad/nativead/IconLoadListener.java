package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

/**
 * Gets a native ad's icon once it has been fetched from its URL, on the main thread.
 */
public interface IconLoadListener {
    /**
     * iconBitmap already holds this bitmap when this is called.
     */
    void onIconLoaded(NativeAd ad, Bitmap bitmap);
}
