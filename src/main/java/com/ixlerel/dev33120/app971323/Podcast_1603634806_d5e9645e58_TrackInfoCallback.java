/*
 * Receives parsed track tags for one AudioItem, moves them into the owner's track-info fields, and
 * then opens dialog 2 in place of progress dialog 3. metadataTask and pendingItem are cleared
 * first, so the owner no longer treats the lookup as running. Title and description always come
 * from the item; only artist, album and year come from the TrackInfo.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603634806_d5e9645e58_TrackInfoCallback implements InfoCallback {

    final Podcast_1603634806_d5e9645e58 owner;
    final AudioItem item;


    Podcast_1603634806_d5e9645e58_TrackInfoCallback(Podcast_1603634806_d5e9645e58 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // With null info the fields are blanked, so values from a previously shown item don't
        // carry over.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // This is always cleared, whether or not info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        // The flag is set before showDialog(2) so the dialog builds with it already true.
        owner.trackInfoShowing = true;
        // The boolean result is not used here.
        owner.isDifferentFromLastBad(item.uri);

        owner.showDialog(2);
    }
}
