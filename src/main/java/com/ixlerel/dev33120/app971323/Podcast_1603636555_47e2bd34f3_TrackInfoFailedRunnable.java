/*
 * Runs when track info could not be obtained. It takes down dialog 3 and tells the user with a
 * long toast, leaving the outer instance's track-info fields and trackInfoTask untouched.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1603636555_47e2bd34f3_TrackInfoFailedRunnable implements Runnable {
    final Podcast_1603636555_47e2bd34f3 outer;

    Podcast_1603636555_47e2bd34f3_TrackInfoFailedRunnable(Podcast_1603636555_47e2bd34f3 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Removes dialog 3 and then shows a toast.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
