/*
 * Runnable for a failed track-info request: it removes dialog 3 from the owner and shows a long
 * toast with unable_to_get_track_info.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Podcast_1602979233_5cd7d787c2 owner;

    TrackInfoFailedRunnable(Podcast_1602979233_5cd7d787c2 _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
