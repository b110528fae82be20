package com.zentetro.vpnsecurity.privacy.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Shows the star when its slide begins, then hands it to the pop step.
 */
class StarEntryListener extends AnimatorListenerAdapter {
    final StarEntryRunnable entryRunnable;

    StarEntryListener(StarEntryRunnable entryRunnable) {
        this.entryRunnable = entryRunnable;
    }

    /**
     * The star becomes visible only now, so it never shows in place before it slides in.
     */
    @Override
    public void onAnimationStart(Animator animation) {
        // Make the ImageView visible at the start of the animation
        entryRunnable.starView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // After the first animation ends, start the second animation with a delay
        entryRunnable.fragment.handler.postDelayed(new StarScaleRunnable(this), 300);
    }
}
