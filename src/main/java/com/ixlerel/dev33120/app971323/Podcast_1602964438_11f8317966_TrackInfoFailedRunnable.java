/*
 * Ends a failed track-info attempt on the outer object, which also serves as the Toast's Context.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1602964438_11f8317966_TrackInfoFailedRunnable implements Runnable
{
    /**
     * Held only to reach the outer object's dialogs and to serve as a Context.
     */
    final Podcast_1602964438_11f8317966 outer;
    
    Podcast_1602964438_11f8317966_TrackInfoFailedRunnable(final Podcast_1602964438_11f8317966 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
