/*
 * Makes the floating window follow the finger while dragging and, on release, slide horizontally
 * to the nearer screen edge. The side and vertical position are saved per orientation in the
 * default SharedPreferences as a percent of screen height, positive for left and negative for
 * right, and read back by resetPosition. The slide runs on mHandler, which reposts one message per
 * frame while mAnimTranslating stays true; clearing that flag or removing the handler's messages
 * stops it. The same handler moves show and hide calls onto its thread.
 */
package com.norbelor.lib.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.norbelor.lib.util.Utils;

public abstract class DraggableFloatingView extends BaseFloatingView {

    private static final String TAG = DraggableFloatingView.class.getSimpleName();
    private static final boolean LOCAL_LOGV = false;

    private static final int MSG_TRANSLATE_ANIMATION = 2;
    private static final int MSG_SHOW = 5;
    private static final int MSG_HIDE = 6;

    /**
     * Snap slide lasts 400 ms, with a frame every 16 ms (1000/60 in integer math).
     */
    protected static final float ANIM_DURATION = 400f;
    protected static final int ANIM_FRAME_DURATION = 1000/60;

    private final Interpolator mTranslateInterpolator = new AccelerateDecelerateInterpolator();
    private final boolean mFreePosition = false;

    /**
     * Start and end x of the current snap slide, and when it began; mAnimTranslating false stops
     * the next frame.
     */
    private int mTranslateTargetX;
    private int mTranslateStartX;
    protected long mAnimTranslateStartTime;
    protected boolean mAnimTranslating;

    protected boolean mIsOnLeft;

    public DraggableFloatingView(Context context) {
        this(context, WindowManager.LayoutParams.TYPE_PHONE);
    }

    public DraggableFloatingView(Context context, int windowType) {
        this(context, windowType, false);
    }

    public DraggableFloatingView(Context context, int windowType, boolean isMeasureNavigationBar) {
        super(context, windowType, isMeasureNavigationBar);
    }

    protected abstract int getWindowWidth();

    protected abstract int getWindowHeight();

    protected abstract String getPositionKey();

    protected abstract int getDefaultPosition();

    protected abstract int getPaddingX();

    @Override
    protected void initPosition() {
        mCurrentOrientation = getResources().getConfiguration().orientation;
        mLayoutParams.width = getWindowWidth();
        mLayoutParams.height = getWindowHeight();
        resetPosition(false);
    }

    @Override
    public boolean show() {
        return show(false);
    }

    @Override
    public boolean hide() {
        return hide(false);
    }

    public boolean show(boolean animate) {
        // Off the UI thread the call is posted to mHandler and true is returned before the window
        // is actually added.
        if (isShown()) {
            return false;
        }

        if (Utils.isUiThread()) {
            showInUiThread(animate);
        } else {
            mHandler.obtainMessage(MSG_SHOW, animate).sendToTarget();
        }
        return true;
    }

    public boolean hide(boolean animate) {
        if (!isShown()) {
            return false;
        }

        if (Utils.isUiThread()) {
            hideInUiThread(animate);
        } else {
            mHandler.obtainMessage(MSG_HIDE, animate).sendToTarget();
        }
        return true;
    }

    protected boolean isMovable() {
        return true;
    }

