/*
 * Error step of this activity's track info lookup: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

// Anonymous inner class
final class Podcast_1603637773_148d968af0_TrackInfoFailedRunnable
    implements Runnable
{
    final Podcast_1603637773_148d968af0 outer;

    Podcast_1603637773_148d968af0_TrackInfoFailedRunnable(Podcast_1603637773_148d968af0 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        // No track-info field or task is reset here, so trackInfoTask keeps its value.
        outer.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
