/*
 * View helpers: typed lookup by id, inflation, and turning fling velocities into a direction code.
 */
package com.norbelor.lib.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class ViewUtils {

    /**
     * findViewById typed to the caller's view type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T $(View parent, int id) {
        // The cast is unchecked: a wrong target type fails with ClassCastException where the
        // caller stores the result, and a missing id gives null.
        return (T) parent.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T $(Window window, int id) {
        return (T) window.findViewById(id);
    }

    /**
     * As LayoutInflater.inflate: with attachToRoot the root is returned, else the inflated view.
     */
    public static View inflate(Context context, int resId, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(context).inflate(resId, root, attachToRoot);
    }

    /**
     * The direction of a fling along its faster axis: 1 left, 2 right, 4 up, 8 down, or 0 when
     * it has no speed.
     */
    public static int getFlingDirection(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A tie goes to the horizontal axis. Screen y grows downward, so a negative velocityY is
        // up; for velocityX -300 and velocityY 100 the result is 1.
        if (Math.abs(velocityX) >= Math.abs(velocityY)) {
            if (0 == velocityX) {
                return 0;
            }
            return velocityX < 0 ? 1 : 2;
        }
        // Reached only when the vertical speed is larger, so velocityY is never 0 here.
        return velocityY < 0 ? 4 : 8;
    }
}
