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
public class Podcast_1602979233_5cd7d787c2_PlaylistManager extends IntentService
{

	/**
	 * Volatile because the handler thread writes it while onDestroy reads it on the main thread.
	 * setStatus also persists it, so the static is* checks can read it without an instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// loader and expander are kept so that
	// playlist loading/expanding can be cancelled
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent on the main thread and read on the handler thread. Nothing in this
	 * class ever sets it back to false.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Podcast_1602979233_5cd7d787c2_PlaylistManager()
	{
		super("Podcast_1602979233_5cd7d787c2_PlaylistManager");
	}
	/**
	 * Intent action to load the playlist
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.action.LOAD";
	/**
	 * Intent action to expand the loaded list
	 */
	private static final String ACTION_EXPAND_PLAYLIST = "com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.action.EXPAND";
	/**
	 * Intent action to save the current list
	 */
	private static final String ACTION_SAVE_PLAYLIST = "com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.action.SAVE";
	/**
	 * Intent action to cancel a load
	 * or expand operation
	 */
	private static final String ACTION_CANCEL = "com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast intent action indicating that the
	 * playlist has loaded
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast intent action indicating that the
	 * playlist could not be loaded
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast intent action indicating that the
	 * playlist has expanded
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast intent action indicating that the
	 * playlist has saved
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast intent action indicating an error occurred during
	 * load/expand/save operation. For more details see extra
	 * EXTRA_STATUS.
	 */
	private static final String BROADCAST_ERROR = "com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra key indicating the filename to use in
	 * load/save operations
	 */
	private static final String EXTRA_FILENAME = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME";
	/**
	 * Extra key indicating the ID of the playlist in
	 * load/expand operations
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra key indicating the resource id of the files array in the EXPAND
	 * action intent
	 */
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra key indicating the resource id of the titles array in the EXPAND
	 * action intent
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra key indicating the resource id of the descriptions array in
	 * the EXPAND action intent
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra key indicating the resource id of the track types array in the
	 * EXPAND action intent
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra key indicating the status of a load, expand or save operation
	 */
	private static final String EXTRA_STATUS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS";
	/**
	 * Extra key indicating the maximum age in milliseconds of a saved
	 * playlist before it is considered stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Extra key indicating whether the playlist should be saved after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Builds a LOAD intent with max age 0, which turns off the staleness check. A LOAD intent
	 * without this extra gets the 86400000 ms (24 h) default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null,
				context,
				Podcast_1602979233_5cd7d787c2_PlaylistManager.class);
		loadIntent.putExtra(Podcast_1602979233_5cd7d787c2_PlaylistManager.EXTRA_FILENAME, filename);
		// a max age of zero disables the staleness check
		loadIntent.putExtra(Podcast_1602979233_5cd7d787c2_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);
		return loadIntent;
	}

	/**
	 * Attempts to load the playlist stored under the given filename.
	 * If maxAge is positive and the loaded copy is older than maxAge
	 * (or dated in the future), the playlist is considered stale and
	 * is not returned.
	 * <p/>
	 * Note that this method executes on the calling thread.
	 *
	 * @param playlistFilename specifies the filename of the playlist
	 * @return null if unable to find or load the playlist, if it is stale,
	 * or if loading was interrupted
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge)
	{
		// Kept in the field so onStartCommand and onDestroy can cancel a load that is still
		// running.
		Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();
		Playlist retVal = null;
		if (loader != null)
		{
			try
			{
				// The current time is taken before loading, so age runs from the start of the
				// load. For example, with maxAge 86400000 and savedAt 90000000 ms earlier, age is
				// 90000000, which is more than maxAge, so the status is STALE.
				long lastModified = System.currentTimeMillis();
				loader.load(Podcast_1602979233_5cd7d787c2_PlaylistManager.this, playlistFilename);
				
				// On cancel or abort nothing is returned and the status is left as the caller set
				// it.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = lastModified - loader.timestamp;
					// A negative age means a savedAt in the future, which is also treated as
					// stale.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						retVal = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified before the caller stores and broadcasts the
						// playlist.
						AudioService.onPlaylistLoaded(retVal);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}

	public static String getActionPrefix()
	{
		return "com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist_)
	{
		currentPlaylist = currentPlaylist_;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Only a successful save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null &&
				filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy sees this saver rather
			// than the earlier loader.
			Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(Podcast_1602979233_5cd7d787c2_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change is also committed to preferences, so readStatus in other components sees
	 * it.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String playlistFileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcaster.sendBroadcast
				(intent);
	}

	/**
	 * PREFS_NAME and the "STATUS" key must match the ones used in readStatus.
	 */
	private void persistStatus(String key, PlaylistStatus value)
	{
		final String PREFS_NAME = "com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager";
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// The enum name is stored and turned back with valueOf. Renaming a constant makes
				// valueOf throw IllegalArgumentException on a value stored under the old name.
				editor.putString(key,
						value.name());
				// Commit the edits!
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened. The filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String playlistFileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null)
		{
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts here, since an expand can end in savePlaylist when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the last persisted status, so the result can outlive the service instance. Returns
	 * UNKNOWN if no status was ever written.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final String PREFS_NAME = "com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager";
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				retVal = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retVal;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method depends on this being set, so none of them may run before
		// onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{

		// A loader that is busy saving is left to finish. Only loads that are still loading or
		// waiting are cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending()
						|| loader.isRunning())
				{
					// if still busy
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				// if still expanding
				expander.cancel();
			}
		}
		// Called last, after any running work has been told to cancel.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000, a day.
				final long maxAge = intent.getLongExtra(Podcast_1602979233_5cd7d787c2_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist
							(filename,
									maxAge);
					// Any of the three cancel signals, which may be set from the main thread
					// during the load, turns the result into CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist get the new list.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left behind: STALE,
							// NOT_FOUND, ERROR_LOADING, or still LOADING if the load was aborted.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Read once from the static field, so the whole expand works on one list even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// All four resource ids default to 0. The caller must supply real ids, because
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					final int playlistFilesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving can be requested with a null
					// name. savePlaylist then reports ERROR_SAVING.
					boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra
							(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field so CANCEL and onDestroy can reach it while
							// expand runs.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null)
							{
								// The arrays go to expand in the order of the FILES, TITLES,
								// DESCRIPTIONS and TRACK_TYPES extras.
								final String[] fileNames = resources.getStringArray(playlistFilesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								// The seed's folder and owner screens stay with the expanded list.
								expander.folder = playlist.folder;
								expander.activityClassName = playlist.activityClassName;
								expander.activityName = playlist.activityName;
								expandedPlaylist = expander.addTracks(fileNames,
										titles,
										descriptions,
										trackTypes)
										.build();
							}
						}
					}

					// Cancellation is checked before the result is used, because expand can be
					// cancelled from the main thread while it runs.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers read the expanded list.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast
								(broadcastIntent);
						// The save runs after the EXPANDED broadcast, so a SAVED broadcast or
						// error broadcast always comes second.
						if (saveExpanded)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// CANCEL is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread, which lets CANCEL take effect at once instead of waiting
	 * behind queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// handled here rather than in onHandleIntent so that
				// on-going tasks are cancelled without waiting in the queue
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
