/*
 * Robolectric tests that press, release, long-click and cancel each scale-on-click view and check
 * its scale. The views are ScaleOnClickImageView, ScaleOnClickTextView and ScaleOnClickView. check
 * repeats one sequence on each of them through touch, which idles the looper after every event so
 * that animations finish.
 */
package com.norbelor.lib.widget;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScaleOnClickTest {

    private static void touch(View view, int action) {
        // The point (5, 5) lies inside the 50 by 50 views, and the 100 ms idle lets the press or
        // release animation reach its end value.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void check(View view, OnClickScaler scaler) {
        // Long-clickable must be set for performLongClick below to take effect.
        view.setLongClickable(true);
        touch(view, MotionEvent.ACTION_DOWN);
        assertEquals(0.96f, view.getScaleX(), 0.001f);
        assertEquals(0.96f, view.getScaleY(), 0.001f);
        touch(view, MotionEvent.ACTION_UP);
        assertEquals(1f, view.getScaleX(), 0.001f);

        // After a long click the release is not animated
        touch(view, MotionEvent.ACTION_DOWN);
        view.performLongClick();
        assertEquals(1f, view.getScaleX(), 0.001f);
        // This release is dispatched without idling, so the assertion after it sees whether a
        // release animator was started at all.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertNull(scaler.mIconPressAnimator);
        assertEquals(1f, view.getScaleX(), 0.001f);

        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_CANCEL);
        assertEquals(1f, view.getScaleX(), 0.001f);
    }

    @Test
    public void pressedTheyShrinkAndReleasedTheyGrowBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        ScaleOnClickImageView image = new ScaleOnClickImageView(activity);
        ScaleOnClickTextView text = new ScaleOnClickTextView(activity);
        ScaleOnClickView<View> plain = new ScaleOnClickView<View>(activity);
        for (View view : new View[] {image, text, plain}) {
            root.addView(view, 50, 50);
        }
        // Runs the pending layout so the views have bounds before touches reach them.
        shadowOf(Looper.getMainLooper()).idle();

        check(image, image.getScaler());
        check(text, text.getScaler());
        check(plain, plain.getScaler());
    }
}
