// Stand-in for com.github.florent37.viewanimator.AnimationBuilder of ViewAnimator 1.1.x (not
// served here): one step of a ViewAnimator chain, built on Android's property animators.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The animations of one step, applied to each of its views and played together. They are made
 * when the step plays, so slides use the views' sizes at that time. Value lists work as in
 * ObjectAnimator: a single value animates from the current one.
 */
public class AnimationBuilder {
    /** Makes one animator for one view. */
    private interface AnimatorMaker {
        Animator make(View view);
    }

    private final ViewAnimator viewAnimator;
    private final View[] views;
    private final List<AnimatorMaker> makers = new ArrayList<>();
    private long duration = 300;
    private long startDelay;
    private AnimationListener.Start startListener;

    AnimationBuilder(ViewAnimator viewAnimator, View[] views) {
        this.viewAnimator = viewAnimator;
        this.views = views;
    }

    /** Slides down into place from one view height above it, fading in. */
    public AnimationBuilder slideTopIn() {
        makers.add(view -> ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -slideDistance(view), 0));
        return fadeIn();
    }

    /** Slides up into place from one view height below it, fading in. */
    public AnimationBuilder slideBottomIn() {
        makers.add(view -> ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, slideDistance(view), 0));
        return fadeIn();
    }

    public AnimationBuilder fadeIn() {
        makers.add(view -> ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f));
        return this;
    }

    /** Rocks the view around its centre, dying down to rest. */
    public AnimationBuilder swing() {
        makers.add(view -> ObjectAnimator.ofFloat(view, View.ROTATION, 0, 10, -10, 6, -6, 3, -3, 0));
        return this;
    }

    public AnimationBuilder translationX(final float... x) {
        makers.add(view -> ObjectAnimator.ofFloat(view, View.TRANSLATION_X, x));
        return this;
    }

    public AnimationBuilder translationY(final float... y) {
        makers.add(view -> ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, y));
        return this;
    }

    public AnimationBuilder scale(final float... scale) {
        makers.add(view -> ObjectAnimator.ofFloat(view, View.SCALE_X, scale));
        makers.add(view -> ObjectAnimator.ofFloat(view, View.SCALE_Y, scale));
        return this;
    }

    /** Adds a step that plays on these views after this one ends. */
    public AnimationBuilder thenAnimate(View... views) {
        return viewAnimator.addStep(views);
    }

    public AnimationBuilder duration(long duration) {
        this.duration = duration;
        return this;
    }

    public AnimationBuilder startDelay(long startDelay) {
        this.startDelay = startDelay;
        return this;
    }

    public AnimationBuilder onStart(AnimationListener.Start listener) {
        startListener = listener;
        return this;
    }

    /** Plays the whole chain from its first step. */
    public ViewAnimator start() {
        viewAnimator.start();
        return viewAnimator;
    }

    View[] getViews() {
        return views;
    }

    AnimationListener.Start getStartListener() {
        return startListener;
    }

    AnimatorSet createAnimatorSet() {
        List<Animator> animators = new ArrayList<>();
        for (View view : views) {
            for (AnimatorMaker maker : makers) {
                animators.add(maker.make(view));
            }
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(duration);
        set.setStartDelay(startDelay);
        return set;
    }

    /** The view's height, or 100 dp while it has none (not laid out or gone). */
    private static float slideDistance(View view) {
        return view.getHeight() > 0 ? view.getHeight() : 100 * view.getResources().getDisplayMetrics().density;
    }
}
