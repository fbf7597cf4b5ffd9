/*
 * Runs when the track info lookup fails: it removes dialog 3 and shows unable_to_get_track_info as
 * a long toast, leaving trackInfoTask and the track info fields unchanged.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

/**
 * Shown when no track info could be found for the item.
 */
final class Podcast_1602978880_73add6c19b_TrackInfoFailedRunnable implements Runnable {
    final Podcast_1602978880_73add6c19b outer;

    Podcast_1602978880_73add6c19b_TrackInfoFailedRunnable(Podcast_1602978880_73add6c19b outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
