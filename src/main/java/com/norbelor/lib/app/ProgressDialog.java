/*
 * Builds a small horizontal progress layout and shows it in a title-less Dialog sized to that
 * layout. The layout is a spinning indeterminate bar, optionally followed by a single-line
 * message. The newInstance and generateProgressView overloads each fill in defaults and funnel
 * into the four-argument form: a message resource is resolved with getText, and a missing drawable
 * becomes a BallWaveDrawable. The bar and text are tagged with android.R.id.progress and
 * android.R.id.text1, which is how getProgressView and getMessageView find them again in the
 * dialog window.
 */
package com.norbelor.lib.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.norbelor.lib.graphics.drawable.BallWaveDrawable;
import com.norbelor.lib.util.ResUtils;
import com.norbelor.lib.view.ViewUtils;

public class ProgressDialog extends Dialog {

    private ProgressDialog(@NonNull Context context, Drawable indeterminateDrawable, CharSequence message) {
        super(context);
        // Window features must be requested before the setContentView call below, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View parent = generateProgressView(context, indeterminateDrawable, message);
        int width = parent.getMeasuredWidth();
        // A view built a moment ago has not been through a layout pass, so its measured width is
        // 0. It is therefore measured here with UNSPECIFIED specs to get its natural size, and the
        // same spec serves for the height.
        if (width <= 0) {
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    0, View.MeasureSpec.UNSPECIFIED);
            parent.measure(widthMeasureSpec, widthMeasureSpec);
            width = parent.getMeasuredWidth();
        }

        // The window content gets exactly the measured size, so the dialog wraps the progress
        // layout instead of stretching it.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                width, parent.getMeasuredHeight());
        setContentView(parent, params);
    }

    public static Dialog newInstance(Context context) {
        return newInstance(context, (CharSequence) null);
    }

    public static Dialog newInstance(Context context, @StringRes int messageResID) {
        return newInstance(context, context.getText(messageResID));
    }

    public static Dialog newInstance(Context context, CharSequence message) {
        return newInstance(context, BallWaveDrawable.newInstance(context), message);
    }

    public static Dialog newInstance(Context context, Drawable drawable, CharSequence message) {
        return new ProgressDialog(context, drawable, message);
    }

    public static View generateProgressView(Context context) {
        return generateProgressView(context, (CharSequence) null);
    }

    public static View generateProgressView(Context context, @StringRes int messageResID) {
        return generateProgressView(context, context.getText(messageResID));
    }

    public static View generateProgressView(Context context, CharSequence message) {
        return generateProgressView(context, BallWaveDrawable.newInstance(context), message);
    }

    public static View generateProgressView(Context context, Drawable drawable, CharSequence message) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // All sizes derive from this one value. If dp4 comes out as 8 px, dp24 is 48 px, the row
        // is at least 120 px tall, and the bar is its drawable's intrinsic height plus 24 px.
        final int dp4 = ResUtils.dpToPx(metrics, 4);

        final int dp24 = dp4 * 6;
        LinearLayout parent = new LinearLayout(context);
        parent.setOrientation(LinearLayout.HORIZONTAL);
        parent.setGravity(Gravity.CENTER);
        parent.setMinimumHeight(dp4 * 15);
        parent.setPadding(dp24, 0, dp24, 0);

        ProgressBar indeterminate = new ProgressBar(context);
        indeterminate.setId(android.R.id.progress);
        indeterminate.setIndeterminate(true);
        indeterminate.setIndeterminateDrawable(drawable);
        parent.addView(indeterminate, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() + dp4 * 3);

        // With a null message only the bar is added, so the text1 view that getMessageView looks
        // up is not in the window.
        if (message != null) {
            Space space = new Space(context);
            parent.addView(space, dp24, 1);

            // Shifting left by one doubles dp4, giving the 8 dp vertical padding around the text.
            final int dp8 = dp4 << 1;
            TextView messageView = new TextView(context);
            messageView.setId(android.R.id.text1);
            messageView.setText(message);
            messageView.setSingleLine(true);
            messageView.setTextSize(16);
            messageView.setTextColor(0xFF000000);
            messageView.setPadding(0, dp8, 0, dp8);

            parent.addView(messageView);
        }

        return parent;
    }

    public TextView getMessageView() {
        return ViewUtils.$(getWindow(), android.R.id.text1);
    }

    public ProgressBar getProgressView() {
        return ViewUtils.$(getWindow(), android.R.id.progress);
    }
}
