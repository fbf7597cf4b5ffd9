package com.ixlerel.dev33120.app971323;

final class Podcast_1603636253_741e732bfc$17 implements Runnable {
	final Podcast_1603636253_741e732bfc outer;
	final AudioItem item;

	Podcast_1603636253_741e732bfc$17(final Podcast_1603636253_741e732bfc outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.onTrackInfoRequestDone();
		this.outer.prepareTrackInfoDialog();
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.updateTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
