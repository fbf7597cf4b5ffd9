/*
 * Sends stream metadata for one item to the owner's showTrackInfo; on an error it stores the text
 * in lastBadHtml only for status -3 or -1 and ignores all other statuses.
 */
package com.ixlerel.dev33120.app971323;

final class StreamItemCallback implements InfoCallback {

    final Podcast_1602979233_5cd7d787c2 owner;
    final AudioItem item;

    StreamItemCallback(Podcast_1602979233_5cd7d787c2 _owner, AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onMetadata(StreamMetadata _meta) {
        owner.showTrackInfo(item, _meta);
    }

    @Override
    public final void onError(String _text, int _status) {
        if (_status == -3 || _status == -1) {
            owner.lastBadHtml = _text;
        }
    }
}
