/*
 * Failure step of a track info lookup: an error toast replaces dialog 3, and no track-info field
 * changes.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1603636697_5edbca7b2b_TrackInfoFailedRunnable implements Runnable {
    final Podcast_1603636697_5edbca7b2b activity;

    Podcast_1603636697_5edbca7b2b_TrackInfoFailedRunnable(Podcast_1603636697_5edbca7b2b activity) {
        this.activity = activity;
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Toast.makeText needs a Looper thread, so this runnable must run on the main thread.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
