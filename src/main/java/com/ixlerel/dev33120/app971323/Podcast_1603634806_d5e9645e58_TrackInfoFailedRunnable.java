/*
 * Posted when no track info could be obtained. It closes the owner's progress dialog 3 and shows a
 * long toast with the unable_to_get_track_info text; the owner's fetch fields are left as they
 * are.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1603634806_d5e9645e58_TrackInfoFailedRunnable implements Runnable {

    final Podcast_1603634806_d5e9645e58 owner;

    Podcast_1603634806_d5e9645e58_TrackInfoFailedRunnable(Podcast_1603634806_d5e9645e58 activity) {
        this.owner = activity;
    }


    @Override
    public final void run() {
        // Dialog 3 is removed even when no track info could be fetched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
