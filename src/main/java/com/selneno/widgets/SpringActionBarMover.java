package com.selneno.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selneno.warp.R;

/**
 * A small handle at the top of the activity's content. It follows a downward drag and springs back
 * when let go; a pull past its own height, or a tap, opens the options menu, which a window without
 * an action bar has no other way to. It handles only its own touches.
 */
public class SpringActionBarMover
{
    private final Activity activity;
    private float startY;

    @SuppressLint("ClickableViewAccessibility")
    public SpringActionBarMover(Activity activity)
    {
        this.activity = activity;
        ImageView handle = new ImageView(activity);
        handle.setImageResource(R.drawable.ic_handle);
        handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                return onHandleTouch(view, event);
            }
        });
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(handle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    private boolean onHandleTouch(View handle, MotionEvent event)
    {
        float pull = event.getRawY() - startY;
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                handle.setTranslationY(Math.max(0, pull));
                break;
            case MotionEvent.ACTION_UP:
                // a pull of less than a quarter of the handle counts as a tap
                if (pull > handle.getHeight() || Math.abs(pull) < handle.getHeight() / 4f)
                    activity.openOptionsMenu();
                // falls through: the handle springs back
            case MotionEvent.ACTION_CANCEL:
                handle.animate().translationY(0).setInterpolator(new OvershootInterpolator()).start();
                break;
        }
        return true;
    }
}
