package com.norbelor.lib.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * A simple subclass of {@link ImageWorker} that resizes images from resources given a target
 * width and height. Useful for when the input images might be too large to simply load directly
 * into memory.
 */
public class ImageResizer extends ImageWorker {

    private static final String TAG = ImageResizer.class.getSimpleName();

    /**
     * Default decode size, used when a request's options carry no width or height.
     */
    protected int mImageWidth;
    protected int mImageHeight;

    /**
     * Init ImageResizer
     *
     * @param context
     * @param imageWidth
     * @param imageHeight
     */
    public ImageResizer(Context context, int imageWidth, int imageHeight) {
        super(context);
        setImageSize(imageWidth, imageHeight);
    }

    /**
     * Init ImageResizer
     *
     * @param context
     * @param imageSize
     */
    public ImageResizer(Context context, int imageSize) {
        this(context, imageSize, imageSize);
    }

    /**
     * Load image with specific width and height
     *
     * @param data
     * @param imageView
     * @param width
     * @param height
     */
    public void loadImage(Object data, ImageView imageView, int width, int height) {
        // Both keys are always put, so a 0 here overrides the default size instead of falling back
        // to it, unlike Glide.into.
        Bundle options = new Bundle(2);
        options.putInt(Glide.OPTION_WIDTH, width);
        options.putInt(Glide.OPTION_HEIGHT, height);
        loadImage(data, imageView, options);
    }

    /**
     * Load image
     *
     * @param data
     * @param imageView
     * @param width
     * @param height
     * @param scaleType
     */
    public void loadImage(Object data, ImageView imageView, int width, int height, ImageView.ScaleType scaleType) {
        loadImage(data, imageView, width, height, scaleType, false);
    }

    /**
     * Load image
     *
     * @param data
     * @param imageView
     * @param width
     * @param height
     * @param scaleType
     * @param setBackground
     */
    public void loadImage(Object data, ImageView imageView, int width, int height, ImageView.ScaleType scaleType, boolean setBackground) {
        loadImage(data, imageView, width, height, scaleType, setBackground, 0, 0);
    }

    /**
     * Load image
     *
     * @param data
     * @param imageView
     * @param width
     * @param height
     * @param scaleType
     * @param corners
     * @param radius
     */
    public void loadImage(Object data, ImageView imageView, int width, int height, ImageView.ScaleType scaleType, int corners, float radius) {
        loadImage(data, imageView, width, height, scaleType, false, corners, radius);
    }

    /**
     * Load image
     *
     * @param data
     * @param imageView
     * @param width
     * @param height
     * @param scaleType
     * @param setBackground
     * @param corners
     * @param radius
     */
    public void loadImage(Object data, ImageView imageView, int width, int height, ImageView.ScaleType scaleType, boolean setBackground, int corners, float radius) {
        Bundle options = new Bundle(6);
        options.putInt(Glide.OPTION_WIDTH, width);
        options.putInt(Glide.OPTION_HEIGHT, height);
        // scaleType must not be null, since ordinal() on null throws NullPointerException. Readers
        // map the ordinal back to a ScaleType.
        options.putInt(Glide.OPTION_SCALE_TYPE, scaleType.ordinal());
        options.putBoolean(Glide.OPTION_SET_BACKGROUND, setBackground);
        // A corners value of 0 means no rounding, and radius is then not sent.
        if (corners != 0) {
            options.putInt(Glide.OPTION_ROUND_RECT_CORNERS, corners);
            options.putFloat(Glide.OPTION_ROUND_RECT_RADIUS, radius);
        }
        loadImage(data, imageView, options);
    }

    /**
     * Set width and height to resize every image loaded
     *
     * @param width
     * @param height
     */
    public void setImageSize(int width, int height) {
        // Affects only decodes that start afterwards; per-request sizes still take precedence.
        mImageWidth = width;
        mImageHeight = height;
    }

    /**
     * Set width and height to resize every image loaded as square
     *
     * @param size
     */
    public void setImageSize(int size) {
        setImageSize(size, size);
    }

    @Override
    protected Bitmap processBitmap(Object data, Bundle options) {
        // Here data is a drawable resource id. Its string form must parse as an int, or
        // NumberFormatException is thrown. ImageFetcher overrides this to treat data as a URL.
        return processBitmap(Integer.parseInt(String.valueOf(data)), options);
    }

    /**
     * Option width and height override the configured size key by key, so one can come from the
     * options and the other from the default.
     */
    private Bitmap processBitmap(int resId, Bundle options) {
        int w;
        int h;
        if (null != options) {
            w = options.getInt(Glide.OPTION_WIDTH, mImageWidth);
            h = options.getInt(Glide.OPTION_HEIGHT, mImageHeight);
        } else {
            w = mImageWidth;
            h = mImageHeight;
        }
        // The resource id string doubles as the cache key.
        return GraphicsUtils.decodeSampledBitmapFromResource(mResources, resId, w, h, mImageCache, String.valueOf(resId));
    }

}
