/*
 * Reports a failed track info lookup on its owner activity by removing dialog 3 and showing a long
 * toast, with no field reset.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1603638026_c9521467a8_TrackInfoFailedRunnable implements Runnable {
	final Podcast_1603638026_c9521467a8 owner;

	Podcast_1603638026_c9521467a8_TrackInfoFailedRunnable(Podcast_1603638026_c9521467a8 owner) {
		this.owner = owner;
	}

	@Override
    final
	public void run() {
		// Dismisses dialog 3 so it does not stay open after the lookup fails.
		owner.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, normally the main one.
		Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
