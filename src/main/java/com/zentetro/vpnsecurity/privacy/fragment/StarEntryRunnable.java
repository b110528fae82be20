/*
 * Slides one star into place and chains its pop. When run, it builds the fragment's slide-in
 * animator for starView, and its StarEntryListener shows the star at start and posts
 * StarScaleRunnable.
 */
package com.zentetro.vpnsecurity.privacy.fragment;

import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

class StarEntryRunnable implements Runnable {
    final RatingFragment fragment;
    final ImageView starView;

    StarEntryRunnable(RatingFragment fragment, ImageView star) {
        this.fragment = fragment;
        this.starView = star;
    }

    @Override
    public void run() {
        fragment.entryAnimator = fragment.createSlideInAnimation(starView);
        fragment.entryAnimator.setInterpolator(new DecelerateInterpolator());
        fragment.entryAnimator.addListener(new StarEntryListener(this));
        fragment.entryAnimator.start();
    }
}
