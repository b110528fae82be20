/*
 * Runs a splash screen that picks one of three flows when it is built. Until the user taps start,
 * the first-launch flow animates in the logo, slogan, policy text and start button. A premium
 * user, as reported by the reflective billing check, sees a short rise-and-fade and then goes to
 * the main activity. Everyone else gets the ad flow: the logo and slogan shrink toward the top, a
 * native ad and a skip button fade in, and a countdown runs until skipping is allowed. The target
 * activities are named by XML attributes and loaded by class name. currTick holds the seconds left
 * and is shared by the timer, pause/resume and attribute parsing.
 */
package com.sollalor.splash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollalor.base.BaseFrameLayout;
import com.sollalor.mediation.adview.NativeAdView;
import com.sollalor.mediation.nativead.NativeAdListener;
import com.sollalor.mediation.nativead.NativeAdUnit;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.vpn.hub.R;

import java.lang.reflect.Method;

public class SplashView extends BaseFrameLayout {

    private TextView tvPolicy;
    private TextView tvSkipAdTimer;
    /**
     * The host context, cast in init; building this view with a non-Activity context throws
     * ClassCastException there.
     */
    private Activity activity;
    /**
     * Holds only the policy-acceptance flag key_accept_policy.
     */
    private SharedPreferences preference;
    // No initializer: init sets it from the base constructor, before initializers run.
    private boolean isSplashAds;

    private View viewStart;
    private View viewSlogan;
    private View viewSplashAds;
    private View viewBgAds;
    private View viewSkipAds;
    private ViewGroup splashNative;
    private TextView tvSkipAd;

