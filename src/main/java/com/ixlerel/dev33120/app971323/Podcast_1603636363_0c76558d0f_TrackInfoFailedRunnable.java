/*
 * Runnable that reports a failed track-info lookup by showing the unable_to_get_track_info string
 * as a long toast. It leaves pendingTask, pendingAudioItem and the track fields as they were.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1603636363_0c76558d0f_TrackInfoFailedRunnable implements Runnable {
	final Podcast_1603636363_0c76558d0f outer;

	Podcast_1603636363_0c76558d0f_TrackInfoFailedRunnable(Podcast_1603636363_0c76558d0f outer) {
		this.outer = outer;
	}

	/**
	 * Failure path. It closes dialog 3 and shows a long toast, without opening dialog 2.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
