/*
 * Plays a hare animation on this view, then hands over to a still image shown in a second
 * ImageView. playHareAnimation fades out a given view and runs the animation in one of two ways:
 * with system animations off it steps through thirteen frame drawables itself every 55 ms;
 * otherwise it loads an AnimationDrawable for the layout direction and starts it. updateHareState
 * picks the still image from VPN connection state and layout direction, then stops whichever
 * animation is running and hides this view, either at once or after a 250 ms cross-fade.
 * frameIndex, hareFrames and frameRunnable are shared between the two methods.
 */
package com.zentetro.vpnsecurity.privacy.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import co.mellevel.lib.VpnAgent;

import com.zentetro.vpnsecurity.privacy.util.AppHelper;
import com.vpn.hub.R;

public class HareImageView extends AppCompatImageView {
    /**
     * Index into hareFrames of the frame now shown; each manual start resets it to 0.
     */
    private int frameIndex = 0;
    /**
     * Stays null until the manual path in playHareAnimation fills it, and frameRunnable is only
     * posted after that.
     */
    private int[] hareFrames;

    /**
     * Loops with no end: each run shows the next frame and reposts itself 55 ms later, wrapping
     * after the last of the 13 frames (index 12 goes to 0). It only stops when updateHareState
     * removes it.
     */
    private Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            frameIndex = (frameIndex + 1) % hareFrames.length;
            // A failing frame load is swallowed so that the loop still reposts.
            try {
                setBackgroundResource(hareFrames[frameIndex]);
            } catch (Exception ignored) {
            }
            postDelayed(this, 55);
        }
    };

    public HareImageView(Context context) {
        super(context);
    }

    public HareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void playHareAnimation(final ImageView congratulationView) {
        // The view passed in fades out over 250 ms, is then hidden, and gets its alpha set back to
        // 1 so it is opaque the next time it is shown.
        congratulationView.animate().alpha(0).setDuration(250);
        congratulationView.postDelayed(new Runnable() {
            @Override
            public void run() {
                congratulationView.setVisibility(View.INVISIBLE);
                congratulationView.setAlpha(1f);
            }
        }, 250);

        // This view starts fully transparent; each branch below makes it visible.
        setAlpha(0);
        setVisibility(View.VISIBLE);
        if (AppHelper.areAnimationsDisabled(getContext())) {
            // Step through the frames manually instead of using an AnimationDrawable
            if (hareFrames == null) {
                hareFrames = new int[]{
                        R.drawable.ic_hare1,
                        R.drawable.ic_hare2,
                        R.drawable.ic_hare3,
                        R.drawable.ic_hare4,
                        R.drawable.ic_hare5,
                        R.drawable.ic_hare6,
                        R.drawable.ic_hare7,
                        R.drawable.ic_hare8,
                        R.drawable.ic_hare9,
                        R.drawable.ic_hare10,
                        R.drawable.ic_hare11,
                        R.drawable.ic_hare12,
                        R.drawable.ic_hare13
                };
            }
            // Restarting resets to frame 0 and keeps a single pending frame step.
            frameIndex = 0;
            // Manual stepping shows the first frame at full alpha right away, with no fade-in.
            setAlpha(1);
            setBackgroundResource(hareFrames[frameIndex]);
            removeCallbacks(frameRunnable);
            postDelayed(frameRunnable, 55);
        } else {
            // A resource boolean selects the mirrored animation for right-to-left layouts.
            boolean isRtl = getContext().getResources().getBoolean(R.bool.is_right_to_left);
            if (isRtl) {
                setBackgroundResource(R.drawable.hare_connect_rtl);
            } else {
                setBackgroundResource(R.drawable.hare_connect);
            }
            // The cast expects the chosen background to be an AnimationDrawable; the view fades in
            // over 250 ms while the frames play.
            animate().alpha(1).setDuration(250);
            ((AnimationDrawable) getBackground()).start();
        }
    }

    /**
     * The static image depends on VPN state and layout direction; with crossFade the two views
     * cross-fade over 250 ms instead of switching at once.
     */
    public void updateHareState(final ImageView targetHare, boolean crossFade) {
        targetHare.setVisibility(View.VISIBLE);
        boolean isRtl = getContext().getResources().getBoolean(R.bool.is_right_to_left);
        // Connected shows the connected image; any other state shows the connect image, mirrored
        // for right-to-left in both cases.
        if (VpnAgent.getInstance(getContext()).isConnected()) {
            if (isRtl) {
                targetHare.setImageResource(R.drawable.ic_hare_connected_rtl);
            } else {
                targetHare.setImageResource(R.drawable.ic_hare_connected);
            }
        } else {
            if (isRtl) {
                targetHare.setImageResource(R.drawable.ic_hare_connect_rtl);
            } else {
                targetHare.setImageResource(R.drawable.ic_hare_connect);
            }
        }

        if (crossFade) {
            // The target fades in while this view fades out over the same 250 ms; the delayed task
            // stops the animation only once the fade has ended.
            targetHare.setAlpha(0f);
            targetHare.animate().alpha(1).setDuration(250);
            animate().alpha(0).setDuration(250);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Drawable background = getBackground();
                        if (background instanceof AnimationDrawable) {
                            ((AnimationDrawable) background).stop();
                        }
                        HareImageView.this.removeCallbacks(frameRunnable);
                    } catch (Exception ignored) {
                    }
                    setVisibility(View.INVISIBLE);
                    // Clearing the background drops the animation drawable, and alpha goes back to
                    // 1 after the fade-out.
                    setBackgroundResource(0);
                    setAlpha(1);
                }
            }, 250);

        } else {
            // Without a cross-fade the target shows at full alpha and this view is stopped and
            // hidden immediately.
            targetHare.setAlpha(1f);
            try {
                Drawable background = getBackground();
                if (background instanceof AnimationDrawable) {
                    ((AnimationDrawable) background).stop();
                }
                HareImageView.this.removeCallbacks(frameRunnable);
            } catch (Exception ignored) {
            }
            setVisibility(View.INVISIBLE);
            setBackgroundResource(0);
        }
    }
}
