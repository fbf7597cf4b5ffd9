/*
 * Runs playlist load, save and expand requests one at a time on the worker thread of an
 * IntentService and reports each outcome to the app through local broadcasts. The worker persists
 * its progress as a status name in shared preferences, so the static isLoading, isExpanding and
 * isSaving checks can read it from other components. Loading and expanding publish their result
 * through the static currentPlaylist, which SAVE and EXPAND later read. A CANCEL intent is
 * intercepted in onStartCommand on the main thread, so it can flag a running job before the worker
 * reaches it in the queue.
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

public class Podcast_1602979408_b7d26b4cce_PlaylistManager extends IntentService
{
  private static final String ACTION_LOAD   = "com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE   = "com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.action.CANCEL";

  private static final String EXTRA_FILENAME = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE  = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_FILES_RES_ID          = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID         = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Every broadcast action begins with the value returned by getPrefix(), followed by
   * "broadcast.".
   */
  private static final String BROADCAST_ACTION_PREFIX  = "com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.broadcast.";

  private static final String BROADCAST_PLAYLIST_LOADED      = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED       = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED    = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR                = BROADCAST_ACTION_PREFIX + "ERROR";

  private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS      = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS";

  private static final String PREFS_NAME = "com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager";
  private static final String PREFS_KEY_STATUS = "STATUS";

  private LocalBroadcastManager broadcastManager;

  /**
   * Static so the playlist outlives each service instance; it is written only when a loaded or
   * expanded result is broadcast.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because the worker thread writes these fields while onStartCommand and onDestroy read
   * or change them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted however
   * old its timestamp is.
   */
  static Intent buildLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1602979408_b7d26b4cce_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return intent;
  }

  public static String getPrefix()
  {
    return "com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist)
  {
    Podcast_1602979408_b7d26b4cce_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Returns UNKNOWN when the key has never been written, for example before any request has run.
   */
  private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    // An expansion counts as loading here and as saving in isSaving, because it can end with a
    // save.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * commit() writes synchronously, so a status read through readStatus right after this call
   * already sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus(PREFS_KEY_STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString(key, status.name());
        edit.commit();
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {
        // The time is captured before the load, so age is measured from the start of the request
        // rather than its end.
        final long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // On cancel or failure nothing is set here, so the status stays at whatever the caller
        // last set, which is LOADING for a load request.
        if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed()))
        {
          long age = now - playlistLoader.timestamp;
          // A negative age (timestamp later than now) also counts as stale. Example: maxAge
          // 86400000 and a timestamp two days old give an age of 172800000, so the result is STALE
          // and null is returned.
          if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told before the caller broadcasts the load.
            AudioService.onPlaylistLoaded(playlist);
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

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or an empty or null filename skips straight to the error path below.
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null)
        return;
      try
      {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        // Returning here is what keeps the error status and error broadcast below for failures
        // only.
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


  public Podcast_1602979408_b7d26b4cce_PlaylistManager()
  {
    super(Podcast_1602979408_b7d26b4cce_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    if (status != PlaylistStatus.SAVING) // do not cancel while saving
      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    // The expander is cancelled whatever the status, unlike the loader above.
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
      playlistExpander.cancel();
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
        // A missing max-age extra defaults to 24 hours in milliseconds; the intent from
        // buildLoadIntent always supplies 0 instead.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
        Playlist playlist = null;

        if (filename != null && !"".equals(filename))
        {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after the load returns, from the service flag set by
          // onStartCommand or the loader's own state, and takes priority over any playlist that
          // was read.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            // A null playlist here means stale, not found or a load error; the not-loaded
            // broadcast carries the status name so receivers can tell which.
            if (playlist == null)
              broadcastNotLoaded(filename);
            else
              broadcastLoaded(filename, playlist);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = currentPlaylist;

        if (playlist != null)
        {
          // Kept so error broadcasts still name the source playlist.
          String oldPlaylistId = playlist.id;

          // The four arrays are read by index together in addTracks, so the caller should pass
          // resources of matching length.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, Resources.ID_NULL);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, Resources.ID_NULL);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, Resources.ID_NULL);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, Resources.ID_NULL);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, but savePlaylist then rejects it and reports
          // ERROR_SAVING.
          boolean saving = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;

          // A CANCEL handled earlier on the main thread stops the expansion before any resources
          // are read.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else
            if (playlist != null)
            {
              Resources res = getResources();
              if (res != null)
              {
                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (playlistExpander != null)
                {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);

                  playlistExpander.author = playlist.author;
                  playlistExpander.imageUrl = playlist.imageUrl;
                  playlistExpander.description = playlist.description;
                  playlistExpander.link = playlist.link;
                  // The seed's folder and owner screens stay with the expanded list.
                  playlistExpander.folder = playlist.folder;
                  playlistExpander.activityClassName = playlist.activityClassName;
                  playlistExpander.activityName = playlist.activityName;

                  expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          // A cancel can arrive while addTracks is running, so this is checked even when a
          // playlist was built.
          if ((playlistExpander != null && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
          else
            if (expandedPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(playlist);
              // Broadcasting before the save makes the expanded list the current playlist first;
              // the status then moves on to SAVING and SAVED or ERROR_SAVING.
              broadcastExpanded(expandedPlaylist);
              if (saving)
              {
                savePlaylist(expandedPlaylist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, oldPlaylistId);
            }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again itself; the list saved is whatever the last load or
        // expand left as current.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a job already running on the
    // worker sees the cancellation through the volatile fields.
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (playlistLoader != null)
        {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null)
        {
          playlistExpander.cancel();
        }

        // The CANCEL intent is still passed to super below and queued, where onHandleIntent
        // ignores it.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastLoaded(String filename, Playlist playlist)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The current playlist is set before sending, so receivers that call getCurrentPlaylist see
      // the new list.
      setCurrentPlaylist(playlist);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastNotLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
    // ERROR_LOADING.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastExpanded(Playlist playlist)
  {
    if (playlist != null)
    {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(playlist);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Either argument may be null; the matching extra is then left out, while the status name is
   * always included.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }
}