    @Override
    public boolean handleScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!isMovable()) {
            return false;
        }
        // Only the first drag event of a gesture triggers onMoveBegin, since handleDown cleared
        // mIsScrolling.
        if (!mIsScrolling) {
            onMoveBegin();
        }
        mIsScrolling = true;
        // A snap still running would move the window away from the finger
        mAnimTranslating = false;

        // Moves the window by the finger's displacement since the last event rather than to an
        // absolute point, so where the finger grabbed the window is kept.
        final float moveX = e2.getRawX() - mLastRawX;
        final float moveY = e2.getRawY() - mLastRawY;

        mLastRawX = e2.getRawX();
        mLastRawY = e2.getRawY();

        mLayoutParams.x += (int) moveX;
        mLayoutParams.y += (int) moveY;

        updateWindow();

        setSide(mLastRawX < mHalfScreenWidth, false);

        onMoveTo((int) mLastRawX, (int) mLastRawY);

        return true;
    }

    protected void onMoveBegin() {

    }

    protected void onMoveTo(int rawX, int rawY) {

    }

    @Override
    public void handleUp(MotionEvent e) {
        super.handleUp(e);
    }

    @Override
    protected void handleScrollFinished(MotionEvent e) {
        if (!isMovable()) {
            return;
        }

        // A subclass can claim the release by returning true, leaving the window where it was
        // dropped.
        if (onMoveFinished(mLayoutParams.x, mLayoutParams.y)) {
            return;
        }

        if (mFreePosition) {
            return;
        }

        onSnapBegin(mLayoutParams.x, mLayoutParams.y);

        mTranslateStartX = mLayoutParams.x;
        // Side is judged from the window's left edge, so on a 1080 px screen x = 500 snaps left to
        // the padding and x = 600 snaps right to 1080 minus mWidth minus the padding.
        final boolean isOnLeft = mTranslateStartX - mHalfScreenWidth <= 0;

        mTranslateTargetX = !isOnLeft
                ? (mScreenWidth - mWidth - getPaddingX())
                : getPaddingX();

        setSide(isOnLeft, true);

        // saved as a percentage of the screen height, negative when on the right side
        int savePosition = (int) (mLayoutParams.y * 100f / mScreenHeight);
        // Zero or negative values become 1 so the sign still carries the side; 0 would read back
        // as right, since resetPosition tests greater than zero. For example y = 480 on a 1920 px
        // screen stores 25 on the left or -25 on the right.
        savePosition = savePosition <= 0 ? 1 : savePosition;
        savePosition(isOnLeft ? savePosition : -savePosition);

        // A slide no longer than one window width is done at once without animation.
        if (Math.abs(mTranslateTargetX - mTranslateStartX) <= mWidth) {
            mLayoutParams.x = mTranslateTargetX;
            updateWindow();
            onSnapFinished(mLayoutParams.x, mLayoutParams.y);
            return;
        }

        mAnimTranslating = true;
        mAnimTranslateStartTime = System.currentTimeMillis();

        mHandler.removeMessages(MSG_TRANSLATE_ANIMATION);
        mHandler.sendEmptyMessageDelayed(MSG_TRANSLATE_ANIMATION, ANIM_FRAME_DURATION);
    }

    protected boolean onMoveFinished(int x, int y) {
        return false;
    }

    protected void onSnapBegin(int x, int y) {

    }

    protected void onSnapping(int x, int y) {

    }

    protected void onSnapFinished(int x, int y) {

    }

    public boolean isOnLeft() {
        return mLayoutParams.x <= mHalfScreenWidth;
    }

    public int getPosY() {
        return mLayoutParams.y;
    }

    public int getPosYReversed() {
        return mScreenHeight - mLayoutParams.y;
    }

    void doAnimation(Message msg) {
        if (!mAnimTranslating) {
            return;
        }

        // Fraction of the 400 ms elapsed; past 1 the window lands exactly on the target and the
        // chain stops.
        final float input = (System.currentTimeMillis() - mAnimTranslateStartTime) / ANIM_DURATION;
        if (input > 1f) {
            mAnimTranslating = false;

            mLayoutParams.x = mTranslateTargetX;
            updateWindow();
            onSnapFinished(mLayoutParams.x, mLayoutParams.y);
            return;
        }

        final float interpolation = mTranslateInterpolator.getInterpolation(input);
        if (MSG_TRANSLATE_ANIMATION == msg.what) {
            // Both branches compute start plus interpolation times the distance, truncated toward
            // the start; for example start 900, target 20 at 200 ms gives input 0.5, interpolation
            // 0.5 and x = 900 - 440 = 460.
            if (mTranslateTargetX < mTranslateStartX) {
                mLayoutParams.x = mTranslateStartX
                                - (int) (interpolation * (mTranslateStartX - mTranslateTargetX));
            } else {
                mLayoutParams.x = mTranslateStartX + (int)
                                (interpolation * (mTranslateTargetX - mTranslateStartX));
            }
            updateWindow();
            onSnapping(mLayoutParams.x, mLayoutParams.y);
            mHandler.sendEmptyMessageDelayed(MSG_TRANSLATE_ANIMATION, ANIM_FRAME_DURATION);
        }
    }

    protected void showInUiThread() {
        showInUiThread(false);
    }

    protected final void hideInUiThread() {
        hideInUiThread(false);
    }

    protected void showInUiThread(boolean animate) {
        super.show();
    }

    protected void hideInUiThread(boolean animate) {
        super.hide();
        // Clears every pending message, which stops snap frames and any queued show or hide.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected boolean resetPosition() {
        final String key = getPositionKey() + '_' + mCurrentOrientation;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int savePosition = prefs.getInt(key, getDefaultPosition());

        // Positive means left; the magnitude is a percent of screen height, so -25 on a 1920 px
        // screen puts the window on the right at y = 480.
        boolean isOnLeft = savePosition > 0;
        setSide(isOnLeft, true);

        mLayoutParams.x = isOnLeft ? getPaddingX() : mScreenWidth - mWidth - getPaddingX();
        mLayoutParams.y = (int) (mScreenHeight * 1f * Math.abs(savePosition) / 100);

        return true;
    }

    private void setSide(boolean isOnLeft, boolean forceNotify) {
        final boolean sideChanged = mIsOnLeft ^ isOnLeft;
        mIsOnLeft = isOnLeft;
        if (sideChanged || forceNotify) {
            onSideChange(mIsOnLeft);
        }
    }

    protected void onSideChange(boolean isOnLeft) {

    }

    protected void savePosition(int position) {
        final String key = getPositionKey() + '_' + mCurrentOrientation;
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit()
                .putInt(key, position)
                .apply();
    }

    protected void animateTo(int x, int y, int duration,
            final Animator.AnimatorListener animatorListener) {
        // x and y run as two separate animators over the same duration, each pushing the window on
        // every update.
        ValueAnimator anim = ValueAnimator.ofInt(mLayoutParams.x, x);
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final int value = (Integer) animation.getAnimatedValue();
                mLayoutParams.x = value;
                updateWindow();
            }
        });
        anim.start();

        anim = ValueAnimator.ofInt(mLayoutParams.y, y);
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final int value = (Integer) animation.getAnimatedValue();
                mLayoutParams.y = value;
                updateWindow();
            }
        });
        // Only the end of the y animation is forwarded, and only onAnimationEnd.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (null != animatorListener) {
                    animatorListener.onAnimationEnd(animation);
                }
            }
        });
        anim.start();
    }

    /**
     * A Handler created with no looper binds to the constructing thread's looper, so the show and
     * hide posting assumes construction on the UI thread.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TRANSLATE_ANIMATION:
                    doAnimation(msg);
                    break;
                case MSG_SHOW:
                    showInUiThread((Boolean) msg.obj);
                    break;
                case MSG_HIDE:
                    hideInUiThread((Boolean) msg.obj);
                    break;
            }
        }

    };
}
