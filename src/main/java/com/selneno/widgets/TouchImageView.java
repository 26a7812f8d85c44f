/*
 * Every gesture edits one Matrix, and setImageMatrix applies it after each change; scale type
 * MATRIX makes the view draw by it. Each touch goes first to a ScaleGestureDetector, whose onScale
 * zooms about the fingers' focus point. It then goes to onTouchEvent's own panning, which moves
 * the image by the change since lastX/lastY.
 */
package com.selneno.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image is zoomed with two fingers and moved with one.
 */
public class TouchImageView extends ImageView
{
    /**
     * Gathers all zoom and pan since creation; nothing here resets or bounds it.
     */
    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;

    public TouchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // The factor is relative to the previous scale event, so 1.1 followed by 1.1 gives
                // 1.21 overall.
                imageMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                setImageMatrix(imageMatrix);
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Fed every event first, so isInProgress below reflects this event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped while two fingers are down or a scale is running.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress())
                {
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(imageMatrix);
                }
                // Updated even when nothing moved, so the next one-finger move starts from here
                // instead of jumping.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on the screen moves the image from where it is now
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
        }
        // Returning true keeps the rest of the gesture coming after ACTION_DOWN.
        return true;
    }
}
