/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the Intent action in onHandleIntent. Each step records its progress through
 * updateStatus, which keeps the status in a volatile field and also in SharedPreferences, so the
 * static status checks can read it from any context without a service instance. Results go out as
 * local broadcasts: loaded, not loaded, expanded, saved, or an error carrying the status name and,
 * when known, the filename and playlist id. The static currentPlaylist is shared across requests:
 * a successful load or expansion replaces it, expansion reads it as its seed, and save writes it.
 * Cancel is handled in onStartCommand before the request is queued, flagging the service and the
 * active loader and expander and then stopping the service.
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

/**
 * Service to manage loading, expanding, and saving playlists in worker threads.
 */
public class Podcast_1603636363_0c76558d0f_PlaylistManager extends IntentService {
    /**
     * Used both as the SharedPreferences file name and as the prefix of every action and broadcast
     * name; getActionPrefix hands it out with a trailing dot.
     */
    private static final String PACKAGE_NAME
            = "com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f.PlaylistManager";
    private static final String SHARED_PREFS = PACKAGE_NAME;
    /**
     * Mirrors the last value given to updateStatus; it is written on the worker thread and read on
     * the main thread in onDestroy. broadcastError copies it into EXTRA_STATUS, so updateStatus
     * must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by onStartCommand on a cancel request and read by the worker in onHandleIntent; nothing
     * in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader or expander so that cancel requests and onDestroy can reach the
     * in-flight work from the main thread; each load, save or expand replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

    // default maximum age in msec before a saved playlist counts as stale
    private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;

    // extras use a shorter prefix than the actions
    private static final String EXTRA_PREFIX = "com.ixlerel.dev33120.app971323.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    /**
     * Key under which updateStatus stores the enum name in the SHARED_PREFS file.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Builds an explicit intent for ACTION_LOAD aimed at this service; a null or empty filename
     * ends the request with ERROR_LOADING and an error broadcast.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1603636363_0c76558d0f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // zero disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MS, 0l);

        return intent;
    }

    public Podcast_1603636363_0c76558d0f_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Podcast_1603636363_0c76558d0f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, and onCreate runs before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a write in progress is not flagged cancelled
        // by teardown; the expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            // tell loader to stop if it is still reading or writing a playlist
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // tell expander to stop if currently expanding a playlist
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    // called when a Context's startService() method is called with Intent
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // load the playlist from a file
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0, which skips the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, ONE_DAY_MS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist returns null when cancelled, stale, missing or unreadable,
                    // leaving the reason in status; the checks below tell these apart. A cancelled
                    // expander left over from an earlier expand also makes this load count as
                    // cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // if the service, loader or expander was cancelled, report it as an error
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // playlist was stale, missing or could not be read
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers read the reason from this extra, such as STALE or NOT_FOUND,
                        // or LOADING when the loader failed without throwing.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    } else {
                        onPlaylistLoaded(filename, playlist);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // A local copy keeps the seed fixed for this request even if setCurrentPlaylist is
                // called from another thread meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    playlistId = current.id;
                    // Callers must supply all four resource ids; a missing extra leaves 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int packedUrlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // An empty filename turns off saving after expansion.
                    if (!"".equals(filename)) {
                        save = intent
                                .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Cancellation is checked before any resources are read, and the early return
                    // skips the outcome checks below.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the seed's id and title, and the seed's
                            // metadata is copied across before tracks are added.
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    current.id,
                                    current.title);
                            if (playlistExpander != null) {
                                String[] packedUrls = res.getStringArray(packedUrlsResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.author = current.author;
                                playlistExpander.link = current.link;
                                playlistExpander.imageUrl = current.imageUrl;
                                playlistExpander.description = current.description;
                                // The seed's folder and owner screens stay with the expanded list.
                                playlistExpander.folder = current.folder;
                                playlistExpander.activityClassName = current.activityClassName;
                                playlistExpander.activityName = current.activityName;
                                // The four arrays go in the order packed URLs, titles,
                                // descriptions, track types.
                                playlist = playlistExpander.addTracks(packedUrls, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // if playlist cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Cancellation wins even if build produced a playlist, so a cancelled
                        // expansion never replaces currentPlaylist.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order: status EXPANDED, notify AudioService, broadcast and replace
                        // currentPlaylist, then the optional save, which moves status on to SAVED
                        // or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        // update media player
                        AudioService.onPlaylistExpanded(current);
                        onPlaylistExpanded(playlist);
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No seed playlist exists, so the error goes out with a null playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // You don't have to call stopService because once the queue is emptied
        // the service will stopSelf().

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind queued work; the cancel intent still
            // reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf with no start id stops the service whatever is queued, and onDestroy
                // then cancels the expander again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // writes the playlist to the given file and reports the result
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Any of these three conditions reports ERROR_SAVING with the filename, which may itself
        // be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            // Kept in the field so a cancel request or onDestroy can reach the loader during the
            // write.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    // Only IOException is caught; a failed save leaves status ERROR_SAVING and
                    // broadcasts an error.
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the time the read takes does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // return null if cancelled
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before
                    // now gives age above maxAge, so STALE; a timestamp after now gives a negative
                    // age, also STALE unless maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        final Context ctx = this;
                        // The playlist is only read from the loader once it has passed the age
                        // check.
                        playlist = playlistLoader.readPlaylist(ctx);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without the service instance
     * and reflects the last status recorded by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(STATUS_KEY, status);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        // default
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences statusPrefs = context.getSharedPreferences(SHARED_PREFS, 0);
        if (statusPrefs != null && statusPrefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void saveStatusToPrefs(final String key, PlaylistStatus status) {
        SharedPreferences privatePrefs = getSharedPreferences(SHARED_PREFS, 0);
        if (privatePrefs != null) {
            SharedPreferences.Editor editor = privatePrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows it.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * currentPlaylist is replaced before the broadcast is sent, so receivers calling
     * getCurrentPlaylist see the new playlist.
     */
    private void onPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            if (playlist != null) {
                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            }
            broadcaster.sendBroadcast(playlistLoadedIntent);
        }
    }

    /**
     * Same order as onPlaylistLoaded: replace currentPlaylist, then broadcast with the playlist
     * id.
     */
    private void onPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            if (playlist != null) {
                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            }
            broadcaster.sendBroadcast(playlistExpandedIntent);
        }
    }

    /**
     * Sent only after a save finished without an IOException; carries the filename written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Status is always attached; the filename and playlist id are only added when non-null, so
     * receivers must expect either to be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Lets receivers build or match the action and broadcast names, which all begin with this
     * prefix.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }
}
