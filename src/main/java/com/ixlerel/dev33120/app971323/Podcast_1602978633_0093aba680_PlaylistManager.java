/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one at
 * a time on the IntentService worker thread, and announces each outcome with a
 * LocalBroadcastManager broadcast. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so the static isLoading, isSaving and isExpanding checks can read
 * progress from other components without binding to the service. LOAD publishes its result in the
 * static currentPlaylist. EXPAND and SAVE read currentPlaylist, so it must first be set by a LOAD
 * or by setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, so it can take
 * effect while another intent is still being handled.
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

public class Podcast_1602978633_0093aba680_PlaylistManager extends IntentService {
    private static final String APP_PROPS_NAME = "com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680";
    /**
     * Action and broadcast names include the full app props name, so receivers can filter on the
     * prefix returned by getActionPrefix.
     */
    private static final String INTENT_ACTION_PREFIX = APP_PROPS_NAME + ".PlaylistManager.";
    // extras use a prefix without the podcast part
    private static final String INTENT_EXTRA_PREFIX = "com.ixlerel.dev33120.app971323.PlaylistManager.";
    private static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX
            + "action.LOAD";
    private static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX
            + "action.EXPAND";
    private static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX
            + "action.CANCEL";
    private static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX
            + "action.SAVE";
    private static final String INTENT_BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    private static final String INTENT_BROADCAST_ERROR = INTENT_ACTION_PREFIX
            + "broadcast.ERROR";
    private static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX
            + "extra.STATUS";
    static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX
            + "extra.FILENAME";
    private static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX
            + "extra.PLAYLIST_ID";
    private static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    /**
     * Key of the persisted status inside the preferences file named APP_PROPS_NAME +
     * ".PlaylistManager"; saveStatus and readStatus must use the same file and key.
     */
    private static final String PROP_STATUS = "STATUS";
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread; savePlaylist also reuses this field for the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Also volatile for cross-thread cancellation; it is set only while EXPAND builds a playlist.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send its
     * name, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so that the result outlives one service instance; LOAD, EXPAND and setCurrentPlaylist
     * write it, while EXPAND, SAVE and getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist;

    public Podcast_1602978633_0093aba680_PlaylistManager() {
        super("Podcast_1602978633_0093aba680_PlaylistManager");
    }

