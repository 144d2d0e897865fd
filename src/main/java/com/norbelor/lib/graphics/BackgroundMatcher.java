/*
 * Picks one colour to put behind a bitmap, based on a sparse scan of its pixels. match samples a
 * band along the edges more densely than the middle and builds a histogram for each channel, plus
 * an average of the sampled non-transparent pixels. It then returns either the colour made of each
 * channel's most frequent value or that average, depending on whether their hues agree. The
 * histograms and HSV arrays are static buffers that every call reuses, and match clears the
 * histograms before scanning.
 */
package com.norbelor.lib.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

public class BackgroundMatcher {

    private static final int DELTA = 51;
    private static final int[] counterR = new int[256];
    private static final int[] counterG = new int[256];
    private static final int[] counterB = new int[256];
    private static final float[] hsvMostColor = new float[3];
    private static final float[] hsvAverageColor = new float[3];
    private static final float BORDER_RATIO = 0.16f;
    private static final float MOST_COLOR_RATIO = 0.08f;

    public static int match(Context context, Bitmap bmp) {
        if (null == bmp || bmp.isRecycled()) {
            return -1;
        }
        final int w = bmp.getWidth();
        final int h = bmp.getHeight();
        int correctPixels = 0;
        int sumRed = 0;
        int sumGreen = 0;
        int sumBlue = 0;
        int[] colors = new int[w * h];
        bmp.getPixels(colors, 0, w, 0, 0, w, h);
        int borderLeft = (int) (BORDER_RATIO * w);
        int borderTop = (int) (BORDER_RATIO * h);
        int borderRight = (int) ((1 - BORDER_RATIO) * w);
        int borderBottom = (int) ((1 - BORDER_RATIO) * h);
        int idx = 0;
        int borderTest = 0;
        int centerTest = 0;
        Arrays.fill(counterR, 0);
        Arrays.fill(counterG, 0);
        Arrays.fill(counterB, 0);
        for (int pixel : colors) {
            // Row and column come from the flat row-major index. borderTest and centerTest are
            // separate counters read before they are incremented, so the 1st, 3rd, 5th border
            // pixels and the 1st, 33rd, 65th inner pixels are the ones used.
            int x = idx % w;
            int y = idx / w;
            boolean isOnBorder = y < borderTop || y > borderBottom || x < borderLeft || x > borderRight;
            idx++;
            // sample every 2nd border pixel and every 32nd inner pixel
            if (isOnBorder ? (borderTest++ % 2 != 0) : (centerTest++ % 32 != 0)) {
                continue;
            }
            if (pixel >>> 24 > 0) {
                final int r = Color.red(pixel);
                final int g = Color.green(pixel);
                final int b = Color.blue(pixel);
                ++counterR[r];
                ++counterG[g];
                ++counterB[b];
                // Near-gray inner pixels still feed the histograms but are left out of the average
                // and of correctPixels, which also sets the 8% threshold; border pixels are kept
                // even when gray.
                if (isGray(r, g, b) && !isOnBorder) {
                    continue;
                }
                sumRed += r;
                sumGreen += g;
                sumBlue += b;
                ++correctPixels;
            }
        }

        // With nothing counted, as in a fully transparent bitmap, the average is black, the
        // threshold is 0, every channel's mode is index 0, and match returns opaque black.
        int averageRed = correctPixels == 0 ? 0 : sumRed / correctPixels;
        int averageGreen = correctPixels == 0 ? 0 : sumGreen / correctPixels;
        int averageBlue = correctPixels == 0 ? 0 : sumBlue / correctPixels;
        int averageColor = Color.rgb(averageRed, averageGreen, averageBlue);

        int thresholdMostColor = (int) (correctPixels * MOST_COLOR_RATIO);
        int red = findColorPart(counterR, thresholdMostColor);
        int green = findColorPart(counterG, thresholdMostColor);
        int blue = findColorPart(counterB, thresholdMostColor);
        if (red == -1 || green == -1 || blue == -1) {
            return averageColor;
        }
        int mostColor = Color.rgb(red, green, blue);

        Color.colorToHSV(mostColor, hsvMostColor);
        int hMostColor = (int) hsvMostColor[0];
        Color.colorToHSV(averageColor, hsvAverageColor);
        int hAverageColor = (int) hsvAverageColor[0];

        // Hues are truncated to whole degrees and compared around the circle, so 359 is near 0.
        int hueDiff = Math.abs(hMostColor - hAverageColor);
        // Example: hues 358 and 2 differ by 356, so the circular gap is 4, which is under 5, and
        // mostColor wins; hues 100 and 110 give a gap of 10, so the average is used.
        boolean rgbAble = Math.min(hueDiff, 360 - hueDiff) < 5;
        return rgbAble ? mostColor : averageColor;
    }

    /**
     * Returns the first index with the highest count, since strict > keeps the earlier of tied
     * counts, or -1 when that count is below threshold.
     */
    private static int findColorPart(int[] counter, int threshold) {
        int finalIndex = -1;
        int finalCount = -1;
        for (int i = 0; i < counter.length; ++i) {
            if (counter[i] > finalCount) {
                finalCount = counter[i];
                finalIndex = i;
            }
        }
        boolean rgbAble = finalIndex != -1 && finalCount >= threshold;

        return rgbAble ? finalIndex : -1;
    }

    private static boolean isGray(int r, int g, int b) {
        r = adjust(r);
        g = adjust(g);
        b = adjust(b);
        return r == g && r == b;
    }

    /**
     * Snaps a channel to a multiple of 51. Example: 200 → 200.01 / 51 ≈ 3.92 → 4 → 204, 180 → 204,
     * 190 → 204, so (200, 180, 190) is gray; 170 → 3.33 → 3 → 153.
     */
    private static int adjust(int origin) {
        return Math.round((origin + 0.01f) / DELTA) * DELTA;
    }

}
