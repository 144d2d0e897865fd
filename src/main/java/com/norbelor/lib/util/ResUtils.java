/*
 * Reads sizes of system UI parts (status bar, navigation bar) from the platform's "android"
 * dimension and bool resources, looks up app resources by name in the app's own package, and
 * converts between dp and px. Lookups of platform resources that fail are caught and reported as 0
 * or false rather than thrown. The dp/px helpers all reduce to the two scale-based overloads,
 * which round to the nearest whole number.
 */
package com.norbelor.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;

public class ResUtils {
    private static final String TAG = ResUtils.class.getSimpleName();
    private static final String STATUS_BAR_HEIGHT_RES_NAME = "status_bar_height";
    private static final String NAV_BAR_HEIGHT_RES_NAME = "navigation_bar_height";
    private static final String NAV_BAR_HEIGHT_LANDSCAPE_RES_NAME = "navigation_bar_height_landscape";
    private static final String NAV_BAR_WIDTH_RES_NAME = "navigation_bar_width";
    private static final String SHOW_NAV_BAR_RES_NAME = "config_showNavigationBar";
    private static final String TYPE_ID = "id";
    private static final String TYPE_DRAWABLE = "drawable";
    private static final String TYPE_STRING = "string";

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int height = getAndroidDimensionPixelSize(res, STATUS_BAR_HEIGHT_RES_NAME);
        // A height of 0 means the platform dimension could not be read, so a fixed size is used:
        // 24dp from Android M on, else 25dp; at density 3 on M that is 72px.
        if (height <= 0) {
            height = dpToPx(res, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? 24 : 25);
        }
        return height;
    }

    public static boolean hasNavigationBar(Context context) {
        return hasNavigationBar(context.getResources());
    }

    public static boolean hasNavigationBar(Resources res) {
        try {
            String ret = Utils.getSystemProperty("qemu.hw.mainkeys");
            // The system property value "1" is taken as hardware keys being present, which means
            // no on-screen navigation bar.
            if ("1".equals(ret)) {
                return false;
            }
            int id = res.getIdentifier(SHOW_NAV_BAR_RES_NAME, "bool", "android");
            // getIdentifier returns 0 when the name is missing, and getBoolean(0) then throws,
            // which the catch turns into false.
            return res.getBoolean(id);
        } catch (Throwable ignore) {
            //do nothing
        }
        return false;
    }

    /**
     * 获取底部虚拟按键高度
     */
    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        if (hasNavigationBar(res)) {
            // Any orientation other than landscape, including undefined, is treated as portrait.
            boolean isPortrait = Configuration.ORIENTATION_LANDSCAPE != res.getConfiguration().orientation;
            return getAndroidDimensionPixelSize(res,
                    isPortrait ? NAV_BAR_HEIGHT_RES_NAME : NAV_BAR_HEIGHT_LANDSCAPE_RES_NAME);
        }
        return 0;
    }

    /**
     * 获取右侧虚拟按键宽度
     */
    public static int getNavigationBarWidth(Context context) {
        Resources res = context.getResources();
        if (hasNavigationBar(res)) {
            return getAndroidDimensionPixelSize(res, NAV_BAR_WIDTH_RES_NAME);
        }
        return 0;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static float getSmallestWidthDp(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        // Pixels divided by density give dp; e.g. 1080x1920 at density 3 gives 360x640, so the
        // result is 360.
        float widthDpi = metrics.widthPixels / metrics.density;
        float heightDpi = metrics.heightPixels / metrics.density;
        return Math.min(widthDpi, heightDpi);
    }

    public static int getAndroidDimensionPixelSize(Resources res, String name) {
        int result = 0;
        try {
            // A missing name yields id 0, and getDimensionPixelSize(0) throws NotFoundException,
            // which leaves the result at 0.
            final int resourceId = res.getIdentifier(name, "dimen", "android");
            result = res.getDimensionPixelSize(resourceId);
        } catch (Throwable ignore) {
            //do nothing
        }
        return result;
    }

    public static int getIdentifier(Context context, String type, String key) {
        final Resources resources = context.getResources();
        // Looks only in the app's own package; a missing name gives 0, which getDrawable and
        // getString below turn into a NotFoundException.
        return resources.getIdentifier(key, type, context.getPackageName());
    }

    public static int getDrawableId(Context context, String key) {
        return getIdentifier(context, TYPE_DRAWABLE, key);
    }

    public static int getStringId(Context context, String key) {
        return getIdentifier(context, TYPE_STRING, key);
    }

    public static int getIdId(Context context, String key) {
        return getIdentifier(context, TYPE_ID, key);
    }

    public static Drawable getDrawable(Context context, String key) throws Resources.NotFoundException {
        return context.getResources().getDrawable(getDrawableId(context, key));
    }

    public static String getString(Context context, String key) throws Resources.NotFoundException {
        return context.getResources().getString(getStringId(context, key));
    }

    /**
     * Convert dp to px
     */
    public static int dpToPx(Context context, float dp) {
        return dpToPx(context.getResources().getDisplayMetrics().density, dp);
    }

    public static int dpToPx(Resources res, float dp) {
        return dpToPx(res.getDisplayMetrics(), dp);
    }

    public static int dpToPx(DisplayMetrics dm, float dp) {
        return dpToPx(dm.density, dp);
    }

    /**
     * Convert px to dp
     */
    public static int pxToDp(Context context, int px) {
        return pxToDp(context.getResources().getDisplayMetrics().density, px);
    }

    public static int dpToPx(float scale, float dp) {
        // Rounds to the nearest pixel, e.g. 1.5dp at scale 1.5 is 2.25, giving 2.
        return Math.round(dp * scale);
    }

    public static int pxToDp(float scale, int px) {
        // Rounds to the nearest dp, e.g. 100px at scale 3 is 33.33, giving 33; a scale of 0 is not
        // guarded.
        return Math.round(px / scale);
    }
}
