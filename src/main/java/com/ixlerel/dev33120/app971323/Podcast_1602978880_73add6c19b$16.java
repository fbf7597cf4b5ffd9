package com.ixlerel.dev33120.app971323;

final class Podcast_1602978880_73add6c19b$16 implements InfoCallback {
    final Podcast_1602978880_73add6c19b this$0;
    final com.ixlerel.dev33120.app971323.AudioItem val$item;

    Podcast_1602978880_73add6c19b$16(Podcast_1602978880_73add6c19b podcast_1602978880_73add6c19b, com.ixlerel.dev33120.app971323.AudioItem audioitem)
    {
        this.this$0 = podcast_1602978880_73add6c19b;
        this.val$item = audioitem;
    }

    /**
     * Fills the track info fields from the lookup, then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The pending request is cleared before this result is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null; this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // A null lookup result leaves these as empty strings rather than null, so the dialog
            // always has text to show.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // All fields are set before showDialog so the dialog is built from this item's values.
        this.this$0.showingTrackInfo = true;
        this.this$0.isHtmlChanged(val$item.uri);
        this.this$0.showDialog(2);
    }
}
