/*
 * Tests BackgroundMatcher.match on 100 by 100 bitmaps. It returns a dominant colour when its
 * neighbours are close in hue, and the average colour when the peak lies far from the average or
 * no peak stands out. It returns -1 when there is no usable bitmap. split builds vertical stripes
 * of two colours.
 */
package com.norbelor.lib.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMatcherTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Pixels at x below split take the left colour, the rest the right one. */
    private static Bitmap split(int split, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[100 * 100];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels are row-major with 100 per row, so i % 100 is x; split 10 gives columns 0 to
            // 9 the left colour.
            pixels[i] = i % 100 < split ? left : right;
        }
        bitmap.setPixels(pixels, 0, 100, 0, 0, 100, 100);
        return bitmap;
    }

    @Test
    public void aBitmapMostlyOfOneColourGivesThatColour() {
        int teal = Color.rgb(0, 128, 128);
        // 10% near-teal and 90% teal yield exactly teal, so the small close-hued share does not
        // shift the result.
        assertEquals(teal, BackgroundMatcher.match(mContext, split(10, Color.rgb(0, 120, 130), teal)));
    }

    @Test
    public void aPeakOfAnotherHueGivesTheAverage() {
        // Blue peaks, but the average with green lies some 40 degrees of hue away
        int average = BackgroundMatcher.match(mContext, split(40, Color.GREEN, Color.BLUE));
        assertEquals(0, Color.red(average));
        assertEquals(Color.green(average) + Color.blue(average), 255, 2);
        assertTrue(Color.blue(average) > Color.green(average));
    }

    @Test
    public void withoutAStrongPeakTheAverageIsGiven() {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[100 * 100];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 100;
            int y = i / 100;
            // Red 2x and green 2y each run evenly from 0 to 198 and average 99, and blue cycles as
            // well, so no colour peaks.
            pixels[i] = Color.rgb(2 * x, 2 * y, 2 * ((x + y) % 100));
        }
        bitmap.setPixels(pixels, 0, 100, 0, 0, 100, 100);
        int average = BackgroundMatcher.match(mContext, bitmap);
        assertEquals(99, Color.red(average), 3);
        assertEquals(99, Color.green(average), 3);
    }

    @Test
    public void noBitmapGivesMinusOne() {
        // A null bitmap and a recycled one both give -1.
        assertEquals(-1, BackgroundMatcher.match(mContext, null));
        Bitmap recycled = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        recycled.recycle();
        assertEquals(-1, BackgroundMatcher.match(mContext, recycled));
    }
}
