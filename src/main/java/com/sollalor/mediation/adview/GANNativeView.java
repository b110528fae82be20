/*
 * Wraps a native ad template in a FrameLayout. A template layout resource is inflated, and its
 * headline, body, call-to-action, icon and media views are bound into the UnifiedNativeAdView it
 * contains. The template comes from the templateLayout attribute or a default. setTemplateType
 * swaps the template and re-finds every child view, so setNativeAd must come after any template
 * change. setNativeAd fills and registers the views, swings the call-to-action and makes this view
 * visible; destroyNativeAd later destroys the last ad given.
 */
package com.sollalor.mediation.adview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.vpn.hub.R;

public class GANNativeView extends FrameLayout {

    /**
     * Holds a layout resource id, which addNativeLayout inflates.
     */
    private int templateType;
    private UnifiedNativeAd nativeAd;

    /**
     * These references are replaced on every addNativeLayout call and always point into the
     * current template.
     */
    private UnifiedNativeAdView nativeAdView;
    /**
     * Null when the current template has no disconnect button.
     */
    private View btnDisconnectVpn;
    private ImageView nativeIcon;
    private TextView nativeTitle, nativeBody, nativeCTA;
    private MediaView nativeMediaView;

    public GANNativeView(@NonNull Context context) {
        this(context, null);
    }

    public GANNativeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public GANNativeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public UnifiedNativeAdView getNativeAdView() {
        return nativeAdView;
    }

    public View getBtnDisconnectVpn() {
        return btnDisconnectVpn;
    }

    /**
     * True only when a store is named and no advertiser is. For example, a non-empty store with an
     * empty advertiser gives true, and both non-empty gives false.
     */
    private boolean adHasOnlyStore(UnifiedNativeAd nativeAd) {
        String store = nativeAd.getStore();
        String advertiser = nativeAd.getAdvertiser();
        return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser);
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
        this.nativeAd = nativeAd;

        String title = nativeAd.getHeadline();
        String body = nativeAd.getBody();
        String cta = nativeAd.getCallToAction();
        NativeAd.Image icon = nativeAd.getIcon();

        // Each asset view is registered with the ad view before setNativeAd is called on it.
        nativeAdView.setCallToActionView(nativeCTA);
        nativeAdView.setHeadlineView(nativeTitle);
        nativeAdView.setMediaView(nativeMediaView);

        nativeTitle.setText(title);
        nativeCTA.setText(cta);

        if (icon != null) {
            nativeIcon.setVisibility(View.VISIBLE);
            nativeIcon.setImageDrawable(icon.getDrawable());
        } else {
            nativeIcon.setVisibility(View.GONE);
        }

        // The body view is optional in a template and is bound only when found.
        if (nativeBody != null) {
            nativeBody.setText(body);
            nativeAdView.setBodyView(nativeBody);
        }

        nativeAdView.setNativeAd(nativeAd);

        // The call-to-action swings for 700 ms after a 500 ms delay.
        ViewAnimator.animate(nativeCTA)
                .swing()
                .duration(700)
                .startDelay(500)
                .start();

        setVisibility(VISIBLE);
    }

    public void setTemplateType(int templateType) {
        this.templateType = templateType;
        // The old template is removed first, so only the new one remains as a child.
        removeAllViews();
        addNativeLayout();
    }

    /**
     * setNativeAd must have been called first, since nativeAd is set nowhere else.
     */
    public void destroyNativeAd() {
        nativeAd.destroy();
    }

    private void initView(Context context, AttributeSet attrs) {
        // Attributes are read with no default style. The TypedArray is recycled in finally even if
        // reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.nativeView,
                0, 0);

        try {
            templateType = a.getResourceId(R.styleable.nativeView_templateLayout, com.vpn.hub.R.layout.appads_layout_gan_native_template_1);
        } finally {
            a.recycle();
        }

        addNativeLayout();
    }

    public void addNativeLayout() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with a null parent, so the template root's layout attributes are ignored and
        // addView gives it this FrameLayout's default params.
        View layout = inflater.inflate(templateType, null, false);
        addView(layout);

        btnDisconnectVpn = layout.findViewById(com.vpn.hub.R.id.btn_disconnect_vpn);

        nativeAdView = layout.findViewById(com.vpn.hub.R.id.native_ad_view);
        nativeTitle = layout.findViewById(com.vpn.hub.R.id.native_title);
        nativeBody = layout.findViewById(com.vpn.hub.R.id.native_body);
        nativeCTA = layout.findViewById(com.vpn.hub.R.id.native_cta);
        nativeIcon = layout.findViewById(com.vpn.hub.R.id.native_icon);
        nativeMediaView = layout.findViewById(com.vpn.hub.R.id.native_media_view);

        // Let images added to the media view adjust their bounds to keep their aspect ratio.
        nativeMediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof ImageView) {
                    ImageView imageView = (ImageView) child;
                    imageView.setAdjustViewBounds(true);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }
}
