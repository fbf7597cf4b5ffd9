/*
 * Runs playlist work as queued background jobs. An intent with a load, expand, save or cancel
 * action arrives, onHandleIntent performs it on the worker thread, and the result goes out as a
 * local broadcast carrying a filename, a playlist id or a status name. The current step is kept in
 * the status field and also in private shared preferences, so the static query helpers can read it
 * from any context. The last loaded or expanded playlist sits in a static field, and both expand
 * and save start from it, so a load or an expand has to come first. Cancel is handled in
 * onStartCommand on the main thread, because queued jobs would only reach it after the running one
 * ends.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1603634806_d5e9645e58_PlaylistManager extends IntentService {
	/**
	 * Preference file that holds the last status under PREF_STATUS; setStatus writes it and
	 * readStatus reads it.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev33120.app971323.Podcast_1603634806_d5e9645e58.PlaylistManager"; 
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Every action and broadcast name below is this prefix plus a suffix, and getActionPrefix
	 * exposes the prefix so other code can build or filter these names.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev33120.app971323.Podcast_1603634806_d5e9645e58.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";  
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_STATUS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the max age used when a load intent carries none; the
	 * product fits in an int, so it does not overflow before widening to long.
	 */
	private static final long ONE_DAY_MILLISEC = 1 * 24 * 60 * 60 * 1000;
	
	/**
	 * These are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Set in onCreate and used by every broadcast method; LocalBroadcastManager delivers only
	 * within this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it lasts between jobs and service instances; broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded set it, and expand and save read it as their seed.
	 */
	private static Playlist loadedPlaylist; // last loaded or expanded playlist
	
	public Podcast_1603634806_d5e9645e58_PlaylistManager() {
		super("Podcast_1603634806_d5e9645e58_PlaylistManager");		
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast_1603634806_d5e9645e58_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age test in loadPlaylist, because that test needs maxAge >
		// 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // don't check for expired playlist
		return intent;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any component even when
	 * no service instance exists; it gives UNKNOWN when nothing has been stored yet.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast_1603634806_d5e9645e58_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a job that
		// is already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The cancel intent is still passed to super and queued, and onHandleIntent ignores it
			// when its turn comes.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; for example, a file stamped 25
				// hours ago gives 90,000,000 ms, which is over 86,400,000, so the file is treated
				// as stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISEC); // 24 hrs default
				// A null or empty filename ends in ERROR_LOADING, and the error broadcast carries
				// no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, since a cancel from onStartCommand may have
					// arrived in the meantime.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, and also a
						// loader that failed without an exception, which leaves the status at
						// LOADING; the status name tells receivers which case it was.
						if (playlist == null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							broadcastPlaylistLoaded(filename, playlist);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand starts from the last loaded or expanded playlist; when there is none it
				// fails at once with ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					playlistId = playlist.id;
				}
				
				// Each extra is the id of a string-array resource, and the four arrays are passed
				// together to addTracks.
				int stationsRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int namesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expanding needs a filename: an empty one keeps save false, and a
				// null one reads the flag, but savePlaylist then reports ERROR_SAVING.
				boolean save = false;
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so onStartCommand and onDestroy can cancel it while
						// addTracks and build are running.
						expander = new PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							String[] stations = res.getStringArray(stationsRes);
							String[] names = res.getStringArray(namesRes);
							String[] descriptions = res.getStringArray(descriptionsRes);
							String[] types = res.getStringArray(typesRes);
							
							// The seed's metadata is copied over, along with the id and title
							// passed to the constructor, so the built playlist keeps the seed's
							// identity.
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							// The seed's folder and owner screens stay with the expanded list.
							expander.folder = playlist.folder;
							expander.activityClassName = playlist.activityClassName;
							expander.activityName = playlist.activityName;
							
							expanded = expander.addTracks(stations, names, descriptions, types).build();
						}
					}
				}
				
				// Cancellation is checked before the null test, so a cancelled build reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);					
					AudioService.onPlaylistExpanded(playlist);
					// This also replaces the static loadedPlaylist with the expanded list before
					// any save.
					broadcastPlaylistExpanded(expanded);
					if (save) {
						savePlaylist(expanded, filename);
					}
				}				
			} else if (ACTION_SAVE.equals(action)) {				
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is in loadedPlaylist; a null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));				
			} else if (ACTION_CANCEL.equals(action)) {
				// implemented in onStartCommand()
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// A loader left behind by savePlaylist is not marked cancelled while the status is SAVING;
		// otherwise, pending or running load and build work is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns the playlist only when the load succeeded and the file is fresh enough; every other
	 * outcome returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) { 
			try {
				// Taken before the load, so the file's age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long dd = now - loader.timestamp;
					// A negative dd means the stored timestamp lies in the future, and that is
					// treated as stale too.
					if (maxAge > 0 && (dd < 0 || dd > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Writes the playlist through a new loader built from it; on success it broadcasts SAVED,
	 * while any null or empty input, or an IOException, falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist expanded, String filename) {
		if (expanded != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(expanded);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}				
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Every status change is persisted so the static query helpers see it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;	
		saveStatus(PREF_STATUS, status);
	}
	
	private static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
			// name.
			String string = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(string);
		}
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
			
			// The playlist is published to the static field before the broadcast is sent, so
			// receivers can fetch it with getLoadedPlaylist.
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
			
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure or cancel occurred; the
	 * filename and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}	
		broadcastManager.sendBroadcast(broadcast);
	}
}
