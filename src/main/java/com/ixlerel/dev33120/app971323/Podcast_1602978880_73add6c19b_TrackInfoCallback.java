/*
 * Callback that turns a TrackInfo lookup for one AudioItem into the activity's track info dialog.
 * onTrackInfo first removes dialog 3 and clears the pending request. It then writes title and
 * description from the item and artist, album and year from the result, blanks Shoutcast and the
 * scroll offset, calls isHtmlChanged with the item uri and opens dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1602978880_73add6c19b_TrackInfoCallback implements InfoCallback {
    final Podcast_1602978880_73add6c19b outer;
    final com.ixlerel.dev33120.app971323.AudioItem item;

    Podcast_1602978880_73add6c19b_TrackInfoCallback(Podcast_1602978880_73add6c19b outer, com.ixlerel.dev33120.app971323.AudioItem audioitem)
    {
        this.outer = outer;
        this.item = audioitem;
    }

    /**
     * Fills the track info fields from the lookup, then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The pending request is cleared before this result is shown.
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null; this.outer.pendingTrackInfoItem = null;
        // The title always comes from the item, so it is set even when trackinfo is null.
        this.outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            this.outer.trackInfoArtist = trackinfo.artist;
            this.outer.trackInfoAlbum = trackinfo.album;
            this.outer.trackInfoYear = trackinfo.year;
        } else
        {
            // A null lookup result leaves these as empty strings rather than null, so the dialog
            // always has text to show.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast gets an empty string on both branches.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        this.outer.trackInfoScrollY = 0;
        // All fields are set before showDialog so the dialog is built from this item's values.
        this.outer.showingTrackInfo = true;
        this.outer.isHtmlChanged(item.uri);
        this.outer.showDialog(2);
    }
}
