/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it back to a file. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * query methods can report progress to other components without a service instance. Results go out
 * as local broadcasts and, for loads and expansions, to AudioService. The static currentPlaylist
 * links the actions: a successful load or expand sets it, and expand and save read it, so one of
 * those must run first. A CANCEL intent is caught in onStartCommand on the main thread and sets
 * volatile flags that the worker checks between steps.
 */
package com.ixlerel.dev33120.app971323;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev33120.app971323.Playlist.PlaylistBuilder;
import com.ixlerel.dev33120.app971323.Playlist.PlaylistLoader;
import com.ixlerel.dev33120.app971323.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1602979823_3bdebe1598_PlaylistManager extends IntentService {
	
	// Actions on which the service can act.
	public static final String ACTION_LOAD = "com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.action.CANCEL";
    
	// Parameters of the service's actions.
	public static final String PARAM_FILENAME = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long in milliseconds; zero or a negative value turns the age check in loadPlaylist
     * off.
     */
    public static final String PARAM_MAX_AGE = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PARAM_FILES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PARAM_SAVE_AFTER_EXPANDING = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Actions on which the service may send broadcasts.
    private static final String BROADCAST_PREFIX =
    		"com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.";
	/**
	 * Every broadcast action, and every ACTION_ constant, starts with BROADCAST_PREFIX, which is
	 * what getActionPrefix returns; the extra keys below use a different prefix.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	
	// Parameters accompanying the service's broadcasts.
    public static final String BROADCAST_PARAM_PLAYLIST_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PARAM_STATUS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS";
    
	// Information of the last status of the service.
	private static final String STATE_PREFERENCES = "com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	// Flag indicating whether the service should be cancelled.
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy mark it cancelled by writing its
	 * state field directly.
	 */
	private volatile PlaylistLoader fileHandler;
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance and is visible to the static getter and setter
	 * as well as the worker thread.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status; broadcasts read this field, while the static queries read
	 * the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast_1602979823_3bdebe1598_PlaylistManager() {
		super("Podcast_1602979823_3bdebe1598_PlaylistManager");
    }

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Podcast_1602979823_3bdebe1598_PlaylistManager.class);
		result.putExtra(PARAM_FILENAME, filename);
		result.putExtra(PARAM_MAX_AGE, 0L);
		return result;
	}
	
	/**
	 * Returns null when loading is cancelled or fails without an exception, leaving the caller's
	 * LOADING status in place. Example: startTime 1000, timestamp 400 gives timeDiff 600; with
	 * maxAge 500 the status becomes STALE and null is returned, and with maxAge 0 the playlist is
	 * read and marked FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		this.fileHandler = new PlaylistLoader();
		if (this.fileHandler == null) return null;
		try {
			long startTime = System.currentTimeMillis();
			this.fileHandler.load(this, filename);
			if (!(this.fileHandler.isCancelled() || 
					this.fileHandler.hasFailed())) {
				long timeDiff = startTime - this.fileHandler.timestamp;
				if ((maxAgeMilliSecs <= 0) || ((timeDiff >= 0) && (timeDiff <= maxAgeMilliSecs))) {
					result = fileHandler.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else this.setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Returns the prefix for the actions that can trigger the service, and the
	 * broadcasts that the service may send.
	 * @return The common prefix for the service's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return BROADCAST_PREFIX;
	}
	
	/**
	 * Allows the service to know which playlist currently is being handled.
	 * 
	 * @param playlist The playlist to handle.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Success returns early; a null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);
			this.fileHandler = new PlaylistLoader(playlist);
			if (this.fileHandler == null) return;
			try {
				this.fileHandler.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change must go through here, because the static queries only see the
	 * SharedPreferences copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastSaved(String filename) {
    	Intent localIntent = new Intent();
    	localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	localIntent.putExtra(PARAM_FILENAME, filename);
   		this.broadcaster.sendBroadcast(localIntent);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences preferences = getSharedPreferences(STATE_PREFERENCES, MODE_PRIVATE);
    	if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
    	}
	}
	
	/**
	 * Sends this.status, so callers set the error status before calling.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent localIntent = new Intent();
    	localIntent.setAction(BROADCAST_ERROR);
    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	localIntent.putExtra(BROADCAST_PARAM_STATUS, this.status.name());
    	if (filename != null) 
    		localIntent.putExtra(PARAM_FILENAME, filename);
    	if (playlistId != null) 
        	localIntent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlistId);
   		this.broadcaster.sendBroadcast(localIntent);
	}
	
    /*
     * Static query methods.
     */
    
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Call this method to get the playlist that was loaded or expanded last.
	 * 
	 * @return The current playlist.
	 * @see #setCurrentPlaylist(Playlist)
	 */
	static Playlist getCurrentPlaylist() {
		return Podcast_1602979823_3bdebe1598_PlaylistManager.currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Gives UNKNOWN when the key is absent; a stored value must be a PlaylistStatus name for
	 * valueOf to accept it.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(STATE_PREFERENCES, MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(STATUS_KEY))) 
			result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
    /*
     * Service overrides.
     */

	@Override
	public void onCreate() {
		super.onCreate();
    	// The broadcaster is created here, before any intent is handled, and every broadcast path
    	// depends on it.
    	this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left running while the status is SAVING; otherwise a running or pending
		// loader or builder is cancelled.
		if ((this.status != PlaylistStatus.SAVING) &&
			(this.fileHandler != null) && 
			(this.fileHandler.isRunning() || this.fileHandler.isPending())) 
				this.fileHandler.state = LoaderState.CANCELLED;
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();
		super.onDestroy();
	}
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// busy from the start.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// Intents without the extra get a limit of 86400000 ms; createLoadIntent overrides
				// it with 0.
				long maxAge = intent.getLongExtra(PARAM_MAX_AGE, 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation may come from the service flag, the loader or an earlier
					// builder; any one of them ends in CANCELLED_LOADING.
					if (!this.cancelled && ((this.fileHandler == null) || !this.fileHandler.isCancelled()) 
							&& ((this.expander == null) || !this.expander.isCancelled())) {
						if (playlist != null) {
					    	if (playlist != null) {
						    	Intent localIntent = new Intent();
						    	localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	// currentPlaylist changes only on a successful load, so a failed
						    	// load keeps the previous one for expand and save.
						    	currentPlaylist = playlist;
						    	localIntent.putExtra(PARAM_FILENAME, filename); 
					        	localIntent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlist.id);
				        		this.broadcaster.sendBroadcast(localIntent);
					    	}
				    	} else {
					        Intent localIntent = new Intent();
					        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The status here may be STALE, NOT_FOUND, ERROR_LOADING, or still
					        // LOADING when the loader failed without throwing.
					        localIntent.putExtra(BROADCAST_PARAM_STATUS, this.status.name());
					        localIntent.putExtra(PARAM_FILENAME, filename);
					        this.broadcaster.sendBroadcast(localIntent);
				    	}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
			    	this.setStatus(PlaylistStatus.ERROR_LOADING);
			    	this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				int savingResult = 0;
				String filename;
		    	this.setStatus(PlaylistStatus.EXPANDING);
		    	Playlist playlist = null;
		    	// The seed comes from currentPlaylist, not from the intent, so a load or
		    	// setCurrentPlaylist must come first.
		    	final Playlist toExpand = Podcast_1602979823_3bdebe1598_PlaylistManager.currentPlaylist;
		    	if (toExpand == null) {
		    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		this.broadcastError(null, null);
		    		return;
		    	}
		    	final String playlistId = (toExpand != null ? toExpand.id : null);
		    	Resources resources = null;
        		// A missing extra yields resource id 0, which is passed unchanged to
        		// getStringArray below.
        		filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
        		titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
        		descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
        		trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
		    	filename = intent.getStringExtra(PARAM_FILENAME);
		    	// A null filename passes this test, so with the flag set savePlaylist still runs,
		    	// then rejects it with ERROR_SAVING.
		    	if ((!"".equals(filename)) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false))
		    		savingResult = 1;
		    	if (this.cancelled) {
		    		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		this.broadcastError(null, playlistId);
		    		return;
		    	} else if (toExpand != null) {
		    		resources = this.getResources();
		    		if (resources != null) {
		    			// The builder gets the seed's id and title here and the rest of its
		    			// metadata just below, so the expanded list keeps the same id.
		    			expander = new PlaylistBuilder(toExpand.id, toExpand.title);
		    			if (expander != null) {
		    	    		String[] rawFiles = resources.getStringArray(filesResId);
		    	    		String[] titles = resources.getStringArray(titlesResId); 
		    	    		String[] descriptions = resources.getStringArray(descriptionsResId);
		    	    		String[] tempTrackTypes = resources.getStringArray(trackTypesResId);
		    	    		expander.link = toExpand.link;
		    	    		expander.author = toExpand.author;
		    	    		expander.description = toExpand.description;
		    	    		expander.imageUrl = toExpand.imageUrl;
		    	    		// The seed's folder and owner screens stay with the expanded list.
		    	    		expander.folder = toExpand.folder;
		    	    		expander.activityClassName = toExpand.activityClassName;
		    	    		expander.activityName = toExpand.activityName;
		    	    		playlist = expander.addTracks(rawFiles, titles, descriptions, tempTrackTypes).build();
		    			}
		    		}
		    	}
		    	// Checked after building, because a cancel can arrive while the builder is
		    	// running.
		    	if ((this.expander != null) && (this.expander.isCancelled())) {
		    		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		this.broadcastError(null, playlistId);
		    		return;
		    	}
		    	if (playlist == null) {
		    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	this.broadcastError(null, playlistId);
		    	} else {
	    			// The status becomes EXPANDED before the broadcast; a following save then
	    			// moves it to SAVING and SAVED or ERROR_SAVING.
	    			this.setStatus(PlaylistStatus.EXPANDED);
	    			AudioService.onPlaylistExpanded(toExpand);
			    	if (playlist != null) {
				    	Intent localIntent = new Intent();
				    	localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The expanded list replaces the seed, so a later SAVE writes the expanded
				    	// version.
				    	currentPlaylist = playlist;
				    	localIntent.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlist.id);
			        	broadcaster.sendBroadcast(localIntent);
				    }
			    	if (savingResult == 1) this.savePlaylist(playlist, filename);
		    	}
		    } else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid, so this
				// earlier call makes the status read as busy from the start.
				this.setStatus(PlaylistStatus.SAVING);
				savePlaylist(Podcast_1602979823_3bdebe1598_PlaylistManager.currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// Cancelling is handled in onStartCommand.
		    }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel takes effect during a
		// long task instead of waiting in the queue; the intent is still queued by super and
		// ignored by onHandleIntent.
		if ((intent != null) && (Podcast_1602979823_3bdebe1598_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.fileHandler != null) this.fileHandler.state = LoaderState.CANCELLED;
			if (this.expander != null) this.expander.cancel();
			// stopSelf leads to onDestroy, which cancels any loader or builder still running.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
