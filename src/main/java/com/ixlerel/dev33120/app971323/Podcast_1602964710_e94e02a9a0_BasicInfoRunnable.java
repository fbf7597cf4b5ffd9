/*
 * Runnable that, when run, swaps dialog 3 for dialog 2 and fills the activity's shared trackInfo
 * fields from one audio item, leaving the fetched fields empty.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602964710_e94e02a9a0_BasicInfoRunnable implements Runnable {
	final Podcast_1602964710_e94e02a9a0	activity;

	final AudioItem						item;

	Podcast_1602964710_e94e02a9a0_BasicInfoRunnable(final Podcast_1602964710_e94e02a9a0 activity,
			final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// This matches the null-info path of the track info callback. The dialog shows only the
		// item's own title and description, with every fetched field blank.
		this.activity.removeDialog(3);
		// The pending task and item are cleared first, so the activity no longer holds them once
		// the dialog shows.
		this.activity.metadataTask = null;
		this.activity.pendingItem = null;
		this.activity.isDifferentFromLastBad(this.item.uri);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Scroll restarts at 0 for the new text.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
