/*
 * Handles the result of a stream lookup for one AudioItem: metadata is shown through
 * showTrackInfoDialog with the item, and codes -1 and -3 store their text in lastBadHtml.
 */
package com.ixlerel.dev33120.app971323;

// Anonymous inner class
final class Podcast_1603637773_148d968af0_StreamInfoCallback implements InfoCallback
{
    final AudioItem item;
    final Podcast_1603637773_148d968af0 outer;

    Podcast_1603637773_148d968af0_StreamInfoCallback(Podcast_1603637773_148d968af0 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        outer.showTrackInfoDialog(item, streammetadata);
    }

    @Override
    public final void onError(String s, int code)
    {
        // Only codes -3 and -1 record the text in lastBadHtml. Other failures leave the earlier
        // value in place.
        if (code == -3 || code == -1)
        {
            // -1 matches StreamInfoTask.ERROR_HTML, whose text is the page; -2, that task's
            // ERROR_IO, is skipped.
            outer.lastBadHtml = s;
        }
    }
}
