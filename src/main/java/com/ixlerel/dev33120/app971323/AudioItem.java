/*
 * A plain mutable value with public fields: the constructor sets uri, title, description and type,
 * and the tag fields are filled in later. Parcelling writes and reads the fields in one fixed
 * order, with the type as its enum name. Items are compared by uri only, through isSameAs and
 * areSame.
 */
package com.ixlerel.dev33120.app971323;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset under the playlist folder, a local file, a remote episode or a
 * live stream. The uri is also the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track-types resource entry. A FEED entry is an RSS feed that expands into one
     * REMOTE item per episode.
     */
    public enum TrackType {
        ASSET,
        LOCAL_FILE,
        REMOTE,
        LIVE_STREAM,
        FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a track-types entry such as "remote" or "feed"; an empty entry is an asset.
         */
        public static TrackType parse(String value) {
            if (value == null || value.trim().length() == 0) return ASSET;
            // Upper-casing with Locale.US keeps "feed" mapping to FEED whatever the device
            // language; surrounding spaces are ignored, and an unknown name throws
            // IllegalArgumentException from valueOf.
            return TrackType.valueOf(value.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * empty() hands out this one shared instance every time; its tag fields stay null and its
     * duration 0.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /** Publication date as given by the feed (RFC 822 for RSS). */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads in exactly the order that writeToParcel writes, so adding a field means changing both.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        date = in.readString();
        duration = in.readInt();
        // The type travels as its enum name and is turned back with valueOf.
        type = TrackType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // Live streams count as remote too.
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /** Two items are the same track when they play the same uri. */
    public boolean isSameAs(AudioItem other) {
        // Titles and the other fields are not compared, and two null uris count as the same track.
        return other != null && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item are not, in either order, since
        // a.isSameAs(null) is false.
        return a == b || a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(date);
        dest.writeInt(duration);
        // Every item needs a type before it is parcelled, because the name is taken from it.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
