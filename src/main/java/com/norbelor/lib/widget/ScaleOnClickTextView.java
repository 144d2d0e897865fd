/*
 * A TextView that hands touches and long clicks to an OnClickScaler, so the text shrinks while
 * pressed and grows back on release. Exceptions from touch and drag dispatch are caught and turned
 * into a false result. Clearing the animation also cancels the scaler and resets scale to 1.0.
 */
package com.norbelor.lib.widget;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.widget.TextView;

public class ScaleOnClickTextView extends TextView {
    private static final String TAG = ScaleOnClickTextView.class.getSimpleName();

    private OnClickScaler mScaler;

    public ScaleOnClickTextView(Context context) {
        this(context, null);
    }

    public ScaleOnClickTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleOnClickTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The one- and two-argument constructors chain here, so the scaler always exists.
        mScaler = new OnClickScaler(context, this);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ScaleOnClickTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mScaler = new OnClickScaler(context, this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Any throwable from dispatch is swallowed, and the event counts as not consumed.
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
        // The scaler runs first and its result is dropped, so TextView alone decides whether the
        // event is consumed.
        mScaler.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performLongClick() {
        // Blocks the scale-up animation on the following release. The value returned is the
        // superclass's.
        mScaler.performLongClick();
        return super.performLongClick();
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        mScaler.clearAnimation(true);
    }

    /**
     * Callers use this to change the pressed scale, durations or interpolators.
     */
    public OnClickScaler getScaler() {
        return mScaler;
    }
}
