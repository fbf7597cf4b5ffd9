/*
 * Writes a track-info lookup result for one AudioItem into the outer screen's fields and opens
 * dialog 2. infoTask is cleared right after dialog 3 is removed, but pendingItem is cleared only
 * after all fields are set, just before showDialog(2). The title and description always come from
 * the item.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603636253_741e732bfc_TrackInfoCallback implements InfoCallback {
	final Podcast_1603636253_741e732bfc outer;
	final AudioItem item;

	Podcast_1603636253_741e732bfc_TrackInfoCallback(final Podcast_1603636253_741e732bfc outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed first. A null trackInfo blanks artist, album and year so no values from
	 * an earlier track are shown; the scroll position is reset before dialog 2 opens.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.infoTask = null;
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// The Shoutcast field is blanked whether or not trackInfo is null.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.pendingItem = null;
		this.outer.showDialog(2);
	}
}
