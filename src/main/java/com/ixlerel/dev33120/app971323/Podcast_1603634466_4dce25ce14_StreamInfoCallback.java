/*
 * Receives stream metadata for one audio item on behalf of the owning podcast screen. onMetadata
 * passes the result, together with the item, to that screen's loadTrackInfo. onError stores the
 * error text in lastBadHtml for codes -3 and -1 and ignores every other code.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Download listener bound to one audio item. A successful result is passed on through loadTrackInfo.
 */
final class Podcast_1603634466_4dce25ce14_StreamInfoCallback implements InfoCallback
{
    final Podcast_1603634466_4dce25ce14 outer;
    final AudioItem audioItem;

    Podcast_1603634466_4dce25ce14_StreamInfoCallback(Podcast_1603634466_4dce25ce14 activity, AudioItem audioitem)
    {
        outer = activity;
        audioItem = audioitem;
    }

	@Override
	public final void onMetadata(StreamMetadata trackResult) {
		outer.loadTrackInfo(audioItem, trackResult);
	}

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only error codes -3 and -1 store the message. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
           outer.lastBadHtml = errorMessage;
    }
}