    /**
     * Create intent to load a playlist from a file
     *
     * @param filename
     *            The filename to load from
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, context,
                Podcast_1602978633_0093aba680_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which tests
        // maxAgeMillisecs > 0; an intent built without this extra gets the one-day default in
        // onHandleIntent instead.
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null on every failure path. Not-found, I/O error and stale results set their own
     * status, but a cancelled or failed loader returns without changing it, leaving onHandleIntent
     * to report the outcome.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // first take the current time
                long timeAfter, timeBefore = System.currentTimeMillis();
                // load the playlist
                loader.load(this, filename);
                // check loader result
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // The age is the time taken before the load minus the loader's timestamp. For
                // example, with maxAge 86400000 and a timestamp 90000000 ms older, the age is
                // 90000000, which exceeds the limit, so the result is STALE. A negative age,
                // meaning a future timestamp, is also treated as stale.
                timeAfter = loader.timestamp;
                long playlistAge = timeBefore - timeAfter;
                if (maxAgeMillisecs > 0
                        && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {return INTENT_ACTION_PREFIX;}

    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast.
     * Otherwise it wraps the playlist in a new loader and saves it, moving the status through
     * SAVING to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String resultFileName) {
        if (playlist == null || resultFileName == null
                || "".equals(resultFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(resultFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, resultFileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(resultFileName);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(resultFileName, null);
        }
    }

    /**
     * Updates the field first, then persists the value, so the broadcasts that follow in this
     * thread and the static readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PROP_STATUS, status);
    }

    /**
     * Broadcast that of a successfully saved playlist file.
     *
     * @param filename
     *            The name of the saved playlist file
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String prop, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(APP_PROPS_NAME + ".PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString(prop, status.name());
        // commit() writes synchronously, so the new status is on disk before the worker moves to
        // its next step.
        editor.commit();
    }

    /**
     * Carries the current status name, which tells the receiver which stage failed; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // puts the status into the Intent
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Check for EXPANDING status
     *
     * @return Boolean
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted value rather than the field, so it works from any ContextWrapper
        // without a service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Get currently loaded Playlist
     *
     * @return The current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check for LOADING status
     *
     * @return Boolean
     */
    static boolean isLoading(final ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check for SAVING status
     *
     * @return Boolean
     */
    static boolean isSaving(final ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        // EXPANDING also counts as saving, since an EXPAND intent may end with a save.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Read the status from the shared preferences.
     *
     * @return PlaylistStatus
     */
    private static PlaylistStatus readStatus(final ContextWrapper c) {
        // Falls back to UNKNOWN when no status has been stored yet. A stored name that matches no
        // enum constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(
                APP_PROPS_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return status;
        }
        if (prefs.contains(PROP_STATUS)) {
            String value = prefs.getString(PROP_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Important to always cancel LOADING or EXPANDING in onDestroy
     */
    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, because at that point it is the saving loader; a
        // pending or running load is marked CANCELLED instead.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may deliver a null intent, so there is nothing to handle.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        String filename, resultFileName;
        Playlist playlist;
        if (INTENT_ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // Gets data from the incoming Intent
            filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // The default of 86400000 ms (one day) applies only when the extra is absent.
            long maxAgeMillisecs = intent.getLongExtra(
                    INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000); // a day
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // A CANCEL that arrived during the load wins over any result, so no LOADED broadcast
            // is sent for it.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    // creates a new intent for broadcasting
                    Intent localIntent = new Intent();
                    localIntent
                            .setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                    localIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID,
                            playlist.id);
                    // Broadcasts the Intent to receivers in this app.
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else {
                // creates a new intent for broadcasting
                Intent localIntent = new Intent();
                localIntent
                        .setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // puts the status into the Intent
                localIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                localIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                // Broadcasts the Intent to receivers in this app.
                broadcastManager.sendBroadcast(localIntent);
            }
        } else if (INTENT_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // current playlist must be available for expanding
            playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final Playlist sourcePlaylist = playlist;
            String playlistId = playlist.id;
            // resource ids for files, titles, descriptions and track types
            final int filesResId = intent.getIntExtra(
                    INTENT_EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(
                    INTENT_EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(
                    INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(
                    INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
            // saving for future use can be enabled through this flag
            final String saveFileName = intent
                    .getStringExtra(INTENT_EXTRA_FILENAME);
            boolean willSave = false;
            // A null name also passes this test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            if (!"".equals(saveFileName)) {
                willSave = intent
                        .getBooleanExtra(
                                INTENT_EXTRA_SAVE_AFTER_EXPANDING,
                                false);
            }
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                // build the expanded playlist
                Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    // The new builder takes its id, title and metadata from the current playlist;
                    // only the tracks come from the resource arrays.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources
                                .getStringArray(descriptionsResId);
                        String[] trackTypes = resources
                                .getStringArray(typesResId);
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.link = playlist.link;
                        // The seed's folder and owner screens stay with the expanded list.
                        expander.folder = playlist.folder;
                        expander.activityClassName = playlist.activityClassName;
                        expander.activityName = playlist.activityName;
                        playlist = expander.addTracks(files, titles,
                                descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                }
            }
            // The builder can be cancelled from the main thread while addTracks or build runs, so
            // this check follows the build.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // hand the source playlist to the audio service
                AudioService.onPlaylistExpanded(sourcePlaylist);
                // broadcast the expanded playlist
                if (playlist != null) {
                    // creates a new intent for broadcasting
                    Intent localIntent = new Intent();
                    localIntent
                            .setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces currentPlaylist, so a later SAVE writes the
                    // expanded version.
                    currentPlaylist = playlist;
                    localIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID,
                            playlist.id);
                    // Broadcasts the Intent to receivers in this app.
                    broadcastManager.sendBroadcast(localIntent);
                }
                // optionally save the expanded playlist
                if (willSave) {
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and ends as SAVED or ERROR_SAVING.
                    savePlaylist(playlist, saveFileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (INTENT_ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Gets data from the incoming Intent
            resultFileName = intent
                    .getStringExtra(INTENT_EXTRA_FILENAME);
            // If nothing has been loaded or set, the playlist is null and savePlaylist reports
            // ERROR_SAVING.
            playlist = currentPlaylist;
            savePlaylist(playlist, resultFileName);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches a loader
        // or builder that the worker is still using.
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even with intents still queued,
                // and onDestroy then cancels any pending or running loader or builder.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued; a CANCEL then matches no
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
