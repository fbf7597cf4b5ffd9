/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a
 * volatile field and to a private preferences file, so the static status queries can read progress
 * from any context without binding to the service. A loaded or expanded playlist is published in
 * the static sharedPlaylist, which the expand and save actions then take as their input, so they
 * need a prior load or a setSharedPlaylist call. Cancel requests are caught in onStartCommand,
 * before queuing, so they can reach the loader or expander while onHandleIntent is still busy.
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

public class Podcast_1602978880_73add6c19b_PlaylistManager extends IntentService {
    /**
     * readStatus and saveStatus must use this same file name and PREFS_STATUS_KEY, or the static
     * queries will always see UNKNOWN.
     */
    private static final String PREFS_STATUS_FILE_NAME = "com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Every action string starts with this prefix, and getActionPrefix exposes it to callers.
     */
    private static final String ACTIONS_PREFIX = "com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTIONS_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL_LOADING = ACTIONS_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE_PLAYLIST = ACTIONS_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = ACTIONS_PREFIX + "action.EXPAND";

    /**
     * Static, so it outlives each service instance. It is written on the worker thread after a
     * successful load or expand, and by setSharedPlaylist. Expand and save read it as their input.
     */
    private static Playlist sharedPlaylist;

    private static final String BROADCASTS_PREFIX = "com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCASTS_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTS_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCASTS_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTS_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = BROADCASTS_PREFIX + "PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so once set it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus. Error and not-loaded broadcasts send status.name(), so it
     * must be set before each of those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
     * work the worker thread is still doing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    public Podcast_1602978880_73add6c19b_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Podcast_1602978880_73add6c19b_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    /* package */ static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast_1602978880_73add6c19b_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero makes loadPlaylist skip its staleness test, because that test requires
        // maxAgeMillisecs > 0.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // allow any cached playlists to be loaded
        return loadIntent;
    }

    /* package */ static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status, which is whatever setStatus last wrote. onDestroy does not
        // update it, so it can still read LOADING or EXPANDING after the service has stopped.
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        isLoadingOrExpanding = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        return isLoadingOrExpanding;
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        isSavingOrExpanding = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        return isSavingOrExpanding;
    }

    /* package */ static boolean isExpanding(ContextWrapper context) {
        // True only for EXPANDING. LOADING and SAVING both return false.
        boolean isExpanding = false;
        PlaylistStatus status = readStatus(context);
        isExpanding = (status == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        // Defaults to UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if
        // the stored string is not the name of a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_STATUS_FILE_NAME, MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(statusPrefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome in onHandleIntent is reported through this manager, so it must exist
        // before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. savePlaylist reuses the loader field for writing,
        // so the loader is cancelled only when status is not SAVING.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isRunning() || loader.isPending())){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // IntentService can hand a null intent to this method, and a null intent does nothing.
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // set initial status
                setStatus(PlaylistStatus.LOADING);

                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING. A null
                // filename is left out of the error broadcast, while an empty one is included.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before
                    // cancel arrived is discarded and sharedPlaylist stays unchanged. An expander
                    // left cancelled by an earlier expand in this same instance also takes this
                    // branch.
                    if (cancelled
                            || (loader != null && loader.isCancelled()
                            || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent playlistNotLoadedBroadcastIntent = new Intent();
                        playlistNotLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedBroadcastIntent);
                    } else {
                        if (playlist != null) {
                            final Intent playlistLoadedBroadcastIntent = new Intent();
                            playlistLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so receivers that call
                            // getSharedPlaylist see the new playlist.
                            sharedPlaylist = playlist;
                            playlistLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // set initial status
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on whatever sharedPlaylist holds. With none, it reports
                // ERROR_EXPANDING with neither a filename nor an id.
                Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    //retrieve params from intent extras
                    final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // Example: with a null filename, !"".equals(null) is true, so the save flag
                    // alone decides. savePlaylist then rejects the null name and reports
                    // ERROR_SAVING. An empty filename never saves.
                    boolean saveAfter = !("".equals(filename));
                    saveAfter &= workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // do the expansion
                    Playlist newPlaylist = null;
                    // A cancel that arrived before the build starts ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // retrieve resources to do the expansion
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the slow work, so a cancel from
                            // onStartCommand can reach it during addTracks and build.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the seed playlist's descriptive fields onto the builder,
                                // since it is created with only the id and title.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                // The seed's folder and owner screens stay with the expanded list.
                                expander.folder = playlist.folder;
                                expander.activityClassName = playlist.activityClassName;
                                expander.activityName = playlist.activityName;

                                newPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a built playlist, so a build that
                    // finished just as cancel arrived is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the seed playlist, not newPlaylist, and is called
                        // before sharedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            final Intent playlistExpandedBroadcastIntent = new Intent();
                            playlistExpandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = newPlaylist;
                            playlistExpandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedBroadcastIntent);
                        }
                        // The save runs synchronously on this worker thread after EXPANDED was
                        // broadcast, moving status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // set initial status
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds at this moment. With none, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = sharedPlaylist;
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_LOADING.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier request is still running. Every intent, cancel included, is still passed to
        // super for queuing.
        if (intent != null && ACTION_CANCEL_LOADING.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null){
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id asks for a stop regardless of other start requests.
            // onDestroy then cancels any loader or expander that is still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        // A new loader for each request, stored in the field so a cancel on another thread can
        // reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so the time spent loading does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                //check if we really loaded a playlist
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    //...and if it is not too old to be used
                    final long timeSinceCreation = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale. A max age of 0 or less disables both checks.
                    if (maxAgeMillisecs > 0 && (timeSinceCreation < 0 || timeSinceCreation > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // create playlist...
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation, so it hears of a playlist even when the load is later
                        // reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND instead of ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e) {
                newStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field for writing. onDestroy checks for SAVING status so it does
            // not cancel this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException from save.
        // Success returns early above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts, and the preferences serve the static
        // queries.
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences statusPrefs = getSharedPreferences(PREFS_STATUS_FILE_NAME, MODE_PRIVATE);
        if (statusPrefs != null) {
            final SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
            if (statusPrefsEditor != null) {
                statusPrefsEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before any broadcast
                // that follows.
                statusPrefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent playlistSavedBroadcastIntent = new Intent();
        playlistSavedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedBroadcastIntent);
    }

    /**
     * Both identifiers are optional extras. The status extra always carries the last value passed
     * to setStatus.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }
}
