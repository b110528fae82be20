package co.mellevel.lib.ad.image;

import android.graphics.Bitmap;

/**
 * The result of ImageLoader.loadImage, on the main thread.
 */
public interface ImageLoadListener {
    /**
     * Never called with null; an image that cannot be read goes to onFailed.
     */
    void onLoaded(Bitmap bitmap);

    void onFailed();
}
