package com.ixlerel.dev33120.app971323;

// Anonymous inner class
final class Podcast_1603637773_148d968af0$16 implements InfoCallback
{
    final AudioItem item;
    final Podcast_1603637773_148d968af0 this$0;

    Podcast_1603637773_148d968af0$16(Podcast_1603637773_148d968af0 _this, AudioItem audioitem)
    {
        this$0 = _this;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Shoutcast is always cleared on this path; the description comes from the item itself.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2) so the flag is already true when the dialog is shown.
        this$0.showingTrackInfo = true;
        this$0.isDifferentFromLastBad(item.uri);
        this$0.showDialog(2);
    }
}
