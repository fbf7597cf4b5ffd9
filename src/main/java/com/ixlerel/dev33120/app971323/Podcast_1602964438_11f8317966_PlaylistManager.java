/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a saved playlist through
 * Playlist.PlaylistLoader, checks its age against a limit, and publishes it as the shared static
 * current playlist. An expand builds a larger playlist from string-array resources, seeded with
 * the current playlist's metadata, and can chain into a save. A save writes the current playlist
 * to a named file. Every status change goes through setStatus, which keeps the status both in a
 * volatile field and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. Cancel requests are caught in onStartCommand on
 * the main thread, so they reach the running task at once instead of waiting in the queue.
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
public class Podcast_1602964438_11f8317966_PlaylistManager extends IntentService {
	
    /**
     * Shared prefix for action and broadcast names; PREFS_NAME is this prefix with its trailing
     * dot removed.
     */
    private static final String ACTION_BASE = "com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966.PlaylistManager."; 

	/**
	 * A LOAD intent should be built with putExtra(EXTRA_FILENAME ...) and optionally putExtra(EXTRA_MAX_AGE_MILLISECS ...)
	 */
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	/**
	 * An EXPAND intent should be built with EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, and EXTRA_TRACK_TYPES_RES_ID
	 * and optionally with EXTRA_SAVE_AFTER_EXPANDING and EXTRA_FILENAME
	 */
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	/**
	 * A SAVE intent should be built with EXTRA_FILENAME
	 */
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	/**
	 * Handled in onStartCommand rather than onHandleIntent, so it takes effect while another
	 * request is still running.
	 */
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	/**
	 * Extra keys use a shorter prefix than the actions, so they have to be read through these
	 * constants and not rebuilt from ACTION_BASE.
	 */
	private static final String EXTRA_BASE = "com.ixlerel.dev33120.app971323.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries status.name() on error and not-loaded broadcasts, so a receiver can tell which
	 * failure happened.
	 */
	private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    /**
     * These names are sent only through LocalBroadcastManager, so only receivers in this process
     * get them.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String PREFS_NAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
    private static final String PREFS_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the age limit used when a LOAD intent has no max-age
     * extra.
     */
    private static final long MILLIS_IN_A_DAY = 24 * 60 * 60 * 1000;
    
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it only on success,
     * and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader is loading or saving, so that cancel and onDestroy can reach it from
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader fileOperation;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
            
    public Podcast_1602964438_11f8317966_PlaylistManager() {
        super("Podcast_1602964438_11f8317966_PlaylistManager");
    }

