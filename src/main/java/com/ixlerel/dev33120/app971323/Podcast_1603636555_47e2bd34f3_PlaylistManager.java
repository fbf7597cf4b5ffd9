/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, one request at a
 * time, and reports each outcome as a local broadcast. Every status change is also written to
 * shared preferences, so other components can query it through the static isLoading, isExpanding
 * and isSaving checks. Cancel requests are caught in onStartCommand on the main thread, where they
 * set a flag and cancel the active loader or builder. The loaded or expanded playlist is kept in a
 * static field that expand and save read, so both fail until a load or setCurrentPlaylist has
 * supplied one.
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

public class Podcast_1603636555_47e2bd34f3_PlaylistManager extends IntentService {

    /**
     * This prefix builds the request actions, the broadcast actions and the preferences file name,
     * while extras use the separate prefix below.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    private static final String EXTRA_PREFIX = "com.ixlerel.dev33120.app971323.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Key under which the last status name is stored in the preferences file.
     */
    private static final String STATUS = "STATUS";

    /**
     * Every broadcast action sent here is ACTION_PREFIX + "PlaylistManager.broadcast.…", so it
     * starts with this returned string, which receivers can match against.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives a single service instance and can be read or replaced
     * through the static accessors at the end of the class.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only on the main thread and read on the worker thread, and nothing in this class clears
     * it, so later load or expand requests on the same instance report cancelled.
     */
    private volatile boolean m_cancelled;

    /**
     * One field serves both loading and saving, so it refers to whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader m_playlistStorage;
    private volatile Playlist.PlaylistBuilder m_playlistExpander;

    public Podcast_1603636555_47e2bd34f3_PlaylistManager() {
        super("Podcast_1603636555_47e2bd34f3_PlaylistManager");
    }

    /**
     * Keeps the in-memory status and the persisted copy in step, so readStatus in other components
     * sees every transition.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        persistStatus(STATUS, s);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the status is on disk before the
        // broadcast that follows it is sent.
        SharedPreferences settings = getSharedPreferences(ACTION_PREFIX + "PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && m_playlistStorage != null &&
            (m_playlistStorage.isPending() || m_playlistStorage.isRunning())) {
            m_playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader above, an active builder is cancelled whatever the current status is.
        if (m_playlistExpander != null &&
            (m_playlistExpander.isPending() || m_playlistExpander.isRunning())) {
            m_playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker thread is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                m_cancelled = true;
                if (m_playlistStorage != null) {
                    m_playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (m_playlistExpander != null) {
                    m_playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms; a value of 0 or
                // less disables the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // An empty or missing file name is rejected before any disk access, and the error
                // broadcast then carries no file-name extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Loading counts as cancelled if a cancel request arrived or either worker was cancelled.
                if (m_cancelled || (m_playlistStorage != null && m_playlistStorage.isCancelled()) || (m_playlistExpander != null && m_playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Playlist was successfully loaded.
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // A null result without cancellation covers STALE, NOT_FOUND and
                    // ERROR_LOADING; if the loader failed without throwing, the status is still
                    // LOADING, and that value goes out in the extra.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is read once, so a later setCurrentPlaylist cannot change
                // which playlist this request expands.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                // The caller must supply all four string-array resource IDs, which are read as
                // parallel arrays of file, title, description and track type.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty name turns saving off here; a null name still passes, and
                // savePlaylist then ends with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // An earlier cancel request stops the expansion before any resources are read.
                if (m_cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the old playlist's ID and title and copies its
                        // metadata, then appends the tracks from the four arrays and builds a new
                        // playlist.
                        m_playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (m_playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            m_playlistExpander.author = oldPlaylist.author;
                            m_playlistExpander.description = oldPlaylist.description;
                            m_playlistExpander.imageUrl = oldPlaylist.imageUrl;
                            m_playlistExpander.link = oldPlaylist.link;
                            // The seed's folder and owner screens stay with the expanded list.
                            m_playlistExpander.folder = oldPlaylist.folder;
                            m_playlistExpander.activityClassName = oldPlaylist.activityClassName;
                            m_playlistExpander.activityName = oldPlaylist.activityName;
                            newPlaylist = m_playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation during addTracks or build is checked before the result, so a partly
                // built playlist never replaces the current one.
                if (m_playlistExpander != null && m_playlistExpander.isCancelled()) { // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) { // Expanded
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (newPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // Saving runs on the same worker thread, so the status moves EXPANDED → SAVING
                    // → SAVED or ERROR_SAVING, and the expanded broadcast has already been sent.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else { // Error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here, then set again in savePlaylist once the arguments pass its
                // checks.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Wraps the playlist in a PlaylistLoader and writes it under the given name; a null playlist
     * or a null or empty name gives ERROR_SAVING with no disk access. Only IOException is caught,
     * and it becomes ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        m_playlistStorage = new Playlist.PlaylistLoader(p);
        if (m_playlistStorage != null) {
            try {
                m_playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader is stored in the shared field, so a cancel arriving during load reaches
        // this instance.
        m_playlistStorage = new Playlist.PlaylistLoader();
        if (m_playlistStorage != null) {
            try {
                // The time is taken before load, so the time spent loading is not added to the
                // file's age.
                long now = System.currentTimeMillis();
                m_playlistStorage.load(this, filename);
                if (m_playlistStorage.isCancelled() || m_playlistStorage.hasFailed()) {
                    return playlist;
                }
                long age = now - m_playlistStorage.timestamp;
                // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
                // age exceeds the limit, the status becomes STALE and null is returned; a
                // timestamp after now gives a negative age and is also stale.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = m_playlistStorage.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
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

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding also counts as loading, so this returns true for both states.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding counts as saving too, because an expand request may end by saving.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reflects the last status written even after the service
     * has stopped. valueOf requires the stored string to be an enum constant name, which holds
     * because setStatus stores only name().
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(ACTION_PREFIX + "PlaylistManager", 0);
        if (settings != null && settings.contains(STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * The status extra takes the in-memory status, so every caller sets the error status before
     * calling this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + "PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that expand and save work on without a load.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast_1603636555_47e2bd34f3_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // The age limit of 0 turns off the age check, so a load started from this intent never
        // ends STALE.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
}
