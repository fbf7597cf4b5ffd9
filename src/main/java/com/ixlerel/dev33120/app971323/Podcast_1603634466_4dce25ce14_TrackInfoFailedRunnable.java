/*
 * Failure path for a track-info lookup: run() closes progress dialog 3, then shows the
 * unable_to_get_track_info text as a long toast on the owning screen.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when the track info cannot be fetched.
 */
final class Podcast_1603634466_4dce25ce14_TrackInfoFailedRunnable implements Runnable
{
    final Podcast_1603634466_4dce25ce14 outer;

    @Override
    public final void run()
    {
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast_1603634466_4dce25ce14_TrackInfoFailedRunnable(Podcast_1603634466_4dce25ce14 activity)
    {
        outer = activity;
    }
}
