// Stand-in for com.google.android.gms.ads.formats.MediaView of the Google Mobile Ads SDK 19.x (not
// served here): the frame that shows a native ad's main image.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows the image of the ad set on its UnifiedNativeAdView as one ImageView child.
 */
public class MediaView extends FrameLayout {

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Replaces the shown image; null leaves the view empty. */
    void showImage(Drawable image) {
        removeAllViews();
        if (image == null) {
            return;
        }
        ImageView imageView = new ImageView(getContext());
        // Shows a still image only; the SDK's MediaView also plays video.
        imageView.setImageDrawable(image);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
