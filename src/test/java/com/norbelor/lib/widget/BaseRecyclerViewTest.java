/*
 * Robolectric tests for BaseRecyclerView's snapping and its coupling to an enclosing
 * SwipeRefreshLayout. setUp builds a 350 px tall list of 200 items, each 100 px tall, driven by a
 * RecordingManager, and lays it out. Each test then either feeds synthetic touch gestures through
 * swipe or calls onScrollStateChanged directly. It lets the paused main looper run with settle,
 * then checks the recorded fling velocity, the first visible position and whether the first
 * child's top is flush at 0.
 */
package com.norbelor.lib.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseRecyclerViewTest {
    private static final int ITEM = 100;

    /**
     * Records the vertical velocity passed to setFlingVelocities, so tests can tell a fling from a
     * plain drag; mVelocityY stays 0 until a call arrives.
     */
    static class RecordingManager extends SnappyLinearLayoutManager {
        float mVelocityY;

        RecordingManager(Context context) {
            super(context);
        }

        @Override
        public void setFlingVelocities(float velocityX, float velocityY) {
            super.setFlingVelocities(velocityX, velocityY);
            mVelocityY = velocityY;
        }
    }

    private SwipeRefreshLayout mSwipe;
    private BaseRecyclerView mList;
    private RecordingManager mManager;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mSwipe = new SwipeRefreshLayout(activity);
        mList = new BaseRecyclerView(activity);
        mList.setLayoutManager(mManager = new RecordingManager(activity));
        mList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ITEM));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 200;
            }
        });
        // The 350 px height shows three and a half 100 px items, so a resting position can fall
        // between item boundaries.
        mSwipe.addView(mList, ViewGroup.LayoutParams.MATCH_PARENT, 350);
        activity.setContentView(mSwipe, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 350));
        settle();
    }

    /**
     * Advances the paused main looper three seconds, long enough for fling and snap scrolls to
     * finish before assertions run.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** A finger moving from y0 to y1 in the given time, in four steps. */
    private void swipe(int y0, int y1, long millis) {
        long down = SystemClock.uptimeMillis();
        mList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, y0, 0));
        // Each step moves a quarter of the distance at a quarter of the time; for example,
        // swipe(300, 60, 40) reports y = 240, 180, 120, 60 at 10 ms intervals.
        for (int i = 1; i <= 4; i++) {
            mList.dispatchTouchEvent(MotionEvent.obtain(down, down + millis * i / 4, MotionEvent.ACTION_MOVE,
                    50, y0 + (y1 - y0) * i / 4, 0));
        }
        mList.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 50, y1, 0));
    }

    /**
     * Returns 0 when the first attached child sits exactly at the list's top edge, meaning the
     * snap landed on an item boundary.
     */
    private int firstTop() {
        return mList.getChildAt(0).getTop();
    }

    @Test
    public void aSlowDragComesToRestOnTheNearerItem() {
        // Moving the finger up about 130 px over two seconds leaves item 1 about 30 px above the
        // top, nearer than item 2, and gives no fling velocity to record.
        swipe(300, 170, 2000);
        settle();
        assertEquals(0f, mManager.mVelocityY, 0f);
        assertEquals(1, mManager.findFirstVisibleItemPosition());
        assertEquals(0, firstTop());
    }

    @Test
    public void aFlingHandsItsVelocitiesOnAndSettlesForwardOnABoundary() {
        // Moving 240 px in 40 ms is fast enough to fling; an upward finger gives a negative
        // velocity.
        swipe(300, 60, 40);
        assertTrue(mManager.mVelocityY < 0);
        settle();
        assertTrue(mManager.findFirstVisibleItemPosition() > 2);
        assertEquals(0, firstTop());
    }

    @Test
    public void draggingTurnsTheRefreshLayoutOffUntilRest() {
        assertTrue(mSwipe.isEnabled());
        // The state callbacks are called directly, with no touch, so only the enable and disable
        // rule is exercised.
        mList.onScrollStateChanged(RecyclerView.SCROLL_STATE_DRAGGING);
        assertFalse(mSwipe.isEnabled());
        mList.onScrollStateChanged(RecyclerView.SCROLL_STATE_SETTLING);
        assertFalse(mSwipe.isEnabled());
        mList.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        assertTrue(mSwipe.isEnabled());
    }
}
