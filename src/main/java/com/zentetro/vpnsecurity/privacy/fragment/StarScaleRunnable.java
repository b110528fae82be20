/*
 * Second step of a star's entry, posted 300 ms after the slide-in ends. It runs the fragment's pop
 * on the star, shows ic_start_1 and passes the animator to addRestartListener, which may start the
 * hint loop.
 */
package com.zentetro.vpnsecurity.privacy.fragment;

import com.vpn.hub.R;

class StarScaleRunnable implements Runnable {
    final StarEntryListener listener;

    StarScaleRunnable(StarEntryListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.entryRunnable.fragment.scaleAnimator = listener.entryRunnable.fragment.createPopAnimation(listener.entryRunnable.starView);
        listener.entryRunnable.fragment.scaleAnimator.start();

        listener.entryRunnable.starView.setImageResource(R.drawable.ic_start_1); // Once
        // animated, set the temporary lit ImageView
        listener.entryRunnable.fragment.addRestartListener(listener.entryRunnable.fragment.scaleAnimator);
    }
}
