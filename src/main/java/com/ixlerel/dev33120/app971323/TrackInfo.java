/*
 * Public mutable tag fields, copied straight into the activities' track-info fields by the
 * TrackInfoCallback classes.
 */
package com.ixlerel.dev33120.app971323;

/** The tags of an audio file: title, artist, album, year, genre and comment ("" when absent). */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    public String comment = "";
}
