/*
 * Runs playlist work one request at a time on the IntentService worker thread. A load request
 * reads a playlist file and accepts it only if it is recent enough. An expand request rebuilds the
 * shared current playlist with tracks taken from string-array resources. A save request writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can ask about progress through the static is… helpers
 * without the service. Results go out as local broadcasts carrying the filename, playlist id or
 * status name, and a cancel request is handled in onStartCommand as it arrives.
 */
package com.ixlerel.dev33120.app971323;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1603637773_148d968af0_PlaylistManager extends IntentService {
    /**
     * Serves as the prefix for every action and broadcast name and as the shared-preferences file
     * name. For example, ACTION_LOAD becomes PACKAGE_NAME + ".action.LOAD".
     */
    private final static String PACKAGE_NAME = "com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0.PlaylistManager";
    private static final String CLASS_PREFIX = PACKAGE_NAME + ".";

    public static final String ACTION_LOAD = CLASS_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = CLASS_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = CLASS_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = CLASS_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = CLASS_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = CLASS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = CLASS_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = CLASS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = CLASS_PREFIX + "broadcast.ERROR";

    // Extras used by both the service and broadcasters
    private static final String EXTRA_PREFIX = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Extras used only by the service
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * These four extras are read as int ids of string-array resources, and a missing extra reads
     * as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * The preferences file holds one key, STATUS, whose value is the name() of a PlaylistStatus.
     */
    private static final String SHARED_PREFS_NAME = PACKAGE_NAME;
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance. Load and expand replace it, while expand
     * and save read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Podcast_1603637773_148d968af0_PlaylistManager() {
        super("Podcast_1603637773_148d968af0_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the freshness check in loadPlaylist because that
     * check needs a positive limit. Without this extra, onHandleIntent would apply one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1603637773_148d968af0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an IO error. A
     * cancelled or failed loader leaves the status at LOADING, and each other outcome sets its own
     * status. Worked example: the load starts at 10,000, the file timestamp is 4,000, so the age
     * is 6,000, which is stale against a max of 5,000. A timestamp after the start gives a
     * negative age, which is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // Captured before load so the file's age is measured from when this request began.
                long loadStartTime = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (fileHandler.isCancelled() ||
                        fileHandler.hasFailed()) {
                    playlist = null;
                } else {
                    long fileAgeMillis = loadStartTime - fileHandler.timestamp;
                    if (maxAgeMillis > 0 &&
                            (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist only on a fresh load, before the
                        // caller broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return CLASS_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The error flag starts true and is cleared only after save returns without throwing. A null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an error
     * broadcast, and success ends in SAVED plus a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler != null) {
                try {
                    fileHandler.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes both the field and preferences. The field feeds broadcasts from this instance, and
     * preferences feed the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                // commit() writes synchronously, so a readStatus that follows sees the new value.
                // This runs on the worker thread, so the block does not stall the UI.
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * This and the two helpers below read preferences rather than the field, so they work without
     * a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is absent. Stored values round-trip from name() in saveStatus
     * to valueOf here.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(SHARED_PREFS_KEY_STATUS)) {
            String statusStr = settings.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasting needs this manager, and onCreate runs before any onHandleIntent call.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone during a save so a write in progress can finish, while an active
     * builder is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // Don't cancel the file handler if saving
        if (status != PlaylistStatus.SAVING && fileHandler != null &&
                (fileHandler.isPending() || fileHandler.isRunning())) {
            // The loader is cancelled by setting its state directly, the same way onStartCommand
            // does it.
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing, while createLoadIntent passes 0
                // to disable the check.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after loading returns, covering the cancel flag as
                    // well as both the loader and builder flags.
                    if (cancelled
                            || (fileHandler != null && fileHandler.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast so receivers
                            // calling getCurrentPlaylist see the new list.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared current playlist. When there is none, it
                // reports ERROR_EXPANDING with no filename or id and stops.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean doSave = false;
                Playlist sourcePlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than "". A null filename still
                    // sets doSave, and savePlaylist then reports ERROR_SAVING.
                    doSave = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    sourcePlaylist = playlist;
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder gets the seed's id and title, and the lines below copy the
                        // seed's remaining metadata.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.description = playlist.description;
                            builder.author = playlist.author;
                            builder.imageUrl = playlist.imageUrl;
                            builder.link = playlist.link;
                            // The seed's folder and owner screens stay with the expanded list.
                            builder.folder = playlist.folder;
                            builder.activityClassName = playlist.activityClassName;
                            builder.activityName = playlist.activityName;
                            // The four resource arrays are passed together to addTracks, and
                            // build() yields the expanded playlist that replaces the local
                            // reference.
                            playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // A builder cancelled during expansion wins over a built result. The error
                // broadcast carries the seed's id captured before expansion.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the seed playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded list replaces currentPlaylist before the broadcast and
                        // before any save, so the save writes the expanded version.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // When saving follows, the status moves from EXPANDED through SAVING to SAVED
                    // or ERROR_SAVING, and each step overwrites the stored value.
                    if (doSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when the request is handled, which may be
                // null, in which case savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy with an earlier request. It flags the loader and builder as cancelled, and
     * stopSelf then asks the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, still goes to super so IntentService queues it, and
        // onHandleIntent then ignores the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}
