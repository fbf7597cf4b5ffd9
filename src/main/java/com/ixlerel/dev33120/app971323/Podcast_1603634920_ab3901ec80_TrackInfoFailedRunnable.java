/*
 * A Runnable that works only on the activity passed to its constructor. It reads and writes no
 * track info fields, so whatever dialog 2 last showed stays stored on the activity.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class Podcast_1603634920_ab3901ec80_TrackInfoFailedRunnable implements Runnable {
    final Podcast_1603634920_ab3901ec80 outer;
    
    Podcast_1603634920_ab3901ec80_TrackInfoFailedRunnable(Podcast_1603634920_ab3901ec80 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        // 3: track info progress dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
