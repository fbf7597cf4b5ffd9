/*
 * Shows the track-info dialog for one AudioItem using only the item's own title and description,
 * with no looked-up metadata. run removes dialog 3, clears the owner's metadataTask and
 * pendingItem, passes the item's uri to isDifferentFromLastBad, fills the owner's track-info
 * fields and then opens dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635813_314da434e3_BasicInfoRunnable implements Runnable
{
	final Podcast_1603635813_314da434e3 owner;
	final AudioItem item;


	Podcast_1603635813_314da434e3_BasicInfoRunnable(Podcast_1603635813_314da434e3 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	// <editor-fold defaultstate="collapsed" desc="Inherited Methods">
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.isDifferentFromLastBad(item.uri);

		owner.trackInfoTitle = item.title;
		// Only title and description come from the item; the rest are blanked so earlier values do
		// not show.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Each item opens with its text scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	// </editor-fold>
}
