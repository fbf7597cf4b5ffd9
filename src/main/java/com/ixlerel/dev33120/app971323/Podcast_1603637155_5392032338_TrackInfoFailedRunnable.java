/*
 * Error end of this activity's track info lookup, which swaps dialog 3 for a long
 * unable_to_get_track_info toast.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1603637155_5392032338_TrackInfoFailedRunnable implements Runnable {
    final Podcast_1603637155_5392032338 outer;

    Podcast_1603637155_5392032338_TrackInfoFailedRunnable(Podcast_1603637155_5392032338 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed; the track-info fields and trackInfoShowing are left unchanged.
        outer.removeDialog(3);
        // Needs a Looper thread, as Toast.makeText does, so post this runnable to the main thread.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
