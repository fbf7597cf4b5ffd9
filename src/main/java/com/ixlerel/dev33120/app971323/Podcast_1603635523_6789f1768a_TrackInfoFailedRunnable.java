/*
 * When run, removes dialog 3 on the activity passed to the constructor and shows the
 * unable_to_get_track_info toast for the long duration. The track info fields are left as they
 * are.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1603635523_6789f1768a_TrackInfoFailedRunnable
    implements Runnable
{

    final Podcast_1603635523_6789f1768a outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast_1603635523_6789f1768a_TrackInfoFailedRunnable(Podcast_1603635523_6789f1768a activity)
    {
        outer = activity;
    }
}
