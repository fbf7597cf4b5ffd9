/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. It records its status both in a field and in a private
 * SharedPreferences file, so the static helpers can query it from any ContextWrapper. Loading
 * reads a file through Playlist.PlaylistLoader and rejects it as stale when a positive max age is
 * exceeded. Expanding builds a new playlist from four resource string arrays, seeded from the
 * static current playlist, and can then save it. A successful load or expansion replaces the
 * static currentPlaylist, and ACTION_SAVE writes it to a file.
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

public class Podcast_1603635222_f7f903b095_PlaylistManager
extends IntentService
{
	/**
	 * Action and broadcast names use this prefix, while extras use the shorter EXTRA_PREFIX, so
	 * senders must use these constants rather than rebuilding the strings.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlerel.dev33120.app971323.PlaylistManager.";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID= EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/** The max acceptable age in milliseconds of the cached playlist file */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int; it is also the default max age when
	 * an ACTION_LOAD intent carries no max-age extra.
	 */
	private static final int MILISECS_IN_DAY = 1000 * 60 * 60 * 24;

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; expansion reads it as its seed.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read their EXTRA_STATUS
	 * value from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/** Supports stopping the loading process */
	private volatile Playlist.PlaylistLoader loader;
	/** Supports stopping the expansion process */
	private volatile Playlist.PlaylistBuilder expander;
	/** Indicates whether cancellation has been requested */
	private volatile boolean cancelled;

	public Podcast_1603635222_f7f903b095_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Podcast_1603635222_f7f903b095_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1603635222_f7f903b095_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0L times a day is 0, and loadPlaylist only checks age when maxAgeMillis > 0, so intents
		// built here accept a cached file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L * MILISECS_IN_DAY);
		return intent;
	}

	/**
	 * Parse a playlist from the given filename.
	 * This method will block until the entire playlist has been parsed!
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark this loader cancelled from
		// another thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so elapsed measures the file's age at the
				// start of the call. For example, with maxAgeMillis 86,400,000 and a timestamp
				// 90,000,000 ms earlier, elapsed exceeds the limit, status becomes STALE and null
				// is returned.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancellation or failure no status is set here, so the caller still sees the
				// LOADING status it set.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long elapsed = now - loader.timestamp;
					if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			// File not found -> set status
			catch (final FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass; otherwise the code would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			// Loading error -> set status
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast carrying the given filename.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced with one that wraps the playlist. onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here is what keeps a successful save from falling through to the
					// error path below.
					return;
				}
				catch (final IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status)
	{
		// The field and the preference are both updated. commit() writes synchronously, so
		// getStatus in another component sees the new value once this returns.
		this.status = status;
		persistStatus(PREF_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void persistStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The enum name is stored so getStatus can turn it back with valueOf.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String transientPlaylistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name lets receivers tell which operation failed, such as
		// CANCELLED_LOADING or ERROR_SAVING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (transientPlaylistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, transientPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static boolean isExpanding(final ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isLoading(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper);
		// EXPANDING counts as loading here and also as saving in isSaving, since an expansion may
		// end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static PlaylistStatus getStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This reads the shared preference rather than the instance field, so it works without a
		// reference to the running service; with no stored key the result is UNKNOWN.
		final SharedPreferences prefs = wrapper.getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast uses this manager, so it must exist before onHandleIntent runs;
		// IntentService calls onCreate first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Indicate that loading has been cancelled - if not being saved
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			// A running save is not marked cancelled, so shutting down does not flag the loader
			// while a file is being written.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel a running expansion
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Load playlist
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; intents from createLoadIntent pass 0,
				// which turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILISECS_IN_DAY);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Cancelled right before finishing?
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// Success
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so a
							// receiver calling getCurrentPlaylist gets the loaded one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					// Failure
					else
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING after a failed or cancelled load.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				// Internal error (invalid parameters)
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// Expand track types playlist
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				String transientPlaylistId = null;
				if (currentPlaylist != null)
				{
					transientPlaylistId = currentPlaylist.id;
					// Missing resource ids default to 0 and are passed unchanged to getStringArray
					// below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off. A missing (null) filename passes this
					// test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Cancelled before starting?
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					// Expand
					else if (currentPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// The builder reuses the seed's id and title, so the expanded list
							// keeps the same playlist id that was stored as transientPlaylistId.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.link = currentPlaylist.link;
								// The seed's folder and owner screens stay with the expanded list.
								expander.folder = currentPlaylist.folder;
								expander.activityClassName = currentPlaylist.activityClassName;
								expander.activityName = currentPlaylist.activityName;
								// The four arrays are passed in files, titles, descriptions, track
								// types order, matching the resource ids read above.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancelled?
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, transientPlaylistId);
					}
					// Success?
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// currentPlaylist is still the seed at this point, because it is replaced
						// only inside the block below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (expandedPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Save playlist if requested
						if (saveAfterExpanding)
						{
							// savePlaylist sets its own status, so after a requested save the
							// final status is SAVED or ERROR_SAVING rather than EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					// Failure
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, transientPlaylistId);
					}
				}
				// Internal error - current playlist is null
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Save the current (already expanded) playlist
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever the static playlist holds, and savePlaylist reports an error
				// if it is null.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as each intent arrives, ahead of the worker queue, so a
		// cancel reaches the live loader and expander at once instead of waiting behind queued
		// work.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The flag is never reset, so any later load or expansion handled by this same
				// instance is also treated as cancelled.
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
		// The cancel intent is still queued by the superclass, but onHandleIntent does no work for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
