/*
 * Callback tied to one activity and one AudioItem. onMetadata passes the result with that item to
 * showTrackInfoDialog. onError may overwrite lastBadHtml depending on the error code.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602979408_b7d26b4cce_StreamInfoCallback implements InfoCallback
{
    final Podcast_1602979408_b7d26b4cce outer;
    final AudioItem item;

    Podcast_1602979408_b7d26b4cce_StreamInfoCallback(Podcast_1602979408_b7d26b4cce outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
    
	@Override
	public final void onMetadata(StreamMetadata result)
	{
	    outer.showTrackInfoDialog(item, result);
	}
	
	@Override
	public final void onError(String badHtml, int errorCode)
	{
		// The HTML is kept only for error codes -3 and -1. All other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			outer.lastBadHtml = badHtml;
		}
	}
	
}
