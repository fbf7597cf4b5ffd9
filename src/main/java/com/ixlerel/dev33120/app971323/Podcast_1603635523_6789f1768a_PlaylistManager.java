/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome
 * through local broadcasts, and keeps the static currentPlaylist as the shared result. A load
 * reads a file through Playlist.PlaylistLoader and rejects it if too old; an expand builds a new
 * playlist from currentPlaylist's metadata plus track arrays taken from resources, and can then
 * save it. Every status change is mirrored into shared preferences, so the static isLoading,
 * isSaving and isExpanding helpers can read it without a service instance. Cancel intents are
 * handled in onStartCommand on the main thread, which flags the running loader or builder while
 * onHandleIntent is still busy.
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

public class Podcast_1603635523_6789f1768a_PlaylistManager extends IntentService
{
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread; volatile makes the write visible across them.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy reach the running job
	 * through this field to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Holds the builder of the latest expand so that a cancel can reach it while it is adding
	 * tracks.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;


	/**
	 * The broadcast manager
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The current status
	 */
	private volatile PlaylistStatus status;

	/**
	 * Reference to the current playlist
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Creates the service
	 */
	public Podcast_1603635523_6789f1768a_PlaylistManager()
	{
		// The name labels the worker thread that runs onHandleIntent.
		super("Podcast_1603635523_6789f1768a_PlaylistManager");

		// Only the field is set here; nothing is written to preferences until the first setStatus
		// call.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates a new load intent without a maximum file age
	 */
	static Intent createLoadIntent(Context packageContext, String filename)
	{
		Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.action.LOAD", null, packageContext, Podcast_1603635523_6789f1768a_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist; without this extra,
		// onHandleIntent would fall back to its one-day default.
		intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the filesystem
	 * @param maxAgeMillisecs The maximum file age (in milliseconds) allowed, 0 or less for no limit
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Returns null on every failure path, with the reason left in status for onHandleIntent to
		// broadcast.
		Playlist resultPlaylist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before the load, so time spent reading does not add to the
				// file's age.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);
				// Returns without setting a status, so status stays LOADING; onHandleIntent then
				// reports either a cancellation or PLAYLIST_NOT_LOADED with that status.
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					return resultPlaylist;
				}

				// Example: a file written 10 hours ago has an age of 36000000 ms, which passes a
				// limit of 86400000 ms; a timestamp later than now gives a negative age and is
				// treated as stale.
				long fileAge = now - playlistFile.timestamp;


				if (maxAgeMillisecs > 0L)
				{
					if (fileAge < 0 || fileAge > maxAgeMillisecs)
					{
						setStatus(PlaylistStatus.STALE);
						return resultPlaylist;
					}
				}

				// The playlist is read only after the age check has passed.
				resultPlaylist = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);


