/*
 * Passes stream metadata for one item to the owner's showTrackInfo, and on error reason -3 or -1
 * records the failing URL in the owner's lastBadHtml.
 */
package com.ixlerel.dev33120.app971323;

final class ShowInfoItemCallback implements InfoCallback {
	final Podcast_1603638026_c9521467a8 owner;
	final AudioItem item;

	ShowInfoItemCallback(Podcast_1603638026_c9521467a8 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    final
	public void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
    final
	public void onError(String url, int reason) {
		if (reason == -3 ||
				reason == -1) {
			owner.lastBadHtml = url;
		}
	}
}
