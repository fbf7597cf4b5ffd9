/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and publishes
 * each outcome as a local broadcast. Callers start it with LOAD, EXPAND, SAVE or CANCEL intents;
 * LOAD and EXPAND both put their result in the static loadedPlaylist, which SAVE later writes out.
 * Every status change is also committed to SharedPreferences, so the static is* helpers can report
 * progress from other components without a reference to the running service. CANCEL is intercepted
 * in onStartCommand on the main thread so it can flag and stop the loader or builder that
 * onHandleIntent is running.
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

public class Podcast_1602956835_8731766f46_PlaylistManager extends IntentService {
    /**
     * Current phase. It is volatile because onDestroy and onStartCommand read it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Loader for the current load or save. onStartCommand and onDestroy mark it CANCELLED from the
     * main thread, and the worker polls it afterwards.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports itself as cancelled.
     */
    private volatile boolean cancelRequested;
    // Playlist shared with the rest of the app once loaded or expanded
    private static Playlist loadedPlaylist;

    public Podcast_1602956835_8731766f46_PlaylistManager() {
        super("Podcast_1602956835_8731766f46_PlaylistManager");
    }

    public static String prefix() {
        return "com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.";
    }

    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist, so a saved
     * playlist of any age is accepted.
     */
    static Intent buildLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.action.LOAD", null, context, Podcast_1602956835_8731766f46_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return Podcast_1602956835_8731766f46_PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        Podcast_1602956835_8731766f46_PlaylistManager.loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled during a save, so a write that is in progress can finish
        // when the service goes down.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME");
            // If the extra is absent, this default age limit applies. buildLoadIntent always
            // supplies 0, which disables the check.
            final long maxAge = intent.getLongExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null or empty name fails before any loader is made, so the error broadcast carries
            // no loader state.
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(fileName, maxAge);
            // The cancellation check comes before the null test on the result, so a load cut short
            // by CANCEL is reported as CANCELLED_LOADING rather than as not loaded.
            if (this.cancelRequested || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The shared playlist is replaced only on success, so a failed or stale load
                    // leaves any earlier playlist in place.
                    Podcast_1602956835_8731766f46_PlaylistManager.loadedPlaylist = playlist;
                    loadedIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            // Reached with a null result. The STATUS extra then says why: STALE, NOT_FOUND or
            // ERROR_LOADING, or still LOADING if the loader stopped itself without an exception.
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
        }
        else if ("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist from an earlier LOAD or EXPAND. The local copy keeps the
            // seed fixed even though the static field is replaced later in this branch.
            final Playlist loadedPlaylist = Podcast_1602956835_8731766f46_PlaylistManager.loadedPlaylist;
            if (loadedPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistId = loadedPlaylist.id;
            // Each resource id defaults to 0 when missing. getStringArray then throws
            // Resources.NotFoundException, so callers must supply all four ids.
            final int filesResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String saveFileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME");
            // A missing file name still passes this test; savePlaylist then rejects the null name
            // and reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            if (this.cancelRequested) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, loadedPlaylist.id);
                return;
            }
            else if (loadedPlaylist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // The builder is stored in the field before the tracks are added, so a CANCEL
                    // that arrives during addTracks can reach it through onStartCommand.
                    this.builder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                    if (this.builder != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistBuilder builder = this.builder;
                        builder.author = loadedPlaylist.author;
                        builder.description = loadedPlaylist.description;
                        builder.imageUrl = loadedPlaylist.imageUrl;
                        builder.link = loadedPlaylist.link;
                        // The seed's folder and owner screens stay with the expanded list.
                        builder.folder = loadedPlaylist.folder;
                        builder.activityClassName = loadedPlaylist.activityClassName;
                        builder.activityName = loadedPlaylist.activityName;
                        // The four arrays are passed in parallel, so the track at index i takes
                        // its file, title, description and type from index i of each array.
                        expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after building because cancel() may have run on the main thread while
            // addTracks was working.
            if (this.builder != null && this.builder.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            this.setStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before the static field is replaced and before the
            // broadcast goes out.
            AudioService.onPlaylistExpanded(loadedPlaylist);
            if (expandedPlaylist != null) {
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                Podcast_1602956835_8731766f46_PlaylistManager.loadedPlaylist = expandedPlaylist;
                expandedIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs only after the EXPANDED broadcast, so receivers see the expanded
            // playlist before it is written to disk.
            if (saveAfterExpanding) {
                this.savePlaylist(expandedPlaylist, saveFileName);
            }
        }
        else if ("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever the last LOAD or EXPAND produced. A null playlist or file name ends
            // in ERROR_SAVING.
            this.savePlaylist(Podcast_1602956835_8731766f46_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.action.CANCEL".equals(action)) {}
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancellation is handled here so it takes effect while a queued intent is still being processed
        if (intent != null && "com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            // stopSelf is called before the intent is handed on, but super.onStartCommand still
            // queues the CANCEL intent, which reaches the empty branch in onHandleIntent.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * All status changes go through here, so the field and the stored STATUS key stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", this.status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Reads the last committed status, which may come from a service instance that has already
     * stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so a status check that runs straight after
                // setStatus sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name. File name and playlist id are added
     * only when known, so receivers must allow for either one being absent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // A new loader wrapping the playlist replaces the field, so onDestroy checks this save
        // loader, and its SAVING status stops it from being cancelled.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING. If the loader
     * is cancelled or fails without an exception, it returns null and leaves the status at
     * LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        try {
            // The time is read before loading starts. For example, with a time of 1,000,000, a
            // saved timestamp of 900,000 and a maxAge of 60,000, the age is 100,000, which is more
            // than 60,000, so the result is STALE. A timestamp of 1,100,000 gives a negative age,
            // which is also stale.
            final long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                final long age = currentTimeMillis - this.loader.timestamp;
                // A positive maxAge rejects saved playlists that are too old or dated in the future
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.loader.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told only after a FRESH load. Stale or failed loads never reach
                // it.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) {
            // Caught before the general IOException it extends, so a missing file gives NOT_FOUND
            // rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
}
