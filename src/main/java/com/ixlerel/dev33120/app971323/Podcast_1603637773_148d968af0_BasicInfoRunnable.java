/*
 * Fills the activity's track-info fields from the AudioItem's own title and description, blanks
 * artist, album, year and Shoutcast, then shows dialog 2. It also ends the pending lookup by
 * clearing dialog 3, trackInfoTask and pendingTrackInfoItem.
 */
package com.ixlerel.dev33120.app971323;

// Anonymous inner class
final class Podcast_1603637773_148d968af0_BasicInfoRunnable
    implements Runnable
{
    final AudioItem item;
    final Podcast_1603637773_148d968af0 outer;

    Podcast_1603637773_148d968af0_BasicInfoRunnable(Podcast_1603637773_148d968af0 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same result as the track-info callback, but with only title and description. Here
        // isDifferentFromLastBad runs before the fields are filled.
        outer.removeDialog(3);
        // Cleared together with pendingTrackInfoItem, as TrackInfoCallback does, so both paths
        // leave no pending lookup.
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.isDifferentFromLastBad(item.uri);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
