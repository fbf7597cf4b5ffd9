/*
 * Failure path for the track info lookup: it removes dialog 3 and posts unable_to_get_track_info
 * as a long toast. Unlike the two other paths in this group, it does not call
 * stopRefreshIndicator.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1602979408_b7d26b4cce_TrackInfoFailedRunnable implements Runnable
{
    final Podcast_1602979408_b7d26b4cce outer;

    Podcast_1602979408_b7d26b4cce_TrackInfoFailedRunnable(Podcast_1602979408_b7d26b4cce outer)
    {
        this.outer = outer;
    }
    
    @Override
    public final void run()
    {
	    // Removes dialog 3 and shows a long toast in its place.
	    outer.removeDialog(3);
	    Toast.makeText
		(outer,R.string.unable_to_get_track_info,
		    Toast.LENGTH_LONG).show();
    }
}
