/*
 * Runs playlist work in the background, one queued intent at a time, and reports each result
 * through local broadcasts. A load request reads a playlist file with Playlist.PlaylistLoader,
 * rejects it if it is older than the allowed age, and publishes it as the shared static current
 * playlist. An expand request uses that current playlist as a seed, builds a full playlist from
 * four string-array resources with Playlist.PlaylistBuilder, and can then save it to a file. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, which the
 * static isLoading, isSaving and isExpanding checks read from any context. Cancel requests are
 * acted on in onStartCommand, on the calling thread, so they take effect while queued work is
 * still running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1603636076_30c7c9a201_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201.PlaylistManager.";
    /**
     * Preferences file written by setStatus and read by readStatus; both must use this name, or
     * the static status checks will not see what the service records.
     */
    private static final String SHARED_PREFS_NAME = "com.ixlerel.dev33120.app971323" + ".Podcast_1603636076_30c7c9a201.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast" +
            ".PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist; its status extra says why, such as STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast" +
            ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast" +
            ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev33120.app971323" + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev33120.app971323" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev33120.app971323" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev33120.app971323" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev33120.app971323" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev33120.app971323" + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ixlerel.dev33120.app971323" + ".PlaylistManager.extra.STATUS";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev33120.app971323" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When a load intent lacks this extra, the one-day default applies; a value of 0 or less turns
     * the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev33120.app971323" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    // default to one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = (long) 1000 * 60 * 60 * 24;
    public static final String NULL_STRING = "";
    /**
     * Written on the worker thread and read in onDestroy on the main thread, so it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcaster;
    /**
     * The loader and expander are replaced on the worker thread and cancelled from onStartCommand
     * on the main thread, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static so it outlives each service instance. Load and expand set it, expand uses it as its
     * seed, and save writes it out.
     */
    private static Playlist currentPlaylist;

    public Podcast_1603636076_30c7c9a201_PlaylistManager() {
        super("Podcast_1603636076_30c7c9a201_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * without a maximum age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing 0 as the maximum age turns the staleness check off, so an old file still loads.
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Podcast_1603636076_30c7c9a201_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, missing or
     * unreadable. Only stale, missing and unreadable files change the status; a cancelled or
     * failed load leaves the status set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // playlist wasn't loaded
                } else {
                    long age = now - playlistLoader.timestamp;
                    // With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge and the result is STALE. A negative age means the
                    // timestamp is in the future, which is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // don't return if the playlist is stale
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The playlist is only read after the age check passes, so a stale file is
                    // never parsed into a Playlist.
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent sends the
                    // loaded broadcast.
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

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast_1603636076_30c7c9a201_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips saving and goes straight to
     * ERROR_SAVING with an error broadcast. An IOException during the save ends up in the same
     * place.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces the field, so a cancel arriving now is aimed at this save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the status extra in broadcasts. The preference copy is what the static
     * checks read. commit writes it synchronously, so the value is stored by the time this method
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Podcast_1603636076_30c7c9a201_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast_1603636076_30c7c9a201_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    // save status in shared preferences
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences appPrefs = getSharedPreferences(SHARED_PREFS_NAME, Podcast_1603636076_30c7c9a201_PlaylistManager.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status first. That way receivers
     * see the reason for the failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Podcast_1603636076_30c7c9a201_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the stored status, so it gives an answer even when no service instance is running. It
     * reports whatever status was last written.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading, because an expansion produces a new current playlist.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, because an expansion may end in a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences appPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        // UNKNOWN is returned when the key has never been written. valueOf throws
        // IllegalArgumentException for a stored name that no PlaylistStatus constant has.
        if (appPrefs != null && appPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(appPrefs.getString(PREF_STATUS, PlaylistStatus
                    .UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is delivered, so every broadcast method can rely on it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader field holds the saver and is left alone.
        // Otherwise a pending or running loader is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                // cancel loader if it was loading or doing something else
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            // cancel expander if it was expanding
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || NULL_STRING.equals(filename)) {
                    // empty filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // The cancelled flag is set by onStartCommand and is never cleared, so once set it
                // stays true for the rest of this instance's life.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // send intent
                        Intent mintent = new Intent();
                        mintent.setAction(Podcast_1603636076_30c7c9a201_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        mintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Updated before the broadcast, so receivers calling getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        mintent.putExtra(Podcast_1603636076_30c7c9a201_PlaylistManager.EXTRA_FILENAME, filename);
                        mintent.putExtra(Podcast_1603636076_30c7c9a201_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(mintent);
                    }
                } else {
                    // The status extra tells receivers whether the file was stale, missing or
                    // unreadable. After a failed load it can still read LOADING.
                    Intent mintent = new Intent();
                    mintent.setAction(Podcast_1603636076_30c7c9a201_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    mintent.addCategory(Intent.CATEGORY_DEFAULT);
                    mintent.putExtra(Podcast_1603636076_30c7c9a201_PlaylistManager.EXTRA_STATUS, status.name());
                    mintent.putExtra(Podcast_1603636076_30c7c9a201_PlaylistManager.EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(mintent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                String filename = null;
                // Expansion needs a seed playlist from an earlier load. Without one it fails at
                // once with ERROR_EXPANDING.
                Playlist emptyPlaylist = currentPlaylist;
                String emptyPlaylistId = null;
                if (emptyPlaylist != null) {
                    emptyPlaylistId = emptyPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test; if saving is then requested, savePlaylist
                // rejects the null name and reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }
                // A cancel that arrived before this point stops the work before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, emptyPlaylist.id);
                    return;
                } else if (emptyPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the seed's id and title, and the metadata below
                        // is copied from the seed too.
                        playlistExpander = new Playlist.PlaylistBuilder(emptyPlaylist.id, emptyPlaylist
                                .title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.author = emptyPlaylist.author;
                            playlistExpander.link = emptyPlaylist.link;
                            playlistExpander.description = emptyPlaylist.description;
                            playlistExpander.imageUrl = emptyPlaylist.imageUrl;
                            // The seed's folder and owner screens stay with the expanded list.
                            playlistExpander.folder = emptyPlaylist.folder;
                            playlistExpander.activityClassName = emptyPlaylist.activityClassName;
                            playlistExpander.activityName = emptyPlaylist.activityName;

                            playlist =
                                    playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // onStartCommand can cancel the expander while it builds, so this is checked after
                // build() returns.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // playlist expansion was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, emptyPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the seed playlist here, not the newly built one.
                    AudioService.onPlaylistExpanded(emptyPlaylist);
                    if (playlist != null) {
                        // send intent
                        Intent mintent = new Intent();
                        mintent.setAction(Podcast_1603636076_30c7c9a201_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        mintent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        mintent.putExtra(Podcast_1603636076_30c7c9a201_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(mintent);
                    }
                    // Saving happens after the expanded broadcast, so receivers get EXPANDED first
                    // and then either SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, emptyPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current, from an earlier load or expansion. With no current
                // playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here - cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the calling thread because onHandleIntent would only reach
            // it after the work in progress had finished. The flags set here are what the worker
            // thread checks.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // cancel loader if it was loading or doing something else
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    // cancel expander if it was expanding
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancellation checks.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, so it is also queued and reaches the empty
        // cancel branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
