/*
 * Runs playlist work on an IntentService worker thread. It loads a saved playlist from a file,
 * expands the current playlist with tracks taken from string-array resources, and saves the
 * current playlist to a file. Each step sets a status that is kept in a field and also written to
 * shared preferences, so the static status queries can read it from other components. Results go
 * out as local broadcasts carrying the filename, the playlist id or the status name. Cancel
 * requests are acted on in onStartCommand on the main thread, while an earlier request may still
 * be running on the worker thread.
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

public class Podcast_1602979743_c47cd7f38d_PlaylistManager extends IntentService
{
  private static final String ACTION_BASE = "com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d.PlaylistManager.";
  private static final String ACTION_BROADCAST_BASE = ACTION_BASE + "broadcast.";
  private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
  private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
  private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
  private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
  private static final String EXTRA_BASE = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
  private static final String KEY_STATUS = "STATUS";
  // Default maximum age of a saved playlist (one day)
  private static final long MAX_AGE_MILLISECS = 86400000L;
  private static final String PREFS_NAME = "com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d.PlaylistManager";
  /**
   * Shared by every instance of this service in the process. Load and expand set it; expand uses
   * it as the seed and save writes it out.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand writes it on the main thread and onHandleIntent reads it on
   * the worker thread. Nothing in this class clears it, so it stays true for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager mBroadcastManager;
  /**
   * Kept in fields rather than locals so that onStartCommand and onDestroy can cancel whatever the
   * worker thread is running.
   */
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  private volatile Playlist.PlaylistLoader playlistStore;
  /**
   * Starts as UNKNOWN. The error and not-loaded broadcasts report this field, so code must set it
   * before sending them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Podcast_1602979743_c47cd7f38d_PlaylistManager()
  {
    super("Podcast_1602979743_c47cd7f38d_PlaylistManager");
  }

  /**
   * Builds an explicit intent that targets this service with the load action. Because the age
   * passed is zero, a playlist loaded this way is never rejected as stale, whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1602979743_c47cd7f38d_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 disables the staleness check
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the loader was cancelled or failed, or when the playlist is stale, missing
   * or unreadable. In those cases it sets STALE, NOT_FOUND or ERROR_LOADING. A cancel or failure
   * reported by the loader leaves the status at LOADING, as set by the caller.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    this.playlistStore = new Playlist.PlaylistLoader();

    if (this.playlistStore != null)
    {
      try
      {
        // The time is read before loading, so the time the load takes does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.playlistStore.load(this, filename);
        if ((this.playlistStore.isCancelled()) || (this.playlistStore.hasFailed()))
        {
          playlist = null;
        }
        else
        {
          long age = now - this.playlistStore.timestamp;
          // With maxAge 86400000 and a timestamp 3600000 ms old, age is 3600000 and the playlist
          // is accepted. A timestamp in the future gives a negative age and is treated as stale.
          if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
          {
            Playlist loaded = this.playlistStore.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before the caller checks for
            // cancellation. It can therefore hear of a playlist that is then reported as
            // cancelled.
            AudioService.onPlaylistLoaded(loaded);
            playlist = loaded;
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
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
    return playlist;
  }

  public static String getActionPrefix()
  {
    return ACTION_BASE;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These queries read the persisted status, not the field. They work from any component and keep
   * returning the last value written, even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    // EXPANDING counts as loading here and as saving in isSaving, because an expand may end with a
    // save.
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when the key is absent. A stored string that is not a constant name makes
   * valueOf throw IllegalArgumentException.
   */
  private static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus current = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, 0);
    if ((prefs != null) && (prefs.contains(KEY_STATUS)))
      current = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    return current;
  }

  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING. So does an
   * IOException during the save. Either way, an error is broadcast with the filename, which may be
   * null. Only a save that completes sets SAVED and sends the saved broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistLoader(playlist);
      if (this.playlistStore == null)
        return;
      try
      {
        this.playlistStore.save(this, filename);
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

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  // The status is also persisted so that other components can query it
  private void setStatus(PlaylistStatus newStatus)
  {
    // The field is updated first, so a broadcast sent straight afterwards reports the new status.
    this.status = newStatus;
    persistStatus(KEY_STATUS, newStatus);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, filename);
    this.mBroadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously on the worker thread. The stored value is therefore in place
   * before the broadcast that follows, so a receiver that queries the status sees the new state.
   */
  private void persistStatus(String key, PlaylistStatus newStatus)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The filename and id are each added only when non-null, so receivers must allow for either
   * extra being absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.mBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast manager is created here, so every broadcast stays inside the app process. It
    // is ready before any intent is handled.
    this.mBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is not cancelled while the status is SAVING. A pending or running builder is
    // always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isPending()) || (this.playlistStore.isRunning())))
      this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistBuilder != null) && ((this.playlistBuilder.isPending()) || (this.playlistBuilder.isRunning())))
      this.playlistBuilder.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the intent has no age extra. createLoadIntent
        // always supplies one.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // A cancel from any of the three sources gives CANCELLED_LOADING, even when a playlist
          // was loaded. In that case currentPlaylist is not replaced.
          if ((!this.cancelled) && ((this.playlistStore == null) || (!this.playlistStore.isCancelled())) && ((this.playlistBuilder == null) || (!this.playlistBuilder.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.mBroadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // The status carried here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
            // the loader failed or was cancelled without throwing.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            this.mBroadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // This is reached only when the filename extra is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          boolean saveAfterExpanding = false;
          // All four ids must name string-array resources. The default of 0 names none, and
          // getStringArray then throws Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, because "".equals(null) is false. Saving can then be
          // requested and will end in ERROR_SAVING inside savePlaylist.
          if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
            saveAfterExpanding = true;
          Playlist expanded = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder is seeded with the source's id and title. The remaining metadata is
              // copied over before the tracks are added.
              this.playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.title);
              if (this.playlistBuilder != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.playlistBuilder;
                builder.title = source.title;
                builder.author = source.author;
                builder.description = source.description;
                builder.imageUrl = source.imageUrl;
                // The seed's folder and owner screens stay with the expanded list.
                builder.folder = source.folder;
                builder.activityClassName = source.activityClassName;
                builder.activityName = source.activityName;
                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel that arrives while the playlist is being built wins, even if build returned a
          // playlist. That result is then discarded.
          if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the seed playlist, not the expanded one. It is called before
            // currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(source);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              this.mBroadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // The status goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING. The
              // expanded broadcast has already been sent by this point.
              savePlaylist(expanded, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again. A null current playlist or a missing filename ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs before the intent is queued, so it can reach a load or expand that is running now.
    // stopSelf leads to onDestroy. The cancel intent is still passed on to the queue, where
    // onHandleIntent ignores it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStore != null)
        this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistBuilder != null)
        this.playlistBuilder.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
