/*
 * Shows a five-star rating card and plays its animations. onViewCreated binds the views and posts
 * a staggered entry for each star through StarEntryRunnable, StarEntryListener and
 * StarScaleRunnable. Those helpers call back into this class's package-private handler, animator
 * fields and factory methods. After a star's pop ends, addRestartListener resets the stars and
 * starts the looping hint on loopView and dotView, which resetRunnable reposts every 2100 ms on
 * the shared handler. Any click goes through onRatingSelected or the cancel branch, which stop
 * that loop and remove the fragment with dismissRating.
 */
package com.zentetro.vpnsecurity.privacy.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import co.mellevel.lib.prefs.LibPrefs;
import co.mellevel.lib.stat.StatTracker;
import co.mellevel.lib.stat.config.RemoteConfigStore;
import co.mellevel.lib.stat.util.CountryUtils;

import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.zentetro.vpnsecurity.privacy.util.AppPrefs;
import com.zentetro.vpnsecurity.privacy.util.GuideHelper;
import com.zentetro.vpnsecurity.privacy.util.ToastUtils;

import com.vpn.hub.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RatingFragment extends Fragment {
    /**
     * Host captured in onCreate; used as the Context for resources, prefs, toasts and tracking,
     * and cast to FragmentActivity in dismissRating.
     */
    private Context activity;
    private ImageView[] starViews;
    private ImageView loopView;
    private ImageView dotView;
    private AnimatorSet animatorSet;
    private View rootView;
    /**
     * Shared by this fragment and the star runnables for every delayed step; removing
     * resetRunnable from it is what stops the hint loop.
     */
    Handler handler = new Handler();
    /**
     * Length in ms of both the star slide-in and the star pop animation.
     */
    private long animDuration = 500L;
    /**
     * Zero means not yet measured; createSlideInAnimation fills it on first use and reuses it for
     * the remaining stars.
     */
    private float slideDistance = 0;
    private boolean isLastStar; // Used to add a listener to the last ImageView

    /**
     * One pass of the hint loop: puts both hint views back at their start state, replays
     * animatorSet and schedules itself again, so it repeats until its callbacks are removed.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // Scale 0 and no offset match the first frame of createLoopAnimation, so each replay
            // starts from the same pose instead of the last frame.
            loopView.setTranslationX(0);
            loopView.setTranslationY(0);
            loopView.setAlpha(1);
            loopView.setScaleX(0);
            loopView.setScaleY(0);

            dotView.setTranslationX(0);
            dotView.setTranslationY(0);
            dotView.setAlpha(1);
            dotView.setScaleX(0);
            dotView.setScaleY(0);

            // The set's longest animators end at 800 + 1200 = 2000 ms, so reposting at 2100 ms
            // leaves a 100 ms pause before the next reset. If animatorSet or the views are null,
            // the catch stops the loop and removes the fragment instead.
            try {
                animatorSet.cancel();
                animatorSet.start();
                //loop and reset
                handler.removeCallbacks(resetRunnable);
                handler.postDelayed(resetRunnable, 2100L);
            } catch (NullPointerException e) {
                //界面销毁后，可以直接return 然后释放
                handler.removeCallbacks(resetRunnable);
                dismissRating();
            }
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
        // When an earlier view was kept, the same rootView is returned and the hint loop restarts
        // right away; onViewCreated then runs again for it, rebinding listeners and replaying the
        // star entry.
        if (rootView != null) {
            if (animatorSet == null) {
                animatorSet = createLoopAnimation();
            }
            loopView.setVisibility(View.VISIBLE);
            dotView.setVisibility(View.VISIBLE);
            //loop and reset
            animatorSet.cancel();
            animatorSet.start();
            handler.removeCallbacks(resetRunnable);
            handler.postDelayed(resetRunnable, 2100L);
            return rootView;
        }
        // First creation: a fresh layout is inflated, and onViewCreated stores it in rootView.
        return inflater.inflate(R.layout.fragment_rating, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the loop and its pending reset while the view is detached; onCreateView restarts
        // both. Hiding both hint views keeps a half-finished frame from showing if rootView is
        // returned again.
        if(animatorSet!=null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        handler.removeCallbacks(resetRunnable);
        loopView.setVisibility(View.INVISIBLE);
        dotView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView must be set here, before setRateTexts, which looks its text views up through
        // it.
        rootView = view;

        dotView = view.findViewById(R.id.dotImageView);
        loopView  = view.findViewById(R.id.loopImageView);
        loopView.setOnClickListener(clickListener);
        View cancelImageView = view.findViewById(R.id.cancelImageView);
        cancelImageView.setOnClickListener(clickListener);

        // Gather Stars and set a Click Listener
        starViews = new ImageView[5];

        starViews[0] = view.findViewById(R.id.imageViewStar1);
        starViews[1] = view.findViewById(R.id.imageViewStar2);
        starViews[2] = view.findViewById(R.id.imageViewStar3);
        starViews[3] = view.findViewById(R.id.imageViewStar4);
        starViews[4] = view.findViewById(R.id.imageViewStar5);
        setRateTexts();

        // Star i is posted at 200 + 50·i ms, so the five stars start sliding at 200, 250, 300, 350
        // and 400 ms.
        long delay = 200L;
        for (int i = 0; i< starViews.length; i++) {
            starViews[i].setOnClickListener(clickListener);
            ImageView star = starViews[i];
            isLastStar = i==4;
            handler.postDelayed(new StarEntryRunnable(this, star), delay);
            delay = delay + 50L;
        }

        // track
        Map<String, String> map = new HashMap<>();
        // The show event carries the country and, when the arguments hold a non-empty "source",
        // that source too.
        map.put("country", CountryUtils.getCountry(activity));
        Bundle data = getArguments();
        if (data != null) {
            String source = data.getString("source");
            if (!TextUtils.isEmpty(source)) {
                map.put("source", source);
            }
        }
        StatTracker.logEvent(activity, "rate_show_main", map);
    }

    private void setRateTexts(){
        // Title and description come from the remote "rate_text_config" object; a missing object
        // or empty field leaves the layout's own text in place.
        JSONObject textConfig = RemoteConfigStore.getConfig("rate_text_config");
        if (textConfig != null) {
            //标题
            String title = textConfig.optString("rate_title");
            //描述
            String desc = textConfig.optString("description");

            if (!TextUtils.isEmpty(title)) {
                TextView tvTitle = rootView.findViewById(R.id.tv_rate);
                tvTitle.setText(title);
            }
            if (!TextUtils.isEmpty(desc)) {
                TextView tv = rootView.findViewById(R.id.tv_rating_desc);
                tv.setText(desc);
            }
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Star ids map to ratings 1 to 5; every path ends in onRatingSelected except cancel.
            if (id == R.id.imageViewStar1){// If star one was clicked and so on
                onRatingSelected(1);
            }else if (id == R.id.imageViewStar2) {
                onRatingSelected(2);
            }else if (id == R.id.imageViewStar3) {
                onRatingSelected(3);
            }else if (id == R.id.imageViewStar4) {
                onRatingSelected(4);
            }else if (id == R.id.imageViewStar5) {
                onRatingSelected(5);
            }else if (id == R.id.loopImageView) {
                // Tapping the hint view counts as a five-star rating.
                onRatingSelected(5);
            }else if (id == R.id.cancelImageView) {
                dismissRating();
                // Cancelling removes the card, then records the cancel flag in AppPrefs.
                AppPrefs.setCancelRateCard(activity, true);
            }
        }
    };;

    private void dismissRating() {
        if (activity instanceof FragmentActivity) {
            // With a FragmentActivity host, the fragment to remove is looked up by the "rating"
            // tag, so nothing is removed if it was added under another tag.
            Fragment rating = ((FragmentActivity)activity).getSupportFragmentManager().findFragmentByTag("rating");
            if (rating != null) {
                FragmentTransaction ft = ((FragmentActivity)activity).getSupportFragmentManager().beginTransaction();
                ft.remove(rating);
                // commitAllowingStateLoss lets the removal go through even after the host has
                // saved its state, and the pending transaction is then executed at once rather
                // than later.
                ft.commitAllowingStateLoss();

                ((FragmentActivity)activity).getSupportFragmentManager().executePendingTransactions();
            }
        } else {
            // Fallback when the host is not a FragmentActivity: this fragment removes itself
            // through its own manager, if it has one.
            if (getFragmentManager() != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(this);
                ft.commitAllowingStateLoss();
                getFragmentManager().executePendingTransactions();
            }
        }

    }

    // Animators for one ImageView
    Animator entryAnimator;
    /**
     * entryAnimator and scaleAnimator are overwritten by each star's runnable, so each holds only
     * the most recently created animator.
     */
    Animator scaleAnimator;

    // The actual animation.
    AnimatorSet createPopAnimation(View target){
        // Scale overshoots from 0 to 1.3 and settles at 1 within animDuration, giving the pop.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, "scaleX", 0f, 1.3f, 1f).setDuration(this.animDuration);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, "scaleY", 0f, 1.3f, 1f).setDuration(this.animDuration);

        AnimatorSet popSet = new AnimatorSet();
        popSet.playTogether(scaleX, scaleY);

        return popSet;
    }

    private AnimatorSet createLoopAnimation(){
        // 24 dp in pixels; at density 2.0 this is 48 px, the start offset of both hint views.
        float dis = 24 * activity.getResources().getDisplayMetrics().density;
        // In right-to-left layouts the horizontal start offset is negated, so the views enter from
        // the other side.
        boolean isRtl = activity.getResources().getBoolean(R.bool.is_right_to_left);

        // Phase one, 0–200 ms: loopView grows from 0 to full size while it also travels from the
        // offset to its place over 800 ms.
        ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(loopView, View.SCALE_X, 0, 0.2f, 0.4f,0.6f,0.8f,1);
        ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(loopView, View.SCALE_Y, 0, 0.2f, 0.4f,0.6f,0.8f,1);
        scaleX1.setDuration(200);
        scaleY1.setDuration(200);

        // Phase two, 800–2000 ms: opacity flickers between 1 and 0.8 alongside the scale pulse
        // below.
        ObjectAnimator alpha1 = ObjectAnimator.ofFloat(loopView, View.ALPHA, 1, 0.8f,1,0.8f,1,0.8f);
        alpha1.setDuration(1200);
        alpha1.setStartDelay(800);

        ObjectAnimator traX1;
        if (isRtl) {
            traX1 = ObjectAnimator.ofFloat(loopView, View.TRANSLATION_X, -dis, -dis*0.8f,-dis*0.6f,-dis*0.4f,-dis*0.2f, 0);
        } else {
            traX1 = ObjectAnimator.ofFloat(loopView, View.TRANSLATION_X, dis, dis*0.8f,dis*0.6f,dis*0.4f,dis*0.2f, 0);
        }
        // Vertical offset is always positive, so in both directions the views rise from below into
        // place.
        ObjectAnimator traY1 = ObjectAnimator.ofFloat(loopView, View.TRANSLATION_Y, dis, dis*0.8f,dis*0.6f,dis*0.4f,dis*0.2f, 0);
        traX1.setDuration(800);
        traY1.setDuration(800);

        ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(loopView, View.SCALE_X, 1.1f, 1,0.9f,1,1.1f,1);
        ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(loopView, View.SCALE_Y, 1.1f, 1,0.9f,1,1.1f,1);
        scaleX2.setStartDelay(800);
        scaleX2.setDuration(1200);
        scaleY2.setStartDelay(800);
        scaleY2.setDuration(1200);

        ObjectAnimator scaleX3 = ObjectAnimator.ofFloat(dotView, View.SCALE_X, 0, 0.2f, 0.4f,0.6f,0.8f,1);
        ObjectAnimator scaleY3 = ObjectAnimator.ofFloat(dotView, View.SCALE_Y, 0, 0.2f, 0.4f,0.6f,0.8f,1);
        scaleX3.setDuration(200);
        scaleY3.setDuration(200);

        ObjectAnimator alpha3 = ObjectAnimator.ofFloat(dotView, View.ALPHA, 1, 0.8f,1,0.8f,1,0.8f);
        alpha3.setDuration(1200);
        alpha3.setStartDelay(800);

        ObjectAnimator traX3;
        if (isRtl) {
            traX3 = ObjectAnimator.ofFloat(dotView, View.TRANSLATION_X, -dis, -dis*0.8f,-dis*0.6f,-dis*0.4f,-dis*0.2f, 0);
        } else {
            traX3 = ObjectAnimator.ofFloat(dotView, View.TRANSLATION_X, dis, dis*0.8f,dis*0.6f,dis*0.4f,dis*0.2f, 0);
        }
        ObjectAnimator traY3 = ObjectAnimator.ofFloat(dotView, View.TRANSLATION_Y, dis, dis*0.8f,dis*0.6f,dis*0.4f,dis*0.2f, 0);
        traX3.setDuration(800);
        traY3.setDuration(800);

        // dotView pulses in the opposite phase to loopView (0.9 then 1.1 against 1.1 then 0.9)
        // over the same 800–2000 ms window.
        ObjectAnimator scaleX4 = ObjectAnimator.ofFloat(dotView, View.SCALE_X, 0.9f, 1,1.1f,1,0.9f,1);
        ObjectAnimator scaleY4 = ObjectAnimator.ofFloat(dotView, View.SCALE_Y, 0.9f, 1,1.1f,1,0.9f,1);
        scaleX4.setStartDelay(800);
        scaleX4.setDuration(1200);
        scaleY4.setStartDelay(800);
        scaleY4.setDuration(1200);

        AnimatorSet animatorSet = new AnimatorSet();
        // All fourteen animators start together; start delays alone sequence them into the 2000 ms
        // pass.
        animatorSet.playTogether(scaleX1, scaleY1, alpha1, traX1, traY1, scaleX2, scaleY2,
                scaleX3, scaleY3, alpha3, traX3, traY3, scaleX4, scaleY4);
        return animatorSet;
    }

    Animator createSlideInAnimation(View target) {
        // Measured once from the screen width; at 1080 px wide each star starts 864 px to the
        // right.
        if (slideDistance == 0) {
            // Calculate the slide distance based on the screen width
            int displayWidth = activity.getResources().getDisplayMetrics().widthPixels;
            slideDistance = displayWidth * 0.8f; // 80% of the screen width
        }

        // Slide in from the right
        ObjectAnimator slideInAnimation = ObjectAnimator.ofFloat(
                target,
                "translationX",
                slideDistance, // Start position: shifted right by slideDistance
                0                // End position: normal position
        ).setDuration(animDuration);

        // Add an interpolator to make the animation smoother
        slideInAnimation.setInterpolator(new DecelerateInterpolator());

        return slideInAnimation;
    }

    /**
     * When isLastStar is set, hooks the given animator's end: 500 ms later all five stars go back
     * to ic_start_0, and 500 ms after that the hint views appear and the hint loop starts, as in
     * onCreateView.
     */
    void addRestartListener(Animator animator) {
        if (isLastStar) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            starViews[0].setImageResource(R.drawable.ic_start_0); // Reset back to off state
                            starViews[1].setImageResource(R.drawable.ic_start_0); //
                            starViews[2].setImageResource(R.drawable.ic_start_0); //
                            starViews[3].setImageResource(R.drawable.ic_start_0); //
                            starViews[4].setImageResource(R.drawable.ic_start_0); //

                            // Posted on loopView rather than the handler, so removing callbacks
                            // from the handler does not cancel this second step.
                            loopView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (animatorSet == null) {
                                        animatorSet = createLoopAnimation();
                                    }
                                    loopView.setVisibility(View.VISIBLE);
                                    dotView.setVisibility(View.VISIBLE);
                                    //loop and reset
                                    animatorSet.cancel();
                                    animatorSet.start();
                                    handler.removeCallbacks(resetRunnable);
                                    handler.postDelayed(resetRunnable, 2100L);
                                }
                            }, 500L);

                        }
                    }, 500L);
                }
            });
        }
    }

    /**
     * Runs 300 ms after a qualifying rating: stops and hides the hint, removes the card, opens
     * this app's store page, then updates the prefs.
     */
    private void finishRating(int starNumber) {
        if(animatorSet!=null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        loopView.setVisibility(View.INVISIBLE);
        dotView.setVisibility(View.INVISIBLE);
        handler.removeCallbacks(resetRunnable);
        dismissRating();
        // open app in store after rating.
        AppHelper.openInStore(activity, activity.getPackageName());
        // The same GuideHelper check as in onRatingSelected decides whether AppPrefs records the
        // rating.
        if (GuideHelper.shouldShowByStars(activity, starNumber)) {
            AppPrefs.setRatingClient(activity);
        }
        // Cleared on every finished rating, whatever the stars.
        LibPrefs.setRateFlag(activity, false);
    }

    // Handles the clicking on the Stars
    private void onRatingSelected(int rating){
        // The click event carries the star count, the country and any non-empty "source" argument.
        Map<String, String> map = new HashMap<>();
        map.put("rate_star", String.valueOf(rating));
        map.put("country", CountryUtils.getCountry(activity));
        Bundle data = getArguments();
        if (data != null) {
            String source = data.getString("source");
            if (!TextUtils.isEmpty(source)) {
                map.put("source", source);
            }
        }
        StatTracker.logEvent(activity, "rate_click_rate_main", map);

        // The hint loop is stopped on every rating before either branch runs.
        if(animatorSet!=null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        loopView.setVisibility(View.INVISIBLE);
        dotView.setVisibility(View.INVISIBLE);
        handler.removeCallbacks(resetRunnable);
        // GuideHelper decides from the star count whether the stars light up and the store opens,
        // or the card just closes with a toast.
        if (GuideHelper.shouldShowByStars(activity, rating)) {
            // Light up stars
            for (int i = 0; i < starViews.length; i++){
                // For rating 3, indexes 0–2 get ic_start_1 and indexes 3–4 get ic_start_2.
                starViews[i].setImageResource(rating > i ? R.drawable.ic_start_1 : R.drawable.ic_start_2);
            }
            // The 300 ms delay lets the lit stars show before the card is removed and the store
            // opens.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishRating(rating);
                }
            }, 300L);
        } else {
            // This path records the cancel flag and never opens the store.
            AppPrefs.setCancelRateCard(activity, true);
            dismissRating();
            // not opening the store, show a toast instead
            ToastUtils.showToastResourceSafe(activity, R.string.toast_rate_successfully);
        }
    }
}
