/*
 * Callback for a stream metadata lookup on one item. onMetadata forwards the result, with the
 * item, to showTrackInfo. onError records the html only for codes -3 and -1 and ignores every
 * other code.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603635222_f7f903b095_StreamInfoCallback implements InfoCallback
{
	final Podcast_1603635222_f7f903b095 outer;
    final AudioItem item;
    
    Podcast_1603635222_f7f903b095_StreamInfoCallback(final Podcast_1603635222_f7f903b095 activity, final AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        switch (code) {
            case -3:
            case -1: {
                this.outer.lastBadHtml = html;
            }
        }
    }
}
