/*
 * Offers a Glide-style fluent builder over ImageFetcher. with(...) takes the fetcher from a
 * Context or Activity that implements ImageFetcherHolder, the Request setters record the URL,
 * placeholder, size, scale type and listener, and into() packs these into an options Bundle keyed
 * by the OPTION_* constants and starts the load on that fetcher.
 */
package com.norbelor.lib.graphics;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

/**
 * Simple emulator for Glide image loading
 */
public class Glide {

    /**
     * Keys of the options Bundle filled by into() and by ImageResizer.loadImage; ImageFetcher
     * reads the width and height keys back when it decodes.
     */
    public static final String OPTION_WIDTH = "ow";
    public static final String OPTION_HEIGHT = "oh";
    public static final String OPTION_SCALE_TYPE = "ost";
    public static final String OPTION_SET_BACKGROUND = "osb";
    public static final String OPTION_ROUND_RECT_CORNERS = "orrc";
    public static final String OPTION_ROUND_RECT_RADIUS = "orrr";
    public static final String OPTION_LISTENER = "ol";
    public static final String OPTION_IGNORE_MEM_CACHE = "oimc";

    /**
     * Uses the fragment's host Activity; a detached fragment yields null, which fails the
     * instanceof check in with(Activity) and throws IllegalArgumentException.
     */
    public static Request with(Fragment fragment) {
        Activity activity = fragment.getActivity();
        return with(activity);
    }

    public static Request with(Context context) {
        if (context instanceof ImageFetcherHolder) {
            return new Request(((ImageFetcherHolder) context).getImageFetcher());
        }
        throw new IllegalArgumentException("Context must implement ImageFetcherHolder!");
    }

    public static Request with(Activity activity) {
        if (activity instanceof ImageFetcherHolder) {
            return new Request(((ImageFetcherHolder) activity).getImageFetcher());
        }
        throw new IllegalArgumentException("Activity must implement ImageFetcherHolder!");
    }

    /**
     * One-shot builder. Every with(...) call makes a new Request, while the fetcher it wraps is
     * shared.
     */
    public static class Request {

        private String mUrl;
        private final ImageFetcher mFetcher;
        private int mPlaceholderResId;
        private int mWidth;
        private int mHeight;
        private ImageWorker.ImageWorkerListener mListener;
        private ImageView.ScaleType mScaleType;

        public Request(ImageFetcher fetcher) {
            mFetcher = fetcher;
        }

        public Request load(String url) {
            mUrl = url;
            return this;
        }

        public Request placeholder(@DrawableRes int resId) {
            mPlaceholderResId = resId;
            return this;
        }

        public Request centerCrop() {
            return scaleType(ImageView.ScaleType.CENTER_CROP);
        }

        public Request scaleType(ImageView.ScaleType scaleType) {
            mScaleType = scaleType;
            return this;
        }

        public Request override(int width, int height) {
            mWidth = width;
            mHeight = height;
            return this;
        }

        public Request listener(ImageWorker.ImageWorkerListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Records nothing and returns this, so it can sit in a call chain.
         */
        public Request dontAnimate() {
            return this;
        }

        public void into(ImageView view) {
            Bundle options = new Bundle(3);
            // If either dimension is 0, which is the default, the pair is left out and
            // ImageFetcher falls back to its own mImageWidth and mImageHeight; override(0, 300)
            // therefore has no effect.
            if (mWidth * mHeight > 0) {
                options.putInt(OPTION_WIDTH, mWidth);
                options.putInt(OPTION_HEIGHT, mHeight);
            }
            if (null != mScaleType) {
                // Stored as the enum's ordinal, not the enum itself.
                options.putInt(OPTION_SCALE_TYPE, mScaleType.ordinal());
            }
            // The placeholder goes to the shared fetcher, not into options; 0 means none was
            // given, and the fetcher is then not called.
            if (0 != mPlaceholderResId) {
                mFetcher.setLoadingImage(mPlaceholderResId);
            }
            mFetcher.loadImage(mUrl, view, options, mListener);
        }

    }

    public interface ImageFetcherHolder {

        ImageFetcher getImageFetcher();

    }

}
