package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.base.AdLoadCallback;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.image.ImageLoader;

/**
 * A native ad whose assets the app can lay out itself. The bitmaps are null until they are
 * fetched from their URLs; the icon and image listeners then get them.
 */
public abstract class NativeAd extends BaseAd {
    /**
     * Subclasses set these assets before they call onLoadSucceeded.
     */
    public String title;
    public String description;
    public String callToAction;
    public float rating;
    public Bitmap iconBitmap;
    public String iconUrl;
    public Bitmap imageBitmap;
    public String imageUrl;

    /**
     * At most one view is registered at a time.
     */
    private View registeredView;
    private NativeAdCallback nativeAdCallback;
    private IconLoadListener iconLoadListener;
    private ImageLoadListener imageLoadListener;

    protected NativeAd(Context context, String placementName, String unitId, AdLoadCallback loadCallback) {
        super(context, placementName, unitId, loadCallback);
    }

    /**
     * Native ads are shown by putting their assets in a view, so this does nothing.
     */
    @Override
    public void show() {
    }

    /**
     * Makes the app-built ad view clickable for this ad.
     */
    public void registerView(View view) {
        // The previous view is released first, so it no longer reacts to clicks.
        unregisterView();
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(v.getContext());
            }
        });
    }

    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            // setOnClickListener made the view clickable, so that is reset here as well.
            registeredView.setClickable(false);
            registeredView = null;
        }
    }

    /** A click on the registered view; subclasses add the ad's action. */
    protected void onViewClicked(Context context) {
        notifyClick();
    }

    public void setNativeAdCallback(NativeAdCallback callback) {
        nativeAdCallback = callback;
    }

    public void setIconLoadListener(IconLoadListener listener) {
        iconLoadListener = listener;
    }

    public void setImageLoadListener(ImageLoadListener listener) {
        imageLoadListener = listener;
    }

    @Override
    protected void onLoadSucceeded() {
        super.onLoadSucceeded();
        // Fetching starts before the callback, so the callback may still see null bitmaps. The
        // icon and image listeners get them later.
        loadImages();
        if (nativeAdCallback != null) {
            nativeAdCallback.onNativeAdLoaded(this);
        }
    }

    /**
     * Fetches the icon and image that came only as URLs. A result is dropped if the ad has
     * loaded other assets meanwhile.
     */
    private void loadImages() {
        // A fetch runs only when there is no bitmap and a non-empty URL, so ads that come with
        // bitmaps never fetch.
        if (iconBitmap == null && !TextUtils.isEmpty(iconUrl)) {
            final String url = iconUrl;
            ImageLoader.loadImage(context, url, new co.mellevel.lib.ad.image.ImageLoadListener() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    // The result is dropped if the URL changed meanwhile, e.g. a house ad reloaded
                    // with another icon_url.
                    if (TextUtils.equals(url, iconUrl)) {
                        iconBitmap = bitmap;
                        if (iconLoadListener != null) {
                            iconLoadListener.onIconLoaded(NativeAd.this, bitmap);
                        }
                    }
                }

                @Override
                public void onFailed() {
                }
            });
        }
        if (imageBitmap == null && !TextUtils.isEmpty(imageUrl)) {
            final String url = imageUrl;
            ImageLoader.loadImage(context, url, new co.mellevel.lib.ad.image.ImageLoadListener() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    if (TextUtils.equals(url, imageUrl)) {
                        imageBitmap = bitmap;
                        if (imageLoadListener != null) {
                            imageLoadListener.onImageLoaded(NativeAd.this, bitmap);
                        }
                    }
                }

                @Override
                public void onFailed() {
                }
            });
        }
    }
}
