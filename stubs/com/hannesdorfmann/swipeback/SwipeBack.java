// Stand-in for the swipe-back library (com.hannesdorfmann:swipeback is not served): the activity's
// content lies over a swipe-back view, and a swipe from the left edge over a third of the width
// goes back.
package com.hannesdorfmann.swipeback;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeBack extends FrameLayout {
    private final Activity activity;
    private View content;
    private float startX = -1;

    private SwipeBack(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * The position argument is ignored and only a swipe from the left edge is handled; the library
     * uses whichever edge it is given.
     */
    public static SwipeBack attach(Activity activity, Position position) {
        return new SwipeBack(activity);
    }

    public SwipeBack setContentView(int layoutId) {
        content = LayoutInflater.from(activity).inflate(layoutId, this, false);
        addView(content);
        activity.setContentView(this);
        return this;
    }

    public SwipeBack setSwipeBackView(int layoutId) {
        addView(LayoutInflater.from(activity).inflate(layoutId, this, false), 0);
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = event.getX() < 24 * getResources().getDisplayMetrics().density ? event.getX() : -1;
        }
        return startX >= 0 && event.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (startX < 0) return false;
        float dx = Math.max(0, event.getX() - startX);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationX(dx);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                content.setTranslationX(0);
                startX = -1;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && dx > getWidth() / 3f) activity.onBackPressed();
                return true;
        }
        return true;
    }
}
