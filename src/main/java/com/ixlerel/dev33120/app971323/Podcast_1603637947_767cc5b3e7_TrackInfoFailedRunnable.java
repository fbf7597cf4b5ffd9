/*
 * Failure step of this activity's track info lookup: a long unable_to_get_track_info toast
 * replaces dialog 3.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class Podcast_1603637947_767cc5b3e7_TrackInfoFailedRunnable implements Runnable {

	Podcast_1603637947_767cc5b3e7_TrackInfoFailedRunnable(Podcast_1603637947_767cc5b3e7 activity) {
		this.activity = activity;
    }

	@Override
    public final void run() {
		activity.removeDialog(3);
		// Dismisses dialog 3 first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	/**
	 * The only state this runnable uses; it resets no field of the activity.
	 */
	private final Podcast_1603637947_767cc5b3e7 activity;
}
