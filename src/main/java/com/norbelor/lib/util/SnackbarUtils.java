/*
 * Builds, and optionally shows, Material Snackbars anchored to an Activity's content view, a
 * Fragment's view or any given View. For each anchor kind, overloads that take a string resource
 * id resolve the text and delegate to the CharSequence form. Each show overload calls the matching
 * make and then show(), and overloads without an action color pass 0. The colored make forms first
 * build a plain Snackbar through the three-argument make, then hand it to setSnackbarColors, which
 * paints the background and message text and, when the action color is non-zero, the action text.
 */
package com.norbelor.lib.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.norbelor.lib.view.ViewUtils;

/**
 * Holds only static helpers and keeps no state. Duration values go unchanged to Snackbar.make, so
 * they follow what that call accepts, such as its LENGTH_SHORT and LENGTH_LONG constants.
 */
public class SnackbarUtils {

    // Show ------------------------------

    public static void show(@NonNull final Activity activity, @NonNull final CharSequence text, final int duration) {
        // Goes through the uncolored Activity make, so the Snackbar keeps the theme's default
        // colors.
        make(activity, text, duration).show();
    }

    public static void show(@NonNull final Activity activity, @StringRes final int resId, final int duration) {
        // The Activity resolves the resource, so the text follows its current configuration.
        // getText returns a CharSequence, so any styling in the string resource is kept.
        show(activity, activity.getText(resId), duration);
    }

    public static void show(@NonNull final Activity activity,
                            @StringRes final int resId,
                            final int duration,
                            @ColorInt final int backColor,
                            @ColorInt final int txtColor) {
        show(activity, activity.getText(resId), duration, backColor, txtColor);
    }

    public static void show(@NonNull final Activity activity,
                            @NonNull final CharSequence text,
                            final int duration,
                            @ColorInt final int backColor,
                            @ColorInt final int txtColor) {
        // Passing 0 as the action color leaves the action text color as the theme sets it; the
        // check lives in the five-color setSnackbarColors.
        show(activity, text, duration, backColor, txtColor, 0);
    }

    public static void show(@NonNull final Activity activity,
                            @StringRes final int resId,
                            final int duration,
                            @ColorInt final int backColor,
                            @ColorInt final int txtColor,
                            @ColorInt final int actionColor) {
        // Example path: show(activity, resId, LENGTH_LONG, back, txt, action) resolves the text
        // here. The CharSequence overload below then calls make, which builds and colors the
        // Snackbar before show() runs.
        show(activity, activity.getText(resId), duration, backColor, txtColor, actionColor);
    }

    public static void show(@NonNull final Activity activity,
                            @NonNull final CharSequence text,
                            final int duration,
                            @ColorInt final int backColor,
                            @ColorInt final int txtColor,
                            @ColorInt final int actionColor) {
        make(activity, text, duration, backColor, txtColor, actionColor).show();
    }

    @NonNull
    public static Snackbar make(@NonNull final Activity activity, @NonNull final CharSequence text, final int duration) {
        // android.R.id.content is the frame that holds the activity's layout. Snackbar.make walks
        // up from it to find a suitable parent to attach to.
        return Snackbar.make(activity.findViewById(android.R.id.content), text, duration);
    }

    @NonNull
    public static Snackbar make(@NonNull final Activity activity, @StringRes final int resId, final int duration) {
        return make(activity, activity.getText(resId), duration);
    }

    @NonNull
    public static Snackbar make(@NonNull final Activity activity,
                                @StringRes final int resId,
                                final int duration,
                                @ColorInt final int backColor,
                                @ColorInt final int txtColor) {
        return make(activity, activity.getText(resId), duration, backColor, txtColor);
    }

    @NonNull
    public static Snackbar make(@NonNull final Activity activity,
                                @NonNull final CharSequence text,
                                final int duration,
                                @ColorInt final int backColor,
                                @ColorInt final int txtColor) {
        return make(activity, text, duration, backColor, txtColor, 0);
    }

    @NonNull
    public static Snackbar make(@NonNull final Activity activity,
                                @StringRes final int resId,
                                final int duration,
                                @ColorInt final int backColor,
                                @ColorInt final int txtColor,
                                @ColorInt final int actionColor) {
        return make(activity, activity.getText(resId), duration, backColor, txtColor, actionColor);
    }

    @NonNull
    public static Snackbar make(@NonNull final Activity activity,
                                @NonNull final CharSequence text,
                                final int duration,
                                @ColorInt final int backColor,
                                @ColorInt final int txtColor,
                                @ColorInt final int actionColor) {
        // The Snackbar is built uncolored first, so all color handling stays in setSnackbarColors
        // and is shared by the three anchor kinds.
        Snackbar snackbar = make(activity, text, duration);
        // The Activity itself is the Context used to look up the message view id.
        setSnackbarColors(activity, snackbar, backColor, txtColor, actionColor);
        return snackbar;
    }

