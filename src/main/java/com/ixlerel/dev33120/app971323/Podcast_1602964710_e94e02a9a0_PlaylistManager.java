/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, checks its timestamp against a maximum age and, on success, puts the
 * result in the static currentPlaylist. An expand builds a larger playlist from that current
 * playlist plus string-array resources and can save it afterwards; a save writes currentPlaylist
 * to a file. Each status change goes through setStatus, which also commits it to shared
 * preferences so the static helpers such as isLoading can read it from other components. Cancel
 * requests act in onStartCommand on the main thread by setting a volatile flag and cancelling the
 * active loader or builder.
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

public class Podcast_1602964710_e94e02a9a0_PlaylistManager extends IntentService {
    /**
     * Request actions matched in onHandleIntent and onStartCommand; each is the shared prefix plus
     * a suffix, so senders must build the same strings.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered with it in
     * this process get them.
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys used both in requests (filename, resource ids, save flag, max age) and in result
     * broadcasts (filename, playlist id, status).
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; the l suffixes keep the product in long
     * arithmetic.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 1000l * 60l * 60l * 24l;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus mirrors it into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Stored in fields so onStartCommand and onDestroy, on the main thread, can cancel whatever
     * the worker is running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set by a cancel request and never reset in this class, so each later load or expand handled
     * by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Static so it outlives the service between requests; replaced after a successful load or
     * expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Podcast_1602964710_e94e02a9a0_PlaylistManager() {
        // The name given to the superclass names its worker thread.
        super("Podcast_1602964710_e94e02a9a0_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the playlist stored in
     * the given file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1602964710_e94e02a9a0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept any timestamp; without this extra
        // onHandleIntent would apply the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an IO error. Each of
     * the last three sets its own status; on cancel or failure the status stays LOADING and
     * onHandleIntent decides what to report.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Assigned before loading starts so a cancel arriving mid-load reaches this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {

                // The clock is read before load, so time spent loading does not count toward the
                // playlist's age.
                long time = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return playlist;
                }

                // A maximum age of zero or less accepts a playlist of any age
                long diff = time - playlistLoader.timestamp;
                // Example: maxAge 86,400,000 and a timestamp two hours old give diff 7,200,000, so
                // FRESH; a timestamp in the future gives a negative diff, so STALE unless maxAge
                // is zero or less.
                if (maxAge <= 0L || (diff >= 0 && diff <= maxAge)) {
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about playlists accepted as fresh.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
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

    /**
     * Public and static because the static action constants call it during class initialisation
     * and other classes can build matching actions.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev33120.app971323.Podcast_1602964710_e94e02a9a0.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename ends as ERROR_SAVING, with a broadcast that
        // may carry no filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The new loader replaces the field, and onDestroy leaves it running because the status is
        // SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The key "STATUS" must match the one readStatus looks up.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // The same preferences name must be used in readStatus. commit writes synchronously, so
        // the status is readable as soon as setStatus returns.
        SharedPreferences sp = getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1602964710_e94e02a9a0.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                // The enum name is stored so readStatus can turn it back with valueOf.
                e.putString(key, status.name());
                e.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS, which holds the status at send time; filename
     * and playlist id are added only when non-null.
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
        localBroadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it works from any component, even
        // when the service is not running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expansion counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An expansion counts as saving too, since it may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing was stored; valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1602964710_e94e02a9a0.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; running loads and expansions are cancelled
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state directly rather than through a method.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The data to actOn. This may be {@code null} if the
     *               IntentService is restarted after its process is killed. To
     *               make sure that the service is restarted with your Intent,
     *               use {@link #setIntentRedelivery(boolean)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before validation so isLoading reports true as soon as the worker
                // takes the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the one-day default applies.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    // Post error:
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loading, so a cancel arriving mid-load wins over any result. A
                // builder left cancelled by an earlier expansion also turns this load into a
                // cancellation.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // This overrides any status loadPlaylist set, including FRESH, and the loaded
                    // playlist is dropped.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(resultIntent);
                    }

                } else {
                    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the loader failed without an exception.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(resultIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // An expansion needs a seed from an earlier load or setCurrentPlaylist; the local
                // copy keeps the seed fixed while the request runs.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                // A missing id defaults to 0, which getStringArray cannot resolve, so it throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving; a null filename passes this test, and
                // savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Seeded with the source playlist's id and title, so the expanded playlist
                        // keeps the same id in its broadcast.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(trackTypesResId);

                            Playlist.PlaylistBuilder expander = playlistExpander;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            // The seed's folder and owner screens stay with the expanded list.
                            expander.folder = playlist.folder;
                            expander.activityClassName = playlist.activityClassName;
                            expander.activityName = playlist.activityName;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // A cancel that arrives while the builder runs discards its result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the seed before the broadcast, so
                        // receivers that call getCurrentPlaylist see it.
                        currentPlaylist = expandedPlaylist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcaster.sendBroadcast(resultIntent);
                    }
                    // Saving comes after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // The save uses whatever currentPlaylist holds when this request reaches the
                // worker.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
        // queued requests; stopSelf then leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
