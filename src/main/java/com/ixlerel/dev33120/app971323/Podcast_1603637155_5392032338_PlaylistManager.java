/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader and keeps it only if it is recent enough. EXPAND rebuilds the current
 * playlist with tracks from resource string arrays, and SAVE writes the current playlist to a
 * file. Each outcome goes out as a local broadcast whose action starts with getActionPrefix(). The
 * static currentPlaylist holds the result of a load or expand and feeds later EXPAND and SAVE
 * intents, so a LOAD or setCurrentPlaylist must come first. Each status change is also written to
 * private SharedPreferences so that static queries can read it without the service.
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
 * IntentService handles queued intents one at a time in arrival order on one worker thread, so
 * LOAD, EXPAND and SAVE never overlap within an instance. The volatile fields let the main
 * thread's cancel handling see what the worker thread set.
 */
public class Podcast_1603637155_5392032338_PlaylistManager
    extends IntentService
{
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced by loadPlaylist and savePlaylist; read from the main thread so a cancel can mark
     * its state CANCELLED while a load is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder for the current EXPAND, held in a field so onStartCommand and onDestroy can cancel
     * it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent; onHandleIntent checks it after a load and before an expand starts
     * building.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; broadcasts report its name, and onDestroy reads it to spare
     * a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance, since IntentService stops itself when its queue
     * empties; it carries a loaded or expanded playlist to the next EXPAND or SAVE and to
     * getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    public Podcast_1603637155_5392032338_PlaylistManager() {
        // The name given to super is used for the worker thread.
        super("Podcast_1603637155_5392032338_PlaylistManager");
    }

    /**
     * Every action and broadcast string is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build them from the same prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager.";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancelRequested = intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction());
        if (cancelRequested) {
            // Cancel during load or expand operations.
            cancelled = true;
            // A null check is needed because no load or save may have started yet; marking the
            // loader CANCELLED lets a load in progress notice and stop.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to super, so it is also queued and later reaches the
        // empty CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every broadcast below uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work unless a save is in progress.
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
        // An intent that is null or has an unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME");
                // The default limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
                // createLoadIntent passes 0, which loadPlaylist treats as no limit.
                final long maxAge = intent.getLongExtra(
                        "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // A missing or empty name is rejected with ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the null result, so a cancelled load reports
                    // CANCELLED_LOADING through broadcast.ERROR rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status extra carries whatever loadPlaylist set, such as NOT_FOUND or
                        // STALE, so receivers can tell why nothing was loaded.
                        if (playlist == null) {
                            final Intent reply = new Intent();
                            reply.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_NOT_LOADED");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            reply.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS", status.name());
                            reply.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(reply);
                        } else {
                            if (playlist != null) {
                                // Broadcast playlist loaded.
                                final Intent reply = new Intent();
                                reply.setAction(getActionPrefix()
                                        + "broadcast.PLAYLIST_LOADED");
                                reply.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                reply.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", filename);
                                reply.putExtra(
                                        "com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                localBroadcastManager.sendBroadcast(reply);
                            }
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once into a local so the whole expand works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist renewAndExpandBasePlaylist = currentPlaylist;
                if (renewAndExpandBasePlaylist != null) {
                    final String basePlaylistId = renewAndExpandBasePlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0 when its extra is absent; the four arrays are
                    // handed to addTracks together.
                    final int filesResArrayId =
                            intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResArrayId =
                            intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResArrayId =
                            intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResArrayId =
                            intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveToFilename =
                            intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME");

                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty;
                    // a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean doSave =
                            !"".equals(saveToFilename) && intent.getBooleanExtra(
                                    "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point skips building and reports the base
                    // playlist's id.
                    if (cancelled) {
                        setStatus(
                                PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, renewAndExpandBasePlaylist.id);
                        return;
                    } else {
                        if (renewAndExpandBasePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Assigned to the field before the arrays are read, so a CANCEL
                                // arriving during addTracks or build can reach it.
                                expander = new Playlist.PlaylistBuilder(
                                        renewAndExpandBasePlaylist.id,
                                        renewAndExpandBasePlaylist.title);
                                if (expander != null) {
                                    final String[] audioFiles =
                                            resources.getStringArray(filesResArrayId);
                                    final String[] titles =
                                            resources.getStringArray(titlesResArrayId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResArrayId);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesResArrayId);
                                    final Playlist.PlaylistBuilder builder = expander;
                                    // Metadata is copied from the base playlist; only the tracks
                                    // come from the resource arrays.
                                    builder.description = renewAndExpandBasePlaylist.description;
                                    builder.author = renewAndExpandBasePlaylist.author;
                                    builder.link = renewAndExpandBasePlaylist.link;
                                    builder.imageUrl = renewAndExpandBasePlaylist.imageUrl;
                                    // The seed's folder and owner screens stay with the expanded list.
                                    builder.folder = renewAndExpandBasePlaylist.folder;
                                    builder.activityClassName = renewAndExpandBasePlaylist.activityClassName;
                                    builder.activityName = renewAndExpandBasePlaylist.activityName;
                                    expandedPlaylist =
                                            builder.addTracks(
                                                    audioFiles,
                                                    titles,
                                                    descriptions,
                                                    trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }
                    // A cancel during building overrides any result: expandedPlaylist is dropped
                    // and CANCELLED_EXPANDING is reported with the base id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before the broadcast and before any save.
                            AudioService.onPlaylistExpanded(renewAndExpandBasePlaylist);

                            // Broadcast playlist expanded.
                            if (expandedPlaylist != null) {
                                final Intent reply = new Intent();
                                reply.setAction(getActionPrefix()
                                        + "broadcast.PLAYLIST_EXPANDED");
                                reply.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers and a later SAVE use
                                // the expanded list.
                                currentPlaylist = expandedPlaylist;
                                reply.putExtra(
                                        "com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(reply);
                            }

                            // Save when appropriate.
                            if (doSave) {
                                savePlaylist(expandedPlaylist, saveToFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand; the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled, after any
                // earlier queued LOAD or EXPAND has finished.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeds and the file is young enough; otherwise it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so time spent loading does not add to the measured age.
                final long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no new status, leaving LOADING, and returns
                // null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long fileAge = timestamp - loader.timestamp;
                    // Example with the one-day default: a file stamped 90,000,000 ms before
                    // timestamp gives fileAge 90,000,000 > 86,400,000, so status becomes STALE. A
                    // negative age, from a stamp after timestamp, is also STALE unless
                    // maxAgeMilliSecs is 0 or less.
                    if (maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Cached playlist too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets other components set the playlist that EXPAND and SAVE use without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename){
        // Bad input and an IOException share one exit, which sets ERROR_SAVING and broadcasts the
        // filename, possibly null.
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy sees this loader; because status is SAVING, it is
            // left running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                // Nothing to save with.
            } else {
                try {
                    loader.save(this, filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
                if (!error) {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field and the preferences are updated together, so the instance and the static
        // readers agree.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the next step,
                // such as a broadcast, happens.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent reply = new Intent();
        reply.setAction(getActionPrefix() + "broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the status name to tell which failure occurred; the filename and id extras
        // are added only when they are not null.
        reply.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            reply.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            reply.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(reply);
    }

    private void broadcastSaved(final String filename) {
        final Intent reply = new Intent();
        reply.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(reply);
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(
                getActionPrefix() + "action.LOAD",
                null, context, Podcast_1603637155_5392032338_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", filename);

        // A max age of 0 makes loadPlaylist accept a file of any age.
        loadIntent.putExtra(
                "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expand can end with a save.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN when no status was ever stored. The stored value remains after the service
        // stops, so it gives the last step recorded rather than whether work is running.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result =
                        PlaylistStatus.valueOf(
                                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
}
