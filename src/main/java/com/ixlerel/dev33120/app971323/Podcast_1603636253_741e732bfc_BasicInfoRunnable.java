/*
 * Fallback that opens dialog 2 for one AudioItem with only its title and description, after
 * removing dialog 3. It clears infoTask and pendingItem before any track field is written, and it
 * blanks the artist, album, year and Shoutcast fields so that earlier values do not show.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603636253_741e732bfc_BasicInfoRunnable implements Runnable {
	final Podcast_1603636253_741e732bfc outer;
	final AudioItem item;

	Podcast_1603636253_741e732bfc_BasicInfoRunnable(final Podcast_1603636253_741e732bfc outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.infoTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
