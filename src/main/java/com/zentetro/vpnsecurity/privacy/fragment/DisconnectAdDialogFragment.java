/*
 * A disconnect-confirmation dialog that can show a native ad below its buttons. onViewCreated
 * wires the buttons and builds the layout params that put any ad under the vertical divider.
 * onStart asks AdShow for a "will_disconnect" ad (skipped for VIP accounts), and showAd draws it
 * in one of three ways. A click on the ad sets adClicked, adClickPending and adAllowed, which
 * onResume and onStop read later to fetch a fresh ad, clear the ad area or preload. The disconnect
 * button, and a failing super.onStart, both log an event, disconnect the VPN, notify the host
 * activity and dismiss the dialog.
 */
package com.zentetro.vpnsecurity.privacy.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.base.SimpleAdListener;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FbNativeAd;
import co.mellevel.lib.ad.nativead.ImageLoadListener;
import co.mellevel.lib.ad.nativead.NativeAd;
import co.mellevel.lib.ad.nativead.PromoNativeAd;

import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;
import com.vpn.hub.R;

import java.util.HashMap;
import java.util.Map;

public class DisconnectAdDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onCreate by casting the host activity, so every later callback assumes the host is a
     * VpnMainActivity.
     */
    private VpnMainActivity mainActivity;
    /**
     * Stays null until onViewCreated; onStart, onResume and onStop return early while it is null.
     */
    private ConstraintLayout rootLayout;
    /**
     * Inflated once on the first generic ad, then reused for every later generic ad along with the
     * child views cached below.
     */
    private ConstraintLayout generalAdLayout;
    private ContentLoadingProgressBar adProgressBar;
    private NativeAd currentAd;
    /**
     * Shared by all three ad types: full width, wrapped height, with the top tied to the bottom of
     * verticalDivider.
     */
    private ConstraintLayout.LayoutParams adLayoutParams;
    private ImageView adImageView;
    private TextView adAppNameView;
    private TextView adAppDescView;
    private TextView adActionView;
    private ImageView closeAdView;
    /**
     * Decides whether onStop may preload currentAd; cleared by the disconnect button and by any ad
     * click, and set back to true by showAd.
     */
    private boolean adAllowed = true;
    /**
     * Set on an ad click and cleared by showAd; onResume shows a new ad only when this is true.
     */
    private boolean adClicked = false;
    /**
     * Set together with adClicked; onResume acts only when this is true, and otherwise leaves the
     * ad area alone.
     */
    private boolean adClickPending = false;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancelButton) {
            // Dismissal may run after state is saved, so the state-loss variant is used and any
            // exception is only logged.
            try {
                this.dismissAllowingStateLoss();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        } else if (id == R.id.disconnectButton) {
            // Cleared first so that the onStop that follows dismissal does not reload the ad.
            adAllowed = false;

            VpnAgent vpnAgent = VpnAgent.getInstance(mainActivity);
            Map<String, String> params = new HashMap<>();
            // Any protocol other than "ipsec", including null, is reported as "ov".
            if (TextUtils.equals(vpnAgent.getProtocol(), "ipsec")) {
                params.put("protocol", "ipsec");
            } else {
                params.put("protocol", "ov");
            }
            vpnAgent.trackEvent("vpn_5_disconnect", params);
            vpnAgent.disconnect();

            mainActivity.onVpnDisconnect();
            try {
                this.dismissAllowingStateLoss();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        } else if (id == R.id.cancel_ad_view) {
            removeExtraViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A theme of 0 keeps the default dialog theme and drops only the title.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        mainActivity = (VpnMainActivity) getActivity();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog rootDialog = super.onCreateDialog(savedInstanceState);

        rootDialog.setCanceledOnTouchOutside(false);
        rootDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                Window window = ((Dialog) dialog).getWindow();

                if (window != null) {
                    layoutParams.copyFrom(window.getAttributes());
                    // With base and pbase both 1, getFraction returns the raw fraction, so the
                    // width is the screen width times it; for example 1080 px × 0.9 gives 972 px.
                    layoutParams.width = (int) (mainActivity.getResources().getDisplayMetrics().widthPixels * mainActivity.getResources().getFraction(R.fraction.disconnect_ad_fraction, 1, 1));

                    // A null background removes the default window frame, so only the inflated
                    // layout shows.
                    window.setBackgroundDrawable(null);
                    window.setAttributes(layoutParams);
                }
            }
        });

        return rootDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_disconnect, container, false);
    }

    @Override
    public void onDestroy() {
        // Listeners are detached before destroying so that late ad callbacks do not reach this
        // fragment.
        if (currentAd != null) {
            currentAd.unregisterView();
            currentAd.setNativeAdCallback(null);
            currentAd.setImageLoadListener(null);
            currentAd.setAdListener(null);
        }

        // AdMob and Facebook ads are destroyed; other NativeAd types are only detached.
        if (currentAd instanceof AdmobNativeAd) {
            ((AdmobNativeAd) currentAd).destroy();
        } else if (currentAd instanceof FbNativeAd) {
            ((FbNativeAd) currentAd).destroy(true);
        }

        super.onDestroy();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Lets the activity update its connection UI whatever way the dialog closed.
        mainActivity.refreshState();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (rootLayout == null) return;

        // True only after the user has clicked an ad. If the account is VIP, the placement is
        // disabled, no native ad is returned or showAd throws, the ad area is cleared.
        if (adClickPending) {
            if (adClicked && !AccountManager.isVip()) {
                if (AdShow.isEnabled("will_disconnect")) {
                    VpnAgent vpnAgent = VpnAgent.getInstance(mainActivity);
                    String flag = null;
                    if (vpnAgent.isConnected() && vpnAgent.getCurrentServer() != null) {
                        flag = vpnAgent.getCurrentServer().flag;
                    }
                    AdShow.Builder builder = new AdShow.Builder(mainActivity);
                    builder.setFlag(flag);
                    builder.setPlacement("will_disconnect");
                    builder.setExtraPlacements(new String[]{"full_home"});
                    BaseAd loadedAd = builder.build().getAd();
                    if (loadedAd instanceof NativeAd) {
                        try {
                            showAd((NativeAd) loadedAd);
                            // Returning skips removeExtraViews, so the new ad stays on screen.
                            return;
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }
            }
            removeExtraViews();
        }
    }

    @Override
    public void onStart() {
        // If super.onStart throws, the dialog falls back to the same path as the disconnect
        // button, except that adAllowed is left unchanged.
        try {
            super.onStart();
        } catch (Exception e) {
            VpnAgent vpnAgent = VpnAgent.getInstance(mainActivity);
            Map<String, String> params = new HashMap<>();
            if (TextUtils.equals(vpnAgent.getProtocol(), "ipsec")) {
                params.put("protocol", "ipsec");
            } else {
                params.put("protocol", "ov");
            }
            vpnAgent.trackEvent("vpn_5_disconnect", params);
            vpnAgent.disconnect();

            mainActivity.onVpnDisconnect();
            try {
                this.dismissAllowingStateLoss();
            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
            return;
        }

        if (rootLayout == null) return;

        // VIP accounts never get an ad here.
        if (AccountManager.isVip()) return;

        try {
            String flag = null;
            VpnAgent vpnAgent = VpnAgent.getInstance(mainActivity);
            // The server flag is passed only while connected with a current server; otherwise it
            // stays null.
            if (vpnAgent.isConnected() && vpnAgent.getCurrentServer() != null) {
                flag = vpnAgent.getCurrentServer().flag;
            }

            AdShow.Builder builder = new AdShow.Builder(mainActivity);
            builder.setFlag(flag);
            builder.setPlacement("will_disconnect");
            builder.setExtraPlacements(new String[]{"full_home"});
            BaseAd loadedAd = builder.build().getAd();
            // Ads that are not native are ignored and leave the ad area as it is.
            if (loadedAd instanceof NativeAd) {
                showAd((NativeAd) loadedAd);
            }
        } catch (Exception e) {
            // Any failure while loading or showing an ad clears partly added ad views.
            Crashlytics.logException(e);
            removeExtraViews();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (rootLayout == null) return;

        // Preloads the next ad while the VPN is connected. After a disconnect or an ad click,
        // adAllowed is false, and for those clicks the listeners already started a load.
        if (VpnAgent.getInstance(mainActivity).isConnected() && adAllowed) {
            if (currentAd != null) currentAd.load();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootLayout = (ConstraintLayout) view;

        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        view.findViewById(R.id.disconnectButton).setOnClickListener(this);

        adLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        adLayoutParams.topToBottom = R.id.verticalDivider;

        // Lets the activity update its state once the dialog view exists.
        mainActivity.refreshState();
    }

    private void addCloseAdView(@IdRes int anchorId) {
        // Created once and reused; its id routes clicks to the close branch of onClick.
        if (closeAdView == null) {
            closeAdView = new ImageView(mainActivity);
            closeAdView.setImageResource(R.drawable.ic_close_ad);
            closeAdView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            closeAdView.setId(R.id.cancel_ad_view);
            closeAdView.setOnClickListener(this);
        }

        // Removing the view first lets it be re-added under a new anchor without already having a
        // parent; if it is not a child, this does nothing.
        rootLayout.removeView(closeAdView);

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topToTop = anchorId;
        layoutParams.leftToLeft = anchorId;
        layoutParams.startToStart = anchorId;

        float density = mainActivity.getResources().getDisplayMetrics().density;
        // Margins are given in dp and converted to pixels; at density 2.0 that is 16 px on the
        // sides and 32 px on top.
        layoutParams.leftMargin = layoutParams.rightMargin = (int) (8 * density);
        layoutParams.topMargin = (int) (16 * density);

        rootLayout.addView(closeAdView, layoutParams);
    }

    // Removes every child that is not part of the base dialog layout.
    private void removeExtraViews() {
        // removeViewAt shifts the later children down, so after each removal the scan restarts
        // through recursion. The recursion depth equals the number of extra children.
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            int id = rootLayout.getChildAt(i).getId();
            if (id != R.id.titleTextView
                    && id != R.id.horizontalDivider
                    && id != R.id.verticalDivider
                    && id != R.id.cancelButton
                    && id != R.id.disconnectButton) {
                rootLayout.removeViewAt(i);
                removeExtraViews();
                break;
            }
        }
    }

    private void showAd(final NativeAd ad) {
        // The previous ad is unregistered before a new one takes over the views.
        if (currentAd != null) {
            currentAd.unregisterView();
        }

        if (ad instanceof AdmobNativeAd) {
            removeExtraViews();
            ((AdmobNativeAd) ad).attachTo(rootLayout, R.layout.layout_admob_disconnect, adLayoutParams);
            addCloseAdView(R.id.admobRootView);

            // For AdMob, the reload happens when the ad opens rather than on the click itself.
            ad.setAdListener(new SimpleAdListener() {
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // The listener is removed before reloading so that one ad reloads at most
                    // once.
                    ad.setAdListener(null);
                    ad.load();
                }

                @Override
                public void onClick() {
                    super.onClick();
                    adClicked = true;
                    adClickPending = true;
                    adAllowed = false;
                }
            });

            // Flags are reset so the new ad starts unclicked and may be preloaded in onStop.
            currentAd = ad;
            adClicked = false;
            adClickPending = false;
            adAllowed = true;

        } else if (ad instanceof FbNativeAd) {
            removeExtraViews();
            ((FbNativeAd) ad).attachTo(rootLayout, R.layout.layout_fb_disconnect, adLayoutParams);
            addCloseAdView(R.id.fbRootView);

            ad.setAdListener(new SimpleAdListener() {
                @Override
                public void onClick() {
                    super.onClick();
                    adClicked = true;
                    adClickPending = true;
                    adAllowed = false;
                    // Removing the listener before load means repeated clicks on this ad do not
                    // start more loads.
                    ad.setAdListener(null);
                    ad.load();
                }
            });

            currentAd = ad;
            adClicked = false;
            adClickPending = false;
            adAllowed = true;

        } else {
            if (generalAdLayout == null) {
                generalAdLayout = (ConstraintLayout) mainActivity.getLayoutInflater().inflate(R.layout.layout_general_ad_disconnect, null);
                adProgressBar = generalAdLayout.findViewById(R.id.progressForwarding);
                adImageView = generalAdLayout.findViewById(R.id.imageViewAdPic);
                adAppNameView = generalAdLayout.findViewById(R.id.textViewAppName);
                adAppDescView = generalAdLayout.findViewById(R.id.textViewAppDesc);
                adActionView = generalAdLayout.findViewById(R.id.textViewAction);
            }

            // The layout is rebuilt only when it is not already attached, so consecutive generic
            // ads update the same views in place.
            if (rootLayout.indexOfChild(generalAdLayout) == -1) {
                removeExtraViews();
                rootLayout.addView(generalAdLayout, adLayoutParams);
                addCloseAdView(R.id.layoutAd);
            }

            // Undoes the swap that the generic click handler made, which showed the progress bar
            // in place of the action text.
            adProgressBar.setVisibility(View.INVISIBLE);
            adActionView.setVisibility(View.VISIBLE);

            adAppNameView.setText(ad.title);
            adAppDescView.setText(ad.description);

            // An installed promoted app shows "View" instead of the ad's call to action.
            if (ad instanceof PromoNativeAd) {
                if (((PromoNativeAd) ad).isAppInstalled()) {
                    adActionView.setText("View");
                } else {
                    adActionView.setText(ad.callToAction);
                }
            } else {
                adActionView.setText(ad.callToAction);
            }

            // A usable bitmap is shown at once; with no URL, a default image is shown; otherwise a
            // loading image is shown until the listener delivers the bitmap.
            if (ad.imageBitmap != null && !ad.imageBitmap.isRecycled()) {
                adImageView.setImageBitmap(ad.imageBitmap);
            } else if (TextUtils.isEmpty(ad.imageUrl)) {
                adImageView.setImageResource(R.drawable.native_ad_default_image);
            } else {
                adImageView.setImageResource(R.drawable.native_ad_load_image);
                ad.setImageLoadListener(new ImageLoadListener() {
                    @Override
                    public void onImageLoaded(NativeAd loadedAd, Bitmap bitmap) {
                        // Drops bitmaps that arrive for an ad that is no longer current.
                        if (currentAd == null || currentAd != loadedAd) return;

                        adImageView.setImageBitmap(bitmap);
                    }
                });
            }

            // The whole generic layout is registered, so a tap anywhere on it counts as an ad
            // click.
            ad.registerView(generalAdLayout);
            ad.setAdListener(new SimpleAdListener() {
                @Override
                public void onClick() {
                    super.onClick();
                    // On a click the ad is unregistered and the action text is replaced by a
                    // progress bar until onResume or a new ad resets the view.
                    ad.unregisterView();
                    adActionView.setVisibility(View.INVISIBLE);
                    adProgressBar.setVisibility(View.VISIBLE);
                    adClicked = true;
                    adClickPending = true;
                    adAllowed = false;
                    ad.setAdListener(null);
                    ad.load();
                }
            });

            adClicked = false;
            adClickPending = false;
            adAllowed = true;
            currentAd = ad;
        }
    }
}
