/*
 * Receives stream callbacks for one AudioItem on behalf of the activity. Metadata goes to
 * setTrackInfo along with that item, and some error text is written into the activity's
 * lastBadHtml field.
 */
package com.ixlerel.dev33120.app971323;

/**
 * Only error codes -3 and -1 keep the text, stored in lastBadHtml. Any other code is ignored.
 */
final class Podcast_1603636697_5edbca7b2b_StreamInfoCallback implements InfoCallback {
    final Podcast_1603636697_5edbca7b2b activity;
    final AudioItem item;

    Podcast_1603636697_5edbca7b2b_StreamInfoCallback(Podcast_1603636697_5edbca7b2b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        // The stored item is passed along so the activity knows which item the metadata belongs
        // to.
        this.activity.setTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
