/*
 * Forwards a metadata result for one audio item to the activity's showTrackInfo, and on error may
 * save the returned page text on the activity.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602964710_e94e02a9a0_StreamInfoCallback implements InfoCallback {
		final Podcast_1602964710_e94e02a9a0 activity;

		final AudioItem item;

		Podcast_1602964710_e94e02a9a0_StreamInfoCallback(final Podcast_1602964710_e94e02a9a0 activity, final AudioItem audioItem) {
			this.activity = activity;
			this.item = audioItem;
		}

		@Override
		public final void onMetadata(final StreamMetadata info) {
			// A result is passed on to the activity together with the item it was fetched for.
			this.activity.showTrackInfo(this.item, info);
		}

		@Override
		public final void onError(final String html, final int responseCode) {
			// Only codes -3 and -1 keep the page text as lastBadHtml. Other errors are ignored.
			if (responseCode == -3 || responseCode == -1) {
				// Each such error overwrites any earlier lastBadHtml.
				this.activity.lastBadHtml = html;
			}
		}
	}
