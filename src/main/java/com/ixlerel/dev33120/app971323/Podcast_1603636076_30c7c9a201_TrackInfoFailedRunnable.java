/*
 * Failure path for a track-info lookup. run removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast, leaving the track fields unchanged and dialog
 * 2 unopened.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1603636076_30c7c9a201_TrackInfoFailedRunnable implements Runnable {
    final Podcast_1603636076_30c7c9a201 outer;

    Podcast_1603636076_30c7c9a201_TrackInfoFailedRunnable(Podcast_1603636076_30c7c9a201 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Unlike the other callbacks, this one removes dialog 3
        // without calling hideProgress.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
