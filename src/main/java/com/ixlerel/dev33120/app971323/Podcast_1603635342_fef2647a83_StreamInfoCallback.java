/*
 * Callback for a stream metadata lookup on one item. onMetadata hands the metadata and the item to
 * showTrackInfoDialog, and onError may store the returned html in the activity's lastBadHtml.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635342_fef2647a83_StreamInfoCallback
implements
    InfoCallback
{
    final Podcast_1603635342_fef2647a83 activity;
    final AudioItem item;

    Podcast_1603635342_fef2647a83_StreamInfoCallback(Podcast_1603635342_fef2647a83 p, AudioItem audioItem) {
        activity = p;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        activity.showTrackInfoDialog(item, streamMetadata);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML; all other codes are dropped.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}
