/*
 * Decodes bitmaps from resources, file descriptors and streams, and renders drawables to bitmaps.
 * The sampled decoders all decode twice. A bounds-only pass fills outWidth and outHeight,
 * calculateInSampleSize turns those and the asked size into a power-of-two step, and the second
 * pass decodes at that step. The plain decoders load at full size.
 */
package com.norbelor.lib.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.norbelor.lib.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public class GraphicsUtils {

    /**
     * Decodes the resource scaled down by a power of two to no less than width x height. Like the
     * other sampled decoders it takes the caller's cache and key, which decoding does not need.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int width, int height,
                                                         ImageCache cache, String key) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass returns null and allocates no pixels; it only reads the image's size into
        // options.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        // Must be reset, or the second pass would also return only the size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fd, int width, int height,
                                                           ImageCache cache, String key) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    /**
     * The stream is read once, into memory, and is left open.
     */
    public static Bitmap decodeSampledBitmapFromStream(InputStream is, int width, int height,
                                                       ImageCache cache, String key) throws IOException {
        // A stream can't be rewound for the second pass, so its bytes are held in memory and both
        // passes read the array.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IOUtils.copy(is, bytes);
        final byte[] data = bytes.toByteArray();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static Bitmap decodeStream(InputStream is) {
        return BitmapFactory.decodeStream(is);
    }

    public static Bitmap decodeResource(Resources res, int resId) {
        return BitmapFactory.decodeResource(res, resId);
    }

    /**
     * The drawable's bitmap, or the drawable drawn at its intrinsic size (1 pixel at least).
     */
    public static Bitmap openDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && null != ((BitmapDrawable) drawable).getBitmap()) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // getIntrinsicWidth and getIntrinsicHeight give -1 for drawables without a size, and
        // createBitmap rejects sizes below 1, hence the floor of 1.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched to fill the whole new bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The largest power of two that keeps both sides no smaller than asked; 1 for a size of 0.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        int inSampleSize = 1;
        if (width > 0 && height > 0) {
            // Halving continues only while both halved sides still reach the asked size. For a
            // 1000x800 image asked at 200x200, step 2 gives 500x400 and step 4 gives 250x200,
            // while step 8 would give 125x100. So 4 is returned and the decode is 250x200. A
            // failed bounds pass leaves outWidth at -1, so 1 is returned.
            while (options.outWidth / (inSampleSize * 2) >= width
                    && options.outHeight / (inSampleSize * 2) >= height) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
