/*
 * Moves a ProgressBar toward a target value. When system animations are on, it uses the given
 * ObjectAnimator. When they are off, a CountDownTimer sets the progress by hand every 20 ms and
 * fires the animator's end listeners at the finish. One static timer is shared by all calls, so
 * starting a timer-driven run cancels the previous one. isAnimating and cancelAnimation check both
 * the animator and that timer.
 */
package com.zentetro.vpnsecurity.privacy.core;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.ProgressBar;

import com.zentetro.vpnsecurity.privacy.util.AppHelper;

import java.util.List;

public class ProgressAnimationHelper {
    /**
     * Non-null only while a timer-driven run is in progress; onFinish and cancelAnimation reset it
     * to null.
     */
    private static CountDownTimer animationTimer;

    public static boolean isAnimating(ObjectAnimator animator) {
        if (animator != null) {
            if (animator.isRunning()) return true;
            // The shared timer counts for any non-null animator passed in, not only the one that
            // started it.
            if (animationTimer != null) return true;
        }

        return false;
    }

    public static void animateProgress(Context context, final ObjectAnimator animator, int endValue) {
        if (AppHelper.areAnimationsDisabled(context)) {
            // The animator's target must be a ProgressBar or null; any other type makes this cast
            // throw ClassCastException.
            final ProgressBar progressBar = (ProgressBar) animator.getTarget();
            final long totalAnimationDuration = animator.getDuration();

            if (animationTimer != null) {
                animationTimer.cancel();
                animationTimer = null;
            }

            if (progressBar == null) return;

            final int startValue = progressBar.getProgress();
            final int diffValue = endValue - startValue;

            animationTimer = new CountDownTimer(totalAnimationDuration, 20) {
                @Override
                public void onTick(long millisUntilFinished) {
                    long passedTime = totalAnimationDuration - millisUntilFinished;
                    // Linear interpolation, e.g. start 20, end 80, duration 1000 ms: after 250 ms
                    // the value is 20 + 0.25 * 60 = 35.
                    int value = startValue + (int) (((float) passedTime / totalAnimationDuration) * diffValue);
                    progressBar.setProgress(value);
                }

                @Override
                public void onFinish() {
                    // The animator was never started on this path, so its end listeners are
                    // notified by hand.
                    List<Animator.AnimatorListener> animatorListeners = animator.getListeners();
                    if (animatorListeners != null && !animatorListeners.isEmpty()) {
                        for (Animator.AnimatorListener l : animatorListeners) {
                            l.onAnimationEnd(animator);
                        }
                    }
                    // Sets the exact target, because the last tick can stop short of it.
                    progressBar.setProgress(endValue);
                    animationTimer = null;
                }
            };
            animationTimer.start();
        } else {
            animator.start();
        }
    }

    public static void cancelAnimation(ObjectAnimator animator) {
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
        }

        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }
}
