/*
 * Runs playlist work on an IntentService worker thread. A load intent reads a playlist file and
 * checks its age, an expand intent rebuilds the current playlist with tracks taken from
 * string-array resources, and a save intent writes the current playlist to a file. Each outcome is
 * sent through LocalBroadcastManager with filename, playlist id or status extras. The result is
 * kept in a static field shared by every instance, so expand and save need it set first, by a
 * load, an expand or setCurrentPlaylist. Each status change is also written to SharedPreferences
 * so the static query methods can read it from elsewhere.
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

public class Podcast_1603634466_4dce25ce14_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_LOAD =
            "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand on the calling thread; when its turn comes in the worker queue,
     * onHandleIntent does nothing with it.
     */
    private static final String ACTION_CANCEL =
            "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for cancelled loads and expansions, a missing or empty load filename, failed expansions
     * and failed saves; a stale, missing, unreadable or failed playlist file yields
     * PLAYLIST_NOT_LOADED instead.
     */
    public static final String BROADCAST_ERROR =
            "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.broadcast.ERROR";

    // Parameters
    public static final String EXTRA_FILENAME =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; only an intent without this
     * extra gets the one-day default.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This and the next three extras are read with a default of 0, and each must name a
     * string-array resource, because the expand branch passes all four to
     * Resources.getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Other parameters
    public static final String EXTRA_STATUS =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS";
    /**
     * Carries Playlist.id on loaded, expanded and, when known, error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The single key under which setStatus writes and readStatus reads, so the last status written
     * is the only one kept.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * The service writes and the static readers read the same preferences file, which lets callers
     * without a service instance see the status.
     */
    private static final String SHARED_PREFERENCES_NAME =
            "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager";

    // One day, used when a load intent carries no max age
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Member variables
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch the loader
     * the worker thread creates; savePlaylist also replaces it with a loader built for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by the expand branch and cancelled from the main thread, which onHandleIntent detects
     * through isCancelled once addTracks and build return.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Only ever set, never cleared, so after one cancel every later load or expand handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last status set in this instance; UNKNOWN until the first setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The simple class name passed to IntentService becomes the name of its worker thread.
     */
    public Podcast_1603634466_4dce25ce14_PlaylistManager() {
        super(Podcast_1603634466_4dce25ce14_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates and returns an intent for loading the Playlist in the {@code PlaylistManager}.
     *
     * @param context in order to create an intent for the {@link Podcast_1603634466_4dce25ce14_PlaylistManager}.
     * @param filename of the Playlist
     *
     * @return the created intent ready to be consumed.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(context, Podcast_1603634466_4dce25ce14_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is delivered, because every branch of onHandleIntent ends in a
        // broadcast through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is left alone and only a
        // pending or running builder is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename check, so even a request with no filename first
                // shows as LOADING to isLoading callers.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always puts 0 here, so its loads skip the age check; the
                // one-day default applies only to intents built without this extra.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over a result: a playlist read before the cancel is
                    // dropped and currentPlaylist keeps its old value.
                    if (cancelled ||
                            loader != null && loader.isCancelled() ||
                            builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Notify listeners the Playlist has been loaded
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loaded);
                        }
                    } else {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE for an old file,
                        // NOT_FOUND or ERROR_LOADING from an exception, or still LOADING when the
                        // loader was cancelled or failed without throwing.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // With a null filename no EXTRA_FILENAME is added to the error broadcast; an
                    // empty one is still sent.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the rest of the branch works on one seed even though
                // the static field can be replaced by setCurrentPlaylist.
                final Playlist playlist = currentPlaylist;
                Playlist expanded;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set the save is still
                    // tried and savePlaylist reports ERROR_SAVING without a filename extra.
                    final boolean saveAfterExpand = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources;
                        if (playlist != null && (resources = getResources()) != null) {
                            builder = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.title);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder playlistBuilder = builder;
                                // The new builder starts from only the seed's id and title, so the
                                // remaining metadata is copied across here.
                                playlistBuilder.link = playlist.link;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.imageUrl = playlist.imageUrl;
                                // The seed's folder and owner screens stay with the expanded list.
                                playlistBuilder.folder = playlist.folder;
                                playlistBuilder.activityClassName = playlist.activityClassName;
                                playlistBuilder.activityName = playlist.activityName;
                                expanded = playlistBuilder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    }

                    // A cancel from onStartCommand while addTracks or build ran marks the builder,
                    // and this reports it even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // EXPANDED is set and AudioService is notified with the seed playlist
                        // before currentPlaylist is replaced with the expanded one.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            // Notify listeners the Playlist has been expanded
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpand) {
                            // Runs after the expanded broadcast, so listeners get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error; status
                            // moves on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing, already cancelled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread before the intent is queued, so the flag and the loader
                // or builder marks reach work that is already running on the worker thread.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // Stops the service and with it the worker queue; the cancel intent is still
                // passed to the superclass below.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist with the given filename. If the playlist is older than the specified max age,
     * it's not loaded, and instead <code>status</code> is set to
     * {@link PlaylistStatus#STALE}.
     *
     * @param filename of the Playlist to load.
     * @param maxAgeMillis of the Playlist to load.
     *
     * @return the loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // A fresh loader per load, stored in the field so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before load so a slow read does not add to the age. Example:
                // max age 86400000 and a timestamp 100000000 ms before now gives age 100000000,
                // which is over the limit, so the result is STALE and null.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Make sure playlist is not older than specified max age
                    long age = now - loader.timestamp;
                    // A timestamp later than now gives a negative age, which is also treated as
                    // stale; a max age of zero or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Playlist is fresh, process it
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                // A cancelled or failed load returns null here without changing status, leaving it
                // at LOADING for the caller to report.
                return playlist;
            } catch (final FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Internally called whenever a needed Playlist operation is not carried to completion.
     *
     * @param filename being processed, if any when the error occurred. It is embedded (if not null)
     *                 as the value for {@link #EXTRA_FILENAME} in <code>intent</code>.
     * @param playlistId being expanded, if any, when the error occurred. It is embedded (if not null)
     *                   as the value for {@link #EXTRA_PLAYLIST_ID} in <code>intent</code>.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, so callers set the failure status before calling this
        // method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the specified Playlist with the given specified filename.
     *
     * @param playlist to save.
     * @param filename the Playlist is saved with.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // An empty filename is rejected here as well as a null one, so an empty string reaches the
        // error broadcast as its filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a loader for writing, and stores it in the shared field that
        // onDestroy skips while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is set only after save returns without throwing, so an IOException leaves the
            // status at ERROR_SAVING instead.
            setStatus(PlaylistStatus.SAVED);

            // Notify listeners the Playlist has been saved
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Convenience method for notifying listeners the Playlist has been saved.
     *
     * @param filename of the Playlist saved
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the status of the Playlist manager operation and saves it to {@code SharedPreferences}.
     *
     * @param status of Playlist manager operation.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The in-memory field and the stored value are updated together on every change, so
        // readStatus sees each step.
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Saves the given {@code status} to {@code SharedPreferences} under the given {@code key}.
     *
     * @param key to identify the value.
     * @param status of Playlist manager operation.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences =
                getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor editor;
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable here since this runs on the
                // worker thread and the status is readable at once afterwards.
                editor.commit();
            }
        }
    }

    /**
     * Whether the playlist is being expanded.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the playlist is being expanded or it is being loaded.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING also counts as loading, matching the doc comment above.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the playlist is being expanded or it is being saved.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING also counts as saving, since an expansion can end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets Playlist status from {@code SharedPreferences}.
     *
     * @return Playlist status.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences;
        if ((sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME,
                MODE_PRIVATE)) != null) {
            // With no stored status the result stays UNKNOWN; a stored string that is not a
            // PlaylistStatus name makes valueOf throw IllegalArgumentException.
            if (sharedPreferences.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(
                        STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        // The static field lives as long as the process, so it survives this service being
        // destroyed between requests.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get action prefix
     *
     * @return action prefix
     */
    public static String getActionPrefix() {
        // Shared by the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a different prefix
        // without the Podcast segment.
        return "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14.PlaylistManager.";
    }
}
