/*
 * Stream lookup callback for one AudioItem. Metadata is shown through showTrackInfo with the
 * stored item, and errors -3 and -1 leave their text in the outer screen's lastHtml field.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Forwards stream metadata for item to the outer screen.
 */
final class Podcast_1603636253_741e732bfc_StreamInfoCallback implements InfoCallback {
	final Podcast_1603636253_741e732bfc outer;
	final AudioItem item;

	Podcast_1603636253_741e732bfc_StreamInfoCallback(final Podcast_1603636253_741e732bfc outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(final StreamMetadata streamMetadata) {
		this.outer.showTrackInfo(this.item, streamMetadata);
	}

	@Override
	public final void onError(final String s, final int n) {
		// Only codes -3 and -1 record the text in lastHtml; other codes are ignored.
		if (n == -3 || n == -1) {
			// A later matching error overwrites the earlier text.
			this.outer.lastHtml = s;
		}
	}
}
