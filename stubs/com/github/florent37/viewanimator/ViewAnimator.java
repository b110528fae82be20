// Stand-in for com.github.florent37.viewanimator.ViewAnimator of ViewAnimator 1.1.x (not served
// here): a small working replacement built on Android's property animators.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of steps. Each step (an AnimationBuilder) plays its animators on its views together;
 * thenAnimate adds a step that plays when the previous one ends. start() plays the chain from its
 * first step, once its first view is attached and laid out.
 */
public class ViewAnimator {
    private final List<AnimationBuilder> steps = new ArrayList<>();

    private ViewAnimator() {
    }

    public static AnimationBuilder animate(View... views) {
        return new ViewAnimator().addStep(views);
    }

    AnimationBuilder addStep(View... views) {
        AnimationBuilder step = new AnimationBuilder(this, views);
        steps.add(step);
        return step;
    }

    void start() {
        View[] firstViews = steps.get(0).getViews();
        if (firstViews.length == 0) {
            return;
        }
        // Posted so that sizes used by the slide animations are known.
        firstViews[0].post(new Runnable() {
            @Override
            public void run() {
                play(0);
            }
        });
    }

    private void play(final int index) {
        final AnimationBuilder step = steps.get(index);
        AnimatorSet set = step.createAnimatorSet();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (step.getStartListener() != null) {
                    step.getStartListener().onStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (index + 1 < steps.size()) {
                    play(index + 1);
                }
            }
        });
        set.start();
    }
}
