/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * to in-process listeners through local broadcasts. Callers start it with an action intent, and
 * onHandleIntent handles those intents one at a time on a worker thread. File work goes to
 * Playlist.PlaylistLoader and track building goes to Playlist.PlaylistBuilder. Each step writes a
 * status both to a volatile field and to private shared preferences, so the static is* checks can
 * read progress without an instance. The most recent loaded or expanded playlist is kept in a
 * static field, and cancellation arrives through onStartCommand on the main thread.
 */
package com.ixlerel.dev33120.app971323;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it handles intents strictly in arrival order, so a SAVE queued after an
 * EXPAND saves the expanded playlist.
 */
public class Podcast_1602978711_ac9b86d932_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names begin with the getActionPrefix value, while the extra keys use a
     * shorter prefix without the Podcast segment, so matching on getActionPrefix catches actions
     * and broadcasts but not extras.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, DEFAULT_MAX_AGE is used; zero or a negative value turns off the
     * staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These hold string-array resource IDs; a missing extra reads as 0, which is not a valid
     * resource ID, so getStringArray would throw Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcasts reuse EXTRA_FILENAME alongside these two, so receivers read the filename,
     * playlist id and status name with the same keys.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS";

    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    /**
     * One day, 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    private static final String PREFS_NAME = "com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Nothing in the shown code resets this flag, so after a CANCEL every later LOAD or EXPAND
     * that this instance handles ends as cancelled.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Podcast_1602978711_ac9b86d932_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast_1602978711_ac9b86d932_PlaylistManager");
    }

    static Intent loadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1602978711_ac9b86d932_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age makes loadPlaylist skip the age check, so a load started through this
        // intent never comes back STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context) {

        // Reads the persisted status, so it works from any context even when the service is not
        // running, and it returns whatever the previous run last stored.
        PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus st = readStatus(context);
        return ((st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus st = readStatus(context);
        return ((st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns a playlist only on the FRESH path; a cancelled or failed load, a stale file, a
     * missing file or an I/O error all give null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {

            try {

                // The time is taken before the load, so time spent loading is not counted toward
                // the file's age.
                long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                // Status is left unchanged here, so a failed but uncancelled load keeps LOADING,
                // and that is the status the NOT_LOADED broadcast carries.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {

                    return playlist;
                }

                long age = now - playlistStore.timestamp;

                // A timestamp in the future gives a negative age and counts as stale. Example:
                // with maxAge 86,400,000 and a file saved two days ago, age is 172,800,000, which
                // exceeds maxAge, so the result is STALE and null.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {

                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistStore.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // The audio service is notified before onHandleIntent stores currentPlaylist and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }

            catch (FileNotFoundException exception) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass; a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return "com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING. Otherwise the
     * method wraps the playlist in a new loader and replaces playlistStore, which onDestroy and
     * CANCEL act on.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistStore = new Playlist.PlaylistLoader(playlist);

        if (playlistStore == null) {

            return;
        }

        try {

            playlistStore.save(this, filename);

            // On success the method returns early; any IOException falls through to the error
            // status and broadcast below.
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);

            return;
        }

        catch (IOException exception) {
            exception.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before the write, and both broadcastError and the NOT_LOADED broadcast read
     * the field, so callers must set a status before broadcasting.
     */
    private void setStatus(PlaylistStatus st) {

        status = st;

        saveStatus(PREFERENCES_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus st) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {

                String name = st.name();

                ed.putString(key, name);

                // commit writes synchronously, so a readStatus call that follows sees the new
                // value.
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // This carries the current status name, which tells receivers which failure occurred, for
        // example CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFERENCES_STATUS_KEY)) {

            String name = prefs.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());

            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // onCreate runs before any intent is delivered, so the broadcast manager is set before any
        // handler uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A store that is saving is left alone, so a save in progress is not marked cancelled when
        // the service stops.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {

            if ((playlistStore.isPending()) || (playlistStore.isRunning())) {

                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // A builder that is still pending or running is cancelled, so no expansion keeps running
        // once the service stops.
        if (playlistExpander != null) {

            if ((playlistExpander.isPending()) || (playlistExpander.isRunning())) {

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

                // LOADING is written before validation, so even an empty filename passes through
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if ((filename == null) || ("".equals(filename))) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // This check runs after the load, so a cancel that arrives mid-load still discards
                // the result, and an expander cancelled earlier in this instance also counts.
                if ((cancelled) || ((playlistStore != null) && playlistStore.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {

                        Intent intentB = new Intent();

                        intentB.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentB.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only after a successful load; on any failure
                        // the previous playlist stays.
                        currentPlaylist = playlist;

                        intentB.putExtra(EXTRA_FILENAME, filename);
                        intentB.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(intentB);
                    }

                    return;
                }
                else {

                    Intent intentB = new Intent();

                    intentB.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentB.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status explains the failure, for example STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader failed.
                    intentB.putExtra(EXTRA_STATUS, status.name());
                    intentB.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(intentB);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The current playlist is read once here; if it is null, control skips to
                // ERROR_EXPANDING with no id in the broadcast.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {

                    String oldPlaylistId = oldPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // "".equals(null) is false, so a null filename with the flag set still gives
                    // doSave true, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean doSave = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist newPlaylist = null;

                    // A prior CANCEL stops the work here, before any resources are read.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // The builder keeps the seed's id and title, and the lines below copy
                            // the rest of its metadata, so the expanded list stands in for the
                            // seed under the same id.
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

                            if (playlistExpander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.link = oldPlaylist.link;
                                // The seed's folder and owner screens stay with the expanded list.
                                playlistExpander.folder = oldPlaylist.folder;
                                playlistExpander.activityClassName = oldPlaylist.activityClassName;
                                playlistExpander.activityName = oldPlaylist.activityName;

                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a CANCEL that arrived while tracks were being added or built.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, oldPlaylistId);
                        return;
                    }

                    if (newPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service receives the pre-expansion playlist, before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (newPlaylist != null) {

                            Intent intentB = new Intent();

                            intentB.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentB.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            intentB.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            localBroadcastManager.sendBroadcast(intentB);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }

                    return;
                }

                // Reached only when there was no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If currentPlaylist is null, savePlaylist replaces SAVING with ERROR_SAVING and
                // broadcasts the error.
                savePlaylist(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
     * instead of waiting behind queued work; it is still passed to super, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistStore != null) {

                    // The loader's state is set directly; the worker sees it through isCancelled
                    // after load returns.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {

                    playlistExpander.cancel();
                }

                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // Passing every intent to super keeps the normal IntentService queuing for all actions.
        return super.onStartCommand(intent, flags, startId);
    }
}
