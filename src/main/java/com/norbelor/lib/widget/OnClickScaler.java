/*
 * Scales a view down while it is pressed and back up on release, driven by the raw MotionEvents
 * its owner forwards. A down starts a ValueAnimator from 1.0 to mScale, and an up runs one from
 * mScale back to 1.0, unless no press was recorded or a long click blocked that release. Only one
 * animator is tracked, and starting a new one cancels the previous. clearAnimation(true) cancels
 * the animator and snaps the view back to scale 1.0.
 */
package com.norbelor.lib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class OnClickScaler {

    private static final String TAG = OnClickScaler.class.getSimpleName();

    private static final float ANIMATED_VALUE_START = 1.0f;
    private static final float ANIMATED_VALUE_END = 0.96f;
    private static final long DEFAULT_DURATION = 30;

    private Point mTouchDownPoint = new Point();
    private int mTouchSlop;
    private View mView;

    /**
     * The scale reached at full press. Both the press and release animations use it as an
     * endpoint, so a change affects the next animation only.
     */
    private float mScale = ANIMATED_VALUE_END;
    private long mScaleDownDuration = DEFAULT_DURATION;
    private long mScaleUpDuration = DEFAULT_DURATION;
    private Interpolator mScaleDownInterpolator;
    private Interpolator mScaleUpInterpolator;

    /**
     * The scale most recently applied to the view.
     */
    private float mAnimatedValue = ANIMATED_VALUE_START;
    /**
     * Set true by a press animation and false by the release animation that follows it.
     */
    private boolean mIsPressDown;
    Animator mIconPressAnimator;

    /**
     * Set by performLongClick. It is cleared by the next release it swallows, or by a down or a
     * cancel.
     */
    private boolean mBlockPressUpAnimation;

    public OnClickScaler(Context context, View view) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mView = view;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            return false;
        }

        // Masking removes the pointer-index bits. Secondary-pointer actions keep their own codes
        // and match no case, so they have no effect.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mTouchDownPoint.set((int) event.getX(), (int) event.getY());
                // A long click that came without a touch must not swallow this release
                mBlockPressUpAnimation = false;
                startIconPressAnimation(true);
                break;
            case MotionEvent.ACTION_UP: {
                startIconPressAnimation(false);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Cancel clears the view's own animation and the block flag, but starts no
                // scale-up animation.
                mView.clearAnimation();
                mBlockPressUpAnimation = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                break;
            }
        }

        // Every non-null event is reported as handled, whatever its action.
        return true;
    }

    /**
     * Marks the coming release so it plays no scale-up animation. It always returns true.
     */
    public boolean performLongClick() {
        mView.clearAnimation();
        mBlockPressUpAnimation = true;
        return true;
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        this.mScale = scale;
    }

    public long getScaleDownDuration() {
        return mScaleDownDuration;
    }

    public void setScaleDownDuration(long scaleDownDuration) {
        this.mScaleDownDuration = scaleDownDuration;
    }

    public long getScaleUpDuration() {
        return mScaleUpDuration;
    }

    public void setScaleUpDuration(long scaleUpDuration) {
        this.mScaleUpDuration = scaleUpDuration;
    }

    public void setScaleDownInterpolator(Interpolator interpolator) {
        mScaleDownInterpolator = interpolator;
    }

    public void setScaleUpInterpolator(Interpolator interpolator) {
        mScaleUpInterpolator = interpolator;
    }

    public void clearAnimation(boolean clearPressAnimation) {
        if (clearPressAnimation) {
            clearIconPressAnimation();
        }
    }

    /**
     * The same value goes to both axes. The animator calls this on every frame.
     */
    void performScale(float value) {
        mAnimatedValue = value;
        mView.setScaleX(mAnimatedValue);
        mView.setScaleY(mAnimatedValue);
    }

    private void startIconPressAnimation(boolean press) {
        // A release is ignored when no press was recorded or a long click blocked it. The flag is
        // cleared either way, so it swallows one release only. Example: down sets mIsPressDown, a
        // long click sets the flag, and the up returns here with the flag false and mIsPressDown
        // still true.
        if (!press && (!mIsPressDown || mBlockPressUpAnimation)) {
            mBlockPressUpAnimation = false;
            return;
        }

        mIsPressDown = press;
        // Cancelling runs the old animator's end listener, which nulls the field, before scale()
        // assigns the new animator.
        if (mIconPressAnimator != null) {
            mAnimatedValue = ANIMATED_VALUE_START;
            mIconPressAnimator.cancel();
        }

        scale();
    }

    private void scale() {
        // Endpoints are fixed, so a release starts from mScale even if the press animation was cut
        // short. With the defaults, a press runs from 1.0 to 0.96 over 30 ms.
        float[] values = mIsPressDown ?
                new float[]{ANIMATED_VALUE_START, mScale}
                : new float[]{mScale, ANIMATED_VALUE_START};

        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.setDuration(mIsPressDown ? mScaleDownDuration : mScaleUpDuration);
        // A new DecelerateInterpolator is made for each animation when no interpolator has been
        // set for that direction.
        animator.setInterpolator(mIsPressDown ?
                (null != mScaleDownInterpolator ?
                        mScaleDownInterpolator : new DecelerateInterpolator()):
                (null != mScaleUpInterpolator ?
                        mScaleUpInterpolator : new DecelerateInterpolator()));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                performScale((float)animation.getAnimatedValue());
            }
        });

        // Clearing the field on end keeps a finished animator from being cancelled later.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mIconPressAnimator = null;
            }
        });
        mIconPressAnimator = animator;
        animator.start();
    }

    /**
     * The scale returns to 1.0 even when no animator is running.
     */
    private void clearIconPressAnimation() {
        if (mIconPressAnimator != null) {
            mIconPressAnimator.cancel();
            mIconPressAnimator = null;
        }

        performScale(ANIMATED_VALUE_START);
    }
}
