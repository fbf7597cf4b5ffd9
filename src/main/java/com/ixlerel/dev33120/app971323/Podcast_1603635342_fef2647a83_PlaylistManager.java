/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks listed in string-array resources, and saving a playlist to a file.
 * Each job records its progress as a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding queries work without a
 * service instance. The result of a load or expand goes into the static loadedPlaylist and is
 * announced through local broadcasts that carry filename, playlist ID or status extras. A CANCEL
 * intent is caught in onStartCommand on the calling thread, where it flags the running loader or
 * builder and stops the service.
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

public class Podcast_1603635342_fef2647a83_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and read elsewhere through getLoadedPlaylist; replaced by a fresh
     * load, a successful expand or setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Kept in a field only so that onStartCommand and onDestroy, which run on the main thread, can
     * cancel the builder while onHandleIntent uses it on the worker thread; hence volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds whichever loader was created last, for a load or for a save, so a cancel reaches
     * either kind.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Copied into the STATUS extra of error and not-loaded broadcasts, so it must be updated
     * before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class.
     */
    private volatile boolean cancelled;

    public Podcast_1603635342_fef2647a83_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast_1603635342_fef2647a83_PlaylistManager");
    }

    /**
     * Every action and broadcast string in this class starts with this prefix; the extra keys do
     * not.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.";
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true while an
     * expand runs.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than the field, so a caller without a service instance
     * still sees the last value written by saveStatus; a missing key gives UNKNOWN.
     */
    private static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // default
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // read the last saved status from the prefs
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // saveStatus stores enum names, which valueOf maps back to constants; a stored name
            // matching no constant makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return Podcast_1603635342_fef2647a83_PlaylistManager.loadedPlaylist;
    }

    /**
     * The next EXPAND uses this playlist as its base and the next SAVE writes it out.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Podcast_1603635342_fef2647a83_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Builds an explicit intent aimed at this service, so only this class receives the LOAD
     * action.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.action.LOAD", null, context, Podcast_1603635342_fef2647a83_PlaylistManager.class);
        result.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load started from this
        // intent is never reported STALE.
        result.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // this allows us to send local system broadcasts, i.e. cheap on resources
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so only a loader used for loading is flagged
        // cancelled; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // check to see if there is an Intent to process
        if (intent != null) {
            final String action = intent.getAction();
            // ACTION_LOAD: load a playlist from file
            if ("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first so isLoading reports true for the whole read.
                this.updateStatus(PlaylistStatus.LOADING);
                // retrieve required info from Intent
                final String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86,400,000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // invalid filename
                if (fileName == null || "".equals(fileName)) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                } else {
                    // Returns null when the file is missing, unreadable, stale, cancelled or
                    // failed; the reason is left in status.
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // loading was cancelled
                    if (cancelled
                            || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    // playlist was successfully loaded, broadcast the info
                    } else if (playlist != null) {
                        this.broadcastPlaylistLoaded(playlist, fileName);
                    // playlist could not be loaded, broadcast the info
                    } else {
                        // The STATUS extra tells why: NOT_FOUND, STALE, ERROR_LOADING, or still
                        // LOADING when the loader ended cancelled or failed without throwing.
                        this.broadcastPlaylistNotLoaded(fileName);
                    }
                }
            // ACTION_EXPAND: expand the playlist by adding resource files
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.action.EXPAND".equals(action)) {
                this.updateStatus(PlaylistStatus.EXPANDING);
                // The base is the shared static playlist, so an expand only succeeds after an
                // earlier load, expand or setLoadedPlaylist.
                final Playlist basePlaylist = Podcast_1603635342_fef2647a83_PlaylistManager.loadedPlaylist;
                String basePlaylistId = null;
                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                    // retrieve values
                    final int filesResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME");
                    // Example: FILENAME null and SAVE_AFTER_EXPANDING true gives true, since null
                    // is not equal to "", and savePlaylist then reports ERROR_SAVING; FILENAME ""
                    // always gives false.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // intent has been cancelled
                    if (cancelled) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylist.id);
                        return;
                    // create the expanded playlist
                    } else if (basePlaylist != null){
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder takes the base ID and title, so the expanded playlist
                            // keeps the identity of the one it replaces.
                            this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descrResId);
                                final String[] mimeTypes = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistBuilder builder = this.expander;
                                builder.description = basePlaylist.description;
                                builder.author = basePlaylist.author;
                                // Carrying the current index over keeps the playback position of
                                // the base playlist.
                                builder.currentIndex = basePlaylist.getCurrentIndex();
                                builder.link = basePlaylist.link;
                                // The seed's folder and owner screens stay with the expanded list.
                                builder.folder = basePlaylist.folder;
                                builder.activityClassName = basePlaylist.activityClassName;
                                builder.activityName = basePlaylist.activityName;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, mimeTypes)
                                        .build();
                            }
                        }
                    }

                    // expanding playlist was cancelled
                    if (expander != null && expander.isCancelled()) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylistId);
                    // successfully expanded playlist
                    } else if (expandedPlaylist != null) {
                        this.updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the base playlist before listeners receive
                        // the expanded one, and a requested save runs only after that broadcast.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        // broadcast info
                        this.broadcastPlaylistExpanded(expandedPlaylist);
                        // if requested, save the expanded playlist to file
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, fileName);
                        }
                    // error expanding playlist
                    } else {
                        this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, basePlaylistId);
                    }
                // no base playlist
                } else {
                    // Reached when no playlist is loaded; basePlaylistId is still null, so the
                    // error broadcast has no PLAYLIST_ID extra.
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, basePlaylistId);
                }
            // ACTION_SAVE: save the playlist to custom format
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.action.SAVE".equals(action)) {
                this.updateStatus(PlaylistStatus.SAVING);
                // retrieve required info from Intent
                final String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME");
                // Saves the shared playlist, so with nothing loaded the save ends in ERROR_SAVING.
                this.savePlaylist(Podcast_1603635342_fef2647a83_PlaylistManager.loadedPlaylist, fileName);
            // ACTION_CANCEL: handled in onStartCommand
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Used both for SAVE and for saving after an expand; a null playlist or a null or empty
     * filename gives ERROR_SAVING with no file written.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.updateStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.updateStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field, where a CANCEL can mark it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // On success the status becomes SAVED before PLAYLIST_SAVED is broadcast; an
                // IOException gives ERROR_SAVING and an error broadcast with the filename.
                loader.save(this, filename);
                this.updateStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and passes the age
     * check; every other path leaves the result null and records the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // checking max age
                    final long timeDiff = now - loader.timestamp;
                    // Example: now 10,000, timestamp 4,000, maxAge 5,000 gives a difference of
                    // 6,000, which exceeds 5,000, so STALE; a timestamp later than now gives a
                    // negative difference and is also STALE; maxAge 0 skips the check.
                    if (maxAge > 0 && (timeDiff < 0 || timeDiff > maxAge)) {
                        this.updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        this.updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears about fresh playlists only, never stale ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void updateStatus(final PlaylistStatus status) {
        // The field feeds broadcast extras; the prefs feed the static status queries.
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker thread is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if ("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // Marking the loader cancelled lets load and save code that checks isCancelled
                    // end early.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent then reaches its
        // empty CANCEL branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously on the calling thread, so the status is stored before the job
     * continues and static readers see it.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Does nothing when playlist is null.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String fileName) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before the broadcast is sent, so a receiver can call
            // getLoadedPlaylist and find it.
            Podcast_1603635342_fef2647a83_PlaylistManager.loadedPlaylist = playlist;
            intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", fileName);
            intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            // send broadcast (local)
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", fileName);
        // send broadcast (local)
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the base playlist with the expanded one before announcing it.
            Podcast_1603635342_fef2647a83_PlaylistManager.loadedPlaylist = playlist;
            intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            // send broadcast (local)
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The STATUS extra reads the status field, so every caller updates the status before calling
     * this.
     */
    private void broadcastError(final String fileName, final String basePlaylistId) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // put extra data about the status
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS", status.name());
        // optional: put extra data about the selected filename
        if (fileName != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", fileName);
        }
        // optional: put extra data about the current playlist
        if (basePlaylistId != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID", basePlaylistId);
        }
        // send broadcast (local)
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILENAME is always added, even when it is null.
     */
    private void broadcastPlaylistNotLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // put extra data about the status and the selected filename
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", fileName);
        // send broadcast (local)
        broadcastManager.sendBroadcast(intent);
    }
}
