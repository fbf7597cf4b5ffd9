package com.ixlerel.dev33120.app971323;

import android.app.Activity;

/**
 * Stand-in for the ad service (banner/content ads and interstitials), which this build does not
 * have. It shows no ad: loading and restarting do nothing, and an action that would follow an
 * interstitial runs at once.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load the screen's content ad; there is none. */
    public static void loadContentAd() {
    }

    /** Would reload ads when a screen comes back; there are none. */
    public static void onActivityRestart() {
    }

    /** Would show an interstitial ad first; runs the action at once. */
    public static void runAfterAd(Activity activity, Runnable action) {
        action.run();
    }
}
