/*
 * Receives the outcome of a stream lookup for one AudioItem. Metadata goes to the owner's
 * showTrackInfo together with the item stored at construction, and the text of some errors is kept
 * in the owner's lastBadHtml.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635813_314da434e3_StreamInfoCallback implements InfoCallback
{
	final Podcast_1603635813_314da434e3 owner;
	final AudioItem item;


	Podcast_1603635813_314da434e3_StreamInfoCallback(Podcast_1603635813_314da434e3 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	// <editor-fold defaultstate="collapsed" desc="Inherited Methods">
	@Override
	public final void onError(String stream, int errorCode)
	{
		// Only codes -3 and -1 record the stream in lastBadHtml; other codes are ignored.
		if ((errorCode == -3) || (errorCode == -1))
		{
			// A later -1 or -3 error overwrites any earlier value.
			owner.lastBadHtml = stream;
		}
	}

	@Override
	public final void onMetadata(StreamMetadata streamMetadata)
	{
		owner.showTrackInfo(item, streamMetadata);
	}
	// </editor-fold>
}
