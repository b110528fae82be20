// Stand-in for com.github.florent37.viewanimator.AnimationListener of ViewAnimator 1.1.x (not
// served here): the callback types of AnimationBuilder.
package com.github.florent37.viewanimator;

public interface AnimationListener {

    /** Called when a step starts to play. */
    interface Start {
        void onStart();
    }
}
