/*
 * An IntentService that loads a stored playlist from a file, expands the loaded playlist with
 * track details taken from string array resources, and saves a playlist back to a file, reporting
 * each outcome through local broadcasts. Load, expand and save intents are handled one at a time
 * on the service's worker thread in onHandleIntent. A cancel intent is acted on earlier, in
 * onStartCommand on the main thread, so it can reach a loader or builder that is already running.
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, which the static
 * isLoading, isSaving and isExpanding queries read. Expand and save work on the static loaded
 * playlist, so a successful load or a call to setLoadedPlaylist has to come first.
 */
package com.ixlerel.dev33120.app971323;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1603634635_e1537ff324_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix plus a dot, and it is also the
     * SharedPreferences file name. Extras use the separate prefix below.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    private static final String INTENT_EXTRA_PREFIX = "com.ixlerel.dev33120.app971323.PlaylistManager";

    public static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + ".extra.FILENAME";
    public static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + ".extra.STATUS";

    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    private static final String PREFS_NAME = ACTION_PREFIX;
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives one service instance. It is written by the loaded and expanded
     * broadcasts and by setLoadedPlaylist, and read by the expand and save actions.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel intent on the main thread and read on the worker thread. Nothing resets
     * it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Held in fields rather than locals so that onStartCommand and onDestroy can cancel whichever
     * loader or builder is in use.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Podcast_1603634635_e1537ff324_PlaylistManager() {

        // The name given to the IntentService worker thread.
        super("Podcast_1603634635_e1537ff324_PlaylistManager");

    }

    /**
     *  Creates an intent that makes this service load the playlist regardless of its age.
     */
    static Intent createLoadIntent(Context context, String playlistFileId) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1603634635_e1537ff324_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, playlistFileId);
        // A maximum age of 0 turns off the freshness check in loadPlaylist. When the extra is
        // absent, onHandleIntent uses one day instead.
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;

    }

    /**
     *  Loads the playlist from the given file, unless it is older than the given maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist playlist = null;

        // Stored in the field before load starts, so a cancel arriving during the load can reach
        // this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {

            return playlist;

        }

        try {

            // The age is measured from when loading began. With a maximum of 86400000 and a
            // timestamp 90000000 ms before now, the age exceeds the limit and the result is STALE.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, filename);

            // If the loader was cancelled or failed, the playlist stays null and the status keeps
            // the LOADING value set by the caller.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                // check if the playlist is fresh enough

                long playlistAge = now - playlistLoader.timestamp;
                // A timestamp later than now gives a negative age, which is also treated as stale.
                // A maximum of 0 or less skips the check entirely.
                if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {

                    setStatus(PlaylistStatus.STALE);

                    return null;

                }

                playlist = playlistLoader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService hears about the playlist before the loaded broadcast goes out.
                AudioService.onPlaylistLoaded(playlist);

            }

        } catch (FileNotFoundException fe) {

            // no playlist stored
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException ioe) {

            // unable to load playlist
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);

        }

        // Null is returned for stale, missing, unreadable, failed or cancelled loads. Callers tell
        // these cases apart through the recorded status.
        return playlist;

    }

    /**
     *  Expands the playlist with the track details in string array resources.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {

        Playlist expandedPlaylist = null;

        // A null seed or missing Resources returns null, which the expand action turns into
        // ERROR_EXPANDING.
        if (playlist == null) {

            return expandedPlaylist;

        }

        Resources r = getResources();
        if (r == null) {

            return expandedPlaylist;

        }

        // The builder starts from the seed's id and title and is kept in a field so cancellation
        // can reach it.
        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
        if (playlistExpander == null) {

            return expandedPlaylist;

        }

        // The four string arrays supply the tracks. Their IDs come from intent extras and default
        // to 0 when an extra is absent.
        String[] files = r.getStringArray(filesResId);
        String[] titles = r.getStringArray(titlesResId);
        String[] descriptions = r.getStringArray(descriptionsResId);
        String[] trackTypes = r.getStringArray(trackTypesResId);

        // The seed's header fields are copied, so only the tracks differ from the seed. The seed
        // itself is only read here.
        playlistExpander.author = playlist.author;
        playlistExpander.imageUrl = playlist.imageUrl;
        playlistExpander.description = playlist.description;
        playlistExpander.link = playlist.link;
        // The seed's folder and owner screens stay with the expanded list.
        playlistExpander.folder = playlist.folder;
        playlistExpander.activityClassName = playlist.activityClassName;
        playlistExpander.activityName = playlist.activityName;

        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();

        return expandedPlaylist;

    }

    public static String getActionPrefix() {

        // The trailing dot means this string matches the start of every action and broadcast name
        // above, for example ACTION_PREFIX + ".action.LOAD", but not the extra keys.
        return ACTION_PREFIX + ".";

    }

    /**
     * Lets other code seed the playlist that the expand and save actions use.
     */
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    /**
     *  Saves the playlist to the given file and sends a broadcast.
     */

    private void savePlaylist(Playlist playlist, String playlistFileId) {

        // Invalid input ends as ERROR_SAVING with an error broadcast, which carries the file id
        // only when it is not null.
        if (playlist == null || playlistFileId == null || "".equals(playlistFileId)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileId, null);

            return;

        }

        // Setting SAVING here is what stops onDestroy from cancelling the loader while a save is
        // in progress.
        setStatus(PlaylistStatus.SAVING);

        // A loader wrapping the playlist replaces any loader left from a load, so a cancel intent
        // now targets this save.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {

            return;

        }

        try {

            playlistLoader.save(this, playlistFileId);

            // SAVED is recorded before the broadcast, so a receiver reading the status sees the
            // result.
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(playlistFileId);

        } catch (IOException ioe) {

            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileId, null);

        }

    }

    /**
     *  Sets the status of the playlist management to the SharedPreferences (to ensure persistence).
     */
    private void setStatus(PlaylistStatus status) {

        // The field feeds the status extras of broadcasts, and the stored copy lets the static
        // queries read the status from any ContextWrapper.
        this.status = status;

        saveStatus(PREFS_KEY_STATUS, this.status);

    }

    /**
     *  Sends a broadcast of an unspecified error.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers learn which stage ended the work, for example ERROR_LOADING or
        // CANCELLED_LOADING.
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());

        if (filename != null) {

            intent.putExtra(INTENT_EXTRA_FILENAME, filename);

        }
        if (playlistId != null) {

            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);

        }

        // The manager is created in onCreate, and these broadcasts stay within the app's process.
        broadcastManager.sendBroadcast(intent);

    }

    /**
     *  Sends a broadcast of a successful playlist save.
     */
    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(INTENT_EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);

    }

    /**
     *  Saves a playlist status as a SharedPreferences value. This can then be read by an Activity or BroadcastReceiver.
     *
     *  @see PlaylistStatus
     */
    private void saveStatus(String key, PlaylistStatus value) {

        // commit writes synchronously on the worker thread before the next step proceeds.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {

            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {

                editor.putString(key, value.name());
                editor.commit();

            }

        }

    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        // Only true while an expand is between its start and its final status.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;

    }

    static Playlist getLoadedPlaylist() {

        return loadedPlaylist;

    }

    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        // EXPANDING counts as busy for both loading and saving because an expand works on the
        // loaded playlist and may end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isSaving(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    /**
     *  Gets the current status of the playlist management tasks.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        // UNKNOWN is returned when the preferences or the key are missing. Stored values always
        // come from name(), so valueOf can map them back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {

            status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        }

        return status;

    }

    @Override
    public void onCreate() {

        super.onCreate();

        // onCreate runs before onStartCommand and onHandleIntent, so the manager exists before any
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // A running save is left alone, and only a pending or running loader is marked cancelled.
        // The builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {

            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {

                 playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            }

        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {

            playlistExpander.cancel();

        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is set before the extras are checked, so isLoading is already true
                // during validation.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;

                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // The expander field may still hold a builder from an earlier expand in this
                // instance, so its cancelled state also ends the load.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;

                }

                // The not-loaded broadcast carries the status, so receivers can tell STALE,
                // NOT_FOUND, ERROR_LOADING and a failed load left at LOADING apart.
                if (playlist != null) { // loaded OK

                    broadcastPlaylistLoaded(filename, playlist);

                } else {

                    broadcastPlaylistNotLoaded(filename);

                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist that was loaded or set earlier. Without one it ends
                // at once with ERROR_EXPANDING.
                Playlist unexpanded = getLoadedPlaylist();
                if (unexpanded == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;

                }

                Playlist playlist = null;

                String playlistId = unexpanded != null ? unexpanded.id : null;

                // The track-types ID goes into iconsResId and is passed as the fourth array.
                int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                int iconsResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);

                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);

                // Saving needs the flag and a filename that is not the empty string. A null
                // filename passes this test, and savePlaylist then records ERROR_SAVING.
                boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this intent ran stops the work before any resource
                // is read.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded != null ? unexpanded.id : null);

                    return;

                } else if (unexpanded != null) {

                    playlist = expandPlaylist(unexpanded, filesResId, titlesResId, descriptionsResId, iconsResId);

                }

                // A cancel during building wins even if build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (playlist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the seed playlist, and the broadcast that follows
                    // replaces loadedPlaylist with the expanded one.
                    AudioService.onPlaylistExpanded(unexpanded);

                    broadcastPlaylistExpanded(playlist);

                    // The save runs after EXPANDED is broadcast, so its own status, SAVED or
                    // ERROR_SAVING, overwrites EXPANDED.
                    if (save) {

                        savePlaylist(playlist, filename);

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String playlistFileId = intent.getStringExtra(INTENT_EXTRA_FILENAME);

                // The static playlist is saved as it stands, whether it was loaded, expanded or
                // set from outside.
                savePlaylist(getLoadedPlaylist(), playlistFileId);

            } else if (ACTION_CANCEL.equals(action)) {

                // cancelling is handled in onStartCommand

            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistLoader != null) {

                    // The loader is cancelled by setting its state, and the builder through its
                    // cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }
                if (playlistExpander != null) {

                    playlistExpander.cancel();

                }

                // stopSelf leads to onDestroy, which repeats the cancel checks.
                stopSelf();

            }

        }

        // The cancel intent is still queued for onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     *  Sends a broadcast of a not loaded playlist.
     */
    private void broadcastPlaylistNotLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status shows why nothing was loaded.
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);

    }

    /**
     *  Sends a broadcast of a loaded playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        if (playlist == null) {

            return;

        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The playlist is stored before the broadcast, so receivers calling getLoadedPlaylist get
        // it.
        loadedPlaylist = playlist;

        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);

    }

    /**
     *  Sends a broadcast of an expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist == null) {

            return;

        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The expanded playlist replaces the seed, so a later expand or save starts from it.
        loadedPlaylist = playlist;

        intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);

    }

}
