/*
 * Draws a large filled circle in the main blue colour whose top part shows as an arc across the
 * view. The centre sits horizontally in the middle of the screen, and the centre's y and the
 * radius are both arcHeight times arcRatio, so the circle's top edge touches the view's top. When
 * attached on a screen with a height-to-width ratio of at least 1.9, it switches to a fixed height
 * and a flatter ratio.
 */
package com.zentetro.vpnsecurity.privacy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.vpn.hub.R;

public class PartArcView extends View {

    private Paint arcPaint = new Paint();
    private int screenWidth;
    private float screenHeight;
    private int arcHeight;
    private float arcRatio = 2.4f;

    public PartArcView(Context context) {
        super(context);
        initView();
    }

    public PartArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PartArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(getResources().getColor(R.color.color_main_blue));

        // Full display size is read once here; the circle is placed by screen width, not by the
        // view's own width.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        arcHeight = getResources().getDimensionPixelSize(R.dimen.arc_height);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Taller screens get a fixed 320dp arc with a flatter curve
        float ratio = screenHeight / screenWidth;
        if (ratio < 1.9f) {
            return;
        }

        if (getLayoutParams() == null) {
            return;
        }

        // For example, at density 3 this is 960 px, giving a radius of 960 × 2.2 = 2112 px.
        arcHeight = (int) (320 * getResources().getDisplayMetrics().density);
        arcRatio = 2.2f;
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = arcHeight;
        setLayoutParams(layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Since the centre y equals the radius, the topmost point is at y = 0 and the circle's
        // lower part extends past the view's bottom.
        canvas.drawCircle(screenWidth / 2f, arcHeight * arcRatio, arcHeight * arcRatio, arcPaint);
    }

}
