/*
 * Runnable for one AudioItem that opens track-info dialog 2 without looked-up metadata. It removes
 * dialog 3, clears pendingTask and pendingAudioItem, and passes the item's uri to hasNewHtml
 * before any field is written. It then copies the title and description and blanks the other
 * fields.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603636363_0c76558d0f_BasicInfoRunnable implements Runnable {
	final Podcast_1603636363_0c76558d0f outer;
	final AudioItem item;

	Podcast_1603636363_0c76558d0f_BasicInfoRunnable(Podcast_1603636363_0c76558d0f outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Fallback that shows the dialog with only the item's title and description. Artist, album,
	 * year and Shoutcast are left blank.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingAudioItem = null;
		outer.hasNewHtml(item.uri);
		// Show the track info without getting it
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields are filled before showDialog(2), so the views show this item rather than the
		// previous one.
		outer.trackInfoScrollY = 0;
		// showingTrackInfo is set before showDialog(2), as in TrackInfoCallback.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
