/*
 * Wraps a single startActivity call so it can be passed to any code that takes a Runnable and run
 * later; it holds the activity until then.
 */
package com.ixlerel.dev33120.app971323;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity from the given one when run, e.g. once an interstitial ad is done. */
public class IntentRunnable implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public IntentRunnable(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
