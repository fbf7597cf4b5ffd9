/*
 * Turns a finished track-info lookup for one AudioItem into the track-info dialog on its owning
 * screen. onTrackInfo first clears the owner's pending-lookup fields, then fills the owner's
 * trackInfo fields from the item and from the result, and opens the dialog only at the end.
 */
package com.ixlerel.dev33120.app971323;

final class InfoLoadedCallback implements InfoCallback
{
	final Podcast_1603635813_314da434e3 owner;
	final AudioItem item;


	InfoLoadedCallback(Podcast_1603635813_314da434e3 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	// <editor-fold defaultstate="collapsed" desc="Inherited Methods">
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked so nothing
		// from a previous item remains.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The dialog opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.isDifferentFromLastBad(item.uri);

		// Opened last, after every trackInfo field holds this item's values.
		owner.showDialog(2);
	}
	// </editor-fold>
}
