/*
 * When run, removes dialog 3 on the activity it holds and shows a long toast from
 * unable_to_get_track_info. No track info field changes.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1603635096_8a334dd107_TrackInfoFailedRunnable
implements Runnable {
    final Podcast_1603635096_8a334dd107 podcast;

    Podcast_1603635096_8a334dd107_TrackInfoFailedRunnable(Podcast_1603635096_8a334dd107 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
