/*
 * Hosts itself as a separate top-level window through WindowManager, wrapping a subclass-supplied
 * content view and routing touches through a GestureDetector to overridable handle hooks. The
 * constructor measures the screen, widened to include the navigation bar when asked, builds the
 * window layout params, then calls initContentView and initPosition, so both run before any
 * subclass field initializers. Gesture callbacks set mIsScrolling and mIsFlinging, and onTouch
 * reads them on up or cancel to choose between handleScrollFinished and handleUp. Position changes
 * are made on mLayoutParams and pushed with updateWindow.
 */
package com.norbelor.lib.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norbelor.lib.util.Utils;

public abstract class BaseFloatingView extends FrameLayout implements View.OnTouchListener {

    @SuppressWarnings("FieldCanBeLocal")
    private static final String TAG = BaseFloatingView.class.getSimpleName();
    private static final boolean LOCAL_LOGV = false;

    private static final int DEFAULT_WINDOW_TYPE = WindowManager.LayoutParams.TYPE_PHONE;

    /**
     * Whatever initContentView returned; it may be this view itself, in which case it is not added
     * as a child.
     */
    protected final View mContentView;
    protected WindowManager.LayoutParams mLayoutParams;

    /**
     * Measured size in pixels, taken from the first layout that reports a nonzero size, and zero
     * until then, including while initPosition runs in the constructor.
     */
    protected int mHeight;

    protected int mWidth;

    /**
     * Screen size in pixels; with navigation bar measuring on, each side is the larger of the
     * display metrics and the navigation bar metrics.
     */
    protected int mScreenWidth;

    protected int mScreenHeight;

    protected int mHalfScreenWidth;

    protected final int TOUCH_SLOP;

    protected final int MIN_FLING_VELOCITY;

    private GestureDetector mGestureDetector;

    /**
     * Raw screen coordinates of the last touch point; set on down and advanced by subclasses while
     * dragging.
     */
    protected float mLastRawX;

    protected float mLastRawY;

    protected final boolean mEnableBackgroundFeedback = true;

    // 是否处于fling状态
    protected boolean mIsFlinging;

    // 是否处于scroll状态
    protected boolean mIsScrolling;

    protected int mCurrentOrientation;

    protected WindowManager mWindowManager;

    protected boolean mIsMeasureNavigationBar;
    protected int mSystemUiVisibility;

    public BaseFloatingView(Context context) {
        this(context, DEFAULT_WINDOW_TYPE);
    }

    public BaseFloatingView(Context context, int windowType) {
        this(context, windowType, false);
    }

