/*
 * Failure path of this activity's track info lookup; it sets no activity field, so metadataTask
 * and trackInfoItem keep their values.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched.
 */
final class Podcast_1603636898_bb8b0c0d3e_TrackInfoFailedRunnable
implements Runnable {
    final Podcast_1603636898_bb8b0c0d3e activity;

    Podcast_1603636898_bb8b0c0d3e_TrackInfoFailedRunnable(Podcast_1603636898_bb8b0c0d3e activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Toast.makeText needs a Looper thread, normally the main one.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
