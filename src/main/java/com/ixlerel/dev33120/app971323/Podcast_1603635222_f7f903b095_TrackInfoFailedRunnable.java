/*
 * Holds the activity passed to the constructor and acts on it alone when run. The toast uses that
 * activity as its context and the unable_to_get_track_info string, and is shown for the long
 * duration.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1603635222_f7f903b095_TrackInfoFailedRunnable implements Runnable
{
	final Podcast_1603635222_f7f903b095 outer;
    
    Podcast_1603635222_f7f903b095_TrackInfoFailedRunnable(final Podcast_1603635222_f7f903b095 activity) {
        super();
        this.outer = activity;
    }
    
    /**
     * Only closes dialog 3 and shows a message. No track info fields are changed.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