    public static void show(@NonNull final Fragment fragment, @NonNull final CharSequence text, final int duration) {
        make(fragment, text, duration).show();
    }

    public static void show(@NonNull final Fragment fragment, @StringRes final int resId, final int duration) {
        // Fragment.getText resolves through the fragment's Resources, which requires the fragment
        // to be attached to an activity at call time.
        show(fragment, fragment.getText(resId), duration);
    }

    public static void show(@NonNull final Fragment fragment,
                            @StringRes final int resId,
                            final int duration,
                            @ColorInt final int backColor,
                            @ColorInt final int txtColor) {
        show(fragment, fragment.getText(resId), duration, backColor, txtColor);
    }

    public static void show(@NonNull final Fragment fragment,
                            @NonNull final CharSequence text,
                            final int duration,
                            @ColorInt final int backColor,
                            @ColorInt final int txtColor) {
        show(fragment, text, duration, backColor, txtColor, 0);
    }

    public static void show(@NonNull final Fragment fragment,
                            @StringRes final int resId,
                            final int duration,
                            @ColorInt final int backColor,
                            @ColorInt final int txtColor,
                            @ColorInt final int actionColor) {
        show(fragment, fragment.getText(resId), duration, backColor, txtColor, actionColor);
    }

    public static void show(@NonNull final Fragment fragment,
                            @NonNull final CharSequence text,
                            final int duration,
                            @ColorInt final int backColor,
                            @ColorInt final int txtColor,
                            @ColorInt final int actionColor) {
        make(fragment, text, duration, backColor, txtColor, actionColor).show();
    }

    @NonNull
    public static Snackbar make(@NonNull final Fragment fragment, @NonNull final CharSequence text, final int duration) {
        // getView() is null before the fragment has created its view or after that view is
        // destroyed. In that case the Snackbar is anchored to the hosting activity's content view
        // instead.
        View fragmentView = fragment.getView();
        return null != fragmentView
                ? Snackbar.make(fragmentView, text, duration)
                : make(fragment.getActivity(), text, duration);
    }

    @NonNull
    public static Snackbar make(@NonNull final Fragment fragment, @StringRes final int resId, final int duration) {
        return make(fragment, fragment.getText(resId), duration);
    }

    @NonNull
    public static Snackbar make(@NonNull final Fragment fragment,
                                @StringRes final int resId,
                                final int duration,
                                @ColorInt final int backColor,
                                @ColorInt final int txtColor) {
        return make(fragment, fragment.getText(resId), duration, backColor, txtColor);
    }

    @NonNull
    public static Snackbar make(@NonNull final Fragment fragment,
                                @NonNull final CharSequence text,
                                final int duration,
                                @ColorInt final int backColor,
                                @ColorInt final int txtColor) {
        return make(fragment, text, duration, backColor, txtColor, 0);
    }

    @NonNull
    public static Snackbar make(@NonNull final Fragment fragment,
                                @StringRes final int resId,
                                final int duration,
                                @ColorInt final int backColor,
                                @ColorInt final int txtColor,
                                @ColorInt final int actionColor) {
        return make(fragment, fragment.getText(resId), duration, backColor, txtColor, actionColor);
    }

    @NonNull
    public static Snackbar make(@NonNull final Fragment fragment,
                                @NonNull final CharSequence text,
                                final int duration,
                                @ColorInt final int backColor,
                                @ColorInt final int txtColor,
                                @ColorInt final int actionColor) {
        Snackbar snackbar = make(fragment, text, duration);
        // Colors are resolved with the hosting Activity as Context, even when the Snackbar is
        // anchored to the fragment's own view.
        setSnackbarColors(fragment.getActivity(), snackbar, backColor, txtColor, actionColor);
        return snackbar;
    }

    public static void show(@NonNull final View view, @NonNull final CharSequence text, final int duration) {
        make(view, text, duration).show();
    }

    public static void show(@NonNull final View view, @StringRes final int resId, final int duration) {
        // A View has no getText of its own, so the text is resolved through its Resources.
        show(view, view.getResources().getText(resId), duration);
    }

    public static void show(@NonNull final View view,
                            @StringRes final int resId,
                            final int duration,
                            @ColorInt final int backColor,
                            @ColorInt final int txtColor) {
        show(view, view.getResources().getText(resId), duration, backColor, txtColor);
    }

