/*
 * Runs the splash screen: after a delay it may show a native splash ad, counts down, then leaves.
 * Two handler messages drive it. Message 1000 fetches an ad through AdShow and passes it to
 * showAd, and message 1001 ticks a countdown that navigates early when no ad is shown or when the
 * countdown runs out. showAd attaches AdMob or Facebook layouts into the root, or fills the
 * built-in ad layout for other native ads; its click listeners stop the countdown and set flags
 * that onResume and proceedIfPending later act on. Every exit goes through navigateNext, and
 * loadAd preloads splash ads and restarts the timers once the view exists.
 */
package com.zentetro.vpnsecurity.privacy.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import co.mellevel.lib.account.AccountManager;
import co.mellevel.lib.ad.AdLoader;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.BannerAdAgent;
import co.mellevel.lib.ad.base.AdLoadCallback;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.SimpleAdListener;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;
import co.mellevel.lib.ad.nativead.HouseNativeAd;
import co.mellevel.lib.ad.nativead.IconLoadListener;
import co.mellevel.lib.ad.nativead.ImageLoadListener;
import co.mellevel.lib.ad.nativead.NativeAd;
import co.mellevel.lib.ad.util.AdActivityHelper;
import co.mellevel.lib.net.NetConfig;
import co.mellevel.lib.net.NetStatus;

import com.crashlytics.android.Crashlytics;
import com.zentetro.vpnsecurity.privacy.activity.SplashActivity;
import com.zentetro.vpnsecurity.privacy.activity.VpnMainActivity;
import com.zentetro.vpnsecurity.privacy.application.AppContext;
import com.zentetro.vpnsecurity.privacy.views.SpreadImageView;
import com.vpn.hub.R;

public class SplashFragment extends Fragment implements View.OnClickListener {

    /**
     * Captured in onCreate and used for ad builders, resources and activity-specific navigation.
     */
    private FragmentActivity activity;
    /**
     * Kept across view recreation so onCreateView returns the same layout instead of inflating
     * again.
     */
    private ConstraintLayout rootLayout;
    private ImageView cancelImageView;
    private LinearLayout adLayout;
    private View adPicLayout;
    private ImageView adImageView;
    private ImageView adIconView;
    private TextView actionView;
    private ContentLoadingProgressBar progressForwarding;
    private TextView appNameView;
    private TextView appDescView;
    private ProgressBar circularProgressBar;
    private RatingBar ratingBar;
    private ImageView adBadgeView;
    private SpreadImageView logoView;
    /**
     * Original params of the built-in ad layout, saved before anything can remove it, and reused
     * for re-adding it and for attaching AdMob or Facebook layouts into the same slot.
     */
    private ViewGroup.LayoutParams adLayoutParams;

    /**
     * The ad on screen. While it is null, the second countdown tick navigates. Icon and image
     * callbacks compare against it to drop results for a replaced ad.
     */
    private NativeAd currentAd;
    /**
     * The value 4 marks the first tick, which only waits 1050 ms; 3 down to 0 are the visible
     * seconds.
     */
    private int countdown = 4;

    /**
     * Set by an ad click and cleared by showAd; onResume shows a fresh ad only while it is true.
     */
    private boolean adClicked = false;
    /**
     * Time of the last accepted navigateNext call, used to drop repeats within 500 ms.
     */
    private long lastNavigateTime = 0;
    /**
     * Set by an ad click so that returning to the fragment leads onward.
     */
    private boolean canNavigateOnResume = false;

    /**
     * Set by an ad click; proceedIfPending acts only once it is true.
     */
    private boolean pendingNavigate = false;
    /**
     * Time of the last Facebook ad click; a resume within 3000 ms of it closes the ad activity and
     * navigates.
     */
    private long fbAdClickTime = 0;
    /**
     * Starts true and is recomputed by loadAd; onViewCreated and loadAd schedule message 1000 only
     * while it is true.
     */
    private boolean adEnabled = true;

