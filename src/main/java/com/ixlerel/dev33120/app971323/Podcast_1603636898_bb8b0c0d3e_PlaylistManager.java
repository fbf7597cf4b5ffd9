/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks the work by intent action:
 * loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistLoader, and an expand
 * rebuilds the current playlist with a Playlist.PlaylistBuilder from resource string arrays. The
 * static currentPlaylist is shared between requests. A successful load or expand replaces it, and
 * both expand and save read it, so a load must succeed before either of them can work. Each step
 * is written to shared preferences by setStatus, which lets the static isLoading, isSaving and
 * isExpanding checks read progress from any context. A cancel intent is handled in onStartCommand,
 * on the calling thread, so it can flag the running loader and builder.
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
 * <p>
 */
public class Podcast_1603636898_bb8b0c0d3e_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by every action and broadcast name; getActionPrefix returns it so receivers
	 * can match these broadcasts.
	 */
	private static final String ACTION_BASE = "com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e.PlaylistManager.";
	private static final String EXTRA_BASE = "com.ixlerel.dev33120.app971323.PlaylistManager.";
	private static final String PREFS_NAME = "com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e.PlaylistManager";

	protected static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	protected static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	protected static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	protected static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	protected static final String BROADCAST_ERROR = ACTION_BASE
			+ "broadcast.ERROR";
	protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE
			+ "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE
			+ "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE
			+ "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE
			+ "broadcast.PLAYLIST_SAVED";

	protected static final String EXTRA_FILES_RES_ID = EXTRA_BASE
			+ "extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_BASE
			+ "extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
			+ "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
			+ "extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
			+ "extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_FILENAME = EXTRA_BASE
			+ "extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
			+ "extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_BASE
			+ "extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static so other classes can read it without a service instance; it is replaced only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast_1603636898_bb8b0c0d3e_PlaylistManager() {
		super("Podcast_1603636898_bb8b0c0d3e_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, because an expand can end with a save.
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading.
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when nothing has been stored yet, for example before the first request.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast_1603636898_bb8b0c0d3e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
		// onHandleIntent would apply its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is counted from the request. With
				// maxAgeMillis 86400000 and a file stamped 90000000 ms earlier, the age exceeds
				// the limit and the status becomes STALE.
				long thisTime = System.currentTimeMillis();
				loader.load(this, filename);
				// On a cancelled or failed load no status is set here, so the result stays null
				// and the status stays LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = thisTime - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = loader
								.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass; it gives the separate NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty name fails at once. The error broadcast then carries no
		// filename when the name is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is set first so any broadcast built right after carries the new status.
		// Persisting it is what the static status checks read.
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so other components see the status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String _currentPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (_currentPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, _currentPlaylistId);
		// broadcast the Intent
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// broadcast the Intent
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before onHandleIntent runs;
		// onCreate ensures that.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		PlaylistStatus aStatus = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel outranks a loaded playlist. The cancel may come from the flag set
					// in onStartCommand or from the loader's own state.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						aStatus = PlaylistStatus.CANCELLED_LOADING;
						setStatus(aStatus);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Normal broadcast action
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is assigned before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							// broadcast the Intent
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// A null playlist without a cancel means the file was stale, missing,
						// unreadable, or failed inside the loader. EXTRA_STATUS tells the receiver
						// which one.
						Intent broadcast = new Intent();
						broadcast
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						// broadcast the Intent
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Error broadcast action
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works from the current playlist, so with none loaded it fails with
				// ERROR_EXPANDING and no id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					Playlist playlist = null;
					int filesOfTrackTypesResId = 0;
					int titleStringsResId = 0;
					int descriptionStringsResId = 0;
					int trackTypesResId = 0;
					boolean saveAfterExpanding = false;

					filesOfTrackTypesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titleStringsResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionStringsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the save flag can still be read.
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before building ends the request here, without reading
					// any resources.
					if (cancelled) {
						aStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(aStatus);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist == null) {
						playlist = null;
					} else {

						Resources res = getResources();
						if (res != null) {

							playlist = null;
							expander = new Playlist.PlaylistBuilder(
									oldPlaylist.id,
									oldPlaylist.title);
							if (expander != null) {
								// Each array comes from a resource id given in the intent; all
								// four go to addTracks together.
								String[] files = res.getStringArray(filesOfTrackTypesResId);
								String[] titles = res.getStringArray(titleStringsResId);
								String[] descriptions = res.getStringArray(descriptionStringsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								// carry the old playlist's properties over to the expanded one
								builder.description = oldPlaylist.description;
								builder.imageUrl = oldPlaylist.imageUrl;
								builder.author = oldPlaylist.author;
								builder.link = oldPlaylist.link;
								// The seed's folder and owner screens stay with the expanded list.
								builder.folder = oldPlaylist.folder;
								builder.activityClassName = oldPlaylist.activityClassName;
								builder.activityName = oldPlaylist.activityName;
								playlist = builder
										.addTracks(files,
												titles,
												descriptions,
												trackTypes)
										.build();
							}
						}
					}
					// The builder's cancel state is checked after building, so a cancel during
					// addTracks discards the result.
					if (expander != null && expander.isCancelled()) {
						aStatus = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(aStatus);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						// Normal broadcast action
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the old playlist before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(oldPlaylist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							// broadcast the Intent
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the expanded broadcast, and it moves the status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}

					} else {
						aStatus = PlaylistStatus.ERROR_EXPANDING;
						setStatus(aStatus);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					aStatus = PlaylistStatus.ERROR_EXPANDING;
					setStatus(aStatus);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. With none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles intents in order, so a cancel queued behind running work would
		// come too late. Checking it here flags the loader and builder at once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued through super, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone, so the file being written is not cut off; a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The builder is cancelled only while it is pending or running.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
