/*
 * Removes dialog 3 from s and shows a long toast with the unable_to_get_track_info string, using s
 * as the context.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Podcast_1602979142_84a838eaa7 s;

    UnableToGetInfoRunnable(final Podcast_1602979142_84a838eaa7 s) {
        this.s = s;
    }

    @Override
    public final void run() {
        s.removeDialog(3);
        Toast.makeText(s,com.ixlerel.dev33120.app971323.R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
