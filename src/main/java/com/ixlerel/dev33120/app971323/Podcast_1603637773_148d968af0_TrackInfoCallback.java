/*
 * Ends a track info lookup for one AudioItem on Podcast_1603637773_148d968af0. It clears dialog 3,
 * trackInfoTask and pendingTrackInfoItem, writes the title, description and any tags to the
 * activity's track-info fields, and opens dialog 2. BasicInfoRunnable writes the same fields, with
 * the tags blank.
 */
package com.ixlerel.dev33120.app971323;

// Anonymous inner class
final class Podcast_1603637773_148d968af0_TrackInfoCallback implements InfoCallback
{
    final AudioItem item;
    final Podcast_1603637773_148d968af0 outer;

    Podcast_1603637773_148d968af0_TrackInfoCallback(Podcast_1603637773_148d968af0 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // removeDialog rather than dismissDialog, so a later showDialog(3) builds a new dialog.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is always cleared on this path; the description comes from the item itself.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set before showDialog(2) so the flag is already true when the dialog is shown.
        outer.showingTrackInfo = true;
        // Called after the fields are filled, the reverse of BasicInfoRunnable's order; its result
        // is unused.
        outer.isDifferentFromLastBad(item.uri);
        outer.showDialog(2);
    }
}
