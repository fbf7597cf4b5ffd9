/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. Progress is kept in a status that setStatus
 * writes both to a field and to shared preferences, so the static isLoading, isSaving and
 * isExpanding helpers can read it without a service instance. The loaded or expanded playlist sits
 * in a static field, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND stored
 * there. CANCEL is caught in onStartCommand on the main thread, where it sets a flag and cancels
 * the current loader or builder that the queued work later checks.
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

public class Podcast_1603634920_ab3901ec80_PlaylistManager extends IntentService {
   /**
    * Volatile because onDestroy and onStartCommand read it on the main thread while onHandleIntent
    * writes it on the worker thread.
    */
   private volatile PlaylistStatus status;
   /**
    * Replaced by each load and each save; onStartCommand and onDestroy may mark it cancelled from
    * the main thread while it runs.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder builder;
   /**
    * Set only by a CANCEL intent and not reset anywhere here, so once set, every later LOAD or
    * EXPAND handled by this instance reports a cancelled result.
    */
   private volatile boolean cancelRequested;
   /**
    * Static, so the playlist outlives a single service instance for as long as the process lives.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;

   public Podcast_1603634920_ab3901ec80_PlaylistManager() {
      super("Podcast_1603634920_ab3901ec80_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * The zero maximum age means loadPlaylist accepts a saved playlist of any age; an intent with
    * no age extra would instead get the one-day default in onHandleIntent.
    */
   static Intent buildLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603634920_ab3901ec80.PlaylistManager.action.LOAD", null, context, Podcast_1603634920_ab3901ec80_PlaylistManager.class);
      intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null on cancellation, loader failure, staleness or an exception. The cancelled and
    * failed paths leave the caller's LOADING status unchanged. Example: with a max age of 86400000
    * ms and a file saved two days before startTime, age is 172800000, which exceeds the limit, so
    * the status becomes STALE.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      PlaylistStatus failureStatus;
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      Playlist.PlaylistLoader currentLoader = this.loader;
      if (currentLoader == null) return playlist;
      try {
         long startTime = System.currentTimeMillis();
         this.loader.load(this, fileName);
         // The caller inspects the loader afterwards and turns a cancellation into
         // CANCELLED_LOADING.
         if (this.loader.isCancelled()) return playlist;
         if (this.loader.hasFailed()) return playlist;
         // A non-positive maximum age accepts a saved playlist of any age
         long age = startTime - this.loader.timestamp;
         if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
            this.setStatus(PlaylistStatus.STALE);
            return playlist;
         }
         playlist = this.loader.readPlaylist(this);
         // FRESH is stored before AudioService is notified, so a status read from that callback
         // already shows the load as done.
         this.setStatus(PlaylistStatus.FRESH);
         AudioService.onPlaylistLoaded(playlist);
         return playlist;
      }
      catch (FileNotFoundException e) {
         failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e) {
         e.printStackTrace();
         failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      this.setStatus(failureStatus);
      return playlist;
   }

   public static String getActionPrefix() {
      return "com.ixlerel.dev33120.app971323.Podcast_1603634920_ab3901ec80.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      Podcast_1603634920_ab3901ec80_PlaylistManager.currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
    * broadcast. Wrapping the playlist in the loader field lets onDestroy see it, and onDestroy
    * leaves the loader alone while the status is SAVING.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if (playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         Playlist.PlaylistLoader currentLoader = this.loader;
         if (currentLoader == null) return;
         try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
            return;
         }
         catch (IOException e) {
            e.printStackTrace();
         }
      }
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * Every status change goes through here so the field and the persisted copy stay in step.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev33120.app971323.Podcast_1603634920_ab3901ec80.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Mode 0 is MODE_PRIVATE. commit writes synchronously, so a readStatus made right after this
    * returns sees the new value.
    */
   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences prefs = this.getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1603634920_ab3901ec80.PlaylistManager", 0);
      if (prefs == null) return;
      SharedPreferences.Editor editor = prefs.edit();
      if (editor == null) return;
      editor.putString(key, value.name());
      editor.commit();
   }

   /**
    * The STATUS extra carries the status current at the time of sending, so callers set the
    * failure status first and receivers can tell which step failed.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev33120.app971323.Podcast_1603634920_ab3901ec80.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS", this.status.name());
      if (fileName != null) {
         intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", fileName);
      }
      if (playlistId != null) {
         intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Reads the persisted status, so it works from any component with a context, not only inside
    * the service.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      if (Podcast_1603634920_ab3901ec80_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         return true;
      }
      return false;
   }

   static Playlist getCurrentPlaylist() {
      return Podcast_1603634920_ab3901ec80_PlaylistManager.currentPlaylist;
   }

   /**
    * EXPANDING also counts as loading here.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus savedStatus = Podcast_1603634920_ab3901ec80_PlaylistManager.readStatus(wrapper);
      if (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING) {
         return true;
      }
      return false;
   }

   /**
    * EXPANDING also counts as saving, since an expand may end with a save.
    */
   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus savedStatus = Podcast_1603634920_ab3901ec80_PlaylistManager.readStatus(wrapper);
      if (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING) {
         return true;
      }
      return false;
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet. The stored text comes from name(), and
    * valueOf throws IllegalArgumentException for a string that matches no constant.
    */
   private static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.ixlerel.dev33120.app971323.Podcast_1603634920_ab3901ec80.PlaylistManager", 0);
      if (prefs != null && prefs.contains("STATUS")) {
         savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return savedStatus;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast in this class uses this manager, so it must exist before the first intent
      // is handled, which onCreate guarantees.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader that is still pending or running is marked cancelled, except while a save is in
      // progress, so a save is not cut off during teardown.
      if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
         this.builder.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // IntentService may deliver a null intent, which is ignored.
      if (intent == null) return;
      String action = intent.getAction();
      if ("com.ixlerel.dev33120.app971323.Podcast_1603634920_ab3901ec80.PlaylistManager.action.LOAD".equals(action)) {
         this.setStatus(PlaylistStatus.LOADING);
         String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME");
         // If the extra is missing, the default of 86400000 ms allows saved data up to one day
         // old.
         long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
         if (fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
         }
         Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
         // Checked after the load because a CANCEL may arrive on the main thread while loading;
         // the builder check also catches a cancelled expand left over from earlier in this
         // instance.
         if (this.cancelRequested || this.loader != null && this.loader.isCancelled() || this.builder != null && this.builder.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(fileName, null);
            return;
         }
         if (playlist != null) {
            if (playlist != null) {
               Intent loadedIntent = new Intent();
               loadedIntent.setAction("com.ixlerel.dev33120.app971323.Podcast_1603634920_ab3901ec80.PlaylistManager.broadcast.PLAYLIST_LOADED");
               loadedIntent.addCategory("android.intent.category.DEFAULT");
               // The static playlist is stored before the broadcast so that receivers calling
               // getCurrentPlaylist see the new list.
               Podcast_1603634920_ab3901ec80_PlaylistManager.setCurrentPlaylist(playlist);
               loadedIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", fileName);
               loadedIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
               this.broadcastManager.sendBroadcast(loadedIntent);
            }
            return;
         }
         Intent notLoadedIntent = new Intent();
         notLoadedIntent.setAction("com.ixlerel.dev33120.app971323.Podcast_1603634920_ab3901ec80.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         notLoadedIntent.addCategory("android.intent.category.DEFAULT");
         // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
         // itself reported failure.
         notLoadedIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS", this.status.name());
         notLoadedIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", fileName);
         this.broadcastManager.sendBroadcast(notLoadedIntent);
         return;
      }
      // Rebuilds the current playlist from four parallel string-array resources whose ids arrive
      // as extras. An id missing from the intent defaults to 0, for which getStringArray throws
      // Resources.NotFoundException.
      if ("com.ixlerel.dev33120.app971323.Podcast_1603634920_ab3901ec80.PlaylistManager.action.EXPAND".equals(action)) {
         this.setStatus(PlaylistStatus.EXPANDING);
         Playlist current = Podcast_1603634920_ab3901ec80_PlaylistManager.currentPlaylist;
         if (current != null) {
            String playlistId = current.id;
            int filesResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME");
            // A null file name passes this empty-string test; savePlaylist then rejects it and
            // reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            Resources resources;
            if (this.cancelRequested) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, current.id);
               return;
            } else if (current != null && (resources = this.getResources()) != null) {
               this.builder = new Playlist.PlaylistBuilder(current.id, current.title);
               if (this.builder != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.PlaylistBuilder currentBuilder = this.builder;
                  // Playback mode, position and description are copied from the seed so the
                  // expanded list resumes where the old one was.
                  currentBuilder.repeatMode = current.repeatMode;
                  currentBuilder.shuffleMode = current.shuffleMode;
                  currentBuilder.currentIndex = current.getCurrentIndex();
                  currentBuilder.description = current.description;
                  // The seed's folder and owner screens stay with the expanded list.
                  currentBuilder.folder = current.folder;
                  currentBuilder.activityClassName = current.activityClassName;
                  currentBuilder.activityName = current.activityName;
                  expanded = currentBuilder.addTracks(files, titles, descriptions, trackTypes).build();
               }
            }
            // A cancel that reaches the builder while it is building wins over any result it
            // produced.
            if (this.builder != null && this.builder.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, playlistId);
            } else if (expanded != null) {
               this.setStatus(PlaylistStatus.EXPANDED);
               // AudioService is given the seed playlist, since currentPlaylist is only replaced
               // by the expanded one afterwards.
               AudioService.onPlaylistExpanded(current);
               if (expanded != null) {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.ixlerel.dev33120.app971323.Podcast_1603634920_ab3901ec80.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  Podcast_1603634920_ab3901ec80_PlaylistManager.setCurrentPlaylist(expanded);
                  expandedIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);
               }
               if (saveAfterExpanding) {
                  this.savePlaylist(expanded, fileName);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, playlistId);
            }
            return;
         }
         // Reached when no playlist has been loaded or expanded yet, so there is no playlist id to
         // report.
         this.setStatus(PlaylistStatus.ERROR_EXPANDING);
         this.broadcastError(null, null);
         return;
      }
      if ("com.ixlerel.dev33120.app971323.Podcast_1603634920_ab3901ec80.PlaylistManager.action.SAVE".equals(action)) {
         this.setStatus(PlaylistStatus.SAVING);
         // savePlaylist sets SAVING again itself; a missing file name ends in ERROR_SAVING.
         this.savePlaylist(Podcast_1603634920_ab3901ec80_PlaylistManager.currentPlaylist, intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME"));
         return;
      }
      "com.ixlerel.dev33120.app971323.Podcast_1603634920_ab3901ec80.PlaylistManager.action.CANCEL".equals(action);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread, so a CANCEL takes effect at once instead of waiting behind the
      // intent the worker is busy with.
      if (intent == null) return super.onStartCommand(intent, flags, startId);
      String action = intent.getAction();
      if ("com.ixlerel.dev33120.app971323.Podcast_1603634920_ab3901ec80.PlaylistManager.action.CANCEL".equals(action)) {
         this.cancelRequested = true;
         if (this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (this.builder != null) {
            this.builder.cancel();
         }
         // The CANCEL intent is still passed to super below and queued, but onHandleIntent takes
         // no action for it.
         this.stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
