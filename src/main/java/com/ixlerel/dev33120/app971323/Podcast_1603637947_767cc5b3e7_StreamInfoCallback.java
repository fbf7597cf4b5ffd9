/*
 * Stream lookup callback tied to one AudioItem; it reports metadata to the activity's
 * showTrackInfo and stores some failure texts in lastBadHtml.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Callback for stream info about one AudioItem. Successful metadata is handed on together with
 * that item.
 */
final class Podcast_1603637947_767cc5b3e7_StreamInfoCallback implements InfoCallback {

	Podcast_1603637947_767cc5b3e7_StreamInfoCallback(Podcast_1603637947_767cc5b3e7 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
    }

	@Override
    public final void onMetadata(StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
    }

	@Override
    public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the returned html. Other failures are ignored.
		if (status == -3 || status == -1) {
			// In StreamInfoTask, -1 is ERROR_HTML, which comes with the page as html; ERROR_IO
			// (-2) is not recorded.
			activity.lastBadHtml = html;
    	}
    }

	private final Podcast_1603637947_767cc5b3e7 activity;
	private final AudioItem item;
}
