package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

/**
 * Gets a native ad's main image once it has been fetched from its URL, on the main thread.
 */
public interface ImageLoadListener {
    /**
     * imageBitmap already holds this bitmap when this is called.
     */
    void onImageLoaded(NativeAd ad, Bitmap bitmap);
}
