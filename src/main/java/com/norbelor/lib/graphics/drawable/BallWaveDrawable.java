/*
 * Draws a horizontal row of filled circles, one per supplied color, each moved up and down by its
 * own repeating ValueAnimator. The animators have staggered start delays, so the circles bounce
 * one after another. Each animator update writes that ball's y position into a shared array and
 * invalidates the drawable; draw only reads that array. start() launches the animators through
 * run() and stop() ends them, while the intrinsic size is fixed at construction from the color
 * count, radius, spacing and padding.
 */
package com.norbelor.lib.graphics.drawable;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.util.DisplayMetrics;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.norbelor.lib.util.ResUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BallWaveDrawable extends Drawable implements Runnable,
		Animatable {

	private static final String TAG = BallWaveDrawable.class.getSimpleName();
	private static final boolean DEBUG = false;

	private static final long SINGLE_PERIOD = 1000L;
	private static final long DELAY = 250L;
	private static final long PERIOD = SINGLE_PERIOD + DELAY;

	/**
	 * Uses four fixed colors, so the drawable shows four balls.
	 */
	public static BallWaveDrawable newInstance(Context context) {
		@ColorInt final int waveColorRed = 0xfff05a5a;
		@ColorInt final int waveColorGreen = 0xff4caf50;
		@ColorInt final int waveColorYellow = 0xfffeac20;
		@ColorInt final int waveColorBlue = 0xff4a90e2;
		return newInstance(context, waveColorRed, waveColorGreen,
				waveColorYellow, waveColorBlue);
	}

	public static BallWaveDrawable newInstance(Context context,
			@ColorInt int... colors) {

		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();

		// Sizes are given in dp and converted to pixels with the display metrics: no horizontal
		// padding, and 6dp above and below.
		final int radius = ResUtils.dpToPx(metrics, 4F);
		final int spacing = ResUtils.dpToPx(metrics, 6F);
		final int paddingHorizontal = 0, paddingVertical = ResUtils.dpToPx(
				metrics, 6F);
		return new BallWaveDrawable(radius, spacing, paddingHorizontal,
				paddingVertical, colors);
	}

	private final int mRadius;
	private final int mSpacing;
	private final int mPaddingLeft, mPaddingRight, mPaddingTop, mPaddingBottom;
	private final int mWidth, mHeight;
	final int mAllPointsSize;
	private final int[] mAllPointsColor;
	private final int mDiameter;
	private final Paint mAllPointsPaint;

	final float[] mYPoses;

	private long mStartTime = -1L;
	private long mNow;

	int mAnimationTurns;

	public BallWaveDrawable(int radius, int spacing, int paddingHorizontal,
			int paddingVertical, @ColorInt int... colors) {
		mRadius = radius;
		mSpacing = spacing;
		// The ball count is the number of colors, and the colors are copied so later changes to
		// the caller's array do not affect drawing.
		mAllPointsSize = colors.length;
		mAllPointsColor = new int[mAllPointsSize];
		System.arraycopy(colors, 0, mAllPointsColor, 0, mAllPointsSize);
		mPaddingLeft = mPaddingRight = paddingHorizontal;
		mPaddingTop = mPaddingBottom = paddingVertical;

		mDiameter = mRadius << 1;
		// Example: 4 balls, radius 4px, spacing 6px and no horizontal padding give 4*8 + 3*6 =
		// 50px. With zero colors the (size - 1) term makes the width negative, so at least one
		// color is expected.
		mWidth = mAllPointsSize * mDiameter + (mAllPointsSize - 1) * mSpacing
				+ mPaddingLeft + mPaddingRight;
		mHeight = mDiameter + mPaddingBottom + mPaddingTop;

		mAllPointsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mAllPointsPaint.setStyle(Paint.Style.FILL);

		// Every ball rests on the vertical center until its animator first updates.
		final float midY = mHeight / 2F;
		mYPoses = new float[mAllPointsSize];
		Arrays.fill(mYPoses, midY);

		mAnimators = new ArrayList<>(mAllPointsSize);
		for (int i = 0; i < mAllPointsSize; i++) {
			// Travel runs from one radius below center to one radius above it and back.
			float up = midY + mRadius, down = midY - mRadius;
			ValueAnimator animator = ValueAnimator.ofFloat(up, down, up);
			// Each bounce lasts 800ms and repeats forever.
			animator.setDuration(SINGLE_PERIOD - 200L);
			animator.setRepeatCount(ValueAnimator.INFINITE);
			// Four balls get delays of 50, 150, 250 and 350ms, which offsets each ball's phase and
			// produces the wave.
			animator.setStartDelay(50 + i * 100L);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// The ball index is the animator's position in mAnimators, so the list order
					// must match the color order.
					mYPoses[mAnimators.indexOf(animation)] = (float) animation
							.getAnimatedValue();
					invalidateSelf();
				}
			});
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			mAnimators.add(animator);
		}
	}

	@Override
	public void draw(Canvas canvas) {

		// mStartTime keeps the time of the first draw, while mNow is refreshed on every draw.
		mNow = System.currentTimeMillis();

		if (mStartTime < 0) {
			mStartTime = mNow;
		}

		for (int i = 0; i < mAllPointsSize; i++) {
			// Centers are one diameter plus the spacing apart: with radius 4 and spacing 6, ball 2
			// sits at 4 + 2*14 = 32px.
			final int anchorX = mPaddingLeft + mRadius + i
					* (mDiameter + mSpacing);
			mAllPointsPaint.setColor(mAllPointsColor[i]);
			canvas.save();
			canvas.drawCircle(anchorX, mYPoses[i], mRadius, mAllPointsPaint);
			canvas.restore();
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public int getIntrinsicHeight() {
		return mHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return mWidth;
	}

	private boolean mIsRunning = false;

	@Override
	public void start() {
		// The flag turns repeated start calls into no-ops while the animation is running.
		if (!mIsRunning) {
			mIsRunning = true;
			run();
		}
	}

	@Override
	public void stop() {
		if (mIsRunning) {
			mIsRunning = false;
			// The flag is cleared before the animators are ended, so isRunning reports false at
			// once.
			for (Animator animator : mAnimators) {
				animator.end();
			}
		}
	}

	@Override
	public boolean isRunning() {
		return mIsRunning;
	}

	final List<Animator> mAnimators;

	@Override
	public void run() {
		// Starts every animator, and each one waits out its own start delay before moving.
		for (Animator animator : mAnimators) {
			animator.start();
		}
	}
}
