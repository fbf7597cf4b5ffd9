/*
 * Shows the info dialog for an item that has no track details: clears the pending lookup, fills
 * the title and description from the item, blanks the other fields, then removes dialog 3 and
 * shows dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class ShowInfoRunnable implements Runnable {
	final Podcast_1603638026_c9521467a8 owner;
	final AudioItem item;

	ShowInfoRunnable(Podcast_1603638026_c9521467a8 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    final
	public void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.isNewHtml(item.uri);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.infoScrollY = 0;
		owner.showingInfo = true;
		owner.showDialog(2);
	}
}
