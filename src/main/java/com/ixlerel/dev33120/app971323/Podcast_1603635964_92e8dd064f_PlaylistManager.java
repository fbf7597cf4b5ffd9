/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time on
 * the IntentService worker thread, and reports each outcome through local broadcasts. A load reads
 * a file through Playlist.PlaylistLoader and keeps the result in the static currentPlaylist. An
 * expand rebuilds that playlist with tracks from string-array resources and replaces it. A save
 * writes currentPlaylist to a named file. Each step records a PlaylistStatus both in a field and
 * in private SharedPreferences, so the static query helpers can tell from any context what the
 * service last did, while cancel requests are caught in onStartCommand on the main thread.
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

public class Podcast_1603635964_92e8dd064f_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below starts with this prefix; the extra keys use their own
     * shorter prefix without the Podcast segment, so action names and extra keys stay distinct.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev" + "33120" + ".app" + "971323" +
                ".Podcast_1603635964_92e8dd064f" +
                "." + "PlaylistManager" + ".";
    }
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast" +
            ".PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast" +
            ".PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast" +
            ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast" +
            ".ERROR";
    static final String EXTRA_FILENAME = "com.ixlerel.dev" + "33120" + ".app" + "971323" +
            "." + "PlaylistManager" +
            "." + "extra" + "." + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev" + "33120" + ".app" + "971323" +
            "." + "PlaylistManager" + "." + "extra" + "." + "PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLIS = "com.ixlerel.dev" + "33120" + ".app" + "971323" +
            "." + "PlaylistManager" +
            "." + "extra" + "." + "MAX_AGE_MILLISECS";
    static final String EXTRA_ENTRY_FILES_RES_ID = "com.ixlerel.dev" + "33120" + ".app" + "971323" +
            "." + "PlaylistManager" +
            "." + "extra" + "." + "FILES_RES_ID";
    static final String EXTRA_ENTRY_TITLES_RES_ID = "com.ixlerel.dev" + "33120" + ".app" + "971323" +
            "." + "PlaylistManager" +
            "." + "extra" + "." + "TITLES_RES_ID";
    static final String EXTRA_ENTRY_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev" + "33120" + ".app" + "971323" +
                    "." + "PlaylistManager" +
                    "." + "extra" + "." + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_ENTRY_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev" + "33120" + ".app" + "971323" +
                    "." + "PlaylistManager" +
                    "." + "extra" + "." + "TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.ixlerel.dev" + "33120" + ".app" + "971323" +
            "." + "PlaylistManager" +
            "." + "extra" + "." + "STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev" + "33120" + ".app" + "971323" +
                    "." + "PlaylistManager" +
                    "." + "extra" + "." + "SAVE_AFTER_EXPANDING";
    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read them on the main thread. The loader field holds whichever loader ran
     * last, whether it loaded or saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives one service instance; a load sets it, an expand replaces
     * it, and a save writes it out.
     */
    private static Playlist currentPlaylist;
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.ixlerel.dev" + "33120" + ".app" + "971323" +
            ".Podcast_1603635964_92e8dd064f" +
            "." + "PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    public Podcast_1603635964_92e8dd064f_PlaylistManager() {
        super("Podcast_1603635964_92e8dd064f_PlaylistManager");
    }

    /**
     * A max age of 0 turns the staleness check off in loadPlaylist, so a load started with this
     * intent accepts a file of any age; without the extra, onHandleIntent falls back to one day,
     * 86,400,000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast_1603635964_92e8dd064f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * young enough; otherwise it returns null and the status says why. Example: maxAgeMillis
     * 86,400,000 and a file timestamp 90,000,000 ms before the load began give an age above the
     * limit, so the status becomes STALE and null comes back.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long loadStartedAt = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled or failed without throwing sets no status here, so
                // the status stays at LOADING as set by the caller.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillis = (loadStartedAt - loader.timestamp);
                    // A negative age, from a timestamp later than the load start, counts as stale
                    // whenever a limit is set.
                    if (maxAgeMillis <= 0l || (ageMillis >= 0l && ageMillis <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast_1603635964_92e8dd064f_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING plus an
     * error broadcast; only a write that completes leads to SAVED and the saved broadcast. The
     * loader stored here is a saving one, which onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Keeps the field and the preferences in step; the field feeds the status extra of broadcasts,
     * while the preferences answer the static queries from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void sendPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status as it stands, so callers set the error status first and
     * then call this. A null filename or playlist id is left out of the intent.
     */
    private void sendError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * These static checks read the persisted status rather than the field, so they work without a
     * live service instance and reflect the last status written, even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * With no stored value the result is UNKNOWN; a stored text that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status =
                    PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every send happens from onHandleIntent, which only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left to finish; otherwise a pending or running load is
        // marked CANCELLED, and a pending or running expansion is cancelled, when the service is
        // torn down.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status turns LOADING first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation wins over the result: even a playlist that loaded is dropped if
                    // the cancel flag is set or either worker was cancelled, and the caller gets
                    // CANCELLED_LOADING as an error.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null playlist without cancellation lands here, carrying the status
                        // that explains it: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                        // loader failed without throwing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist from an earlier load or expand; without one it ends
                // in ERROR_EXPANDING with neither filename nor id in the error.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist curPlaylist = currentPlaylist;
                if (curPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = curPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // then throws Resources.NotFoundException.
                    final int entryFilesResId = intent.getIntExtra(EXTRA_ENTRY_FILES_RES_ID, 0);
                    final int entryTitlesResId = intent.getIntExtra(EXTRA_ENTRY_TITLES_RES_ID, 0);
                    final int entryDescrResId =
                            intent.getIntExtra(EXTRA_ENTRY_DESCRIPTIONS_RES_ID, 0);
                    final int entryTypesResId =
                            intent.getIntExtra(EXTRA_ENTRY_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns autosave off here; a missing one passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean autoSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received earlier on this instance stops the expansion before any
                    // resources are read. The flag is only ever set to true, so it holds for the
                    // rest of the instance's life.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, curPlaylist.id);
                        return;
                    } else if (curPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the seed's id and title and copies its other
                            // metadata, while its tracks come from the four arrays passed to
                            // addTracks.
                            expander = new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.title);
                            if (expander != null) {
                                final String[] entryFiles = resources.getStringArray(entryFilesResId);
                                final String[] entryTitles = resources.getStringArray(entryTitlesResId);
                                final String[] entryDescriptions =
                                        resources.getStringArray(entryDescrResId);
                                final String[] entryTypes = resources.getStringArray(entryTypesResId);
                                expander.description = curPlaylist.description;
                                expander.author = curPlaylist.author;
                                expander.title = curPlaylist.title;
                                expander.shuffleMode = curPlaylist.shuffleMode;
                                // The seed's folder and owner screens stay with the expanded list.
                                expander.folder = curPlaylist.folder;
                                expander.activityClassName = curPlaylist.activityClassName;
                                expander.activityName = curPlaylist.activityName;
                                expandedPlaylist = expander.addTracks(entryFiles, entryTitles,
                                        entryDescriptions, entryTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the builder while it ran shows here and wins over any
                    // playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(curPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the seed as current before the
                            // broadcast, so receivers read the expanded one.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The autosave runs within the same intent, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (autoSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are usable; setting it here also
                // covers a null playlist or filename, which go straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before the intent is queued, so a
        // cancel can reach a load or expansion already running on the worker thread. The cancel
        // intent is still passed on to the queue, where onHandleIntent does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service brings onDestroy, which repeats the cancel step for any
                // loader or builder still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
