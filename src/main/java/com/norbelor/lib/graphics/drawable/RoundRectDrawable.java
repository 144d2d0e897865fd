/*
 * Draws a bitmap stretched over the bounds, clipped to a rectangle whose flagged corners are
 * rounded. The constructor turns the corner flags into per-corner radii. onBoundsChange maps the
 * bitmap onto the new bounds through the shader matrix and rebuilds the path, which draw fills
 * with the shaded paint.
 */
package com.norbelor.lib.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A bitmap drawn to the bounds with the corners flagged in {@code corners} rounded.
 */
public class RoundRectDrawable extends Drawable {

    /**
     * Bit flags to OR together: CORNER_TOP_LEFT | CORNER_TOP_RIGHT, that is 3, rounds only the
     * top.
     */
    public static final int CORNER_TOP_LEFT = 1;
    public static final int CORNER_TOP_RIGHT = 2;
    public static final int CORNER_BOTTOM_RIGHT = 4;
    public static final int CORNER_BOTTOM_LEFT = 8;

    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final BitmapShader mShader;
    private final Path mPath = new Path();
    private final float[] mRadii = new float[8];

    public RoundRectDrawable(Bitmap bitmap, int corners, float radius) {
        mBitmap = bitmap;
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(mShader);
        // Path radii go clockwise from the top left, an x and a y radius each
        final int[] flags = {CORNER_TOP_LEFT, CORNER_TOP_RIGHT, CORNER_BOTTOM_RIGHT, CORNER_BOTTOM_LEFT};
        for (int i = 0; i < flags.length; i++) {
            // With corners 3 and radius 8, mRadii becomes 8, 8, 8, 8, 0, 0, 0, 0.
            mRadii[2 * i] = mRadii[2 * i + 1] = (corners & flags[i]) != 0 ? radius : 0;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        final Matrix matrix = new Matrix();
        // FILL scales each axis on its own, so a bitmap of another aspect ratio is distorted
        // rather than cropped.
        matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), new RectF(bounds),
                Matrix.ScaleToFit.FILL);
        mShader.setLocalMatrix(matrix);
        mPath.reset();
        mPath.addRoundRect(new RectF(bounds), mRadii, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        // Until the bounds are first set the path is empty and nothing is drawn.
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the rounded corners leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