    public BaseFloatingView(Context context, int windowType, boolean isMeasureNavigationBar) {
        super(context);

        mIsMeasureNavigationBar = isMeasureNavigationBar;
        // Hide the navigation and status bars and lay content out as if they were absent, so the
        // window can cover the whole screen.
        if (mIsMeasureNavigationBar) {
            mSystemUiVisibility = SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | SYSTEM_UI_FLAG_FULLSCREEN
                                | SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= 19) {
                mSystemUiVisibility |= SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            setSystemUiVisibility(mSystemUiVisibility);
        }

        // 获取WindowManager
        mWindowManager = Utils.getSystemService(context, Context.WINDOW_SERVICE);

        ViewConfiguration vc = ViewConfiguration.get(context);
        TOUCH_SLOP = vc.getScaledTouchSlop();
        MIN_FLING_VELOCITY = vc.getScaledMinimumFlingVelocity();


        int width;
        int height;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
        // The larger of the two readings is kept for each side, so a 1080x1794 display reading
        // against 1080x1920 navigation bar metrics gives 1080x1920.
        if (isMeasureNavigationBar) {
            DisplayMetrics tempDisplayMetrics = Utils.getNavigationBarDisPlayMetrics(context);
            width = Math.max(tempDisplayMetrics.widthPixels, width);
            height = Math.max(tempDisplayMetrics.heightPixels, height);
        }
        mScreenHeight = height;
        mScreenWidth = width;
        mHalfScreenWidth = mScreenWidth >> 1;

        mCurrentOrientation = context.getResources().getConfiguration().orientation;

        // createLayoutParams calls the subclass's shouldWatchOutsideTouch and
        // shouldHandleBackPress during construction, so those must not rely on subclass fields.
        createLayoutParams();
        mLayoutParams.type = windowType;
        // initPosition runs after the content view is created but before the null check and before
        // any layout, so mWidth and mHeight are still zero for it.
        mContentView = initContentView();

        initPosition();

        if (null == mContentView) {
            throw new RuntimeException("You must set up Content view in setContentView()");
        }

        // A subclass may return this view as its own content; adding it to itself is skipped.
        if (!mContentView.equals(this)) {
            addView(mContentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Set even when the events are incomplete, so onTouch still treats this up as the
                // end of a fling.
                mIsFlinging = true;

                if (null != e1 && null != e2) {
                    return handleFling(e1, e2, velocityX, velocityY);
                }
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                handleShowPress(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                handleLongPress(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scrolls while the view is not shown are dropped and not reported as handled.
                return isShown() && handleScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return handleClick(e);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here makes onTouch consume ACTION_DOWN, which keeps the rest of
                // the gesture coming to this view.
                return handleDown(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return handleDoubleTap(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                if (MotionEvent.ACTION_UP == e.getAction()) {
                }

                return super.onDoubleTapEvent(e);
            }
        });

        setOnTouchListener(this);
    }

    /**
     * Returns false when already shown or when the window manager refuses the window.
     */
    public boolean show() {
        if (isShown()) {
            return false;
        }

        try {
            mWindowManager.addView(this, mLayoutParams);
        } catch (Throwable e) {
            return false;
        }

        return true;
    }

    public boolean hide() {
        if (!isShown()) {
            return false;
        }

        try {
            // Removal errors are swallowed; the result is true whenever the view was shown before
            // the call.
            mWindowManager.removeView(this);
        } catch (Throwable e) {
        }

        return true;
    }

    public void hideAndShow() {
        hide();
        show();
    }

    public void setWindowType(int type) {
        // When the window is not shown, only the stored type changes and it takes effect on the
        // next show.
        if (type != mLayoutParams.type) {
            mLayoutParams.type = type;
            if (isShown()) {
                hideAndShow();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Size is captured once; later layouts, even with a different size, leave mWidth and
        // mHeight as they are.
        if (0 == mWidth && 0 == mHeight) {
            mWidth = right - left;
            mHeight = bottom - top;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        final int action = motionEvent.getAction();

        // Outside touches arrive only when FLAG_WATCH_OUTSIDE_TOUCH is set through
        // shouldWatchOutsideTouch, and they are not fed to the gesture detector.
        if (MotionEvent.ACTION_OUTSIDE == action) {
            handleOutsideTouch();
            return false;
        }

        // If handleFling returned true the detector consumes the up event here, so the
        // scroll-finished path below is skipped.
        if (mGestureDetector.onTouchEvent(motionEvent)) {
            return true;
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {

            // A fling that followed a drag ends the drag unless the subclass takes over flings; a
            // fling without a drag gets no further up callback.
            if (mIsFlinging) {
                if (mIsScrolling) {
                    if (!shouldHandleFlingSelf()) {
                        handleScrollFinished(motionEvent);
                    }
                }
            } else if (mIsScrolling) {
                handleScrollFinished(motionEvent);
            } else {
                // Plain up or cancel with neither a drag nor a fling; a tap is reported separately
                // through handleClick once confirmed.
                handleUp(motionEvent);
            }
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation != mCurrentOrientation) {
            mCurrentOrientation = newConfig.orientation;
            int width;
            int height;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
            if (mIsMeasureNavigationBar) {
                DisplayMetrics tempDisplayMetrics = Utils.getNavigationBarDisPlayMetrics(getContext());
                width = Math.max(tempDisplayMetrics.widthPixels, width);
                height = Math.max(tempDisplayMetrics.heightPixels, height);
            }
            mScreenHeight = height;
            mHalfScreenWidth = mScreenHeight >> 1;
            mScreenWidth = width;
            mHalfScreenWidth = mScreenWidth >> 1;
            onOrientationChanged();
        }
    }

    /**
     * Returning true means a drag that ends in an unhandled fling skips handleScrollFinished,
     * leaving the subclass to finish it.
     */
    protected boolean shouldHandleFlingSelf() {
        return false;
    }

    /**
     * 这个方法应该已进行了滑动方向的判定的lo，尽量不要再进行判定。
     */
    public boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // Codes are matched as single bits, 1 left, 2 right, 4 up, 8 down; any other value,
        // including a combination, returns false.
        final int direction = ViewUtils.getFlingDirection(e1, e2, velocityX, velocityY);
        switch (direction) {
            case 1:
                return handleFlingLeft(e1, e2, velocityX, velocityY);
            case 2:
                return handleFlingRight(e1, e2, velocityX, velocityY);
            case 4:
                return handleFlingUp(e1, e2, velocityX, velocityY);
            case 8:
                return handleFlingDown(e1, e2, velocityX, velocityY);
        }
        return false;
    }

    protected boolean handleFlingLeft(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    protected boolean handleFlingRight(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    protected boolean handleFlingUp(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    protected boolean handleFlingDown(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    public void handleShowPress(MotionEvent e) {

    }

    public void handleLongPress(MotionEvent e) {

    }

    public boolean handleScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        mIsScrolling = true;
        return false;
    }

    public boolean handleClick(MotionEvent e) {
        return false;
    }

    public boolean handleDown(MotionEvent e) {
        // Resets per-gesture state so flags from the previous gesture don't leak into this one's
        // up handling.
        mLastRawX = e.getRawX();
        mLastRawY = e.getRawY();
        mIsScrolling = false;
        mIsFlinging = false;
        return true;
    }

    public void handleUp(MotionEvent e) {

    }

    public boolean handleDoubleTap(MotionEvent e) {
        return false;
    }

    protected void handleScrollFinished(MotionEvent e) {

    }

    protected void handleOutsideTouch() {

    }

    /**
     * Errors are swallowed, such as when the view is not currently added to the window manager.
     */
    protected void updateWindow() {
        try {
            mWindowManager.updateViewLayout(this, mLayoutParams);
        } catch (Throwable e) {
        }
    }

    protected void createLayoutParams() {
        mLayoutParams = new WindowManager.LayoutParams();
        // Translucent pixel format; NOT_TOUCH_MODAL lets touches outside the window reach windows
        // behind it, and NOT_FOCUSABLE keeps key input with the window underneath.
        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        if (shouldWatchOutsideTouch()) {
            // receive touch events outside the Window
            mLayoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        }

        if (shouldHandleBackPress()) {
            // 将FLAG_NOT_FOCUSABLE标记去除，以便key event的获取
            mLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            // Clearing the flag is not enough by itself; the view also has to be focusable and
            // hold focus for dispatchKeyEvent to see back presses.
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
        }
    }

    protected final boolean resetPosition(boolean invalidate) {
        // The window is updated only when asked, since during construction it has not been added
        // yet.
        if (resetPosition()) {
            if (invalidate) {
                updateWindow();
            }
            return true;
        }
        return false;
    }

    protected boolean resetPosition() {
        initPosition();
        return true;
    }

    protected abstract void initPosition();

    protected abstract View initContentView();

    protected void onOrientationChanged() {
        resetPosition(isShown());
    }

    protected boolean shouldWatchOutsideTouch() {
        return false;
    }

    protected boolean shouldHandleBackPress() {
        return false;
    }

    protected void handleBackPressed() {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is acted on only at key up and when not canceled; the matching down still goes to
        // the default dispatch.
        if (shouldHandleBackPress() && KeyEvent.KEYCODE_BACK == event.getKeyCode()
                && KeyEvent.ACTION_UP == event.getAction() && !event.isCanceled()) {
            handleBackPressed();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
