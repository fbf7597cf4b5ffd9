/*
 * Holds an ordered list of AudioItems with a current index, and moves through it by the shuffle
 * and repeat modes. PlaylistBuilder assembles such a list from parallel string arrays, fetches an
 * RSS feed where an entry is of type FEED, and may be cancelled from another thread. Its build()
 * drops items that have no URI. PlaylistLoader saves a playlist as JSON in private app storage and
 * reads it back in two steps, load and then readPlaylist. Both helpers use the LoaderState enum
 * and keep it in volatile fields, so a cancel from another thread is seen.
 */
package com.ixlerel.dev33120.app971323;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A podcast's track list with the current position and the play modes. Built by PlaylistBuilder,
 * kept on disk by PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { MANUAL }

    /** MANUAL: the user asked for the next track; COMPLETED: the last one finished playing. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    /** Asset folder of ASSET tracks, e.g. "Podcast_<id>/podcast_playlist_1". */
    public String folder;
    public String description;
    public String author;
    public String link;
    public String imageUrl;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistLoader.save, so a reloaded playlist always starts as Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** Full class name of the episode screen that shows this playlist's tracks. */
    public String activityClassName;
    /** Class name of the screen that built this playlist; its episode screen's name contains it. */
    public String activityName;

    /**
     * Kept exactly as passed to the constructor; nothing in this class adds or removes items.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid index, because setCurrentIndex clamps its argument and next and
     * previous only move between valid positions.
     */
    private int currentIndex = -1;
    /**
     * One generator per playlist, used only by shuffled next().
     */
    private final Random random = new Random();

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null when the index is outside the list (the screens check for null). */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current track, or null when there is none. */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 7 on a 5-item list, becomes -1 rather than failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public String getUri(int index) {
        // Unlike getItem, an index outside the list throws IndexOutOfBoundsException.
        return items.get(index).uri;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a URI are skipped, so a null argument always gives -1; when URIs
            // repeat, the first index wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    public int indexOf(AudioItem item) {
        // Matches by URI rather than by identity, so another AudioItem with the same URI is found.
        return item == null ? -1 : indexOfUri(item.uri);
    }

    /**
     * Moves to the track before the current one; from the first, to the last when all tracks
     * repeat. Returns false when there is none.
     */
    public boolean previous() {
        if (items.isEmpty()) return false;
        // From index -1 this goes to the repeat branch: with ALL_TRACKS it jumps to the last
        // track, otherwise it returns false. Shuffle mode is not used here.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the next track in play order. A finished track starts again when one track repeats;
     * past the last track, play goes on from the first only when all tracks repeat. Returns false
     * when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // Only an automatic advance repeats, so a MANUAL next still moves on in ONE_TRACK mode;
        // here true is returned with the index unchanged.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // A single-item list falls through to the sequential rules below. Shuffle ignores the
        // repeat mode and never returns false.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Any track but the current one.
            int next = random.nextInt(isValidIndex(currentIndex) ? items.size() - 1 : items.size());
            // With 5 items and current index 2, nextInt(4) gives 0 to 3, and 2 and 3 shift to 3
            // and 4, so 0, 1, 3 and 4 are equally likely. With no current track, all 5 indexes are
            // possible.
            currentIndex = isValidIndex(currentIndex) && next >= currentIndex ? next + 1 : next;
            return true;
        }
        // From -1 this moves to index 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** The same playlist, possibly in another instance: same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists that both lack an id count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * Called by the screens before they compare their playlist with the player's. There is no
     * shared state to set up, so it does nothing.
     */
    public static void prepare() {
    }

    /**
     * True when a track-types entry is a feed, which the PlaylistManager expands in the background
     * instead of the screen building the list in place.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only indexes present in both arrays are checked, and the files entries are never read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED) return true;
        }
        return false;
    }

    /**
     * Builds a playlist from the four track arrays. A FEED entry is fetched and gives one REMOTE
     * item per RSS item. cancel() may be called from another thread while a feed is read.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String folder;
        public String description;
        public String author;
        public String link;
        public String imageUrl;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String activityName;
        /**
         * build() applies this to the filtered list, so an index past its end becomes -1.
         */
        public int currentIndex = -1;

        /**
         * Collected tracks; feed items may still have a null URI here until build() filters them
         * out.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel() from another thread is seen by the loops in addTracks and
         * readFeed.
         */
        private volatile Playlist.PlaylistLoader.LoaderState state = Playlist.PlaylistLoader.LoaderState.PENDING;
        /**
         * The feed request in progress, published so cancel() can disconnect it; it is null
         * between requests.
         */
        private volatile HttpURLConnection connection;

        /** For a list built by a screen: the screen's class is the owner. */
        public PlaylistBuilder(Context context) {
            this.activityName = context.getClass().getName();
        }

        /**
         * Values set on the builder come first, because feed channel tags fill title, description,
         * link and author only where these are still null.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // The arrays are passed in as read; addTracks copes with titles, descriptions or types
            // that are shorter than files.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry. A feed that can't be fetched or parsed leaves the builder
         * failed, and build() then gives null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a fresh builder becomes RUNNING, so a builder that was already cancelled or
            // failed keeps that state.
            if (state == Playlist.PlaylistLoader.LoaderState.PENDING) state = Playlist.PlaylistLoader.LoaderState.RUNNING;
            // Cancellation is checked before each entry; items added so far remain, but build()
            // returns null for a cancelled builder.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // A missing type entry is passed to parse as null.
                AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException | RuntimeException e) {
                        // cancel() disconnects under the read, which may fail in any way.
                        if (isCancelled()) return this;
                        // Without a cancel, runtime errors propagate unchanged, while I/O and XML
                        // errors mark the builder FAILED and stop at this entry.
                        if (e instanceof RuntimeException) throw (RuntimeException) e;
                        e.printStackTrace();
                        state = Playlist.PlaylistLoader.LoaderState.FAILED;
                        return this;
                    }
                } else {
                    // Missing titles or descriptions become empty strings.
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "", type));
                }
            }
            return this;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // Timeouts of 30 s to connect and 60 s per read limit a feed fetch that nobody
            // cancels.
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            // Published before the request is sent, so cancel() can interrupt even the connect.
            connection = conn;
            String xml;
            try {
                // Only status 200 is accepted; any other status, such as 204, fails the feed.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(feedUrl + ": HTTP " + conn.getResponseCode());
                }
                // The whole body is read into memory and the connection closed before parsing, so
                // a disconnect only affects the download; parsing stops through the isCancelled()
                // check in the loop.
                xml = readAll(conn.getInputStream());
            } finally {
                conn.disconnect();
                connection = null;
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            // The item being filled; it is null while the parser is still in the channel header,
            // which sends tags to the builder's own fields.
            AudioItem item = null;
            String channelText = null;
            // Only start tags are handled; nextText() reads an element's text and moves the parser
            // to its end tag.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                String name = parser.getName();
                if ("item".equals(name)) {
                    // The item starts with a null URI; an item without an enclosure keeps it and
                    // is dropped by build().
                    item = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE);
                    items.add(item);
                } else if ("enclosure".equals(name) && item != null) {
                    // Each enclosure overwrites the URI, so an item with several enclosures keeps
                    // the last one.
                    item.uri = parser.getAttributeValue(null, "url");
                } else if ("url".equals(name) && item == null && imageUrl == null) {
                    // The first url element before any item sets the playlist image, and only
                    // while imageUrl is still unset.
                    imageUrl = parser.nextText().trim();
                } else if ("title".equals(name) || "description".equals(name) || "pubDate".equals(name) || "link".equals(name) || "author".equals(name) || "itunes:author".equals(name) || "itunes:duration".equals(name)) {
                    // nextText() throws XmlPullParserException when the element holds child
                    // elements, and that fails the whole feed.
                    String text = parser.nextText().trim();
                    if (item == null) {
                        // Channel values take the first occurrence and never replace what the
                        // builder already holds; a channel-level pubDate or itunes:duration is
                        // ignored.
                        if ("title".equals(name) && title == null) title = text;
                        if ("description".equals(name) && description == null) description = text;
                        if ("link".equals(name) && link == null) link = text;
                        if (name.endsWith("author") && author == null) author = text;
                    } else if ("title".equals(name)) {
                        item.title = text;
                    } else if ("description".equals(name)) {
                        item.description = text;
                    } else if ("pubDate".equals(name)) {
                        item.date = text;
                    } else if (name.endsWith("author")) {
                        // Matches both author and itunes:author, and whichever comes later in the
                        // item wins.
                        item.artist = text;
                    } else if ("itunes:duration".equals(name)) {
                        item.duration = parseDuration(text);
                    }
                }
            }
        }

        /** "SS", "MM:SS" or "HH:MM:SS" to seconds; 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the total so far by 60 and adds itself: "1:02:03" gives
                // (1*60+2)*60+3 = 3723, "12:30" gives 750, and "45" gives 45.
                for (String part : text.split(":")) seconds = seconds * 60 + Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                // Any non-numeric part, including the empty text of an empty tag, gives 0.
                return 0;
            }
            return seconds;
        }

        /** Gives null when cancelled or failed. */
        public Playlist build() {
            // A RUNNING or PENDING builder still builds, from whatever has been added so far.
            if (state == Playlist.PlaylistLoader.LoaderState.CANCELLED || state == Playlist.PlaylistLoader.LoaderState.FAILED) return null;
            // Once FINISHED, isRunning() turns false, and a later addTracks no longer changes the
            // state.
            state = Playlist.PlaylistLoader.LoaderState.FINISHED;
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (AudioItem item : items) {
                // An RSS item without an enclosure has nothing to play.
                if (item.uri != null) tracks.add(item);
            }
            Playlist playlist = new Playlist(tracks);
            // Without an id the folder is used, so two builds of the same asset folder count as
            // the same in isSamePlaylist.
            playlist.id = id != null ? id : folder;
            playlist.title = title;
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.activityName = activityName;
            // Goes through setCurrentIndex, so an index past the end of the filtered list becomes
            // -1.
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        public void cancel() {
            state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            // Copied to a local first, because readFeed clears the field when its request ends.
            HttpURLConnection conn = connection;
            // Disconnecting makes a blocked read fail, and addTracks then sees CANCELLED and
            // returns without marking a failure.
            if (conn != null) conn.disconnect();
        }

        public boolean isCancelled() {
            return state == Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == Playlist.PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == Playlist.PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads the stream to its end in memory and decodes the bytes as UTF-8; the stream is closed
     * even when a read throws.
     */
    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. load() reads the file and its
     * save time; readPlaylist() then makes the playlist. The owner sets state to CANCELLED from
     * another thread to stop a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * The owner sets this to CANCELLED from another thread, and the loader checks it between
         * steps.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time of the loaded file, in System.currentTimeMillis() terms. */
        public long timestamp;

        /**
         * Set only by the second constructor, and needed by save().
         */
        private Playlist playlist;
        /**
         * Set by load() and read by readPlaylist(); it stays null until a load gets past the
         * cancel check.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // The file is read whole before parsing; when the file is absent, openFileInput
                // throws FileNotFoundException, which the IOException branch passes on after
                // marking FAILED.
                String text = readAll(context.openFileInput(fileName));
                // A cancel during the read returns before parsing, leaving json unset, so
                // readPlaylist then throws unless an earlier load set it.
                if (state == LoaderState.CANCELLED) return;
                json = new JSONObject(text);
                // A file without a timestamp fails to load.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are rethrown as IOException, so callers handle a single exception
                // type.
                throw new IOException(fileName + ": " + e.getMessage(), e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) throw new IOException("nothing loaded");
            try {
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                // A cancel stops the loop, yet a playlist of the items read so far is still
                // returned with the state left at CANCELLED, so check isCancelled() before using
                // it.
                for (int i = 0; i < tracks.length() && state != LoaderState.CANCELLED; i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // type is required and must name a TrackType constant; otherwise valueOf
                    // throws IllegalArgumentException, which is caught below.
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", ""), t.optString("description", ""), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    item.date = t.optString("date", null);
                    // A missing duration reads as 0.
                    item.duration = t.optInt("duration");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.link = json.optString("link", null);
                p.imageUrl = json.optString("imageUrl", null);
                // source is optional, matching save(), which writes it only when it is set.
                if (json.has("source")) p.source = PlaylistSource.valueOf(json.getString("source"));
                // shuffleMode and repeatMode are required, and a missing or unknown value fails
                // the whole file.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.activityClassName = json.optString("activityClassName", null);
                p.activityName = json.optString("activityName", null);
                // Clamped by setCurrentIndex, so a saved index past the items read becomes -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                // Keeps a cancel that arrived during the build rather than overwriting it.
                if (state != LoaderState.CANCELLED) state = LoaderState.FINISHED;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("bad playlist file: " + e.getMessage(), e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            // A loader made with the no-argument constructor can only load.
            if (playlist == null) throw new IOException("no playlist to save");
            state = LoaderState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // load() reads this value back as timestamp.
                o.put("timestamp", System.currentTimeMillis());
                // putOpt leaves out null values, and readPlaylist's optString(..., null) turns the
                // missing keys back into null.
                o.putOpt("id", playlist.id);
                o.putOpt("title", playlist.title);
                o.putOpt("folder", playlist.folder);
                o.putOpt("description", playlist.description);
                o.putOpt("author", playlist.author);
                o.putOpt("link", playlist.link);
                o.putOpt("imageUrl", playlist.imageUrl);
                if (playlist.source != null) o.put("source", playlist.source.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.putOpt("activityClassName", playlist.activityClassName);
                o.putOpt("activityName", playlist.activityName);
                // Written as -1 when no track is current.
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    JSONObject t = new JSONObject();
                    t.putOpt("uri", item.uri);
                    // A null title or description is left out and comes back as an empty string
                    // rather than null.
                    t.putOpt("title", item.title);
                    t.putOpt("description", item.description);
                    t.putOpt("album", item.album);
                    t.putOpt("artist", item.artist);
                    t.putOpt("year", item.year);
                    t.putOpt("date", item.date);
                    t.put("duration", item.duration);
                    // Every item needs a type, since name() is called on it directly.
                    t.put("type", item.type.name());
                    tracks.put(t);
                }
                o.put("items", tracks);
                // MODE_PRIVATE replaces any existing file of the same name.
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e.getMessage(), e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** A load that ended without an exception but gave nothing usable. */
        public boolean hasFailed() {
            // Set when load throws, and when readPlaylist or save run into bad JSON.
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
