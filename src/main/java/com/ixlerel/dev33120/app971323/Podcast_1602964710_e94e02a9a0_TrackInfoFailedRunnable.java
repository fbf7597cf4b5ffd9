/*
 * Runnable for a failed track info lookup that, unlike the success paths, leaves metadataTask,
 * pendingItem and the trackInfo fields untouched.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1602964710_e94e02a9a0_TrackInfoFailedRunnable implements Runnable {
		final Podcast_1602964710_e94e02a9a0 activity;

		Podcast_1602964710_e94e02a9a0_TrackInfoFailedRunnable(final Podcast_1602964710_e94e02a9a0 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Dialog 3 is dismissed and only a toast is shown. No track info dialog opens.
			this.activity.removeDialog(3);
			// The activity serves as the Context for the toast.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