    private TextView tvSlogan;
    private ImageView ivLogo;
    public SplashView(Context context) {
        super(context);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int onLayoutId() {
        return R.layout.appads_layout_splash;
    }

    @Override
    protected void init(AttributeSet attrs) {
        activity = (Activity) getContext();
        // Runs before initViews so the views of the ad panel exist when they are looked up.
        addSplashAdLayout();
        initViews();
        // Must follow initViews, because it writes tvSkipAdTimer and adds to splashNative, both of
        // which are found there.
        getFromAttributes(attrs);
        preference = activity.getSharedPreferences("splash_screen", Context.MODE_PRIVATE);
        // The timer is built here from currTick so it exists before any animation or resume tries
        // to start it; it is not started yet.
        initCountDownTimer();
        tvPolicy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPolicy();
            }
        });
        // Acceptance is checked before premium status, so a premium user still sees the
        // first-launch screen until they accept.
        if (!preference.getBoolean("key_accept_policy", false)) {
            initFirstTimeAnim();
        } else if (isPremium()) {
            initPremiumAnim();
        } else {
            initNormalAnim();
        }
    }
    /**
     * Set in onPause and cleared in onResume; while it is set, the ad fade-in does not start the
     * timer.
     */
    private boolean isActivityPause = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Only a resume after a pause restarts the countdown, from the remaining currTick, and only
        // once the ad flow has begun. On first display the timer starts when the ad fade-in ends.
        if (isActivityPause) {
            isActivityPause = false;
            // Cancels any running timer before a new one is built, so two timers never tick at
            // once.
            releaseTimer();
            if (isSplashAds) {
                // A CountDownTimer's length is fixed when it is built, so a new one is made from
                // currTick; for example, pausing at 2 of 3 restarts a 2-second count.
                initCountDownTimer();
                timer.start();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityPause = true;
        releaseTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only cancels the timer; the object remains, so resume or the fade-in can still refer to it.
     */
    private void releaseTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Fully qualified class names read from XML and loaded with Class.forName in openMain and
     * openPolicy.
     */
    private String mainClass;
    private String policyClass;
    /**
     * Seconds left on the skip countdown, defaulting to 3 from the attribute; the timer updates it
     * on each tick.
     */
    private int currTick;

    private void getFromAttributes(AttributeSet attrs) {
        // Without attrs, both class names stay null, currTick stays 0 (so the timer ends at once),
        // and no native ad view is added.
        if (attrs == null) return;
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.splashView, 0, 0);
        mainClass = a.getString(R.styleable.splashView_mainClass);
        policyClass = a.getString(R.styleable.splashView_policyClass);
        currTick = a.getInt(R.styleable.splashView_skipTime, 3);
        a.getString(R.styleable.splashView_splashTitle);
        a.recycle();

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.nativeView, 0, 0);
        typedArray.getBoolean(R.styleable.nativeView_testMode, false);
        typedArray.recycle();
        // The same attrs are given to NativeAdView, so the native ad settings are read from this
        // view's own XML tag.
        addNativeView(attrs);
        tvSkipAdTimer.setText(String.valueOf(currTick));

    }
    private void addNativeView(AttributeSet attrs) {
        final NativeAdView nativeAdView = new NativeAdView(getContext(), attrs);
        nativeAdView.loadNativeAd();
        nativeAdView.setNativeAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(NativeAdUnit unit, final View view) {
                // The loaded ad view is shown 1500 ms after the load callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nativeAdView.showAds(view);
                    }
                }, 1500);
            }

            @Override
            public void onAdFailedToLoad(NativeAdUnit unit, View view, String message, int errorCode) {

            }

            @Override
            public void onAdClicked(NativeAdUnit unit) {
                // Tapping the ad also leaves the splash: the main activity opens and this one
                // finishes.
                openMain();
            }

            @Override
            public void onAdImpression(NativeAdUnit unit) {

            }
        });
        splashNative.addView(nativeAdView);
    }

    private void addSplashAdLayout() {
        ViewGroup parent = findViewById(R.id.appads_view_splash_ad_container);
        // Inflating with a null parent means the root's XML layout params are ignored, and addView
        // uses the container's defaults.
        View adPanelView = LayoutInflater.from(getContext()).inflate(R.layout.appads_layout_splash_ads, null);
        parent.addView(adPanelView);
    }

    private void initViews() {
        tvPolicy = findViewById(R.id.appads_splash_tv_policy);
        tvSlogan = findViewById(R.id.appads_splash_tv_slogan);
        viewStart = findViewById(R.id.appads_splash_view_start);
        viewSlogan = findViewById(R.id.appads_splash_view_slogan);
        ivLogo = findViewById(R.id.appads_splash_iv_logo);
        viewSplashAds = findViewById(R.id.appads_view_ad_container);
        viewBgAds = findViewById(R.id.appads_view_bg_ad);
        viewSkipAds = findViewById(R.id.appads_btn_skip_ad);
        splashNative = findViewById(R.id.appads_native_splash);
        tvSkipAdTimer = findViewById(R.id.appads_view_skip_ad_timer);
        tvSkipAd = findViewById(R.id.appads_tv_skip_ads);
        // FROM_HTML_MODE_COMPACT exists only from API 24; older versions use the single-argument
        // form for the same text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvPolicy.setText(Html.fromHtml("By using the app, you agree to<br/>our <u>Term of services</u> and <u>Privacy policy</u>", Html.FROM_HTML_MODE_COMPACT));
        } else {
            tvPolicy.setText(Html.fromHtml("By using the app, you agree to<br/>our <u>Term of services</u> and <u>Privacy policy</u>"));
        }
    }


    private CountDownTimer timer;

    private void initCountDownTimer() {
        // The timer lasts currTick seconds and ticks each second; for example, currTick 3 gives
        // 3000 ms.
        timer = new CountDownTimer(currTick * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so a tick with 2400 ms left shows 2.
                tvSkipAdTimer.setText(String.valueOf((int) (millisUntilFinished / 1000)));
                // Saved so that a resume after a pause restarts from this value.
                currTick = (int) (millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                onFinishTimer();
            }
        };
    }

    /**
     * The skip button gets its click listener only here, so it does nothing until the count
     * reaches zero.
     */
    private void onFinishTimer() {
        tvSkipAdTimer.setVisibility(View.GONE);
        tvSkipAd.setVisibility(View.VISIBLE);
        viewSkipAds.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipAds();
            }
        });
    }

    /**
     * Nothing leaves the splash until start is tapped. The logo, slogan, policy text and start
     * button appear in turn over 1200, 1200, 700 and 700 ms.
     */
    private void initFirstTimeAnim() {
        viewStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved with apply, so the next launch skips this screen; the ad flow then starts
                // in place on this same view.
                preference.edit().putBoolean("key_accept_policy", true).apply();
                initNormalAnim();
                viewStart.setVisibility(GONE);
                tvPolicy.setVisibility(GONE);
            }
        });
        tvPolicy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openPolicy();
            }
        });
        // Each onStart makes its view visible as its animation begins, so views hidden beforehand
        // stay hidden until their turn.
        ViewAnimator.animate(ivLogo).slideTopIn().fadeIn().onStart(new AnimationListener.Start() {
            @Override
            public void onStart() {
                ivLogo.setVisibility(VISIBLE);
            }
        })
                .duration(1200).thenAnimate(viewSlogan).fadeIn().duration(1200).onStart(new AnimationListener.Start() {
            @Override
            public void onStart() {
                viewSlogan.setVisibility(VISIBLE);
            }
        })
                .thenAnimate(tvPolicy).duration(700).onStart(new AnimationListener.Start() {
            @Override
            public void onStart() {
                tvPolicy.setVisibility(VISIBLE);
            }
        }).slideBottomIn()
                .thenAnimate(viewStart).duration(700).onStart(new AnimationListener.Start() {
            @Override
            public void onStart() {
                viewStart.setVisibility(VISIBLE);
            }
        }).slideBottomIn().start();
    }

    private void initNormalAnim() {
        // Marks the ad flow, so onResume restarts the timer and openMain uses the custom
        // transition.
        isSplashAds = true;
        viewSplashAds.setVisibility(VISIBLE);
        ((TextView) findViewById(R.id.appads_splash_tv_slogan)).setTextColor(Color.parseColor("#bbffffff"));
        ((TextView) findViewById(R.id.appads_splash_tv_app_name)).setTextColor(Color.WHITE);
        // Posting after 1 s runs after layout, so getHeight returns the measured height and the
        // background slides up by exactly its own height.
        viewBgAds.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewAnimator.animate(viewBgAds).translationY(0, -viewBgAds.getHeight()).duration(1000).start();
            }
        }, 1000);
        ivLogo.setVisibility(VISIBLE);
        viewSlogan.setVisibility(VISIBLE);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // dp values converted to pixels. At density 2 the logo moves 180 px up; on a 1080 px wide
        // screen it moves 540 - 80 = 460 px left.
        int distanceLogoHeight = (int) (90 * metrics.density);
        int distanceNameHeight = (int) (181 * metrics.density);
        int distanceLogoWidth = metrics.widthPixels / 2 - (int) (40 * metrics.density);
        // With the same numbers, the name block moves 540 - 280 = 260 px left and 362 px up.
        int distanceNameWidth = metrics.widthPixels / 2 - (int) (140 * metrics.density);
        // Only the slogan text is hidden; its container still moves and scales with the app name.
        tvSlogan.setVisibility(View.INVISIBLE);
        ViewAnimator.animate(ivLogo).translationX(-distanceLogoWidth).translationY(-distanceLogoHeight)
                .scale(0.4f).duration(1000).startDelay(1000).start();
        ViewAnimator.animate(viewSlogan).translationX(-distanceNameWidth).translationY(-distanceNameHeight)
                .scale(0.75f).duration(1000).startDelay(1000).start();

        ObjectAnimator skipFadeIn = ObjectAnimator.ofFloat(viewSkipAds, View.ALPHA, 0f, 1f);
        skipFadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                viewSkipAds.setVisibility(VISIBLE);
            }
        });

        ObjectAnimator nativeFadeIn = ObjectAnimator.ofFloat(splashNative, View.ALPHA, 0f, 1f);
        nativeFadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                splashNative.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The countdown starts only once the ad has fully faded in, and not while paused;
                // in that case onResume starts it instead.
                if (timer != null && !isActivityPause) {
                    timer.start();
                }
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1000);
        // The skip button and ad fade in together from 2 s to 3 s, after the logo and slogan begin
        // moving at 1 s.
        animatorSet.setStartDelay(2000);
        animatorSet.playTogether(skipFadeIn, nativeFadeIn);
        animatorSet.start();

    }

    /**
     * No ad and no timer here; isSplashAds stays false, so openMain uses the default transition.
     */
    private void initPremiumAnim() {
        viewSplashAds.setVisibility(VISIBLE);
        viewBgAds.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewAnimator.animate(viewBgAds).translationY(0, -viewBgAds.getHeight()).duration(1000).start();
            }
        }, 1000);
        ivLogo.setVisibility(VISIBLE);
        viewSlogan.setVisibility(VISIBLE);
        // The offsets are set before the 1 s start delay, so the views do not jump when the
        // animation begins.
        viewSlogan.setTranslationY(300);
        ivLogo.setTranslationY(300);

        ObjectAnimator translateYLogo = ObjectAnimator.ofFloat(ivLogo, View.TRANSLATION_Y, 300, 0);
        ObjectAnimator translateYSlogan = ObjectAnimator.ofFloat(viewSlogan, View.TRANSLATION_Y, 300, 0);
        // Only this animator carries the end listener, but all three share one duration, so
        // openMain runs as the whole set ends.
        ObjectAnimator alphaSlogan = ObjectAnimator.ofFloat(viewSlogan, View.ALPHA, 1, 0);

        alphaSlogan.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                openMain();
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1000);
        animatorSet.setStartDelay(1000);
        animatorSet.playTogether(translateYLogo, translateYSlogan, alphaSlogan);
        animatorSet.start();
    }

    private void openPolicy() {
        try {
            // If policyClass is null or no such class exists, the exception is printed and nothing
            // opens.
            Class<?> aClass = Class.forName(policyClass);
            activity.startActivity(new Intent(activity, aClass));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openMain() {
        try {
            // If the launch fails, for example with no mainClass attribute, the activity still
            // finishes below.
            Class<?> aClass = Class.forName(mainClass);
            activity.startActivity(new Intent(getContext(), aClass));
        } catch (Exception e) {
            e.printStackTrace();
        }
        activity.finish();
        if (isSplashAds) {
            // Called after finish so it sets the exit animation; it is used only when the ad flow
            // ran.
            activity.overridePendingTransition(R.anim.appads_anim_activity_enter, R.anim.appads_anim_activity_exit);
        }
    }

    /**
     * Public entry point for skipping, with the same effect as clicking the ad.
     */
    public void onSkipAds() {
        openMain();
    }

    // Asks the billing helper through reflection; false when it is missing or fails.
    private boolean isPremium() {
        try {
            Class<?> billingHelperClass = Class.forName("com.billing.iap.IAPHelper");
            Method mIAPHelperInstanceFunc = billingHelperClass.getDeclaredMethod("getInstance");
            Object billingHelper = mIAPHelperInstanceFunc.invoke(new Class[]{});
            Method mHasAnySubscription = billingHelperClass.getDeclaredMethod("hasAnySubscription");
            return (boolean) mHasAnySubscription.invoke(billingHelper);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Uses the same API 24 split as the policy text in initViews.
     */
    public Spanned fromHtml(String data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(data, Html.FROM_HTML_MODE_COMPACT);
        } else {
            return Html.fromHtml(data);
        }
    }

}
