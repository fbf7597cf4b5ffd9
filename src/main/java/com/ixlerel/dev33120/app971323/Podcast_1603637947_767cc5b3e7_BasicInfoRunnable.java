/*
 * Shows dialog 2 with only the AudioItem's title and description, after clearing dialog 3,
 * trackInfoTask and trackInfoItem. This version makes no uri check before filling the fields.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603637947_767cc5b3e7_BasicInfoRunnable implements Runnable {

	Podcast_1603637947_767cc5b3e7_BasicInfoRunnable(Podcast_1603637947_767cc5b3e7 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
    }

	@Override
    public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Reset along with the text fields, so dialog 2 reads no value left from a previous item.
		activity.trackInfoScrollY = 0;
		activity.trackInfoShowing = true;
		activity.showDialog(2);
    }

	private final Podcast_1603637947_767cc5b3e7 activity;
	private final AudioItem item;
}