    /**
     * Builds an intent that asks this service to perform a LOAD action. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1602964438_11f8317966_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so the one-day default applies
        // only to LOAD intents that lack this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads a playlist back into memory so it can be used.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Returns null for every outcome that is not fresh; the status set here tells those
    	// outcomes apart.
    	Playlist playlist = null;
    	fileOperation = new Playlist.PlaylistLoader();
    	if (fileOperation != null) {
    		try {
    			// The start time is taken before the load, so the age is measured from when
    			// loading began.
    			long loadStartMillis = System.currentTimeMillis();
    			fileOperation.load(this, filename);
    			if (!fileOperation.isCancelled() && !fileOperation.hasFailed()) {
        			// Example: a load started at 1,000,000 with a timestamp of 400,000 gives an
        			// age of 600,000, which the one-day limit accepts; a timestamp later than the
        			// start gives a negative age, which is rejected.
        			long ageMillis = loadStartMillis - fileOperation.timestamp;
        			// If the load was cancelled or failed, no branch sets a status here, so it
        			// stays LOADING and null is returned.
        			if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                		playlist = fileOperation.readPlaylist(this);
                    	setStatus(PlaylistStatus.FRESH);
                    	// AudioService is told before currentPlaylist is replaced and before the
                    	// loaded broadcast goes out.
                    	AudioService.onPlaylistLoaded(playlist);
        			} else {
        				// Nothing is read, so the caller sends a not-loaded broadcast that carries
        				// STALE.
        				setStatus(PlaylistStatus.STALE);
        			}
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
		return ACTION_BASE;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses this manager, so it must be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save runs, the loader is left alone, so destroying the service does not cut off
        // a write; an active expander is always cancelled.
        if (status != PlaylistStatus.SAVING
        		&& fileOperation != null
        		&& (fileOperation.isPending() || fileOperation.isRunning())) {
        	fileOperation.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    	if (expander != null  && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
    	}
        super.onDestroy();
    }

    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
    
    /**
     * Reads the persisted status rather than the field, so it works without a running instance and
     * reports the last status written.
     */
    static boolean isExpanding(ContextWrapper cw) {
    	return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	// An expand counts as loading.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	// An expand also counts as saving, since it can chain into a save.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus getStatus(ContextWrapper cw) {
    	// Gives UNKNOWN when no status has been stored; a stored name that matches no constant
    	// makes valueOf throw IllegalArgumentException.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
        	String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusName);
        }
    	return status;
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(PREFS_STATUS, status);
    }
    
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null && (editor = prefs.edit()) != null) {
        	editor.putString(name, status.name());
            // commit writes synchronously, so the static status checks see the new value as soon
            // as setStatus returns.
            editor.commit();
        }
    }
    
    /**
     * Sends out a broadcast since a SAVE action has completed.
     */
    private void sendPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sends out a broadcast since an action has an error.
     */
    private void sendError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it stands when the error is sent; the filename and playlist id are
        // added only when they are non-null.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	localIntent.putExtra(EXTRA_FILENAME, filename);
		}
        if (playlistId != null) {
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel flags the running
		// loader and expander right away.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileOperation != null) {
		        	fileOperation.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
		    	if (expander != null) {
		        	expander.cancel();
		    	}
				// Asks the service to stop; the cancel intent is still handed to super below and
				// later reaches onHandleIntent, which ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set before the filename is checked, so even an invalid request passes
            	// briefly through LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_IN_A_DAY);
                // A null or empty filename fails at once; with a null filename the error broadcast
                // has no filename extra.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                	Playlist result = loadPlaylist(filename, maxAgeMillis);
                	// Cancellation is checked first, and an expander left over from an earlier
                	// EXPAND also counts.
                	if (cancelled
                			|| (fileOperation != null && fileOperation.isCancelled())
                			|| (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                	} else if (result == null) {
                    	Intent localIntent = new Intent();
                    	localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	localIntent.putExtra(EXTRA_STATUS, status.name());
                    	localIntent.putExtra(EXTRA_FILENAME, filename);
                    	broadcastManager.sendBroadcast(localIntent);
                	} else if (result != null) {
                    	Intent localIntent = new Intent();
                    	localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	currentPlaylist = result;
                    	localIntent.putExtra(EXTRA_FILENAME, filename);
                    	localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    	broadcastManager.sendBroadcast(localIntent);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// A local copy is taken so the rest of the expand works from one playlist even if
            	// currentPlaylist is replaced meanwhile.
            	Playlist original = currentPlaylist;
            	if (original == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
            	}
            	String playlistId = original.id;
            	Playlist result = null;
                // A missing id defaults to 0, and getStringArray then throws
                // Resources.NotFoundException, which is not caught here.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                // This is false when the filename is empty or the flag is absent; a null filename
                // passes this test but is then rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExtracting = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that came before the build stops it before any resources are read.
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, original.id);
                    return;
                } else {
                	Resources resources = getResources();
                	if (resources != null) {
                		expander = new Playlist.PlaylistBuilder(original.id, original.title);
                		if (expander != null) {
                			String[] files = resources.getStringArray(filesResId);
                			String[] titles = resources.getStringArray(titlesResId);
                			String[] descriptions = resources.getStringArray(descriptionsResId);
                			String[] trackTypes = resources.getStringArray(trackTypesResId);
                			// The expanded playlist keeps the seed's id, title and metadata, so
                			// the expand broadcast carries the same id.
                			Playlist.PlaylistBuilder builder = expander;
                			builder.author = original.author;
                			builder.description = original.description;
                			builder.link = original.link;
                			builder.imageUrl = original.imageUrl;
                			// The seed's folder and owner screens stay with the expanded list.
                			builder.folder = original.folder;
                			builder.activityClassName = original.activityClassName;
                			builder.activityName = original.activityName;
                			result = builder.addTracks(files, titles, descriptions, trackTypes).build();
                		}
                	}
                }
                // Cancellation during the build takes priority over a null or partial result.
                if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                } else if (result == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                } else {
                	setStatus(PlaylistStatus.EXPANDED);
	                // AudioService gets the seed playlist, before currentPlaylist is replaced with
	                // the expanded one.
	                AudioService.onPlaylistExpanded(original);
	                if (result != null) {
	                	Intent localIntent = new Intent();
	                	localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	currentPlaylist = result;
	                	localIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	                	broadcastManager.sendBroadcast(localIntent);
	                }
	                // The save runs in the same worker call, so the status moves from EXPANDED to
	                // SAVING and then to SAVED or ERROR_SAVING.
	                if (saveAfterExtracting) {
	                	savePlaylist(result, saveToFilename);
	                }
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// SAVE always writes the current playlist; the intent supplies only the target
            	// filename.
            	Playlist currentPlaylistBeingSaved = currentPlaylist;
                final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylistBeingSaved, saveToFilename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Used by both SAVE and EXPAND; any failure ends in ERROR_SAVING and an error broadcast that
     * carries the filename.
     */
    private void savePlaylist(Playlist playlist, String saveToFilename) {
        if (playlist == null || saveToFilename == null || "".equals(saveToFilename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(saveToFilename, null);
        } else {
        	setStatus(PlaylistStatus.SAVING);
        	// Kept in the field, so a cancel request can mark this save as cancelled.
        	fileOperation = new Playlist.PlaylistLoader(playlist);
            if (fileOperation == null) { 
            	return;
            } else {
            	try {
            		fileOperation.save(this, saveToFilename);
                	setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(saveToFilename);
	            	// Returning here skips the shared failure steps below.
	            	return;
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        	// Reached only when save threw an IOException.
        	setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(saveToFilename, null);
        }
    }
}
