/*
 * Robolectric tests for the floating view classes. A Bubble subclass fills DraggableFloatingView's
 * hooks with fixed sizes and records side changes, flings and outside touches. The tests show it
 * and drag it with synthetic touch events, then check that it snaps to the nearer screen edge.
 * They also check that its vertical position is saved per orientation as a percentage whose sign
 * marks the side, and that a new Bubble restores it. Other tests cover the window manager refusing
 * a second show, showing and hiding from another thread, fling directions, and outside touches.
 */
package com.norbelor.lib.view;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DraggableFloatingViewTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * A 40 by 40 window kept 5 px from the screen edge and starting 10 percent down the screen.
     * Its hooks log what happens into mEvents.
     */
    static class Bubble extends DraggableFloatingView {
        // No initializers: the base constructor already calls the hooks that fill them
        List<String> mEvents;

        Bubble(Context context) {
            super(context);
        }

        private void record(String event) {
            // The list is created on first use, so events logged while the base constructor is
            // still running are kept.
            if (null == mEvents) {
                mEvents = new ArrayList<String>();
            }
            mEvents.add(event);
        }

        @Override
        protected View initContentView() {
            return new View(getContext());
        }

        @Override
        protected int getWindowWidth() {
            return 40;
        }

        @Override
        protected int getWindowHeight() {
            return 40;
        }

        @Override
        protected String getPositionKey() {
            return "bubble";
        }

        @Override
        protected int getDefaultPosition() {
            return 10;
        }

        @Override
        protected int getPaddingX() {
            return 5;
        }

        @Override
        protected boolean shouldWatchOutsideTouch() {
            return true;
        }

        @Override
        protected void onSideChange(boolean isOnLeft) {
            record(isOnLeft ? "left" : "right");
        }

        @Override
        protected boolean handleFlingLeft(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            record("fling left");
            return true;
        }

        @Override
        protected boolean handleFlingRight(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            record("fling right");
            return true;
        }

        @Override
        protected boolean handleFlingUp(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            record("fling up");
            return true;
        }

        @Override
        protected boolean handleFlingDown(MotionEvent e1, MotionEvent e2, float vx, float vy) {
            record("fling down");
            return true;
        }

        @Override
        protected void handleOutsideTouch() {
            record("outside");
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A slow drag through the points, x and y in turn, released at the last. */
    private static void drag(View view, int... points) {
        // Steps are 1000 ms apart (500 times the index step of 2), far too slow to count as a
        // fling, so the gesture is only a drag.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        for (int i = 2; i < points.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 500 * i, MotionEvent.ACTION_MOVE,
                    points[i], points[i + 1], 0));
        }
        int last = points.length - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 500 * points.length, MotionEvent.ACTION_UP,
                points[last], points[last + 1], 0));
    }

    private void onOtherThread(Runnable runnable) throws InterruptedException {
        Thread thread = new Thread(runnable);
        thread.start();
        thread.join();
        // Idling the main looper afterwards lets any work the call handed to the main thread
        // finish before the assertions.
        idle();
    }

    @Test
    public void showsDragsSnapsAndSavesItsPosition() throws Exception {
        final Bubble bubble = new Bubble(mContext);
        // The start is at the 5 px padding from the left and 10 percent down, the default
        // position.
        assertEquals(5, bubble.mLayoutParams.x);
        assertEquals(bubble.mScreenHeight / 10, bubble.mLayoutParams.y);
        assertTrue(bubble.show());
        idle();
        assertTrue(bubble.isShown());
        assertEquals(40, bubble.mWidth);

        // Dragged 230 px to the right, past the middle: it jumps to the right edge
        drag(bubble, 20, 60, 120, 100, 250, 200);
        // From x 5 the drag adds 230 px, reaching 235, which is past the middle. The bubble snaps
        // so its right side sits 5 px from the screen edge, at screen width minus 40 minus 5.
        int right = bubble.mScreenWidth - 40 - 5;
        assertEquals(right, bubble.mLayoutParams.x);
        // Vertical movement is kept: y 60 to 200 is 140 px below the start.
        int y = bubble.mScreenHeight / 10 + 140;
        assertEquals(y, bubble.mLayoutParams.y);
        assertEquals("right", bubble.mEvents.get(bubble.mEvents.size() - 1));
        String key = "bubble_" + mContext.getResources().getConfiguration().orientation;
        int percent = (int) (y * 100f / bubble.mScreenHeight);
        // The saved value is the percentage of screen height, negative while on the right, under a
        // key that includes the orientation.
        assertEquals(-percent, PreferenceManager.getDefaultSharedPreferences(mContext).getInt(key, 0));

        // Dragged back just past the middle: it slides to the left edge
        drag(bubble, 250, 200, 200, 200, bubble.mHalfScreenWidth - 1 - right + 250, 200);
        // The total movement of half minus 1 minus right puts x one pixel left of the middle. It
        // is still there right after release because the slide has not yet moved it.
        assertEquals(bubble.mHalfScreenWidth - 1, bubble.mLayoutParams.x);
        // The slide runs on the wall clock for 400 ms
        Thread.sleep(450);
        // After the wait, idling the main looper delivers the slide's pending updates, which end
        // at the left padding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(5, bubble.mLayoutParams.x);
        assertEquals("left", bubble.mEvents.get(bubble.mEvents.size() - 1));
        // Back on the left, the same percentage is stored as a positive number.
        assertEquals(percent, PreferenceManager.getDefaultSharedPreferences(mContext).getInt(key, 0));

        Bubble next = new Bubble(mContext);
        assertEquals(5, next.mLayoutParams.x);
        // A new Bubble reads the saved percentage back: it sits on the left side, with y at that
        // percentage of the screen height.
        assertEquals((int) (bubble.mScreenHeight * 1f * percent / 100), next.mLayoutParams.y);

        onOtherThread(new Runnable() {
            @Override
            public void run() {
                bubble.hide();
            }
        });
        assertFalse(bubble.isShown());
        onOtherThread(new Runnable() {
            @Override
            public void run() {
                bubble.show();
            }
        });
        assertTrue(bubble.isShown());
        bubble.hide();
        assertFalse(bubble.isShown());
    }

    @Test
    public void showSaysWhenTheWindowManagerRefusesTheWindow() {
        BaseFloatingView view = new BaseFloatingView(mContext) {
            @Override
            protected void initPosition() {
            }

            @Override
            protected View initContentView() {
                return new View(getContext());
            }
        };
        // The first show succeeds because the window is not yet added. The empty initPosition
        // leaves the layout parameters as the base class made them.
        assertTrue(view.show());
        idle();
        view.setVisibility(View.INVISIBLE);
        // Not shown, but still added: the window manager refuses to add it again
        assertFalse(view.show());
    }

    @Test
    public void flingsGoToTheirDirectionAndOutsideTouchesAreWatched() {
        Bubble bubble = new Bubble(mContext);
        // Clears whatever the constructor logged, so only this test's events are compared.
        bubble.mEvents.clear();
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0);
        // The larger velocity component picks the axis and its sign picks the direction: negative
        // x is left, positive x right, negative y up, positive y down.
        bubble.handleFling(e, e, -900, 100);
        bubble.handleFling(e, e, 900, 100);
        bubble.handleFling(e, e, 100, -900);
        bubble.handleFling(e, e, 100, 900);
        // With no velocity at all, no handler runs and false is returned.
        assertFalse(bubble.handleFling(e, e, 0, 0));
        // Because shouldWatchOutsideTouch returns true, this window flag is set, which lets
        // ACTION_OUTSIDE events reach the view.
        assertTrue(0 != (bubble.mLayoutParams.flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertEquals("[fling left, fling right, fling up, fling down, outside]", bubble.mEvents.toString());
    }
}
