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
		Podcast_1603635813_314da434e3.stopRefreshAnimation(owner);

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

		// Fields are assigned before the views are cleared and refreshed, so the dialog shows this
		// item.
		Podcast_1603635813_314da434e3.clearTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		Podcast_1603635813_314da434e3.refreshTrackInfoViews(owner);

		owner.showDialog(2);
	}
	// </editor-fold>
}
