/*
 * Posted to the owner to show track info built only from an AudioItem's title and description,
 * with no fetched metadata. It closes dialog 3, marks the lookup finished by clearing metadataTask
 * and pendingItem, fills the owner's trackInfo fields and opens dialog 2.
 */
package com.ixlerel.dev33120.app971323;

final class Podcast_1603634806_d5e9645e58_BasicInfoRunnable implements Runnable {
    final Podcast_1603634806_d5e9645e58 owner;
    final AudioItem item;


    Podcast_1603634806_d5e9645e58_BasicInfoRunnable(Podcast_1603634806_d5e9645e58 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }


    @Override
    public final void run() {
        // Shows only the item's own title and description, with every other field blanked so no
        // earlier item's values remain.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        // The boolean result is not used here.
        owner.isDifferentFromLastBad(item.uri);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
