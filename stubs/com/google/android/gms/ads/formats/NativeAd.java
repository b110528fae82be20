// Stand-in for com.google.android.gms.ads.formats.NativeAd of the Google Mobile Ads SDK 19.x (not
// served here): only its nested Image type is used.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    /** An image asset of a native ad. */
    public abstract static class Image {
        /**
         * Only getDrawable here; the SDK's Image also has getUri and getScale.
         */
        public abstract Drawable getDrawable();
    }
}
