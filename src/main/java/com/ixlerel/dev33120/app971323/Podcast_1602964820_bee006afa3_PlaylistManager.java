/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches by action:
 * load reads a file through a PlaylistLoader and checks its age, expand builds a fuller playlist
 * from the static current playlist plus string-array resources, and save writes the current
 * playlist to a file. Every status change is stored in a field and also written to private shared
 * preferences, so the static status checks can read it from any context. A cancel intent is acted
 * on in onStartCommand, before queuing, and flags the running job to stop.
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

public class Podcast_1602964820_bee006afa3_PlaylistManager extends IntentService {

    /**
     * Shared prefix for both the request actions and the broadcast actions sent back to receivers.
     */
    static final String ACTION_PREFIX = "com.ixlerel.dev33120.app971323."
            + "Podcast_1602964820_bee006afa3" + ".PlaylistManager.";

    /**
     * Preferences file that holds only the persisted "STATUS" key.
     */
    private static final String PREFS_NAME =
            "com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3.PlaylistManager";


    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Carries the file name on load, save and expand requests and on the loaded, saved and error
     * broadcasts.
     */
    static final String EXTRA_FILENAME =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME";

    /**
     * When the extra is absent, onHandleIntent uses one day; createLoadIntent puts 0, which turns
     * the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * This and the next three extras hold resource ids of string arrays used by the expand action.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Holds the PlaylistStatus name on not-loaded and error broadcasts.
     */
    static final String EXTRA_STATUS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS";

    public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";


    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Loader and expander are kept in fields so onStartCommand and onDestroy can cancel the job
     * that is running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Mirrors the last value written to preferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared across service instances; it is replaced when a load or expand
     * succeeds and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * These checks read the persisted status, so they work from any context even when no service
     * instance exists.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }



    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * A max age of 0 means a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast_1602964820_bee006afa3_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }


    public Podcast_1602964820_bee006afa3_PlaylistManager() {
        super("Podcast_1602964820_bee006afa3_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, because savePlaylist reuses the
        // loader field for the write.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancelling
            // takes effect at once instead of waiting behind the current job. The cancel intent
            // still reaches super and is queued; onHandleIntent then ignores it.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if(expander != null) expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // the service's entry point to handle all actions
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);

                // The cancel flags are checked after loading, since a cancel can arrive while load
                // runs.
                if(cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // A null result covers not found, stale, failed and I/O error. The not-loaded
                // broadcast carries the status name so receivers can tell these cases apart.
                if(loadedPlaylist != null) {
                    if(loadedPlaylist != null) broadcastPlaylistLoaded(loadedPlaylist, fileName);
                }
                else {
                    broadcastPlaylistNotFound(fileName);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy of the static field, so a later reassignment does not change
                // the playlist used here.
                Playlist relPlaylist = currentPlaylist;

                if(relPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String relPlaylistId = relPlaylist.id;

                // All four ids must be supplied, because getStringArray with the default 0 throws
                // Resources.NotFoundException, and this method doesn't catch it.
                int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String namesPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

                // Saving is only requested when the file name is not empty; a null name passes
                // this check and savePlaylist then reports ERROR_SAVING.
                boolean savePlaylistToFile = false;
                if(!"".equals(namesPlaylistFilename))
                    savePlaylistToFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // Stops before any building if a cancel arrived while this intent was queued.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, relPlaylist.id);
                    return;
                }
                else if(relPlaylist != null) {
                    Resources res = getResources();

                    if(res != null) {
                        // The builder takes its id and title from the seed playlist, so the
                        // expanded playlist keeps the same id.
                        expander = new Playlist.PlaylistBuilder(relPlaylist.id, relPlaylist.title);

                        if(expander != null) {
                            String[] files = res.getStringArray(fileResId);
                            String[] titles = res.getStringArray(titleResId);
                            String[] descriptions = res.getStringArray(descResId);
                            String[] trackTypes = res.getStringArray(trackTypeResId);

                            expander.description = relPlaylist.description;
                            expander.imageUrl = relPlaylist.imageUrl;
                            expander.author = relPlaylist.author;
                            expander.link = relPlaylist.link;
                            // The seed's folder and owner screens stay with the expanded list.
                            expander.folder = relPlaylist.folder;
                            expander.activityClassName = relPlaylist.activityClassName;
                            expander.activityName = relPlaylist.activityName;
                            // The four arrays are handed to addTracks together, and build produces
                            // the new playlist.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The builder can be cancelled from the main thread during build, which is checked
                // here before any success is reported.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, relPlaylistId);

                    return;
                }

                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the seed playlist; broadcastPlaylistExpanded then
                    // replaces currentPlaylist with the expanded one.
                    AudioService.onPlaylistExpanded(relPlaylist);

                    broadcastPlaylistExpanded(expandedPlaylist);

                    // The save runs after the broadcast, so the status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if(savePlaylistToFile) {
                        savePlaylist(expandedPlaylist, namesPlaylistFilename);
                    }

                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, relPlaylistId);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Writes whatever currentPlaylist holds at this moment; a null playlist or file
                // name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if(loader == null) return p;

        try {
            // The time is taken before loading, so age is measured from when the request started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if(!loader.isCancelled() && !loader.hasFailed()) {
                // Example: timestamp 1,000 and now 90,000,000 with maxAge one day (86,400,000)
                // gives age 89,999,000, which exceeds maxAge, so the status becomes STALE and null
                // is returned.
                long age = now - loader.timestamp;

                // a negative age also counts as stale
                if(maxAge > 0 &&
                        (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return p;
                }

                // The playlist is built only after the age check passes, and FRESH is set once it
                // is read.
                p = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(p);
            }

        }
        catch(FileNotFoundException ex) {
            // Caught before IOException because FileNotFoundException is a subclass of it, so a
            // missing file is reported as NOT_FOUND rather than as a load error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }


    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, a null name and an empty name each end in ERROR_SAVING and an error
        // broadcast, with no write.
        if(p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A loader wrapping the playlist does the write; it replaces the loader field, which
        // onDestroy checks.
        loader = new Playlist.PlaylistLoader(p);

        if(loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch(IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    private void broadcastPlaylistLoaded(Playlist p, String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // currentPlaylist is assigned before sending, so receivers that call getCurrentPlaylist
        // see the loaded playlist.
        currentPlaylist = p;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, p.id);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistNotFound(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // For example NOT_FOUND, STALE or ERROR_LOADING, whichever loadPlaylist set last.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistExpanded(Playlist p) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = p;

        intent.putExtra(EXTRA_PLAYLIST_ID, p.id);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastError(String filename, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The file name and playlist id are added only when given, so receivers must treat both as
        // optional.
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Updates both the field and the preferences; commit writes synchronously, so readStatus sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    private static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref =
                cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if(pref != null && pref.contains("STATUS")) {
            // Only names written by saveStatus are stored, so valueOf maps them back to the enum.
            status = PlaylistStatus.valueOf(pref.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


}
