/*
 * Runs playlist load, expand, save and cancel requests as an IntentService and reports each
 * outcome through local broadcasts. Load and save go through a Playlist.PlaylistLoader and
 * expansion through a Playlist.PlaylistBuilder, both kept in volatile fields so a cancel can reach
 * them. The current playlist lives in a static field: a load sets it, an expand reads it and
 * replaces it, and a save writes it out. Every status change is also committed to
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read progress
 * through any ContextWrapper without a service instance.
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

public class Podcast_1603636253_741e732bfc_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
			"com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc.PlaylistManager.";
	private static final String ARG_PREFIX = "com.ixlerel.dev33120.app971323.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILES_RES_ID = ARG_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = ARG_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = ARG_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = ARG_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = ARG_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = ARG_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = ARG_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = ARG_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = ARG_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 * 60 * 60 * 1000 milliseconds; onHandleIntent uses it as the default age limit when a
	 * load intent carries no max-age extra.
	 */
	public static final long A_DAY = 86400000L;
	private static final String PREFERENCE_KEY =
			"com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";
	/**
	 * Static, so the playlist outlives a single service instance and is shared by the load, expand
	 * and save branches.
	 */
	private static Playlist _playlist;
	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistBuilder _expander;
	private volatile boolean _cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast_1603636253_741e732bfc_PlaylistManager() {
		super("Podcast_1603636253_741e732bfc_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, ctx,
				Podcast_1603636253_741e732bfc_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents from this
		// factory load a playlist of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

    /**
	 * Load (deserialize) a playlist from a file
	 * @param filename name of file
	 * @param maxAgeMillisecs how old the playlist may be in order to load it (0 or less
	 * means no limit)
	 * @return loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the file is stale, missing or unreadable, and also when the loader
        // ends cancelled or failed; in that last case no status is set here and the caller's
        // LOADING stays in place.
        Playlist playlist = null;
        
        _loader = new Playlist.PlaylistLoader();
        if (_loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The age is measured from the moment loading began. Example: with a one-day limit
                // and a timestamp 25 hours earlier, the age is 90,000,000, which exceeds
                // 86,400,000, so the status is STALE. A negative age, meaning a timestamp in the
                // future, is also treated as stale.
                final long startTime = System.currentTimeMillis();
                _loader.load(Podcast_1603636253_741e732bfc_PlaylistManager.this, filename);
                if (!_loader.isCancelled() && !_loader.hasFailed()) {
                    final long ageMillisecs = startTime - _loader.timestamp;

                    // Don't load playlist if it's too old
                    if (maxAgeMillisecs > 0) {
                    	if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                    		setStatus(PlaylistStatus.STALE);
                    		return playlist;
                    	}
                    }

					// AudioService is told about the playlist here, before onHandleIntent stores
					// it and broadcasts it.
					playlist = _loader.readPlaylist(Podcast_1603636253_741e732bfc_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass. It yields NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

	public static String getActionPrefix() { return ACTION_PREFIX; }

	static void setCurrentPlaylist(Playlist playlist) {
		_playlist = playlist;
	}

	/**
	 * These checks read the persisted status, so they work from an activity even when the service
	 * is not running.
	 */
	static boolean isExpanding(ContextWrapper cx) {
		return getStatus(cx) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return _playlist;
	}

	/**
	 * Whether we are loading or expanding a playlist.
	 * @return whether we are loading a playlist
	 */
	static boolean isLoading(ContextWrapper cx) {
		final PlaylistStatus status = getStatus(cx);
		// EXPANDING counts as loading and also, in isSaving, as saving, so both checks report busy
		// for the whole of an expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cx) {
		final PlaylistStatus status = getStatus(cx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing _loader with the saving loader means a cancel arriving now marks this
			// save's loader as cancelled.
			_loader = new Playlist.PlaylistLoader(playlist);
			if (_loader == null) {
				return;
			}
			try {
				_loader.save(Podcast_1603636253_741e732bfc_PlaylistManager.this, filename);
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
	 * Get the status of playlist loading/saving/expanding
	 * @param cx context
	 * @return status as PlaylistStatus enum value
	 */
	private static PlaylistStatus getStatus(ContextWrapper cx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Retrieve status from preferences
		final SharedPreferences preferences = cx.getSharedPreferences(
				PREFERENCE_KEY, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_KEY_STATUS)) {
			final String statusName = preferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored name must match a PlaylistStatus constant, because valueOf throws
			// IllegalArgumentException otherwise.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	@Override public void onCreate() {
        super.onCreate();
        // The broadcast helpers use broadcastManager. It is set here in onCreate, before the first
        // onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
		// A loader is not cancelled while a save is in progress, whereas a running or pending
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
            if (_loader != null && (_loader.isPending() || _loader.isRunning())) {
                _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (_expander != null && (_expander.isRunning() || _expander.isPending())) {
			_expander.cancel();
        }

		super.onDestroy();
	}

	private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        // commit writes synchronously, so getStatus in another context sees the new value as soon
        // as this returns.
        saveStatus(PREFERENCE_KEY_STATUS, aStatus);
    }

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus aStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, aStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String stringUrl, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first so this extra carries the reason for the error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (stringUrl != null) {
			broadcast.putExtra(EXTRA_FILENAME, stringUrl);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load outcomes: a LOADED broadcast on success, CANCELLED_LOADING on cancellation,
			// ERROR_LOADING for a missing filename, and otherwise a NOT_LOADED broadcast carrying
			// the status loadPlaylist left behind.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, A_DAY);

                if (filename != null && !"".equals(filename)) {
                	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                	// Cancellation can come from the service flag, the loader's state, or an
                	// expander left from an earlier request.
                	if (!_cancelled && (_loader == null || !_loader.isCancelled()) &&
						(_expander == null || !_expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before broadcasting so receivers that
								// call getCurrentPlaylist get the new one.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							return;
						}
                	} else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                        return;
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Reached only when loadPlaylist returned null without any cancellation.
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
                    
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expansion needs a playlist already made current by a load; without one it fails
            	// at once with ERROR_EXPANDING.
            	Playlist builtPlaylist = null;
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist currentPlaylist = getCurrentPlaylist();
            	if (currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = currentPlaylist.id;
            	
            	// Get expander params from intent
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(
                		EXTRA_SAVE_AFTER_EXPANDING, false);
                
            	// A cancel that arrived before this request began stops it before any building is
            	// done.
            	if (_cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, currentPlaylist.id);
            		return;
            		
            	} else if (currentPlaylist != null) {
            		final Resources resources = getResources();
            		if (resources != null) {
            			// The builder keeps the seed playlist's id, title and metadata, so the
            			// expanded playlist replaces it under the same id.
            			_expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
            			if (_expander != null) {
            				// Get parameters from current playlist and construct builder
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);	
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							_expander.description = currentPlaylist.description;
							_expander.author = currentPlaylist.author;
							_expander.imageUrl = currentPlaylist.imageUrl;
							_expander.link = currentPlaylist.link;
							// The seed's folder and owner screens stay with the expanded list.
							_expander.folder = currentPlaylist.folder;
							_expander.activityClassName = currentPlaylist.activityClassName;
							_expander.activityName = currentPlaylist.activityName;
							// Build the playlist
							builtPlaylist = _expander.addTracks(files, titles, descriptions, trackTypes).build();
            			}
            		}
            	}
            	
            	// Cancellation is checked after building, so a cancelled build reports
            	// CANCELLED_EXPANDING even if a playlist was returned.
            	if (_expander != null && _expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		
            	} else if (builtPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService receives the seed playlist, not the built one, and before the
            		// current playlist is replaced.
            		AudioService.onPlaylistExpanded(currentPlaylist);
            		
            		if (builtPlaylist != null) {
                		final Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		setCurrentPlaylist(builtPlaylist);
                		broadcast.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
                		broadcastManager.sendBroadcast(broadcast);
            		}
            		
            		// Saving here moves the status from EXPANDED through SAVING to SAVED or
            		// ERROR_SAVING, and sends a saved or error broadcast after the expanded one.
            		if (saveAfterExpanding) {
                        savePlaylist(builtPlaylist, saveFilename);
                    }
        		} else {
        			// If we reach here the playlist wasn't built properly
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        		}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if nothing has been loaded or expanded, the
                // result is ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a request already running on the worker thread instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				_cancelled = true;
				if (_loader != null) {
					_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (_expander != null) {
					_expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent, where a cancel intent is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
