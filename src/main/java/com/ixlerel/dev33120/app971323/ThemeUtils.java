package com.ixlerel.dev33120.app971323;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads theme attributes, of this screen's theme or of another activity's. */
public class ThemeUtils {

    /** A context themed as the named activity of this app is, or the given one if none is known. */
    public static Context getActivityTheme(Context context, String className) {
        try {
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
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
}
