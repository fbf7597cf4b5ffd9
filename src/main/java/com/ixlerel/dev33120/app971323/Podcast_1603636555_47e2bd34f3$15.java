package com.ixlerel.dev33120.app971323;

final class Podcast_1603636555_47e2bd34f3$15 implements InfoCallback {
    final Podcast_1603636555_47e2bd34f3 this$0;
    final AudioItem val$item;

    Podcast_1603636555_47e2bd34f3$15(Podcast_1603636555_47e2bd34f3 podcast_1603636555_47e2bd34f3, AudioItem audioItem) {
        this.this$0 = podcast_1603636555_47e2bd34f3;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        // Hands the item and its stream metadata back to the outer instance.
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other codes are
        // dropped.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
