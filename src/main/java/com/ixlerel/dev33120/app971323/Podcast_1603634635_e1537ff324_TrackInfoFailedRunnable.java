/*
 * Failure path for a track-info lookup: run() removes progress dialog 3 and then shows the
 * unable_to_get_track_info text as a long toast on the owning screen.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

/**
 * Dialog 3 is removed before the toast.
 */
final class Podcast_1603634635_e1537ff324_TrackInfoFailedRunnable implements Runnable {
    final Podcast_1603634635_e1537ff324 outer;

    Podcast_1603634635_e1537ff324_TrackInfoFailedRunnable(final Podcast_1603634635_e1537ff324 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
