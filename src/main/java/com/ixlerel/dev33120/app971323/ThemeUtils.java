/*
 * Static helpers around Android themes. getActivityTheme wraps a context in another activity's
 * manifest theme and createThemedContext wraps it in any style, while the colour getters read
 * attributes from such contexts with fixed fallbacks. getContrastColor picks black or white for a
 * background colour.
 */
package com.ixlerel.dev33120.app971323;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads theme attributes, of this screen's theme or of another activity's. */
public class ThemeUtils {

    /** A context themed as the named activity of this app is, or the given one if none is known. */
    public static Context getActivityTheme(Context context, String className) {
        try {
            // getThemeResource gives the activity's own theme or, if it sets none, the
            // application's; a class not declared in the manifest throws NameNotFoundException.
            int theme = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            return new ContextThemeWrapper(context, theme);
        } catch (PackageManager.NameNotFoundException e) {
            return context;
        }
    }

    /** The resource id that the theme attribute refers to, or 0. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resourceId is 0 when the attribute holds a literal value, such as an inline colour,
        // rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the style themeResId applied over its theme. */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            // Recycled in finally, so the TypedArray is released even when getColor throws.
            a.recycle();
        }
    }

    /** The primary colour (colorPrimary) of the theme themeResId over the context's theme. */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray a = createThemedContext(context, themeResId)
                .obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /** Black or white, whichever reads better on the given colour. */
    public static int getContrastColor(int color) {
        // The weights 0.299, 0.587 and 0.114 give a luminance from 0 to 1. Yellow (255,255,0)
        // gives 0.886, so black; blue (0,0,255) gives 0.114, so white. Alpha is ignored.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
