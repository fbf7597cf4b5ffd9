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
 * {@link IntentService} subclass for handling asynchronous loading, saving,
 * and expanding of playlists in a background thread. Results are reported via
 * local broadcasts to all objects registered to receive them.  The status of
 * the current action is saved to and retrieved from persistent storage.
 * <p/>
 * {@link #isLoading(android.content.ContextWrapper)} and {@link #isSaving(android.content.ContextWrapper)}
 * reference the stored status, and are the easiest way to check the current state.
 * <p/>
 * Actions currently supported:
 * <ul>
 * <li>{@link #ACTION_LOAD}</li>
 * <li>{@link #ACTION_SAVE}</li>
 * <li>{@link #ACTION_EXPAND}</li>
 * <li>{@link #ACTION_CANCEL}</li>
 * </ul>
 * <p/>
 * Broadcast actions (results):
 * <ul>
 * <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
 * <li>{@link #BROADCAST_ERROR}</li>
 * </ul>
 * <p/>
 * Broadcasts are received by a {@link android.content.BroadcastReceiver} registered
 * with {@link android.support.v4.content.LocalBroadcastManager}.
 */
public class Podcast_1603635813_314da434e3_PlaylistManager extends IntentService {

    /*
     * Action broadcast after playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev33120.app971323.Podcast_1603635813_314da434e3.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /*
     * Action broadcast after playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev33120.app971323.Podcast_1603635813_314da434e3.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /*
     * Action broadcast after playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev33120.app971323.Podcast_1603635813_314da434e3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /*
     * Action broadcast if no playlist was loaded; the status extra tells why.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev33120.app971323.Podcast_1603635813_314da434e3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    //  Miscellaneous action signaling problem loading, expanding or saving playlist
    public static final String BROADCAST_ERROR = "com.ixlerel.dev33120.app971323.Podcast_1603635813_314da434e3.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_LOAD = "com.ixlerel.dev33120.app971323.Podcast_1603635813_314da434e3.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.ixlerel.dev33120.app971323.Podcast_1603635813_314da434e3.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev33120.app971323.Podcast_1603635813_314da434e3.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev33120.app971323.Podcast_1603635813_314da434e3.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives any one service instance while the process lives. Only a successful
     * load or expand replaces it; expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the worker thread by onHandleIntent and read on the main thread by onDestroy,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel request. Nothing in this class clears it, so it holds for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel work that the worker thread is
     * running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Creates an {@link android.content.Intent} that loads the playlist from the specified file,
     * without any limit on the file's age.
     *
     * @param filename The name of the file to load the playlist from
     * @param context  Context used to create the intent
     * @return An {@link android.content.Intent} containing the desired action and arguments
     * @see #ACTION_LOAD
     */
    static Intent createLoadIntent(Context context, final String filename) {
        // The explicit component routes the intent to this service, and the action picks the
        // branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1603635813_314da434e3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off. Without this extra, onHandleIntent would apply its one-day
        // default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load playlist and generate its in-memory representation, unless it was loaded from a file
     * whose timestamp is in the future or older than the max age provided.  Using a maxAgeMillis
     * value of 0 will cause the playlist to be loaded regardless of its age.  If the file is not
     * found or cannot be read, null will be returned.
     *
     * @param filename     Name of the file to load the playlist from
     * @param maxAgeMillis Maximum age in milliseconds allowed for this file
     * @return The loaded playlist, or null if none was loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before open, so time spent opening the file doesn't count toward its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Example: maxAgeMillis 86400000 with age 90000000 is STALE. A timestamp ahead
                    // of now gives a negative age, which is also STALE.
                    long age = now - loader.timestamp;
                    //  a maxAgeMillis of 0 means any age is fresh enough...
                    if (0 < maxAgeMillis && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before the caller publishes currentPlaylist
                        // and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException fnfe) {
                // Must be caught before IOException, since FileNotFoundException is a subclass of
                // it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /*
     * Get the prefix that should be added to all actions
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev33120.app971323.Podcast_1603635813_314da434e3.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Saves a Playlist instance to a file.
     *
     * @param name File to save the playlist into
     */
    private void savePlaylist(Playlist playlist, String name) {
        // A null playlist or a null or empty name skips the write and ends as ERROR_SAVING with an
        // error broadcast.
        boolean saved = false;
        if (playlist != null && name != null && !"".equals(name)) {
            // SAVING tells onDestroy to let the write finish rather than cancel the loader.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, name);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(name);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // With a null name, the broadcast carries no filename extra.
            broadcastError(name, null);
        }
    }

    /**
     * Updates the status and stores it to persistent storage
     *
     * @param status {@link PlaylistStatus} to save
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The "STATUS" key must match getStatus, or isLoading, isSaving and isExpanding will read
        // UNKNOWN.
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts {@link #BROADCAST_PLAYLIST_SAVED}
     *
     * @param filename name of the file where playlist is saved
     */
    private void broadcastPlaylistSaved(final String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the specified {@link PlaylistStatus} to persistent storage
     *
     * @param key   storage key
     * @param value value to save
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // This preferences name must match the one in getStatus.
        SharedPreferences prefs = this.getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1603635813_314da434e3.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as the reason, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Checks stored status to determine if expanding thread is active
     *
     * @param context Context used to retrieve shared preferences
     * @return true if status indicates it is expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks stored status to determine if loading thread is active
     *
     * @param context Context used to retrieve shared preferences
     * @return true if status indicates it is loading or expanding, false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING also counts as loading.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks stored status to determine if saving thread is active
     *
     * @param context Context used to retrieve shared preferences
     * @return true if status indicates it is saving or expanding, false otherwise
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving because an expand may save its result.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Retrieves the {@link PlaylistStatus} from persistent storage
     *
     * @param context Context used to retrieve shared preferences
     * @return {@link PlaylistStatus} from persistent storage
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1603635813_314da434e3.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for an unknown name, so renaming a
                // PlaylistStatus constant breaks values already stored.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public Podcast_1603635813_314da434e3_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Podcast_1603635813_314da434e3_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate always runs before any onHandleIntent call.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //  If it is saving, let write complete
        if (!(status == PlaylistStatus.SAVING)) {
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
        if (intent == null) {
            return;
        } else {
            final String action = intent.getAction();
            //  Load playlist
            if (ACTION_LOAD.equals(action)) {
                // Stored first, so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                //  max age defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    //  Cancel successful load then...
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success; a failed or stale load keeps the previous
                            // playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        //  Could not load -- not found, stale or unreadable
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        //  Pass status instead of exception so caller determines what to do
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }

            //  Expand playlist
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The in-memory playlist is the template. With none loaded, this ends as
                // ERROR_EXPANDING with no ids.
                Playlist template = currentPlaylist;

                Playlist newPlaylist = null;
                if (template != null) {
                    String templateId = template.id;
                    // All four extras must name string-array resources; getStringArray throws
                    // Resources.NotFoundException for a missing id such as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    //  Determine file to save to if autosave is specified
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename also passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (!cancelled) {
                        if (template != null) {
                            Resources ar = getResources();
                            if (ar != null) {
                                // Stored in a field before building so a cancel on the main thread
                                // can reach it.
                                expander = new Playlist.PlaylistBuilder(template.id, template.title);

                                if (expander != null) {
                                    String[] files = ar.getStringArray(filesResId);
                                    String[] titles = ar.getStringArray(titlesResId);
                                    String[] descriptions = ar.getStringArray(descriptionsResId);
                                    String[] trackTypes = ar.getStringArray(trackTypesResId);
                                    // Metadata is copied from the template, while the tracks come
                                    // only from the resource arrays.
                                    Playlist.PlaylistBuilder builder = expander;
                                    builder.description = template.description;
                                    builder.imageUrl = template.imageUrl;
                                    builder.author = template.author;
                                    builder.link = template.link;
                                    // The seed's folder and owner screens stay with the expanded list.
                                    builder.folder = template.folder;
                                    builder.activityClassName = template.activityClassName;
                                    builder.activityName = template.activityName;
                                    newPlaylist = builder
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    }

                    // A cancel during building wins over any playlist it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the template, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(template);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after the expanded broadcast. The status then moves from EXPANDED
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        if (save) {
                            //  Notification will be provided when saved to file
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }

            //  Save current playlist
            if (ACTION_SAVE.equals(action)) {
                // Set before reading currentPlaylist so onDestroy won't cancel the write.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }

            //  Cancellation is handled in onStartCommand
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //  Handle cancel here so it takes effect while another request is still running
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent simply returns for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