    public static void show(@NonNull final View view,
                            @NonNull final CharSequence text,
                            final int duration,
                            @ColorInt final int backColor,
                            @ColorInt final int txtColor) {
        show(view, text, duration, backColor, txtColor, 0);
    }

    public static void show(@NonNull final View view,
                            @StringRes final int resId,
                            final int duration,
                            @ColorInt final int backColor,
                            @ColorInt final int txtColor,
                            @ColorInt final int actionColor) {
        show(view, view.getResources().getText(resId), duration, backColor, txtColor, actionColor);
    }

    public static void show(@NonNull final View view,
                            @NonNull final CharSequence text,
                            final int duration,
                            @ColorInt final int backColor,
                            @ColorInt final int txtColor,
                            @ColorInt final int actionColor) {
        make(view, text, duration, backColor, txtColor, actionColor).show();
    }

    @NonNull
    public static Snackbar make(@NonNull View view, @NonNull CharSequence text, final int duration) {
        // The view need not be a root view, because Snackbar.make searches its ancestors for a
        // parent to attach to.
        return Snackbar.make(view, text, duration);
    }

    @NonNull
    public static Snackbar make(@NonNull View view, @StringRes final int resId, final int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    @NonNull
    public static Snackbar make(@NonNull View view,
                                @StringRes final int resId,
                                final int duration,
                                @ColorInt final int backColor,
                                @ColorInt final int txtColor) {
        return make(view, view.getResources().getText(resId), duration, backColor, txtColor);
    }

    @NonNull
    public static Snackbar make(@NonNull View view,
                                @NonNull CharSequence text,
                                final int duration,
                                @ColorInt final int backColor,
                                @ColorInt final int txtColor) {
        return make(view, text, duration, backColor, txtColor, 0);
    }

    @NonNull
    public static Snackbar make(@NonNull View view,
                                @StringRes final int resId,
                                final int duration,
                                @ColorInt final int backColor,
                                @ColorInt final int txtColor,
                                @ColorInt final int actionColor) {
        return make(view, view.getResources().getText(resId), duration, backColor, txtColor, actionColor);
    }

    @NonNull
    public static Snackbar make(@NonNull View view,
                                @NonNull CharSequence text,
                                final int duration,
                                @ColorInt final int backColor,
                                @ColorInt final int txtColor,
                                @ColorInt final int actionColor) {
        Snackbar snackbar = make(view, text, duration);
        // The view's own Context is used, so coloring works without any Activity or Fragment
        // reference.
        setSnackbarColors(view.getContext(), snackbar, backColor, txtColor, actionColor);
        return snackbar;
    }

    // Color ------------------------------

    public static void setSnackbarColors(
            @NonNull Context context,
            Snackbar snackbar,
            @ColorInt final int backgroundColor,
            @ColorInt final int textColor)
    {
        // snackbar.getView() is the Snackbar's layout, and its background carries the bar color.
        View snackbarView = snackbar.getView();
        // This runs before the lookup below, so the background color stays applied even if finding
        // the message view fails.
        snackbarView.setBackgroundColor(backgroundColor);

        try  // to catch any resources nonsense
        {
            // The message TextView is not reached through any Snackbar accessor here. Instead, its
            // id is resolved at run time from the name snackbar_text, and the warning below notes
            // that resource shrinking can strip that name.
            int id = ResUtils.getIdId(context, "snackbar_text");
            TextView textView = ViewUtils.$(snackbarView, id);
            // If no view was found, this call throws. The catch below handles that, like any
            // failure from the two lines above.
            textView.setTextColor(textColor);
        }
        catch (Throwable ignored)
        {
            // Any Throwable is swallowed after this warning, so the caller still gets a usable
            // Snackbar with only its background recolored.
            Log.w(Snackbar.class.getSimpleName(),
                    "snackbar_text not found. Add <package_name>.R.id.snackbar_text to the white list if you are proguarding resources.");
        }
    }

    /**
     * Applies background and text colors through the four-argument overload, then the action color
     * only when it is non-zero.
     */
    public static void setSnackbarColors(@NonNull Context context, Snackbar snackbar,
            @ColorInt final int backgroundColor,
            @ColorInt final int textColor,
            @ColorInt final int actionColor)
    {
        setSnackbarColors(context, snackbar, backgroundColor, textColor);
        // 0 is the sentinel for keeping the default action color, so a fully transparent action
        // color (0x00000000) cannot be applied through this overload.
        if (0 != actionColor) {
            // Only the action text color is set here. The action itself must still be added by the
            // caller, through setAction on the returned Snackbar.
            snackbar.setActionTextColor(actionColor);
        }
    }
}
