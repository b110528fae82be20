/*
 * Reveals its bitmap drawable from left to right as a wipe. prepareBitmap, called on construction
 * and after every setImageResource, takes the bitmap, sets full-height source and destination
 * rectangles with zero width, resets progress and hides the view. startSpread shows the view and
 * starts drawing. Each onDraw then widens the revealed part by 0.014 and schedules the next frame
 * after the delay until progress reaches 1. For example, 72 frames at 17 ms take about 1.2 s.
 */
package com.zentetro.vpnsecurity.privacy.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;

import com.zentetro.vpnsecurity.privacy.R;

public class SpreadImageView extends AppCompatImageView {

    private Bitmap bitmap;
    /**
     * Fraction of the bitmap width revealed, kept between 0 and 1.
     */
    private float progress = 0;
    private RectF bitmapRect;
    private Rect srcRect;

    private int delay = 17;

    /**
     * Until startSpread sets this, onDraw draws like a plain ImageView.
     */
    private boolean animating = false;

    public SpreadImageView(Context context) {
        this(context, null);
    }

    public SpreadImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpreadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.SpreadImageView);
        if (array.hasValue(R.styleable.SpreadImageView_spreadDelay)) {
            // spreadDelay overrides the frame delay in ms; 17 ms is about 60 fps.
            delay = array.getInteger(R.styleable.SpreadImageView_spreadDelay, 17);
        }
        array.recycle();

        prepareBitmap();
    }

    private void prepareBitmap() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        // Only a BitmapDrawable works here, because of this cast.
        bitmap = ((BitmapDrawable) d).getBitmap();

        bitmapRect = new RectF();
        bitmapRect.left = 0;
        bitmapRect.top = 0;
        bitmapRect.bottom = bitmap.getHeight();

        srcRect = new Rect();
        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.bottom = bitmap.getHeight();

        progress = 0f;

        // The view stays hidden until startSpread makes it visible.
        setVisibility(INVISIBLE);
    }

    public void startSpread() {
        animating = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The plain draw is used when there is no drawable or before startSpread.
        if (bitmap == null || !animating) {
            super.onDraw(canvas);
            return;
        }

        // Reveal a little more of the bitmap from the left on each frame
        progress = (progress + 0.014f) > 1 ? 1f : progress + 0.014f;
        // The source and destination right edges grow together, so the bitmap is drawn without
        // scaling. With a 400 px bitmap at progress 0.5, 200 px of columns are copied.
        bitmapRect.right = bitmap.getWidth() * progress;
        srcRect.right = (int) (bitmap.getWidth() * progress);
        canvas.drawBitmap(bitmap, srcRect, bitmapRect, null);
        // Once progress is 1 no further frame is scheduled, and later redraws keep showing the
        // whole bitmap.
        if (progress < 1) {
            postInvalidateDelayed(delay);
        }
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        super.setImageResource(resId);
        // A new image resets progress to 0 and hides the view again; the animating flag keeps its
        // earlier value.
        prepareBitmap();
    }
}