				// AudioService is told before the PLAYLIST_LOADED broadcast that onHandleIntent
				// sends.
				AudioService.onPlaylistLoaded(resultPlaylist);


			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException must be caught before IOException, its superclass, to get
				// the NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return resultPlaylist;
	}

	/**
	 * Returns the prefix used for the actions and broadcasts
	 */
	public static String getActionPrefix()
	{
		return "com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.";
	}


	/**
	 * Returns the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}

	/**
	 * Sets the current playlist manually
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns whether a playlist is loading or expanding
	 */
	static boolean isLoading(ContextWrapper ctxWrapper)
	{
		// Reads the stored status rather than the field, so any component can ask without a
		// service instance.
		PlaylistStatus status = getStoredStatus(ctxWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether a playlist is saving or expanding
	 */
	static boolean isSaving(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStoredStatus(ctxWrapper);

		// EXPANDING counts as saving here as well as loading.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether a playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStoredStatus(ctxWrapper);

		return (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Returns the stored status
	 */
	private static PlaylistStatus getStoredStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager", MODE_PRIVATE);
		// With no stored key, UNKNOWN is returned.
		if (prefs != null && prefs.contains("STATUS"))
		{
			// Stored values come only from saveStatus, which writes an enum name, so valueOf can
			// map them back.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return (status);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The broadcast manager needs a context, so it is fetched here rather than in the
		// constructor.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled, so its write can finish; a builder is cancelled
		// whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistBuilder != null)
		{
			if (playlistBuilder.isPending() || playlistBuilder.isRunning())
			{
				playlistBuilder.cancel();
			}
		}


		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
			else if ("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME");

				// One day in milliseconds, used only when the extra is absent; createLoadIntent
				// always supplies 0.
				long defaultMilliSecs = 86400000L;
				long maxAgeMilliSecs = intent.getLongExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMilliSecs);


				// A null filename gives an error broadcast with no filename extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation wins over a loaded result: the playlist is discarded and
					// currentPlaylist stays as it was.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Create and populate the Intent.
							Intent localIntent = new Intent();
							localIntent.setAction("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast so receivers calling
							// getCurrentPlaylist see the new list.
							currentPlaylist = playlist;
							localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", filename);
							localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID", playlist.id);


							// Broadcast the Intent
							localBroadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						// Create and populate the Intent.
						Intent localIntent = new Intent();
						localIntent.setAction("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason, such as STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING after a loader failure with no exception.
						localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", filename);


						// Broadcast the Intent
						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			else if ("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;

				// Takes a snapshot, so later changes to currentPlaylist do not affect this expand.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null)
				{
					playlistId = sourcePlaylist.id;


					// All four resource ids must be supplied, as each is passed straight to
					// getStringArray.
					int filesResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


					Playlist newPlaylist = null;

					// A cancel that arrived before building starts ends the expand here, before
					// any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else
					{
						if (sourcePlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// Stored in the field, not a local, so onStartCommand and
								// onDestroy can cancel it mid-build.
								playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

								if (playlistBuilder != null)
								{
									String[] filenamesArray = resources.getStringArray(filesResId);
									String[] titlesArray = resources.getStringArray(titlesResId);
									String[] descriptionsArray = resources.getStringArray(descriptionsResId);
									String[] trackTypesArray = resources.getStringArray(trackTypesResId);


									// Copy metadata to the new playlist
									Playlist.PlaylistBuilder builder = playlistBuilder;
									builder.author = sourcePlaylist.author;
									builder.imageUrl = sourcePlaylist.imageUrl;
									builder.description = sourcePlaylist.description;
									builder.link = sourcePlaylist.link;
									// The seed's folder and owner screens stay with the expanded list.
									builder.folder = sourcePlaylist.folder;
									builder.activityClassName = sourcePlaylist.activityClassName;
									builder.activityName = sourcePlaylist.activityName;


									// The four arrays are passed together and are expected to line
									// up track by track.
									newPlaylist = builder.addTracks(filenamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}


					// Checked even when build returned a playlist, so a cancelled build is never
					// published.
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);


						// AudioService receives the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);


						if (newPlaylist != null)
						{
							// Create and populate the Intent.
							Intent localIntent = new Intent();
							localIntent.setAction("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as the current playlist.
							currentPlaylist = newPlaylist;
							localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);


							// Broadcast the Intent
							localBroadcastManager.sendBroadcast(localIntent);
						}

						if (saveAfterExpanding)
						{
							// Runs after the broadcast in the same worker call, so status moves
							// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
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
					// With no current playlist, playlistId is still null, so the error broadcast
					// carries no ids.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			}
			else if ("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}

		}

	}


	/**
	 * Saves a playlist
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename, or no playlist, gives ERROR_SAVING before any file is touched.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field while status is SAVING, which is the case where onDestroy leaves
			// it running.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// handle cancel actions
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
		// waits behind queued work; that is what lets a cancel reach a running job.
		if (intent != null)
		{
			if ("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;

				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}

				// Stopping leads to onDestroy, which also cancels a pending or running loader or
				// builder.
				stopSelf();
			}
		}

		// The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, where
		// it does nothing.
		return (super.onStartCommand(intent, flags, startId));
	}

	/**
	 * Sets the playlist manager status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Field and preferences are updated together, so the static helpers and the broadcasts
		// agree on the status.
		this.status = status;

		saveStatus("STATUS", status);
	}

	/**
	 * Broadcast an intent for an error
	 *
	 * @param filename The filename
	 * @param playlistId The playlist id
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Create and populate the Intent.
		Intent localIntent = new Intent();
		localIntent.setAction("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, so callers must call setStatus before broadcasting an error.
		localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}


		// Broadcast the Intent
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Broadcast an intent for the playlist saved
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		// Create and populate the Intent.
		Intent localIntent = new Intent();
		localIntent.setAction("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", filename);


		// Broadcast the Intent
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Writes a status to a string pref
	 *
	 * @param key           The key used for the shared preference entry
	 * @param value         The value to write
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());

				// commit writes synchronously, so a status read right after this call sees the new
				// value.
				editor.commit();
			}
		}
	}
}