    // 1000：展示开屏广告；1001：倒计时
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // adLoadCallback is passed so an ad later reported through onLoaded can still
                    // be shown.
                    AdShow.Builder builder = new AdShow.Builder(activity);
                    builder.setPlacement("splash");
                    builder.setAdTypes(new String[]{"full_home"});
                    builder.setCallback(adLoadCallback);
                    BaseAd ad = builder.build().getAd();
                    // A non-native or missing ad shows nothing here, and the 1001 countdown then
                    // decides when to leave.
                    if (ad instanceof NativeAd) {
                        try {
                            showAd((NativeAd) ad);
                        } catch (Throwable e) {
                            Crashlytics.logException(e);
                            // A failure while showing leaves the splash at once instead of waiting
                            // for the countdown.
                            navigateNext();
                        }
                    }
                    return true;
                case 1001:
                    // Timeline from the 3200 ms post: the first tick moves 4 to 3 and waits 1050
                    // ms, giving message 1000 time to show an ad. With an ad, ticks at about 4250,
                    // 5250 and 6250 ms count 3 to 0, and the tick at 7250 ms navigates. Without an
                    // ad, the tick at about 4250 ms navigates.
                    if (countdown == 4) {
                        countdown--;
                        handler.sendEmptyMessageDelayed(1001, 1050);
                    } else if (currentAd == null) {
                        navigateNext();
                    } else {
                        // The skip controls appear only once an ad is on screen.
                        circularProgressBar.setVisibility(View.VISIBLE);
                        cancelImageView.setVisibility(View.VISIBLE);
                        if (countdown > 0) {
                            countdown--;
                            // Progress 0 means the animation has not started, so it starts once
                            // and its 3000 ms span covers the three one-second ticks.
                            if (circularProgressBar.getProgress() == 0) {
                                ObjectAnimator objectAnimator = ObjectAnimator.ofInt(circularProgressBar, "progress", 0, 100);
                                objectAnimator.setDuration(3000);
                                objectAnimator.setInterpolator(new AccelerateInterpolator());
                                objectAnimator.start();
                            }
                            handler.sendEmptyMessageDelayed(1001, 1000);
                        } else {
                            navigateNext();
                        }
                    }
                    return true;
            }
            return false;
        }
    });

    private AdLoadCallback adLoadCallback = new AdLoadCallback() {
        @Override
        public void onLoaded(BaseAd ad) {
            // Shows a late-loaded ad only when none is on screen yet and the fragment is visible,
            // so this callback does not replace a shown ad. An exception here is only logged, and
            // the countdown continues.
            if (currentAd == null && isVisible() && ad instanceof NativeAd) {
                try {
                    showAd((NativeAd) ad);
                } catch (Throwable e) {
                    Crashlytics.logException(e);
                }
            }
        }

        @Override
        public void onFailed() {
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returning the kept layout preserves views and ad state when the fragment's view is
        // recreated.
        return rootLayout != null ? rootLayout : inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootLayout = (ConstraintLayout) view;
        cancelImageView = rootLayout.findViewById(R.id.cancelImageView);
        logoView = rootLayout.findViewById(R.id.logoImgView);
        cancelImageView.setOnClickListener(this);
        // The drawer stays locked while the splash covers VpnMainActivity; navigateNext unlocks it
        // after the fade-out.
        if (activity instanceof VpnMainActivity) {
            ((VpnMainActivity) activity).lockDrawer();
        }

        adLayout = rootLayout.findViewById(R.id.layoutAd);
        adPicLayout = rootLayout.findViewById(R.id.layoutAdPic);
        adImageView = rootLayout.findViewById(R.id.imageViewAdPic);
        adIconView = rootLayout.findViewById(R.id.imageViewAdIcon);
        appNameView = rootLayout.findViewById(R.id.textViewAppName);
        appDescView = rootLayout.findViewById(R.id.textViewAppDesc);
        actionView = rootLayout.findViewById(R.id.textViewAction);
        progressForwarding = rootLayout.findViewById(R.id.progressForwarding);
        ratingBar = view.findViewById(R.id.ratingBar);
        circularProgressBar = view.findViewById(R.id.circularProgressbar);
        circularProgressBar.setOnClickListener(this);
        adBadgeView = view.findViewById(R.id.adBadgeImgView);
        adLayoutParams = adLayout.getLayoutParams();

        AppContext appContext = (AppContext) activity.getApplicationContext();
        // When the application's init task is not running, both messages are scheduled after
        // 3200 ms; the ad message is skipped for VIP users or when loadAd turned ads off.
        if (!appContext.isInitializing()) {
            handler.sendEmptyMessageDelayed(1001, 3200);
            if (!AccountManager.isVip() && adEnabled) {
                handler.sendEmptyMessageDelayed(1000, 3200);
            }
            logoView.startSpread();
        }
    }

    // 移除除关闭按钮、进度条和 logo 之外的所有子视图
    private void removeAdViews() {
        // Removes one non-kept child at a time and rescans from index 0, because removeViewAt
        // shifts later indices. Each removal adds one recursion level, and the scan ends when only
        // kept children remain. adLayout is removed too, which is why showAd re-adds it for other
        // native ads.
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            View childView = rootLayout.getChildAt(i);
            int id = childView.getId();
            if (id != R.id.cancelImageView
                    && id != R.id.circularProgressbar
                    && id != R.id.logoImgView) {
                rootLayout.removeViewAt(i);
                removeAdViews();
                break;
            }
        }
    }

    private void navigateNext() {
        // Runs before the checks below, so no ad appears once leaving has been requested, even if
        // this call is then ignored.
        handler.removeMessages(1000);
        // A skip tap and the final countdown tick within 500 ms lead onward only once; with no
        // view yet, nothing happens.
        if (rootLayout == null || System.currentTimeMillis() - lastNavigateTime <= 500) {
            return;
        }
        lastNavigateTime = System.currentTimeMillis();

        // Inside SplashActivity the activity itself moves on; otherwise the fragment is an overlay
        // and fades out.
        if (activity instanceof SplashActivity) {
            ((SplashActivity) activity).openMainActivity();
        } else {
            rootLayout.animate().alpha(0).setDuration(230);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(rootLayout, View.ALPHA, 1, 0);
            objectAnimator.setDuration(230);
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (activity instanceof VpnMainActivity) {
                        VpnMainActivity mainActivity = (VpnMainActivity) activity;
                        mainActivity.hideOutsideView();
                        mainActivity.unlockDrawer();
                        // scheduleConnect runs only when dismissSplash and showRetryDialog both
                        // return false; showRetryDialog is not called when dismissSplash returns
                        // true.
                        if (!mainActivity.dismissSplash() && !mainActivity.showRetryDialog()) {
                            mainActivity.scheduleConnect();
                        }
                    }
                    // Once the splash is gone, ads for the splash placement are requested again
                    // with the app_launch trigger.
                    requestAppLaunchAd();
                }
            });
            objectAnimator.start();
        }
    }

    public void loadAd(Context context) {
        // VIP users and contexts where BannerAdAgent refuses ads get no load and no ad message.
        adEnabled = !AccountManager.isVip() && BannerAdAgent.canLoadAds(context);
        if (adEnabled) {
            // If any network check passes, both native_home and full_home are requested; otherwise
            // only full_home.
            if (NetStatus.isActive()
                    || NetStatus.isActive(context)
                    || NetConfig.isEnabled()
                    || NetConfig.isEnabled(context)) {
                AdLoader.Builder builder = new AdLoader.Builder(context);
                builder.setPlacement("splash");
                builder.setAdTypes("native_home", "full_home");
                builder.setTrigger("app_launch");
                builder.build().load();
            } else {
                AdLoader.Builder builder = new AdLoader.Builder(context);
                builder.setPlacement("splash");
                builder.setAdTypes("full_home");
                builder.setTrigger("app_launch");
                builder.build().load();
            }
        }
        // logoView is set only in onViewCreated, so this branch runs only once the view exists. It
        // starts the timers when onViewCreated skipped them during initialization. Removing
        // pending messages first means repeated calls reset the 3200 ms delay instead of stacking
        // messages.
        if (logoView != null) {
            handler.removeMessages(1001);
            handler.sendEmptyMessageDelayed(1001, 3200);
            handler.removeMessages(1000);
            if (adEnabled) {
                handler.sendEmptyMessageDelayed(1000, 3200);
            }
            logoView.startSpread();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A return within 3000 ms of a Facebook ad click closes that ad's activity and leaves,
        // ahead of the other resume handling.
        if (System.currentTimeMillis() - fbAdClickTime <= 3000) {
            AdActivityHelper.finishAdActivity(activity);
            navigateNext();
            return;
        }

        if (canNavigateOnResume) {
            // showAd clears adClicked, so after a fresh ad is shown here, a later return without a
            // new click goes straight to navigateNext.
            if (adClicked && AdShow.hasAd("splash")) {
                AdShow.Builder builder = new AdShow.Builder(activity);
                builder.setPlacement("splash");
                builder.setAdTypes(new String[]{"full_home"});
                BaseAd ad = builder.build().getAd();
                if (ad instanceof NativeAd) {
                    try {
                        showAd((NativeAd) ad);
                    } catch (Throwable e) {
                        Crashlytics.logException(e);
                        navigateNext();
                    }
                } else {
                    navigateNext();
                }
            } else {
                navigateNext();
            }
        }
    }

    public void proceedIfPending() {
        // Only an ad click sets pendingNavigate, so before one this does nothing.
        if (pendingNavigate) {
            navigateNext();
        }
    }

    private void showAd(NativeAd ad) {
        // VIP users see no ad, and currentAd stays as it was.
        if (AccountManager.isVip()) {
            return;
        }

        if (currentAd != null) {
            // The previous ad stops tracking its views before another takes the screen.
            currentAd.unregisterView();
        }

        if (ad instanceof AdmobNativeAd) {
            // Clears the built-in ad layout and any earlier network ad, then attaches the AdMob
            // layout into the saved slot.
            removeAdViews();
            ((AdmobNativeAd) ad).attachTo(rootLayout, R.layout.layout_admob_splash, adLayoutParams);
            ad.setAdListener(new SimpleAdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    ad.setAdListener(null);
                    // On close the listener is dropped first so the reload starts without it.
                    ad.load();
                }

                @Override
                public void onClick() {
                    super.onClick();
                    // A click stops the countdown and hides the ring; navigation then waits for
                    // onResume or proceedIfPending.
                    handler.removeMessages(1001);
                    circularProgressBar.setVisibility(View.INVISIBLE);
                    adClicked = true;
                    canNavigateOnResume = true;
                    pendingNavigate = true;
                }
            });
            currentAd = ad;
            // Cleared so only a click on this ad counts in onResume.
            adClicked = false;
            return;
        }

        if (ad instanceof FacebookNativeAd) {
            removeAdViews();
            ((FacebookNativeAd) ad).attachTo(rootLayout, R.layout.layout_fb_splash, adLayoutParams);
            ad.setAdListener(new SimpleAdListener() {
                @Override
                public void onClick() {
                    super.onClick();
                    // Lets onResume recognise a return from this ad within 3000 ms.
                    fbAdClickTime = System.currentTimeMillis();
                    handler.removeMessages(1001);
                    circularProgressBar.setVisibility(View.INVISIBLE);

                    adClicked = true;
                    canNavigateOnResume = true;
                    pendingNavigate = true;
                    // Unlike the AdMob case, the Facebook ad drops its listener and reloads right
                    // on click.
                    ad.setAdListener(null);
                    ad.load();
                }
            });
            currentAd = ad;
            adClicked = false;
            return;
        }


        // The network ad branches remove adLayout through removeAdViews, so it is re-added with
        // its saved params before being filled.
        if (rootLayout.indexOfChild(adLayout) == -1) {
            removeAdViews();
            rootLayout.addView(adLayout, adLayoutParams);
        }

        if (activity.getResources().getBoolean(R.bool.is_right_to_left)) {
            adBadgeView.setImageResource(R.drawable.ic_ad_badge_rtl);
        } else {
            adBadgeView.setImageResource(R.drawable.ic_ad_badge);
        }

        // The tag marks that the fade-in has run, so later ads replace the content without fading
        // again.
        if (adLayout.getTag() == null) {
            adLayout.setTag(0);
            ObjectAnimator animator = ObjectAnimator.ofFloat(adLayout, View.ALPHA, 0, 1);
            animator.setDuration(200);
            animator.start();
        }

        adLayout.setVisibility(View.VISIBLE);
        adPicLayout.setVisibility(View.VISIBLE);
        progressForwarding.setVisibility(View.GONE);
        actionView.setVisibility(View.VISIBLE);
        appNameView.setText(ad.title);
        // A description hides the rating and the reverse; INVISIBLE keeps the hidden view's space,
        // so the layout does not shift between ads.
        if (!TextUtils.isEmpty(ad.description)) {
            appDescView.setText(ad.description);
            appDescView.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.INVISIBLE);
        } else {
            ratingBar.setRating(ad.rating);
            ratingBar.setVisibility(View.VISIBLE);
            appDescView.setVisibility(View.INVISIBLE);
        }

        if (ad instanceof HouseNativeAd) {
            // House ads that ask for it show a fixed "View" label instead of their call to action.
            if (((HouseNativeAd) ad).useViewAction()) {
                actionView.setText("View");
            } else {
                actionView.setText(ad.callToAction);
            }
        } else {
            actionView.setText(ad.callToAction);
        }

        // A ready, non-recycled bitmap is used directly. Otherwise a placeholder shows, and with
        // an icon URL a listener later swaps in the bitmap only if this ad is still currentAd.
        if (ad.iconBitmap != null && !ad.iconBitmap.isRecycled()) {
            adIconView.setImageBitmap(ad.iconBitmap);
        } else {
            if (TextUtils.isEmpty(ad.iconUrl)) {
                adIconView.setImageResource(R.drawable.ad_load_icon);
            } else {
                adIconView.setImageResource(R.drawable.native_ad_load_icon);
                ad.setIconLoadListener(new IconLoadListener() {
                    @Override
                    public void onIconLoaded(NativeAd loadedAd, Bitmap bitmap) {
                        if (currentAd != null && currentAd == loadedAd) {
                            adIconView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }

        // Same rule as the icon, with a default image when there is no URL.
        if (ad.imageBitmap != null && !ad.imageBitmap.isRecycled()) {
            adImageView.setImageBitmap(ad.imageBitmap);
        } else {
            if (TextUtils.isEmpty(ad.imageUrl)) {
                adImageView.setImageResource(R.drawable.native_ad_default_image);
            } else {
                adImageView.setImageResource(R.drawable.native_ad_load_image);
                ad.setImageLoadListener(new ImageLoadListener() {
                    @Override
                    public void onImageLoaded(NativeAd loadedAd, Bitmap bitmap) {
                        if (currentAd != null && currentAd == loadedAd) {
                            adImageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }

        ad.registerView(adLayout);
        // Cleared so only a click on this ad counts in onResume.
        adClicked = false;
        ad.setAdListener(new SimpleAdListener() {
            @Override
            public void onClick() {
                super.onClick();
                adClicked = true;
                canNavigateOnResume = true;

                // On click the ad releases its views, the action label gives way to a forwarding
                // spinner and the ad reloads. The countdown then stops, and navigation waits for
                // onResume or proceedIfPending.
                ad.unregisterView();
                actionView.setVisibility(View.GONE);
                progressForwarding.setVisibility(View.VISIBLE);
                ad.setAdListener(null);
                ad.load();
                handler.removeMessages(1001);
                circularProgressBar.setVisibility(View.INVISIBLE);
                pendingNavigate = true;
            }
        });

        currentAd = ad;
    }

    @Override
    public void onClick(View v) {
        // Both the skip icon and the progress ring cut the remaining countdown short.
        switch (v.getId()) {
            case R.id.cancelImageView:
            case R.id.circularProgressbar:
                handler.removeMessages(1001);
                navigateNext();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Pending ad and countdown messages and all listeners are cleared, so neither can reach
        // this destroyed fragment.
        handler.removeCallbacksAndMessages(null);
        if (currentAd != null) {
            currentAd.unregisterView();
            currentAd.setIconLoadListener(null);
            currentAd.setImageLoadListener(null);
            currentAd.setAdListener(null);
        }

        // The splash placement is released in AdLoader as the fragment ends.
        AdLoader.release("splash");
        super.onDestroy();
    }

    private void requestAppLaunchAd() {
        // VIP users get no new request.
        if (AccountManager.isVip()) {
            return;
        }

        // Uses the splash placement and the same app_launch trigger as loadAd, without setting ad
        // types.
        AdLoader.Builder builder = new AdLoader.Builder(activity);
        builder.setPlacements(new String[]{"splash"});
        builder.setTrigger("app_launch");
        builder.build().load();
    }
}
