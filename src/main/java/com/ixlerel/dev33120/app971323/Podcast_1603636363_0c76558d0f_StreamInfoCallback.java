/*
 * Relays the outcome of a stream lookup for one AudioItem. Metadata goes to showTrackInfo with the
 * stored item, and results for statuses -3 and -1 are stored in lastBadHtml on the outer screen.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Stream info callback for one AudioItem. It forwards metadata to the outer screen and keeps the
 * raw result for two status codes.
 */
final class Podcast_1603636363_0c76558d0f_StreamInfoCallback implements InfoCallback {
	final Podcast_1603636363_0c76558d0f outer;
	final AudioItem item;

	Podcast_1603636363_0c76558d0f_StreamInfoCallback(Podcast_1603636363_0c76558d0f outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		this.outer.showTrackInfo(this.item,
				metadata);
	}

	@Override
	public final void onError(String result, int status) {
		// Only statuses -3 and -1 keep the result. Every other status is ignored.
		if (status == -3 || status == -1) {
			// For example, status -2 leaves lastBadHtml unchanged.
			outer.lastBadHtml = result;
		}
	}
}
