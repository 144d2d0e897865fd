/*
 * A plain View that forwards touches and long clicks to an OnClickScaler, so it scales down while
 * pressed and returns to full size on release. Exceptions from touch and drag dispatch are caught
 * and reported as unhandled. clearAnimation also stops the scaler and resets the scale to 1.0.
 */
package com.norbelor.lib.widget;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

public class ScaleOnClickView<T extends View> extends View {
    private static final String TAG = ScaleOnClickView.class.getSimpleName();

    private OnClickScaler mScaler;

    public ScaleOnClickView(Context context) {
        this(context, null);
    }

    public ScaleOnClickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleOnClickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both shorter constructors chain here, so each instance owns a scaler.
        mScaler = new OnClickScaler(context, this);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ScaleOnClickView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mScaler = new OnClickScaler(context, this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // A throwable from dispatch is swallowed, and the event is reported as unhandled.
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
        // The scaler always sees the event, but View's own handling decides the returned value.
        mScaler.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performLongClick() {
        // Stops the next release from animating the scale back. The result comes from View.
        mScaler.performLongClick();
        return super.performLongClick();
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        mScaler.clearAnimation(true);
    }

    /**
     * Exposes the scaler so callers can adjust scale, durations and interpolators.
     */
    public OnClickScaler getScaler() {
        return mScaler;
    }
}
