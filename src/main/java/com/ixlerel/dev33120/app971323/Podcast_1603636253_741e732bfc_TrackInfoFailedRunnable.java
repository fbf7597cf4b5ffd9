/*
 * Failure path for a track-info lookup that tells the user through a toast. It opens no dialog 2
 * and does not touch infoTask, pendingItem or the track fields.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1603636253_741e732bfc_TrackInfoFailedRunnable implements Runnable {
	final Podcast_1603636253_741e732bfc outer;

	Podcast_1603636253_741e732bfc_TrackInfoFailedRunnable(final Podcast_1603636253_741e732bfc outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Removes dialog 3 and shows a long toast.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
