/*
 * Draws a green stroked ring at a point and plays a short shrink-then-hide animation on a view.
 * TakeVideoView adds it over the camera preview and calls myViewScaleAnimation, then setPoint, on
 * each touch down, so the ring appears at the finger. setPoint stores the centre and also makes it
 * the scale pivot.
 */
package com.velrotor.album.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class FocusCircleView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mX;
    private float mY;

    public FocusCircleView(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
        mPaint.setColor(Color.GREEN);
    }

    /**
     * The pivot is moved to the ring's centre so the scale animation shrinks toward the touch
     * point rather than the view's middle.
     */
    public void setPoint(float x, float y) {
        mX = x;
        mY = y;
        setPivotX(x);
        setPivotY(y);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A fixed 80 px radius, drawn in this view's own coordinates, so x and y must be given
        // relative to this view.
        canvas.drawCircle(mX, mY, 80, mPaint);
    }

    /** Shows the view, shrinks it in, then hides it. */
    public void myViewScaleAnimation(final View view) {
        view.setVisibility(View.VISIBLE);
        view.setScaleX(1.5f);
        view.setScaleY(1.5f);
        // Starts at 1.5 times size and animates to 1 over 500 ms about the current pivot; the end
        // action only hides the view and leaves the scale at 1.
        view.animate().scaleX(1f).scaleY(1f).setDuration(500).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.INVISIBLE);
            }
        });
    }
}
