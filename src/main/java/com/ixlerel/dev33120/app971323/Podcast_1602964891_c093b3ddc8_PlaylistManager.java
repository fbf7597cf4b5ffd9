/*
 * Loads, expands and saves playlists on request, reports each outcome as a local broadcast, and
 * persists its progress state in shared preferences. Requests are intents handled one at a time on
 * a worker thread by onHandleIntent. A cancel request is caught earlier, in onStartCommand on the
 * main thread, which flips volatile flags that the worker checks after its long steps. A load
 * stores its result in the static currentPlaylist, an expand builds a larger playlist from that
 * seed and string-array resources and replaces it, and a save writes whatever currentPlaylist
 * holds. Every state change goes through setStatus, so the static status readers can see it from
 * other components.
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

public class Podcast_1602964891_c093b3ddc8_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlerel.dev33120.app971323.PlaylistManager.";
	
	// broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; // for canceling LOAD and EXPAND actions		
			
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String PREFS = "com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load or save replaces it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;		
	/**
	 * Set when a cancel arrives; the worker checks it before broadcasting a load result and before
	 * starting an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS so
	 * receivers learn why a request ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the loaded or expanded playlist outlives this service instance; the next expand
	 * and save both start from it.
	 */
	private static Playlist currentPlaylist;
	
    public Podcast_1602964891_c093b3ddc8_PlaylistManager() {
        super(Podcast_1602964891_c093b3ddc8_PlaylistManager.class.getSimpleName());
    }
    /**
     * A max age of zero disables the freshness check in loadPlaylist, so a load built here accepts
     * the file whatever its timestamp; an intent lacking this extra gets the 24-hour default
     * instead.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1602964891_c093b3ddc8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
    	// cancel loader if there is one loading or being saved
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();		
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		Playlist playlist;
    		final String action = intent.getAction();    		
    		if (ACTION_LOAD.equals(action)) {
    			// Writing LOADING first lets isLoadingOrExpanding report true to other components
    			// for the whole load.
    			setStatus(PlaylistStatus.LOADING);
    			// load a playlist from its filename
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);		
    			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours

    			if (filename != null && !"".equals(filename)) {
    				playlist = loadPlaylist(filename, maxAgeMillis);
    				
    				// re-check for cancellation before broadcasting the result
    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
    				} else {
        				if (playlist == null) {   				    				
            				// The status name tells receivers why nothing loaded, for example
            				// STALE for a file older than the allowed age or NOT_FOUND for a
            				// missing file.
            				Intent i = new Intent();
            				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            				i.addCategory(Intent.CATEGORY_DEFAULT);
            				i.putExtra(EXTRA_STATUS, status.name());
            				i.putExtra(EXTRA_FILENAME, filename);
        					broadcastManager.sendBroadcast(i);
        				} else {                				
        					Intent i = new Intent();
        					i.setAction(BROADCAST_PLAYLIST_LOADED);
        					i.addCategory(Intent.CATEGORY_DEFAULT);
        					// Stored before the broadcast, so a receiver calling
        					// getCurrentPlaylist on receipt sees the new playlist; only its id
        					// travels in the intent.
        					currentPlaylist = playlist;        					
        					i.putExtra(EXTRA_FILENAME, filename);
        					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        					broadcastManager.sendBroadcast(i);
        				}
    				}    				
    			} else {
    				// Reached for both a null and an empty filename.
    				setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
    			}   			
    			
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// expand the playlist
    			final Playlist current = currentPlaylist;
    			if (current != null) {
    				final String id = current.id;
    				
        			// An absent id extra reads as 0; all four must name string-array resources,
        			// because each is read below with getStringArray.
        			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			final String filename = intent.getStringExtra(EXTRA_FILENAME);        			
        			// Saving needs both the flag and a filename; savePlaylist itself rejects a
        			// null or empty name with ERROR_SAVING.
        			final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        			
        			playlist = null;
        			
    				// A cancel received before the expansion starts ends the request here, leaving
    				// currentPlaylist unchanged.
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, current.id);
    					return;
        			} else {       				
            			if (current != null) {
                			Resources res = getResources();
                			if (res != null) {           				
                				// Kept in the field so onStartCommand or onDestroy can cancel it
                				// while addTracks and build are running.
                				expander = new Playlist.PlaylistBuilder(current.id, current.title);
                				if (expander != null) {                			
        		        			final String[] files = res.getStringArray(filesResId);
        		        			final String[] titles = res.getStringArray(titlesResId);
        		        			final String[] descriptions = res.getStringArray(descriptionsResId);
        		        			final String[] trackTypes = res.getStringArray(trackTypesResId);
        		        			// set the playlist properties
        		        			expander.description = current.description;
        		        			expander.imageUrl = current.imageUrl;
        		        			expander.author = current.author;
        		        			expander.link = current.link;
        		        			// The seed's folder and owner screens stay with the expanded list.
        		        			expander.folder = current.folder;
        		        			expander.activityClassName = current.activityClassName;
        		        			expander.activityName = current.activityName;
        		        			playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();        		        
                				}		                			
                			}
                			            			
                		}
        			}
    				
        			// Cancellation is checked before the result, so a build cancelled part-way
        			// reports CANCELLED_EXPANDING even if it returned a playlist.
        			if (expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);    					
    					broadcastError(null, id);       			
        			} else if (playlist != null)  {        				
						setStatus(PlaylistStatus.EXPANDED);
						
						// The audio service receives the seed playlist, since this runs before
						// currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(current);
        				
        				if (playlist != null) {
        					Intent i = new Intent();
        					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        					i.addCategory(Intent.CATEGORY_DEFAULT);
        					currentPlaylist = playlist;
        					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);        					
        					broadcastManager.sendBroadcast(i);
        				}
        				
            			// The save runs after the EXPANDED broadcast on the same worker thread, so
            			// receivers hear of the expansion first and later get PLAYLIST_SAVED or an
            			// error.
            			if (saveAfterExpanding) {
            				savePlaylist(playlist, filename); // saving the expanded playlist
            			}
        			} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, id);
        			}
        			
    			} else { // current playlist is null
        			// signal calling activity that we have an issue
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
    			}        		
    			
    		} else if (ACTION_SAVE.equals(action)) {
    			// Status becomes SAVING even when currentPlaylist is null; savePlaylist then
    			// reports ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			// save a playlist
    			playlist = currentPlaylist;
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);   
    			savePlaylist(playlist, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// cancellation is handled in onStartCommand
    		}
    	}
    }
    /**
     * Returns a playlist only when loading finished without cancellation, failure or exception and
     * the file's age is within maxAgeMillis. Otherwise it returns null, with status set to STALE,
     * NOT_FOUND or ERROR_LOADING, or left at LOADING if the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist ret = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
        		// The clock is read before load, so time spent loading does not count toward the
        		// file's age.
        		long millis = System.currentTimeMillis();
        		loader.load(this, filename);
        		// only go if its not canceled or paused
        		if (!loader.isCancelled() && !loader.hasFailed()) {
    				// if not too old, go ahead and read the playlist
    				long timeDiff = (millis - loader.timestamp);    				 
    				// Example: with the default of 86400000 ms, a file stamped 25 hours ago gives
    				// timeDiff 90000000, fails the check and is marked STALE. A stamp in the
    				// future gives a negative difference and is also stale, while a maxAgeMillis
    				// of zero or less accepts every file.
    				if (maxAgeMillis <= 0 || (timeDiff >= 0 && timeDiff <= maxAgeMillis)) {   
    					ret = loader.readPlaylist(this);
    					// FRESH is set only after readPlaylist returns, so an IOException while
    					// reading leaves ERROR_LOADING.
    					setStatus(PlaylistStatus.FRESH);
    					// hand the loaded playlist to the audio service
        				AudioService.onPlaylistLoaded(ret);
    				} else { // if too old or time dif < 0, mark the file as stale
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
    	return ret;
    }
    
    /**
     * On success it sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field; because status is already SAVING, onDestroy will not
    		// cancel this one.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(filename);
    				return;
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}   			
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    
    private void broadcastPlaylistSaved(final String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
    }
    
    /**
     * The status name is always attached, but the filename and id only when non-null, so receivers
     * must handle their absence.
     */
    private void broadcastError(final String filename, final String id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());						
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}			
		broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Every transition is written through to shared preferences, so the static readers below,
     * which have no service instance, see the same state.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	saveStatus(KEY_STATUS, status);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while the
    	// worker is still busy with an earlier load or expand instead of waiting behind it.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		// flag the interrupt
    		cancelled = true;
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		// Stopping leads to onDestroy, which cancels any loader or expander still pending or
    		// running, except a loader that is saving.
    		stopSelf();    
    	} 	
    	return super.onStartCommand(intent, flags, startId);
    }
    /*
     * Below are static utility methods for reading the status prefs
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	// Reads the persisted value, so it reflects the last state the service recorded, even
    	// after the service has stopped.
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    private void saveStatus(final String key, final PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, value.name());
    			// commit writes synchronously, so the new status is stored before setStatus
    			// returns and the worker goes on to broadcast.
    			editor.commit();
    		}
    	}
    }
    
    private static PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    	// With no stored key the result is UNKNOWN; otherwise the stored PlaylistStatus name from
    	// saveStatus is turned back into a value with valueOf.
    	if (prefs != null && prefs.contains(KEY_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, status.name()));
    	}
    	return status;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Replaces the playlist that the next expand or save will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
	 * Lets other classes build the broadcast action names, since they all start with this prefix
	 * followed by "broadcast.".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
