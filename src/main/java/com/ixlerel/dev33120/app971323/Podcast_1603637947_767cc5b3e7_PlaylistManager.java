/*
 * Loads, expands and saves playlists, handling one request at a time on the IntentService worker
 * thread and choosing the work by intent action. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static isLoading, isSaving and isExpanding checks can
 * read progress from any context without a reference to the service. Results go out as local
 * broadcasts whose actions start with getActionPrefix(). A loaded or expanded playlist is kept in
 * the static currentPlaylist, which the expand and save actions read next. A cancel intent is
 * handled in onStartCommand on the main thread before it is queued, so it can stop work already
 * under way.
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

public class Podcast_1603637947_767cc5b3e7_PlaylistManager
  extends IntentService
{
  private static final String ACTION_CANCEL = "com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.action.EXPAND";
  private static final String ACTION_LOAD = "com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.action.SAVE";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Shared by every instance and by callers through getCurrentPlaylist; LOAD and EXPAND replace it
   * before broadcasting, so receivers that call getCurrentPlaylist see the new list.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
   * while onHandleIntent uses them on the worker thread; cancelled is only ever set to true.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistBuilder pb;
  private volatile Playlist.PlaylistLoader plm;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Podcast_1603637947_767cc5b3e7_PlaylistManager()
  {
    super("Podcast_1603637947_767cc5b3e7_PlaylistManager");
  }
  
  /**
   * Sends broadcast.ERROR with the current status name; filename and playlistId are added only
   * when non-null, so receivers must treat both extras as optional.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * A maximum age of 0 makes loadPlaylist accept the cached playlist however old it is, whereas a
   * load intent without this extra falls back to one day (86400000 ms).
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1603637947_767cc5b3e7_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  public static String getActionPrefix()
  {
    return "com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    if (readStatus(wrapper) == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  /**
   * Reads the persisted status, and counts EXPANDING as loading as well.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    if ((current != PlaylistStatus.LOADING) && (current != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  /**
   * EXPANDING also counts as saving, since an expand request may end with a save.
   */
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    if ((current != PlaylistStatus.SAVING) && (current != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns the playlist only when the loader finishes without being cancelled or failing and the
   * playlist is within maxAgeMillis; every other outcome returns null. Status becomes FRESH,
   * STALE, NOT_FOUND or ERROR_LOADING, and stays at LOADING from onHandleIntent when the loader is
   * cancelled or fails without throwing.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.plm = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.plm;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The clock is read before load, so the age is measured from the start of the request.
        long now = System.currentTimeMillis();
        this.plm.load(this, filename);
        if ((!this.plm.isCancelled()) && (!this.plm.hasFailed()))
        {
          // A non-positive maximum age accepts a cached playlist of any age
          long age = now - this.plm.timestamp;
          // A negative age means the timestamp lies in the future and also counts as stale; with
          // the one-day default and a timestamp two days old, age is 172800000 > 86400000, so
          // STALE is set and null returned.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.plm.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist before onHandleIntent broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when nothing is stored; valueOf needs the stored text to be an enum constant
   * name, which persistStatus writes through value.name().
   */
  private static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return fallback;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Updates the in-memory status used in broadcast extras, then the persisted copy read by the
   * static checks.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    persistStatus("STATUS", newStatus);
  }
  
  private void persistStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously on this worker thread, so the stored status is current by
        // the time any later broadcast goes out.
        editor.commit();
      }
    }
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException from save each end in
   * ERROR_SAVING plus an error broadcast naming the filename; a completed save sets SAVED and
   * broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces plm, so onDestroy and a cancel now act on this save loader rather than on the
      // earlier load.
      this.plm = new Playlist.PlaylistLoader(playlist);
      if (this.plm == null) {
        return;
      }
      try
      {
        this.plm.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendPlaylistSaved(filename);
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
  
  private void sendPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader running a save is left alone so the file write is not cut short; a pending or
    // running load is marked CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.plm != null) && ((this.plm.isPending()) || (this.plm.isRunning()))) {
      this.plm.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.pb != null) && ((this.pb.isPending()) || (this.pb.isRunning()))) {
      this.pb.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * LOAD, EXPAND and SAVE each set a starting status first, so the static checks report progress
   * while the work runs; an unrecognised action does nothing.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      // A missing or empty filename skips loading and reports ERROR_LOADING.
      if ((filename != null) && (!"".equals(filename)))
      {
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Cancellation wins over any result: a cancel flag on the service, the loader or the
        // builder turns even a loaded playlist into CANCELLED_LOADING.
        if ((this.cancelled) || ((this.plm != null) && (this.plm.isCancelled())) || ((this.pb != null) && (this.pb.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loaded = new Intent();
            loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            loaded.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            loaded.putExtra(EXTRA_FILENAME, filename);
            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(loaded);
          }
          return;
        }
        // The status extra tells receivers why nothing loaded, for example STALE or NOT_FOUND as
        // left by loadPlaylist.
        Intent notLoaded = new Intent();
        notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory("android.intent.category.DEFAULT");
        notLoaded.putExtra(EXTRA_STATUS, this.status.name());
        notLoaded.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(notLoaded);
        return;
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename, null);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion starts from the playlist that a previous LOAD or EXPAND stored; without one it
      // goes straight to ERROR_EXPANDING with no id.
      Playlist source = currentPlaylist;
      if (source != null)
      {
        String playlistId = source.id;
        boolean saveAfterExpanding = false;
        // These four string-array resource IDs supply the tracks to add; each is 0 when its extra
        // is absent, so callers must supply all of them.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off, but a missing (null) filename with the flag set
        // still tries to save, and savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
          saveAfterExpanding = true;
        }
        Playlist expanded;
        // A cancel received before this point stops expansion before any resources are read.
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
            this.pb = new Playlist.PlaylistBuilder(source.id, source.title);
            if (this.pb != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistBuilder builder = this.pb;
              // These header fields are copied from the seed, and the id and title are passed to
              // the builder above, so the expanded list keeps the seed's identity and metadata.
              builder.folder = source.folder;
              builder.description = source.description;
              builder.source = source.source;
              builder.author = source.author;
              // The seed's folder and owner screens stay with the expanded list.
              builder.activityClassName = source.activityClassName;
              builder.activityName = source.activityName;
              expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
        // Checked after build, so a cancel that arrives during expansion discards the result.
        if ((this.pb != null) && (this.pb.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(source);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is switched to the expanded list before the broadcast, so receivers
            // and a later SAVE see it.
            currentPlaylist = expanded;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          // The save runs inline on this worker thread and replaces EXPANDED with its own SAVED or
          // ERROR_SAVING status.
          if (saveAfterExpanding) {
            savePlaylist(expanded, filename);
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
      // Saves whatever playlist the last LOAD or EXPAND left in currentPlaylist.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    // The cancel work was already done in onStartCommand, so the queued intent only needs to be
    // consumed here.
    if (ACTION_CANCEL.equals(action)) {
      return;
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread as each intent arrives, so a cancel takes effect while an
    // earlier intent is still being handled rather than waiting its turn in the worker queue.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.plm != null) {
        this.plm.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.pb != null) {
        this.pb.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
