/*
 * Builds an explicit intent for a class name in this app's package, drops shared-element pairs
 * whose view is null, and starts the activity with a scene transition only when at least one pair
 * is left.
 */
package com.ixlerel.dev33120.app971323;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Starts an activity by class name, with the given shared elements where there are any. */
public class ActivityLauncher {

    private static final String TAG = "ActivityLauncher";

    public static void launch(Activity activity, String className, Pair<View, String>... sharedElements) {
        Intent intent = new Intent();
        intent.setClassName(activity, className);
        List<Pair<View, String>> shown = new ArrayList<Pair<View, String>>();
        for (Pair<View, String> pair : sharedElements) {
            // Only pairs that have a view take part in the transition; their transition names are
            // passed on as given.
            if (pair.first != null)
                shown.add(pair);
        }
        // Null options start the activity with no transition, which happens when nothing was
        // passed or every view was null.
        Bundle options = null;
        if (!shown.isEmpty()) {
            options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                    shown.toArray(new Pair[shown.size()])).toBundle();
        }
        try {
            activity.startActivity(intent, options);
        } catch (ActivityNotFoundException e) {
            // An unknown class name is logged and ignored, so the caller goes on running.
            Log.w(TAG, "No activity " + className, e);
        }
    }
}
