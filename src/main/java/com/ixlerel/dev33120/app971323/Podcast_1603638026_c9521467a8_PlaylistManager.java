/*
 * Runs playlist jobs on a background worker: it loads a playlist from a named file, expands the
 * loaded playlist with tracks from string-array resources, and saves it back to a file. Each
 * request is an Intent whose action picks the job. Results go out as local broadcasts that carry
 * the filename, the playlist id or the status name. The current playlist lives in a static field:
 * load and expand fill it, and expand and save read it, so later requests and other code in the
 * process share it. Each status change is also written to private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks work without a service instance.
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
import java.util.concurrent.TimeUnit;

public class Podcast_1603638026_c9521467a8_PlaylistManager extends IntentService {

  /**
   * Preferences file that holds the last status under the key STATUS. persistStatus writes it and
   * readStatus reads it.
   */
  private static final String PREFS_NAME = "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager";

  private static final String ACTION_LOAD = "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.broadcast.ERROR";

  /**
   * Extra keys shared by requests and broadcasts. Unlike the action and broadcast names, they do
   * not start with getActionPrefix().
   */
  private static final String EXTRA_STATUS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILENAME = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread and
   * write cancellation into them, while the job in onHandleIntent reads them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile  Playlist.PlaylistBuilder builder;
  private LocalBroadcastManager broadcastManager;

  /**
   * Process-wide current playlist, not tied to one service instance. It is set only after a
   * successful load or expand, and expand and save read it.
   */
  private static Playlist loadedPlaylist;

  public Podcast_1603638026_c9521467a8_PlaylistManager() {
    super("Podcast_1603638026_c9521467a8_PlaylistManager");
  }


  /**
   * Shared start of every ACTION_ and BROADCAST_ name, so receivers can match on it.
   */
  public static String getActionPrefix() {
    return "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.";
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file that is read without
   * error is accepted however old it is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent i = new Intent(
            ACTION_LOAD, null, context, Podcast_1603638026_c9521467a8_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return i;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist loadedPlaylist) {
    Podcast_1603638026_c9521467a8_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  /**
   * These checks read the stored status, not the field, so they work from any Context while the
   * service is not running. With nothing stored they see UNKNOWN and return false.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
    // save.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }



  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // change playlist loader's state to CANCELLED
    if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // bail out from playlist builder's process
    if (builder != null && (builder.isPending() || builder.isRunning())) {
      builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      // The status is set before any work, so isLoading reports true while the file is read.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMillisecs = intent.getLongExtra(
              EXTRA_MAX_AGE_MILLISECS,
              TimeUnit.HOURS.toMillis(24));
      Playlist playlist = null;
      if (filename != null && !"".equals(filename)) {
        playlist = loadPlaylist(filename, maxAgeMillisecs);
        // A result is reported only if no CANCEL arrived and neither the loader nor the builder
        // was cancelled. Otherwise the job ends as CANCELLED_LOADING.
        if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (builder == null || !builder.isCancelled())) {
          // A null playlist covers stale, not-found, failed and I/O-error loads. EXTRA_STATUS
          // carries whatever loadPlaylist left, for example STALE, or LOADING when the loader
          // failed without an exception.
          if (playlist == null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before the broadcast so receivers can fetch it with
            // getLoadedPlaylist. The status stays FRESH, as loadPlaylist set it.
            Podcast_1603638026_c9521467a8_PlaylistManager.setLoadedPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      } else {
        // A null or empty filename skips loading altogether.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      // Expanding works on the playlist that the last load or expand left in the static field.
      // With none, the request ends as ERROR_EXPANDING and no playlist id is sent.
      Playlist oldPlaylist = Podcast_1603638026_c9521467a8_PlaylistManager.getLoadedPlaylist();
      String playlistId = null;
      if (oldPlaylist != null) {
        playlistId = oldPlaylist.id;
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfter = false;
        // The flag is read whenever filename is not the empty string, so a null filename still
        // reads it. savePlaylist then rejects the null name as ERROR_SAVING.
        if (!"".equals(filename)) {
          saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }

        // Catches a CANCEL that arrived before the build starts.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylist.id);
          return;
        } else if (oldPlaylist != null) {
          final Resources res = getResources();
          if (res != null) {
            builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
            if (builder != null) {
              final String[] files = res.getStringArray(filesResId);
              final String[] titles = res.getStringArray(titlesResId);
              final String[] descriptions = res.getStringArray(descriptionsResId);
              final String[] trackTypes = res.getStringArray(trackTypesResId);
              // copy the old playlist's parameters into the new version of the playlist
              builder.shuffleMode = oldPlaylist.shuffleMode;
              builder.description = oldPlaylist.description;
              builder.repeatMode = oldPlaylist.repeatMode;
              builder.currentIndex = oldPlaylist.getCurrentIndex();
              // The seed's folder and owner screens stay with the expanded list.
              builder.folder = oldPlaylist.folder;
              builder.activityClassName = oldPlaylist.activityClassName;
              builder.activityName = oldPlaylist.activityName;
              // add tracks and rebuild the playlist
              playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A builder cancel takes precedence over the result, so a cancelled expand never replaces
        // the static playlist.
        if (builder != null && builder.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          setStatus(PlaylistStatus.EXPANDED);
          // inform the audio service that the playlist has been expanded
          AudioService.onPlaylistExpanded(oldPlaylist);
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast_1603638026_c9521467a8_PlaylistManager.setLoadedPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }

          // A follow-up save moves the status from EXPANDED through SAVING to SAVED or
          // ERROR_SAVING, and sends its own broadcast.
          if (saveAfter) {
            savePlaylist(playlist, filename);
          }
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves the current static playlist. If none is loaded, savePlaylist reports ERROR_SAVING.
      Playlist playlist = Podcast_1603638026_c9521467a8_PlaylistManager.getLoadedPlaylist();
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      // CANCEL is handled here because onStartCommand runs on the main thread straight away, while
      // onHandleIntent would only see it after the running job finishes.
      if (ACTION_CANCEL.equals(action)) {
        // The flag stays true for the rest of this service instance, since nothing here resets it.
        cancelled = true;
        // change playlist loader's state to CANCELLED
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // bail out from playlist builder's process
        if (builder != null) {
          builder.cancel();
        }
        // Stopping leads to onDestroy, which repeats the cancel for any loader or builder still
        // active.
        stopSelf();
      }
    }
    // The intent is still queued, and it reaches onHandleIntent, where CANCEL does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    // The loader is kept in a field rather than a local so onStartCommand and onDestroy can cancel
    // it from the main thread.
    playlistFile = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (playlistFile != null) {
      try {
        // The time is taken before loading, so a slow load does not add to the measured age.
        long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          // Example: with a max age of 86,400,000 ms and a file written 90,000,000 ms earlier, the
          // age exceeds the limit, so the status becomes STALE and no playlist is returned. A
          // negative age, meaning a timestamp later than now, is stale too, and a max age of 0 or
          // less accepts any age.
          long age = now - playlistFile.timestamp;
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistFile.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Only a fresh load is handed to the audio service.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Only a full success returns early. Every other path, whether a null playlist, a null or empty
   * filename, or an IOException, falls through to ERROR_SAVING and an error broadcast with the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    if (playlist != null && filename != null && !"".equals(filename)) {
      // save expanded playlist to cache
      setStatus(PlaylistStatus.SAVING);
      // Because the status is SAVING, onDestroy leaves this loader alone, though a CANCEL in
      // onStartCommand still flags it.
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          // send a message that playlist has been saved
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

  /**
   * Both copies change together: the field feeds EXTRA_STATUS in broadcasts, and the stored value
   * feeds the static status checks.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell failure kinds apart by this status name, such as CANCELLED_EXPANDING or
    // ERROR_SAVING.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  private void persistStatus(String key, PlaylistStatus status) {
    Context context = this;
    SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor spe = sp.edit();
      if (spe != null) {
        spe.putString(key, status.name());
        // commit writes synchronously, so the stored status is current before any following
        // broadcast goes out.
        spe.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status was stored. Stored values come from name(), so valueOf maps
   * them back to the same constant.
   */
  private static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains("STATUS")) {
        status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
}
