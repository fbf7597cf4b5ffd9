/*
 * Receives metadata results for one audio item and passes them to the owning screen for display;
 * on status -1 or -3 it stores the error message in the owner's lastHtml, and it ignores any other
 * status.
 */
package com.ixlerel.dev33120.app971323;

final class TrackInfoDownloadListener implements InfoCallback {
    final Podcast_1603634920_ab3901ec80 outer;
    final AudioItem item;
    
    TrackInfoDownloadListener(Podcast_1603634920_ab3901ec80 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int status) {
        switch (status) {
        case -3:
        case -1: {
            outer.lastHtml = message;
            break;
        }
        }
    }
}
