/*
 * Runs playlist load, expand and save requests one at a time on a background worker, chosen by the
 * intent action, and reports each outcome as a local broadcast. The latest playlist lives in a
 * static field that loading and expanding replace and saving reads. Each step records a status
 * both in memory and in shared preferences, so the static status checks can read it through any
 * ContextWrapper without the service instance. Cancel requests bypass the work queue in
 * onStartCommand and flag the active loader or builder, which the worker checks after its step
 * returns.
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

public class Podcast_1603636697_5edbca7b2b_PlaylistManager
  extends IntentService
{
  private static final String ACTION_BASE = "com.ixlerel.dev33120.app971323.Podcast_1603636697_5edbca7b2b.PlaylistManager";
  public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
  public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
  public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
  public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
  public static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";
  private static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
  /**
   * Extras use a different base from actions and broadcasts, so both sets of names must be matched
   * exactly by senders and receivers.
   */
  private static final String EXTRA_BASE = "com.ixlerel.dev33120.app971323.PlaylistManager";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
  public static final String PACKAGE_PREFIX = ACTION_BASE + ".";
  /**
   * The status is stored as the enum's name under this key, in a preferences file named after
   * ACTION_BASE.
   */
  private static final String PLAYLIST_STATUS_PREF_KEY = "STATUS";
  private static final String PREFS = ACTION_BASE;
  /**
   * Static, so it outlives any single service instance and is shared with getCurrentPlaylist and
   * setCurrentPlaylist.
   */
  private static Playlist mCurrentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * onStartCommand writes these on the main thread while onHandleIntent reads them on the worker
   * thread, hence volatile.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * The in-memory status is what error and not-loaded broadcasts send in EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Podcast_1603636697_5edbca7b2b_PlaylistManager()
  {
    super("Podcast_1603636697_5edbca7b2b_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 turns off the staleness check, unlike the 24-hour default used when the
   * extra is absent.
   */
  static Intent newLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1603636697_5edbca7b2b_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns the parsed playlist only on a FRESH load; a stale file, missing file, read error,
   * cancelled load or failed load all return null, with the status telling them apart except for
   * the last two.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failure;
      try
      {
        // Taken before load so time spent reading is not counted in the file's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        // A cancelled or failed loader leaves the status unchanged, so it stays LOADING as set by
        // onHandleIntent.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // With maxAgeMillis 86400000 and a timestamp 25 hours before now, age is 90000000, which
          // exceeds the maximum, so the result is STALE.
          long age = now - this.loader.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only through one of the two catch blocks.
      setStatus(failure);
    }
    return playlist;
  }
  
  public static String getPackagePrefix()
  {
    return PACKAGE_PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    mCurrentPlaylist = playlist;
  }
  
  /**
   * A null or empty file name skips writing and goes straight to ERROR_SAVING; an IOException from
   * save falls through to the same error path.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The saver takes the loader slot, so onDestroy sees it but skips cancelling it while the
      // status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Every status change goes through here so the field and the stored preference stay in step.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus(PLAYLIST_STATUS_PREF_KEY, newStatus);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS, 0);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a status check made right after returns sees the new
        // value.
        editor.commit();
      }
    }
  }
  
  /**
   * Callers set the failing status first, because its name is what the broadcast carries.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * These checks read the stored status, so they reflect the last step recorded even after the
   * service has stopped.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return mCurrentPlaylist;
  }
  
  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus saved = readStatus(wrapper);
    return (saved == PlaylistStatus.LOADING) || (saved == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus saved = readStatus(wrapper);
    return (saved == PlaylistStatus.SAVING) || (saved == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns UNKNOWN when the key was never written; otherwise the stored string must match a
   * PlaylistStatus name.
   */
  private static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS, 0);
    return (sharedPreferences != null) && (sharedPreferences.contains(PLAYLIST_STATUS_PREF_KEY))
        ? PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name())) : fallback;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses this manager, so it must be set before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // An in-progress save is not marked cancelled, while a pending or running load is; the builder
    // is cancelled in either case.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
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
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, files older than 24 hours are treated as stale.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Any of the three cancel signals turns the result into CANCELLED_LOADING, even if a
          // playlist was read.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loaded = new Intent();
                loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                loaded.addCategory("android.intent.category.DEFAULT");
                // Published before the broadcast so receivers calling getCurrentPlaylist get the
                // new playlist.
                mCurrentPlaylist = playlist;
                loaded.putExtra(EXTRA_FILENAME, fileName);
                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(loaded);
              }
              return;
            }
            // The status sent may be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a
            // failed loader.
            Intent notLoaded = new Intent();
            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoaded.addCategory("android.intent.category.DEFAULT");
            notLoaded.putExtra(EXTRA_STATUS, this.status.name());
            notLoaded.putExtra(EXTRA_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(notLoaded);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The id is taken from this snapshot so later errors can report which playlist was being
        // expanded.
        Playlist current = mCurrentPlaylist;
        if (current != null)
        {
          String playlistId = current.id;
          boolean saveAfterExpanding = false;
          // Each id defaults to 0 when its extra is missing, and each is passed to getStringArray.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // A missing file name is not equal to "", so the flag still enables saving and
          // savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          // A cancel that arrived before building starts is reported without touching resources.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistBuilder(current.id, current.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.expander;
                builder.author = current.author;
                builder.imageUrl = current.imageUrl;
                builder.description = current.description;
                builder.link = current.link;
                // The seed's folder and owner screens stay with the expanded list.
                builder.folder = current.folder;
                builder.activityClassName = current.activityClassName;
                builder.activityName = current.activityName;
                // The four arrays are handed to addTracks together, then build produces the
                // expanded playlist.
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
          // A cancel that lands while tracks are being added discards the built playlist and
          // reports CANCELLED_EXPANDING.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the seed playlist, since the static field is replaced only
            // below.
            AudioService.onPlaylistExpanded(current);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              mCurrentPlaylist = expanded;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // When saving follows, the status moves from EXPANDED to SAVING and then to SAVED or
            // ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, fileName);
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
        // No current playlist to expand, so the error carries neither a file name nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if (ACTION_SAVE.equals(action))
      {
        // Saves whatever playlist is current when the intent reaches the worker.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(mCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      // cancelling is handled in onStartCommand
      ACTION_CANCEL.equals(action);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so it can reach work already
    // running on the worker; stopSelf then ends the service.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued and reaches onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
