/*
 * Displays a drawable through a single image matrix. fitImage resets the matrix to centre the
 * whole image whenever the drawable or the view size changes. The scale and scroll listeners then
 * post-multiply pinch zoom and pans onto that same matrix. onTouchEvent feeds every event to both
 * detectors and always consumes it.
 */
package com.velrotor.album.component;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows an image fitted to the view; two fingers zoom it and one finger pans it.
 */
public class ZoomImageView extends ImageView {
    /**
     * The one matrix all gestures build on; a refit replaces it and discards any zoom or pan.
     */
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the focus point keeps the spot between the fingers fixed. Factors
                // compound, so two steps of 1.1 enlarge by 21%.
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are the previous position minus the current one, so they are
                // negated to move the image with the finger.
                mMatrix.postTranslate(-distanceX, -distanceY);
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refitting here means zoom and pan are lost whenever the view is resized.
        fitImage();
    }

    /** Centres the whole image in the view. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Example: a 1000x500 image in a 500x500 view is scaled by 0.5 to 500x250 and shifted down
        // 125 px to be centred.
        mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Returning true claims the whole gesture, so move and up events keep arriving.
        return true;
    }
}
