/*
 * Failure path for a track-info lookup. It leaves the track-info fields, pendingTask and
 * pendingItem untouched and opens no dialog 2, telling the user only through a toast.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1603635964_92e8dd064f_TrackInfoFailedRunnable implements Runnable {

    final Podcast_1603635964_92e8dd064f podcast;

    Podcast_1603635964_92e8dd064f_TrackInfoFailedRunnable(Podcast_1603635964_92e8dd064f podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and then shows a long toast in its place.
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
