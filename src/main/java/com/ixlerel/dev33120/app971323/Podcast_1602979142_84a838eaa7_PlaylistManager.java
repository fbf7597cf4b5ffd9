/*
 * Runs as an IntentService that loads, expands and saves one playlist on its worker thread, one
 * queued intent at a time, and reports each outcome through in-process local broadcasts. Progress
 * is kept in a volatile status field and copied into private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks read the last written value even when no service
 * instance exists. The current playlist lives in a static field: a load or expand fills it, and
 * expand and save read it, so an expand needs a prior load or setLoadedPlaylist. Cancel intents
 * are acted on in onStartCommand on the main thread, which flags the loader or expander that the
 * worker thread is using.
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

public class Podcast_1602979142_84a838eaa7_PlaylistManager extends IntentService {

    /**
     * Only the load action has a factory here; ACTION_EXPAND and EXTRA_SAVE_AFTER_EXPANDING are
     * package-visible so other classes in the package can build expand requests.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS";

    /**
     * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process get it.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.broadcast.ERROR";

    /**
     * readStatus and saveStatus must use this same file name and key, or the static status checks
     * would always see UNKNOWN.
     */
    private static final String SHARED_PREFERENCES = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on the worker thread by loadPlaylist, expandPlaylist and savePlaylist, but
     * cancelled from onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Nothing in this class sets this back to false, so after one cancel it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
     * is positive; without this extra the load would default to 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast_1602979142_84a838eaa7_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which use
     * a shorter prefix.
     */
    public static String actionPrefix() {
        return "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand can end in a save.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFERENCES,
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public Podcast_1602979142_84a838eaa7_PlaylistManager() {
        super("Podcast_1602979142_84a838eaa7_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; every broadcast in onHandleIntent goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is the one doing the write, so it is not marked
        // cancelled; a pending or running expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading is true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null filename gives an error broadcast with no filename extra; an empty one
                // sends the empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel from onStartCommand, a cancelled loader or a cancelled expander
                    // each end as CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending so receivers that call getLoadedPlaylist
                                // see the new list.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                        } else {
                            // The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the static playlist; with none loaded it fails at once
                // with no playlist id.
                Playlist shortList = loadedPlaylist;
                if (shortList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = shortList.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test (!"".equals(null) is true), so saveAfter can be
                // true and savePlaylist then ends in ERROR_SAVING; an empty filename skips the
                // save.
                final boolean saveAfter = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist fullList;
                // A cancel flagged before this intent was reached skips building altogether.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    fullList = expandPlaylist(
                        shortList,
                        filesResId,
                        titlesResId,
                        descriptionsResId,
                        trackTypesResId
                    );
                }

                // The expander's cancel flag is checked before the result, so a build cancelled
                // partway reports CANCELLED_EXPANDING even if it returned a list.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (fullList != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the short list, while the static field below takes
                    // the full one.
                    AudioService.onPlaylistExpanded(shortList);
                    if (fullList != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // After this, a SAVE action writes the expanded list rather than the short
                        // one.
                        loadedPlaylist = fullList;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, fullList.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so listeners see EXPANDED and
                    // then SAVED or an error.
                    if (saveAfter) {
                        savePlaylist(fullList, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // A null loaded playlist or a null or empty filename ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader was not cancelled, did not fail and the data passed
     * the age check; in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time the load takes does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with maxAge 86400000: a timestamp two days before now gives interval
                    // 172800000, which is more than maxAge, so the status is STALE and null is
                    // returned.
                    long creationTime = loader.timestamp;
                    long interval = now - creationTime;
                    // a positive maxAge rejects playlists that are too old or dated in the future
                    if (maxAge > 0L && (interval < 0L || interval > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or the code would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds the full list from four string-array resources, copying the short list's metadata
     * onto the builder before its tracks are added.
     */
    private Playlist expandPlaylist(Playlist shortList, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        Playlist fullList = null;
        Resources res = getResources();
        if (res != null) {
            expander = new Playlist.PlaylistBuilder(shortList.id, shortList.title);
            if (expander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.description = shortList.description;
                expander.author = shortList.author;
                expander.link = shortList.link;
                expander.imageUrl = shortList.imageUrl;
                // The seed's folder and owner screens stay with the expanded list.
                expander.folder = shortList.folder;
                expander.activityClassName = shortList.activityClassName;
                expander.activityName = shortList.activityName;
                fullList = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return fullList;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                // stopSelf leads to onDestroy, which cancels again any loader or expander still
                // pending or running.
                stopSelf();
            }
        }

        // The super call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
        // where that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Wraps the playlist in a new loader stored in the loader field, so a cancel from
     * onStartCommand reaches the save too; success returns early, and any other path, including
     * bad arguments, ends in ERROR_SAVING.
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
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before the preference write, so broadcastError and onDestroy see the new
     * value at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(statusKey, status.name());
                // commit writes synchronously, so the stored status is in place before the next
                // step.
                edit.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling; filename
     * and playlist id go in only when non-null.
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
}
