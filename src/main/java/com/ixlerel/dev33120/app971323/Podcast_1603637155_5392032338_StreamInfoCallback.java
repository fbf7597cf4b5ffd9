/*
 * Routes the outcome of a stream lookup for one AudioItem back to the activity: metadata goes to
 * showTrackInfo, and the failure text for codes -1 and -3 goes to lastBadHtml.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603637155_5392032338_StreamInfoCallback implements InfoCallback {
    final Podcast_1603637155_5392032338 outer;
    final AudioItem item;

    Podcast_1603637155_5392032338_StreamInfoCallback(Podcast_1603637155_5392032338 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata meta) {
        // Passing item keeps the metadata tied to the item this callback was built for.
        outer.showTrackInfo(item, meta);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only status codes -3 and -1 record the URL in lastBadHtml. Any other code leaves it
        // unchanged.
        if (statusCode == -3 || statusCode == -1) outer.lastBadHtml = url;
    }
}
