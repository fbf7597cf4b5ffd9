/*
 * Opens the track-info dialog for one audio item without any fetched tags. run() closes progress
 * dialog 3, clears the running task and item, and fills title and description from the item. It
 * then blanks the other fields, resets the scroll and shows dialog 2.
 */
package com.ixlerel.dev33120.app971323;

/**
 * This shows the same dialog as the info callback, but with only the item's title and description.
 */
final class Podcast_1603634635_e1537ff324_BasicInfoRunnable implements Runnable {
    final Podcast_1603634635_e1537ff324 outer;
    final AudioItem item;

    Podcast_1603634635_e1537ff324_BasicInfoRunnable(final Podcast_1603634635_e1537ff324 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Both are cleared first, so the lookup counts as finished before the dialog opens.
        outer.trackInfoTask = null; outer.trackInfoItem = null;
        outer.isNewHtml(item.uri);

        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are cleared so that values from a previously shown
        // track do not remain.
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
