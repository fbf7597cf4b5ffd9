/*
 * Fills the owner's info fields from an audio item and its retrieved track details, then removes
 * dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class ShowInfoCallback implements InfoCallback {
	final Podcast_1603638026_c9521467a8 owner;
	final AudioItem item;

	ShowInfoCallback(Podcast_1603638026_c9521467a8 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    final
	public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.infoTitle = item.title;

		// A null result leaves artist, album and year blank instead of keeping values from an
		// earlier item.
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}

		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingInfo = true;
		owner.isNewHtml(item.uri);
		owner.showDialog(2);
	}
}
