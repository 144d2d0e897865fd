/*
 * An ImageView that passes each touch and long click to an OnClickScaler, so it shrinks while
 * pressed and grows back on release. Exceptions during touch and drag dispatch are caught and
 * reported as unhandled. clearAnimation also stops the scaler and restores scale 1.0.
 */
package com.norbelor.lib.widget;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ScaleOnClickImageView extends ImageView {
    private static final String TAG = ScaleOnClickImageView.class.getSimpleName();

    private OnClickScaler mScaler;

    public ScaleOnClickImageView(Context context) {
        this(context, null);
    }

    public ScaleOnClickImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleOnClickImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The shorter constructors chain here, so every instance gets a scaler.
        mScaler = new OnClickScaler(context, this);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ScaleOnClickImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mScaler = new OnClickScaler(context, this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // A throwable from the superclass dispatch is swallowed, and the event counts as not
            // handled.
            return super.dispatchTouchEvent(ev);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        try {
            return super.dispatchDragEvent(event);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scaler sees the event first. Its result is ignored, so clicks still follow
        // ImageView's own handling.
        mScaler.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performLongClick() {
        // Marks the coming release so the image does not animate back. The result comes from the
        // superclass.
        mScaler.performLongClick();
        return super.performLongClick();
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        mScaler.clearAnimation(true);
    }

    /**
     * Gives callers the scaler so they can tune scale, durations and interpolators.
     */
    public OnClickScaler getScaler() {
        return mScaler;
    }
}
