/*
 * Applies a track-info lookup result for one AudioItem to the outer screen and opens dialog 2.
 * pendingTask and pendingAudioItem are cleared right after dialog 3 is removed. The title and
 * description always come from the item, and hasNewHtml gets the item's uri only after every field
 * is set, just before showDialog(2).
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603636363_0c76558d0f_TrackInfoCallback implements InfoCallback {
	final Podcast_1603636363_0c76558d0f outer;
	final AudioItem item;

	Podcast_1603636363_0c76558d0f_TrackInfoCallback(Podcast_1603636363_0c76558d0f outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Fills the outer track fields, then resets the scroll position and swaps dialog 3 for dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingAudioItem = null;
		outer.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from a previous track are not
		// shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is blanked in both branches.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The fields must be set before showDialog(2), or the dialog shows
		// old values.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.hasNewHtml(item.uri);
		outer.showDialog(2);
	}
}
