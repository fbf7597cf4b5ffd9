/*
 * When run, removes dialog 3 on the held activity and shows the unable_to_get_track_info toast for
 * the long duration. No track info field is touched.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1603635342_fef2647a83_TrackInfoFailedRunnable
implements
    Runnable
{
    final Podcast_1603635342_fef2647a83 activity;

    Podcast_1603635342_fef2647a83_TrackInfoFailedRunnable(Podcast_1603635342_fef2647a83 p) {
        activity = p;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
