/*
 * Track info failure step: dialog 3 closes, a long toast shows, and no field changes.
 */
package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	/**
	 * Set once in the constructor; run uses it both as the dialog host and as the Toast's Context.
	 */
	final Podcast_1603635813_314da434e3 owner;


	TrackInfoErrorRunnable(Podcast_1603635813_314da434e3 activity)
	{
		owner = activity;
	}

	// <editor-fold defaultstate="collapsed" desc="Inherited Methods">
	@Override
	public final void run()
	{
		// Dialog 3 is removed first so it does not stay open behind the toast.
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	// </editor-fold>
}
