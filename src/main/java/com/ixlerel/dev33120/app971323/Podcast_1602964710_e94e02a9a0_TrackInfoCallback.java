/*
 * InfoCallback for one audio item that, once track info arrives, closes dialog 3, clears the
 * activity's pending lookup and fills its shared trackInfo fields before opening dialog 2. Artist,
 * album and year come from the TrackInfo when present, while title and description always come
 * from the item.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602964710_e94e02a9a0_TrackInfoCallback implements InfoCallback {
		final Podcast_1602964710_e94e02a9a0 activity;

		final AudioItem item;

		Podcast_1602964710_e94e02a9a0_TrackInfoCallback(final Podcast_1602964710_e94e02a9a0 activity,
				final AudioItem audioItem) {
			this.activity = activity;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(final TrackInfo info) {
			// Dialog 3 is removed before dialog 2 is shown for this item.
			this.activity.removeDialog(3);
			// Pending task and item are cleared so they no longer refer to this finished lookup.
			this.activity.metadataTask = null;
			this.activity.pendingItem = null;
			this.activity.trackInfoTitle = this.item.title;
			// A null info blanks artist, album and year, so no values from an earlier track
			// remain.
			if (info != null) {
				this.activity.trackInfoArtist = info.artist;
				this.activity.trackInfoAlbum = info.album;
				this.activity.trackInfoYear = info.year;
			} else {
				this.activity.trackInfoArtist = "";
				this.activity.trackInfoAlbum = "";
				this.activity.trackInfoYear = "";
			}
			// The shoutcast field is always cleared, because this item's details come from its own
			// title and description.
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			// Scroll is reset so the dialog opens at the top of the text.
			this.activity.trackInfoScrollY = 0;
			// The flag is set before showDialog so the dialog is built in track-info mode.
			this.activity.showingTrackInfo = true;
			this.activity.isDifferentFromLastBad(this.item.uri);
			this.activity.showDialog(2);
		}
	}
