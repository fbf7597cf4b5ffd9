/*
 * Maps between a screen's class name, its position in the dashboard's class list and the title at
 * that position, reading both string arrays from resources on every call.
 */
package com.ixlerel.dev33120.app971323;

import android.content.Context;

/**
 * The app's screens as the dashboard lists them: a screen's id is its position in
 * R.array.activity_000_classes, and its name the title at the same position.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** The id of the screen with the given class name, or -1 if the dashboard does not list it. */
    public static int getCategoryId(Context context, String className) {
        // A linear search on each call; a class name listed twice gets its first position.
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The id of the calling screen itself. */
    public static int getCategoryId(Context context) {
        return getCategoryId(context, context.getClass().getName());
    }

    /** The title of the screen with the given id; the app's name for an unknown id. */
    public static String getAppName(Context context, int id) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Example: id 2 in a list of three titles gives the third title, while -1 from
        // getCategoryId falls back to the app name.
        return id >= 0 && id < titles.length ? titles[id] : context.getString(R.string.app_name);
    }
}
