package com.ixlerel.dev33120.app971323;

final class Podcast_1603636253_741e732bfc$16 implements InfoCallback {
	final Podcast_1603636253_741e732bfc outer;
	final AudioItem item;

	Podcast_1603636253_741e732bfc$16(final Podcast_1603636253_741e732bfc outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed first. A null trackInfo blanks artist, album and year so no values from
	 * an earlier track are shown; updateTrackInfo runs before dialog 2 opens.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.onTrackInfoRequestDone();
		this.outer.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum = trackInfo.album;
			this.outer.trackYear = trackInfo.year;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.updateTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
