/*
 * Shows a podcast episode list in a RecyclerView and controls playback through two bound services:
 * an audio service that plays a playlist and a cache service that tracks downloads and saved
 * listening positions. onStart binds both services and registers four local broadcast receivers.
 * onStop cancels the background cache sync, unbinds the services and unregisters the receivers.
 * The playlist is either built from string-array resources or loaded, expanded and saved as JSON
 * by a playlist manager service that answers by broadcast. Buttons, menu items and row context
 * menus become service intents, ringtone permission requests, or a track info dialog filled by an
 * asynchronous query.
 */
package com.ixlerel.dev33120.app971323;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the player buttons. It is also the adapter's listener
 * for episode taps and for building each row's context menu, so all user input arrives at methods
 * of this class.
 */
public class Podcast_1602979233_5cd7d787c2 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * Class-wide helper created once in the static initializer; isParentReachable asks it whether
    * the parent screen can be reached.
    */
   private static AndromoActivity.ParentChecker andromoHelper;
   /**
    * Set to true in the static initializer for every instance. It gates the download and
    * download-and-play items in onCreateItemContextMenu.
    */
   private static boolean downloadMenuEnabled;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheServiceReceiver audioCacheReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Holds the most recently started sync task, so onStop can cancel it. startCacheSync replaces
    * it on every call.
    */
   private Podcast_1602979233_5cd7d787c2.CacheSyncTask cacheSyncTask;
   /**
    * True when the track resources describe a playlist that the playlist manager must expand. It
    * decides in onCreate whether to send a LOAD request or build the list directly, and in onStop
    * whether the playlist file is saved. It survives rotation through the saved instance state.
    */
   private boolean playlistExpandable;
   /**
    * Set only on a fresh launch that did not come from a notification. The first of
    * onServiceConnected or refreshEpisodeList that finds both playlist and service consumes it,
    * playing track 0 if the service is idle.
    */
   private boolean autoPlayPending;
   /**
    * Set to true when a non-configuration instance is retained and reset to false in onPause.
    */
   private boolean retainedInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Toolbar refresh item, or null when the menu has no refresh entry or has not been created yet;
    * showRefreshProgress expands its action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers that refresh progress should be visible, so onCreateOptionsMenu can show it once
    * the menu exists. It is also saved across rotation.
    */
   private boolean progressVisible;
   /**
    * True when the refresh menu item should stay in the menu, meaning the playlist is expandable.
    */
   private boolean refreshPending;
   private Playlist playlist;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   /**
    * The bound flag is set once the connection callback runs. The binding flag is set just before
    * bindService, so a second onStart during a pending bind does not bind again.
    */
   private boolean cacheBound;
   private boolean cacheBinding;
   private PlayerType streamType;
   private SeekBar progressSeekBar;
   private TextView trackTitleView;
   private TextView timeCurrentView;
   /**
    * Request code of the ringtone action waiting for a permission: 1 ringtone, 2 notification, 3
    * alarm, or -1 for none.
    */
   private int permissionRequestCode;
   /**
    * Holds the track index of the waiting ringtone action, or -1. It is read back in
    * onRequestPermissionsResult and onActivityResult.
    */
   private int permissionRingtoneType;
   int appTitleIndex;
   /**
    * Cleared when the cache service disconnects.
    */
   private CacheSnapshot cacheSource;
   private Toast toast;
   private int lastPositionMs;
   private int lastDurationMs;
   private int toolbarColor;
   /**
    * Tracks the audio service binding the same way cacheBound and cacheBinding track the cache
    * service.
    */
   private boolean serviceBound;
   private boolean serviceBinding;
   /**
    * The ringtone, notification and alarm flags start false and the share flag starts true.
    * Context menu groups 1 to 3 do nothing while their flag is false.
    */
   private boolean ringtoneAllowed;
   private boolean notificationAllowed;
   private boolean alarmAllowed;
   private boolean shareAllowed;
   private boolean shareVisible;
   private String trackTitle;
   private boolean titleBlinkOn;
   /**
    * Created in the constructor, so its posts run on the thread that built the activity. Track
    * info results go through it before they touch dialogs.
    */
   private final Handler uiHandler;
   private int displayRotation;

   /**
    * Track index from the launch intent's AutoPlayTrack extra, or -1. It takes priority over
    * autoPlayPending and is cleared after its first use.
    */
   private int autoPlayTrack;
   private ServiceConnection audioServiceConnection;
   private ServiceConnection cacheServiceConnection;
   /**
    * Each run flips the visibility of the current-time view, so repeated scheduling makes the time
    * blink.
    */
   private Blinker blinkTask;
   /**
    * Polls the service position and reschedules itself every second, but only while the service is
    * playing.
    */
   private Runnable progressUpdater;
   /**
    * True while the track info dialog is open. It is saved across rotation, and onPrepareDialog
    * fills the dialog only while it is set.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   /**
    * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState and restored
    * after the description is laid out.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info query is running. It is saved as a parcelable so a rotated activity can
    * resume the query, and callbacks ignore results once it has been cleared.
    */
   AudioItem pendingTrackItem;
   TrackInfoTask pendingTrackTask;
   /**
    * URI of the last track whose info query failed. hasDifferentHtml compares against it so a
    * failed live stream is not queried again. It is declared volatile because query callbacks
    * write it.
    */
   volatile String lastBadHtml;

   /**
    * Sets the -1 "none" markers and the default permission flags. It builds the service
    * connections and runnables as fields, so bindService and unbindService receive the same
    * instances.
    */
   public Podcast_1602979233_5cd7d787c2() {
      this.appTitleIndex = -1;
      this.permissionRequestCode = -1;
      this.permissionRingtoneType = -1;
      this.streamType = PlayerType.STREAM;
      this.toast = null;
      this.lastPositionMs = -536870913;
      this.lastDurationMs = -536870913;
      this.serviceBound = false;
      this.serviceBinding = false;
      this.ringtoneAllowed = false;
      this.notificationAllowed = false;
      this.alarmAllowed = false;
      this.shareAllowed = true;
      this.shareVisible = true;
      this.titleBlinkOn = false;
      this.uiHandler = new Handler();
      this.displayRotation = -1;
      this.autoPlayTrack = -1;
      this.audioServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. The null check below covers the case
            // where that reference yields no service.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               // When the service holds no playlist or an empty one, it gets this screen's list.
               // When it holds a different non-empty list, it is left alone and keeps playing that
               // list.
               if (servicePlaylist != null && servicePlaylist.size() != 0) {
                  if (playlist.isSamePlaylist(servicePlaylist)) {
                     // When the service already plays the same list, the activity adopts the
                     // service's instance, so the current index and state it shows match what is
                     // playing.
                     playlist = servicePlaylist;
                     // Player type 2 is the value this screen uses in every intent and assignment
                     // to the service.
                     audioService.playerType = 2;
                     audioService.setActive(true);
                     PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
                  audioService.setActive(true);
               }

               // The sync also runs from the cache connection; whichever service connects second
               // gives the task both references.
               startCacheSync();

               // && binds tighter than ||, so auto-play is allowed when the service is stopped, or
               // when it is paused on another list. For example, a service paused on this same
               // list gives false, so reopening the screen does not restart playback.
               boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
               // An explicit track from the intent wins over the generic pending flag. Both are
               // cleared whether or not playback started, so auto-play is tried at most once.
               if (autoPlayTrack >= 0) {
                  if (canAutoPlay) {
                     playTrack(autoPlayTrack);
                  }
                  autoPlayTrack = -1;
                  autoPlayPending = false;
               } else if (autoPlayPending) {
                  if (canAutoPlay) {
                     playTrack(0);
                  }
                  autoPlayPending = false;
               }
            }

            // Rebuilds the options menu so goto_current_track visibility reflects the newly bound
            // service.
            supportInvalidateOptionsMenu();
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference stays until onDestroy nulls it.
            serviceBound = false;
         }
      };
      this.cacheServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is made active and the per-screen cache file preloaded.
            // onStart repeats the same pair when the service is already bound, and a LOADED
            // broadcast for either name triggers a resync.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1602979233_5cd7d787c2_cache.dat");
            // Reactivates the audio service only if it is playing this screen's list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
               audioService.setActive(true);
            }

            // The adapter may not exist yet if the playlist is still loading; refreshEpisodeList
            // passes the cache to it later.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setCache(audioCacheService);
            }

            startCacheSync();
         }

         @Override
         public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Rows lose their cache view at once, so they stop reading a service that is gone.
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setCache((CacheSnapshot)null);
            }

         }
      };
      this.blinkTask = new Blinker(new Runnable() {
         @Override
         public final void run() {
            // Does nothing until the current-time view has been looked up by setCurrentTimeText.
            if (timeCurrentView != null) {
               if (titleBlinkOn) {
                  timeCurrentView.setVisibility(View.VISIBLE);
               } else {
                  timeCurrentView.setVisibility(View.INVISIBLE);
               }

               titleBlinkOn = !titleBlinkOn;
            }

         }
      });
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if (audioService != null && progressSeekBar != null) {
               int currentPos = audioService.getCurrentPosition();
               // A position of -1 means the service has no position; the bar is set to that value
               // and the text shows 0:00.
               if (currentPos != -1) {
                  progressSeekBar.setProgress(currentPos);
                  setCurrentTimeText(TimeFormatter.formatMillis(currentPos));
               } else {
                  progressSeekBar.setProgress(currentPos);
                  setCurrentTimeText("0:00");
               }

               // No reschedule once playback pauses or stops, so the loop ends on its own.
               if (audioService.isPlaying()) {
                  progressSeekBar.postDelayed(progressUpdater, 1000L);
               }
            }

         }
      };
   }

   /**
    * Wraps the play intent so the cache service can start playback when a download finishes.
    * Callers pass a distinct request code, because pending intents that differ only in extras
    * would otherwise replace each other.
    */
   static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
      return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
   }

   /**
    * Builds an explicit PLAY intent for the audio service carrying track index, player type 2,
    * playlist id and the playlist manager's action prefix. It also carries a pending intent asking
    * the manager to load the saved JSON playlist.
    */
   private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
      Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", (Uri)null, context, AudioService.class);
      intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
      if (playlist != null) {
         intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
      }

      intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1602979233_5cd7d787c2_PlaylistManager.getActionPrefix());
      // The title extra is left out when null or empty.
      if (trackTitle != null && !trackTitle.isEmpty()) {
         intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", trackTitle);
      }

      Intent loadIntent = Podcast_1602979233_5cd7d787c2_PlaylistManager.createLoadIntent(context, "Podcast_1602979233_5cd7d787c2_playlist.json");
      PendingIntent pi = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
      intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", pi);
      return intent;
   }

   /**
    * Builds a share text of the form title (album, artist, date) followed by a space and the URI,
    * then wraps it in the listening_to string. For example, a title with an artist and a date but
    * no album yields "title (artist, formatted date) uri". Each part missing from the metadata is
    * skipped together with its separator.
    */
   private String describeTrack(AudioItem trackItem) {
      String status = "";
      if (trackItem != null) {
         String trackTitle = trackItem.title;
         if (trackTitle != null && trackTitle.length() > 0) {
            String trackAlbum = trackItem.album;
            String trackArtist = trackItem.artist;
            String trackYear = trackItem.date;
            boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
            boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
            boolean hasYear = trackYear != null && trackYear.length() > 0;
            // With no album, artist or date, the title stands alone without parentheses.
            if (hasAlbum || hasArtist || hasYear) {
               status = trackTitle + " (";
               if (hasAlbum) {
                  status = status + trackAlbum;
                  if (hasArtist) {
                     status = status + ", " + trackArtist;
                  }

                  if (hasYear) {
                     // The stored date text is parsed and then formatted for the device locale
                     // with an abbreviated month.
                     Date then = DateParser.parse(trackYear);
                     status = status + ", " + DateUtils.formatDateTime(this, then.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (hasArtist) {
                  status = status + trackArtist;
                  if (hasYear) {
                     Date then = DateParser.parse(trackYear);
                     status = status + ", " + DateUtils.formatDateTime(this, then.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (hasYear) {
                  Date then = DateParser.parse(trackYear);
                  status = status + DateUtils.formatDateTime(this, then.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
               }

               status = status + ")";
            } else {
               status = trackTitle;
            }

            // The space separates the description from the URI. The title is non-empty on this
            // path, so status is never empty here.
            if (status.length() > 0) {
               status = status + " ";
            }

            status = status + trackItem.uri;
         } else {
            // With no title, the status is just the URI, or stays empty when the URI is empty too.
            // The result is still wrapped in listening_to.
            trackTitle = trackItem.uri;
            if (trackTitle != null && trackTitle.length() > 0) {
               status = trackItem.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, new Object[]{status});
   }

   /**
    * Records the pending action before anything else, so the rationale dialog and
    * onRequestPermissionsResult can find it. There are three outcomes: permission already granted
    * sets the ringtone at once, a rationale shows a dialog first, and otherwise the system prompt
    * is requested directly.
    */
   private void saveRingtoneWithPermission(final int requestCode, final int trackIndex) {
      this.permissionRequestCode = requestCode;
      this.permissionRingtoneType = trackIndex;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String message = this.getString(R.string.file_save_permission_request);
            this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // Both dialog buttons share this listener, so the button constant tells them
                  // apart. Only OK continues to the system permission prompt.
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                        return;
                     case DialogInterface.BUTTON_POSITIVE:
                        // Uses the stored request code, which equals requestCode, so the result
                        // callback maps it to the same ringtone type.
                        ActivityCompat.requestPermissions(Podcast_1602979233_5cd7d787c2.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                        return;
                     default:
                        permissionRequestCode = -1;
                        permissionRingtoneType = -1;
                        return;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  permissionRingtoneType = -1;
               }
            });
            // The pending values stay set until the dialog choice, or the permission result,
            // clears them.
            return;
         }

         // No clearing here; onRequestPermissionsResult clears the pending values after acting on
         // them.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         return;
      }

      // Request codes map to ringtone types: 1 to 1, 2 to 2 and 3 to 4. These are the values
      // getRingtoneTypeName names ringtone, notification sound and alarm sound.
      switch(requestCode) {
      case 1:
         this.setAsRingtone(trackIndex, 1);
         break;
      case 2:
         this.setAsRingtone(trackIndex, 2);
         break;
      case 3:
         this.setAsRingtone(trackIndex, 4);
         break;
      default:
         break;
      }

      this.permissionRequestCode = -1;
      this.permissionRingtoneType = -1;
   }

   /**
    * Clears the pending query before posting, so a later callback for the same query is ignored.
    * It then swaps the progress dialog for the filled info dialog on the handler's thread, with
    * the scroll reset to the top.
    */
   void showTrackInfo(final AudioItem trackItem, final StreamMetadata streamMetadata) {
      this.pendingTrackTask = null;
      this.pendingTrackItem = null;
      if (this.uiHandler != null) {
         this.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(3);
               fillTrackInfo(trackItem, streamMetadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               hasDifferentHtml(trackItem.uri);
            }
         });
      }

   }

   private void fillTrackInfo(AudioItem trackItem, StreamMetadata streamMetadata) {
      String shoutCastInfo;
      // Metadata is compared by reference with the shared empty instance, and only that instance
      // counts as absent.
      if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
         String crlf = System.getProperty("line.separator");
         // A stream's current song title is appended below the item title after a blank line.
         if (streamMetadata.getSongTitle().length() > 0) {
            this.trackInfoTitle = trackItem.title + crlf + crlf + streamMetadata.getSongTitle();
         } else {
            this.trackInfoTitle = trackItem.title;
         }

         // The stats block has five lines: online or offline, current and unique listeners, peak,
         // maximum, and bitrate. A non-zero status reads as online.
         shoutCastInfo = this.getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
               + crlf + this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamMetadata.currentListeners), Integer.valueOf(streamMetadata.uniqueListeners))
               + crlf + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamMetadata.peakListeners))
               + crlf + this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamMetadata.maxListeners))
               + crlf + this.getString(R.string.metadata_bitrate, Integer.valueOf(streamMetadata.bitrate));
      } else {
         this.trackInfoTitle = trackItem.title;
         shoutCastInfo = "";
      }

      this.trackInfoShoutcast = shoutCastInfo;
      // Artist, album and year are always blanked here, so onPrepareDialog hides those rows
      // unless a file's tags fill them afterwards.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      // May be null; onPrepareDialog then hides the description row.
      this.trackInfoDescription = trackItem.description;
   }

   /**
    * The same click listener is used for OK and Cancel, so the caller's switch on the button
    * decides what happens.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
   }

   /**
    * Returns false for a missing service or an empty name. Otherwise it checks the file on disk at
    * the path the cache service builds for that name.
    */
   private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
      return audioCacheService != null && fileName != null && fileName.length() > 0 && (new File(audioCacheService.getFilePath(fileName))).exists();
   }

   /**
    * True only for a non-null URL that differs from the last failed one. For the failed stream
    * itself it is false, so the info flow shows empty metadata instead of querying again.
    */
   boolean hasDifferentHtml(String trackUrl) {
      return trackUrl != null && !trackUrl.equals(this.lastBadHtml);
   }

   /**
    * Used when the app may not change system settings. OK opens the system screen for this package
    * with request code 50, and onActivityResult then resumes the ringtone flow from the stored
    * pending values.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
      this.permissionRequestCode = requestCode;
      this.permissionRingtoneType = trackIndex;
      String message = this.getString(R.string.write_settings_permission_request);
      this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  permissionRequestCode = -1;
                  permissionRingtoneType = -1;
                  return;
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  // The package: scheme lets the settings screen open directly on this app's
                  // entry.
                  Uri uri = Uri.parse("package:com.ixlerel.dev33120.app971323");
                  intent.setData(uri);
                  startActivityForResult(intent, 50);
                  return;
               default:
                  permissionRequestCode = -1;
                  permissionRingtoneType = -1;
                  return;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionRingtoneType = -1;
         }
      });
   }

   // Moves the current-track position over from the service's playlist and hands the new playlist to the service.
   private void syncWithServicePlaylist(Playlist newPlaylist) {
      // Does nothing without a service or a new list. When the service has no playlist, the new
      // list is handed over as is.
      if (this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service still holds this activity's current list object, the index transfer
            // is skipped and only the playback state is copied.
            if (!servicePlaylist.equals((Object)this.playlist)) {
               // The service plays an unrelated list, so it keeps that list and the new one is not
               // handed over.
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int playingTrack = servicePlaylist.getCurrentIndex();
               // The service list's index is trusted only if its item is the one actually playing.
               // Otherwise the playing item is looked up in the new list, first by equality and
               // then by URI. For example, an index of -1 with an episode playing that sits fourth
               // in the new list gives index 3.
               if (playingTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingTrack), this.audioService.getCurrentItem())) {
                  AudioItem playingItem = this.audioService.getCurrentItem();
                  if (playingItem != null) {
                     playingTrack = newPlaylist.indexOf(playingItem);
                     if (playingTrack == -1) {
                        playingTrack = newPlaylist.indexOfUri(playingItem.uri);
                     }
                  } else {
                     playingTrack = -1;
                  }
               }

               // An index of -1 or one outside the new list leaves the new list's own index
               // untouched.
               if (newPlaylist.isValidIndex(playingTrack)) {
                  newPlaylist.setCurrentIndex(playingTrack);
               }
            }

            // The playback state is copied even when no index was transferred, so rows can show
            // playing or paused.
            newPlaylist.state = this.audioService.getPlaybackState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 2;
      }
   }

   /**
    * Stores the text, which is saved as StatusText across rotation, and looks up the view once.
    * onStop and playTrack clear the cached view so it is found again.
    */
   private void setTrackTitle(String newTitle) {
      this.trackTitle = newTitle;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(newTitle);
      }

   }

   /**
    * Sets the playlist cursor first, so the list reflects the choice even when nothing can play.
    * Playback needs both a row item from the adapter and a connected service.
    */
   private void playTrack(int trackIndex) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem trackItem;
      if (adapter != null) {
         trackItem = adapter.getItem(trackIndex);
      } else {
         trackItem = null;
      }

      if (trackItem != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 2;
         this.audioService.setActive(true);
         // The action and component come from the service itself, so this intent matches the
         // service's own play handling.
         Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
         if (this.audioCacheService != null) {
            // A saved position of zero or more becomes a seek extra, so playback resumes where the
            // listener stopped. A negative value means none is saved.
            int savedPosition = this.audioCacheService.getProgress(trackItem.uri);
            if (savedPosition >= 0) {
               playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", savedPosition);
            }
         }

         // Starting the service before binding keeps it running after onStop unbinds, because a
         // started service lives until it is stopped.
         this.startService(playIntent);
         this.trackTitleView = null;
         if (!this.serviceBound) {
            this.serviceBinding = true;
            // Binds only when not yet bound. The binding flag stops onStart from issuing a second
            // bind meanwhile.
            this.bindService(playIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
      }

   }

   /**
    * Applies the mode to the service and the playlist, and stores its enum name under REPEAT_MODE
    * with a synchronous commit. An empty or null status text shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      SharedPreferences pref = this.getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", 0);
      if (pref != null) {
         SharedPreferences.Editor editor = pref.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (statusText != null && statusText.length() > 0 && statusText != null && statusText.length() > 0) {
         // A single Toast is reused, so quick repeated taps replace the message instead of queuing
         // several.
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(statusText);
            this.toast.show();
         }
      }

   }

   /**
    * The play order is set on the service and the playlist, as setRepeatMode does with the repeat
    * mode. A null or empty statusText shows no toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
      if (this.audioService != null) {
         this.audioService.setShuffleMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
      }

      // Unlike the repeat mode, the shuffle mode is not written to preferences here.
      if (statusText != null && statusText.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(statusText);
            this.toast.show();
         }
      }

   }

   /**
    * Checks run in order: storage mounted, playlist present, index valid, item found, not a live
    * stream, and telephony for ringtone type 1. Each failed check shows its own toast, and only
    * after all pass does SetRingtoneService receive the item, folder and type.
    */
   private void setAsRingtone(int position, int ringtoneType) {
      if (isStorageMounted()) {
         if (playlist != null) {
            AudioItem trackItem = null;
            if (playlist.isValidIndex(position)) {
               trackItem = playlist.getItem(position);
            }

            if (trackItem != null) {
               if (trackItem.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
               } else if (!hasTelephony() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", trackItem);
                  intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Maps 1, 2 and 4 to display names and throws for any other value. setAsRingtone's callers in
    * this class pass only those three.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int nameId;
      switch(ringtoneType) {
      case 1:
         nameId = R.string.ringtone;
         break;
      case 2:
         nameId = R.string.notification_sound;
         break;
      case 4:
         nameId = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return this.getString(nameId);
   }

   /**
    * Lower-cases the literal, giving podcast_event.
    */
   private static String getAnalyticsEventName() {
      return "Podcast".toLowerCase() + "_event";
   }

   /**
    * Hands the playlist manager a blank list with this screen's id, manual source, current shuffle
    * order and repeat off, then asks it to expand the track resource arrays and save the result as
    * JSON. Refresh progress stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides
    * it.
    */
   private void requestPlaylistExpand() {
      Intent expandIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Podcast_1602979233_5cd7d787c2_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Podcast_1602979233_5cd7d787c2/podcast_playlist_35";
      builder.source = Playlist.PlaylistSource.MANUAL;
      builder.shuffleMode = this.getPlaybackOrder();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2_Episode";
      // The static current-playlist slot is the handoff between this activity and the manager
      // service. Episode clicks and saves use it the same way.
      Podcast_1602979233_5cd7d787c2_PlaylistManager.setCurrentPlaylist(builder.build());
      expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1602979233_5cd7d787c2_track_files);
      expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1602979233_5cd7d787c2_track_titles);
      expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1602979233_5cd7d787c2_track_descriptions);
      expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1602979233_5cd7d787c2_track_types);
      expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602979233_5cd7d787c2_playlist.json");
      expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expandIntent);
      this.showRefreshProgress();
   }

   /**
    * Creates the adapter the first time, with this activity as its three listeners. Later calls
    * push the new playlist and cache into it. It then restores the scroll position and tries
    * pending auto-play, which only happens here when the service is already bound.
    */
   private void refreshEpisodeList() {
      if (this.recyclerView != null) {
         if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast_1602979233_5cd7d787c2);
            this.recyclerView.setAdapter(adapter);
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
               if (this.audioCacheService != null) {
                  adapter.setCache(this.audioCacheService);
               }
            }
         }

         this.restoreListPosition();
         if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
               boolean playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               // Same rule as in onServiceConnected: start only when the service is stopped, or
               // paused on another list.
               if (this.audioService.isStopped() || this.audioService.isPaused() && !playingThisList) {
                  this.playTrack(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else {
               if (!this.autoPlayPending) {
                  // Nothing is pending, so there is no auto-play to clear.
                  return;
               }

               boolean playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if (this.audioService.isStopped() || this.audioService.isPaused() && !playingThisList) {
                  this.playTrack(0);
               }
            }

            this.autoPlayPending = false;
         }
      }

   }

   /**
    * Uses the playlist's order, then the service's, then SEQUENTIAL. The local starts null, so the
    * first branch always runs.
    */
   private Playlist.ShuffleMode getPlaybackOrder() {
      Playlist.ShuffleMode playbackOrder = null;
      if (playbackOrder == null) {
         if (this.playlist != null) {
            playbackOrder = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            playbackOrder = this.audioService.getShuffleMode();
         } else {
            playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return playbackOrder;
   }

   private void restoreListPosition() {
      // Reads the activity's own preferences, which saveListPosition fills; the default of 0
      // scrolls to the top.
      SharedPreferences prefs = this.getPreferences(0);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

   }

   /**
    * Looks up the time view once and reuses it. The blink runnable also depends on this lookup
    * having happened.
    */
   private void setCurrentTimeText(String timeText) {
      if (this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.timeCurrentView != null) {
         this.timeCurrentView.setText(timeText);
      }

   }

   private void saveListPosition() {
      if (this.layoutManager != null) {
         // Saves the first fully visible row. When none is fully visible the result is -1, as with
         // an empty list or a row taller than the screen, and 0 is stored instead.
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences prefs = this.getPreferences(0);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisible);
               if (this.playlist != null) {
                  // Player state and current track are stored too; only listIndex is read back in
                  // this class.
                  editor.putString("playerState", this.playlist.state.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * True only when both objects exist and the service holds the same playlist as this screen.
    */
   private boolean isPlayingThisPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   private boolean canWriteSettings() {
      // Before Android 6.0 the write-settings permission is granted at install, so no check is
      // needed.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * Each call starts a fresh task and keeps its reference for cancellation in onStop.
    */
   private void startCacheSync() {
      this.cacheSyncTask = new Podcast_1602979233_5cd7d787c2.CacheSyncTask();
      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.execute(new Void[0]);
      }

   }

   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
      // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks a device with
      // no phone radio.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isStorageMounted() {
      // Compares against the external storage state string for a mounted, usable volume.
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * With the menu item present, its action view is expanded now. Otherwise the flag records the
    * request for later. For example, a call from onCreate before the menu exists sets
    * progressVisible, and onCreateOptionsMenu then expands the item.
    */
   private void showRefreshProgress() {
      boolean reveal = true;
      if (this.refreshMenuItem != null) {
         reveal = false;
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      }

      this.progressVisible = reveal;
   }

   private void hideRefreshProgress() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.progressVisible = false;
   }

   /**
    * Puts this screen's playlist in the shared slot, then asks the manager to write it to the JSON
    * file.
    */
   private void savePlaylistFile() {
      Intent saveIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.action.SAVE", (Uri)null, this, Podcast_1602979233_5cd7d787c2_PlaylistManager.class);
      saveIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602979233_5cd7d787c2_playlist.json");
      Podcast_1602979233_5cd7d787c2_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   /**
    * Negative indices are ignored. The episode screen opens only after an ad step, and CLEAR_TOP
    * reuses an existing instance of it rather than stacking another.
    */
   @Override
   public final void onEpisodeClick(int trackIndex) {
      if (trackIndex >= 0) {
         Intent intent = new Intent(this, Podcast_1602979233_5cd7d787c2_Episode.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("TRACK_INDEX", trackIndex);
         Podcast_1602979233_5cd7d787c2_PlaylistManager.setCurrentPlaylist(this.playlist);
         AdManager.runAfterAd(this, new IntentRunnable(this, intent));
      }

   }

   /**
    * Each item's group id selects the action and its item id carries the row position, which
    * onContextItemSelected decodes. Groups are 4 share, 11 download and play, 12 download, 13
    * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete. Playback items need a
    * bound cache service.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem trackItem = this.playlist.getItem(position);
         boolean isCurrentTrack;
         if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.audioCacheService != null) {
            // The first branch covers remote tracks that are not cached yet. The second covers
            // local files and already cached tracks.
            if (trackItem != null && trackItem.isRemote() && !trackItem.isLocalFile() && !this.audioCacheService.hasCachedFile(trackItem.uri)) {
               if (downloadMenuEnabled) {
                  CacheItem.CacheStatus downloadStatus = this.audioCacheService.getStatus(trackItem.uri);
                  // Download items appear only when the track is not queued, downloading,
                  // downloaded or playing. Download-and-play is also hidden while it streams.
                  if (downloadStatus != CacheItem.CacheStatus.QUEUED && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                        && downloadStatus != CacheItem.CacheStatus.DOWNLOADED && downloadStatus != CacheItem.CacheStatus.PLAYING) {
                     if (this.audioCacheService.getStatus(trackItem.uri) != CacheItem.CacheStatus.STREAMING) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                     }

                     menu.add(12, position, 0, R.string.audio_context_menu_download);
                  }
               }

               if (this.audioCacheService.getStatus(trackItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                  menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
               }

               CacheItem.CacheStatus streamStatus = this.audioCacheService.getStatus(trackItem.uri);
               // Stream is offered unless the track is already streaming, downloading, downloaded
               // or playing.
               if (streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                     && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING) {
                  menu.add(14, position, 0, R.string.audio_context_menu_stream);
               }

               // A row is the current track only when the service holds this list and the row is
               // the list's current index.
               isCurrentTrack = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
               if (isCurrentTrack && this.audioService.isPlaying()) {
                  menu.add(16, position, 0, R.string.audio_context_menu_pause);
               }

               // Stop appears for a playing or paused current track, and rewind when its position
               // is past zero. For other rows, rewind appears when a saved position exists.
               if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                  menu.add(17, position, 0, R.string.audio_context_menu_stop);
                  if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                     menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                  }
               } else if (this.audioCacheService.getProgress(trackItem.uri) > 0) {
                  menu.add(18, position, 0, R.string.audio_context_menu_rewind);
               }
            } else {
               isCurrentTrack = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
               // This branch uses the playlist's recorded state, not live queries to the service.
               AudioService.PlaybackState playbackState = this.playlist.state;
               // Play is offered on every row except the current track while it plays.
               if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                  menu.add(15, position, 0, R.string.audio_context_menu_play);
               }

               if (isCurrentTrack) {
                  if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                     menu.add(16, position, 0, R.string.audio_context_menu_pause);
                  }

                  if (playbackState != AudioService.PlaybackState.Stopped) {
                     menu.add(17, position, 0, R.string.audio_context_menu_stop);
                  }

                  if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                     menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                  }
               } else if (this.audioCacheService.getProgress(trackItem.uri) > 0) {
                  menu.add(18, position, 0, R.string.audio_context_menu_rewind);
               }

               // Delete appears only when a cached file exists for the URI.
               if (trackItem != null && this.audioCacheService.hasCachedFile(trackItem.uri)) {
                  menu.add(19, position, 0, R.string.audio_context_menu_delete);
               }
            }
         }

         // Share is added for any valid row, including when no cache service is bound.
         if (this.shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }

      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Podcast_1602979233_5cd7d787c2_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return andromoHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 is the system settings screen opened by requestWriteSettingsPermission. If
    * writing is now allowed, the stored action continues into the storage permission step;
    * otherwise the pending values are dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.permissionRequestCode != -1 && this.permissionRingtoneType != -1) {
               this.saveRingtoneWithPermission(this.permissionRequestCode, this.permissionRingtoneType);
            }
         } else {
            this.permissionRequestCode = -1;
            this.permissionRingtoneType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play, pause and stop go to the audio service. Previous and next go to the service only when
    * it plays this list; otherwise they move the local cursor and redraw the rows, and with no
    * playlist a toast appears.
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int viewId = v.getId();
         if (viewId == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 2;
               Intent startIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               // Falls back to index 0 when there is no playlist.
               startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
               this.startService(startIntent);
               getAnalyticsEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if (viewId == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.indicator_shuffle) {
            // A two-state toggle: sequential order turns shuffle on, and any other order turns it
            // off.
            if (this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
               Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               String message = this.getString(R.string.audio_shuffle_is_on);
               this.setShuffleMode(shuffleMode, message);
            } else {
               Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               String message = this.getString(R.string.audio_shuffle_is_off);
               this.setShuffleMode(shuffleMode, message);
            }
         } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the cycle
            // starts from OFF.
            Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(mode) {
            case OFF:
               mode = Playlist.RepeatMode.ONE_TRACK;
               this.setRepeatMode(mode, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               mode = Playlist.RepeatMode.ALL_TRACKS;
               this.setRepeatMode(mode, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               mode = Playlist.RepeatMode.OFF;
               this.setRepeatMode(mode, this.getString(R.string.repeat_is_off));
               break;
            default:
               return;
            }
         }

      }
   }

   /**
    * An item id of -1 carries no row position and goes to the superclass, as does any unknown
    * group. Every handled group returns true, even when its guards did nothing.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int audioId = item.getItemId();
      if (audioId != -1) {
         int groupId = item.getGroupId();
         AudioItem trackItem;
         switch(groupId) {
         case 1:
            // Writing system settings is checked first, then storage permission inside
            // saveRingtoneWithPermission, so a track may pass through two prompts.
            if (this.ringtoneAllowed) {
               if (this.canWriteSettings()) {
                  this.saveRingtoneWithPermission(1, audioId);
               } else {
                  this.requestWriteSettingsPermission(1, audioId);
               }
            }
            break;
         case 2:
            if (this.notificationAllowed) {
               if (this.canWriteSettings()) {
                  this.saveRingtoneWithPermission(2, audioId);
               } else {
                  this.requestWriteSettingsPermission(2, audioId);
               }
            }
            break;
         case 3:
            if (this.alarmAllowed) {
               if (this.canWriteSettings()) {
                  this.saveRingtoneWithPermission(3, audioId);
               } else {
                  this.requestWriteSettingsPermission(3, audioId);
               }
            }
            break;
         case 4:
            if (this.shareAllowed) {
               Intent sendIntent = null;
               if (this.playlist != null) {
                  AudioItem trackItem1 = this.playlist.getItem(audioId);
                  if (trackItem1 != null) {
                     String trackDescription = this.describeTrack(trackItem1);
                     // Falls back to a listening_to text built from the app name when the track
                     // text is empty.
                     if (trackDescription.length() == 0) {
                        trackDescription = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.appTitleIndex)});
                     }

                     sendIntent = new Intent("android.intent.action.SEND");
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra("android.intent.extra.TEXT", trackDescription);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (sendIntent != null) {
                  this.startActivity(sendIntent);
               }
            }
            break;
         case 6:
            if (this.playlist != null) {
               trackItem = this.playlist.getItem(audioId);
               if (trackItem != null) {
                  // The item is stored before the progress dialog opens, because onPrepareDialog
                  // for dialog 3 reads it to start the query.
                  this.pendingTrackItem = trackItem;
                  this.showDialog(3);
               }
            }
            break;
         case 11:
            if (this.playlist != null) {
               trackItem = this.playlist.getItem(audioId);
               // Only remote, non-live tracks can be downloaded.
               if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                  int requestCode = RequestCodes.next();
                  PendingIntent pi = createPlayPendingIntent(this, this.playlist, audioId, trackItem.title, requestCode);
                  if (pi != null) {
                     // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                     // carries the same autoplay request and pending intent.
                     if (this.audioCacheService != null) {
                        this.audioCacheService.download(trackItem.uri, false, true, pi);
                     } else {
                        Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", trackItem.uri);
                        startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                        startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pi);
                        this.startService(startIntent);
                     }

                     getAnalyticsEventName();
                     this.getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         case 12:
            if (this.playlist != null) {
               trackItem = this.playlist.getItem(audioId);
               if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                  // Same split as download-and-play, with autoplay off.
                  if (this.audioCacheService == null) {
                     Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", trackItem.uri);
                     startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                     this.startService(startIntent);
                  } else {
                     this.audioCacheService.download(trackItem.uri, false);
                  }
               }
            }
            break;
         case 13:
            // Cancelling needs a bound cache service; without one nothing happens.
            if (this.playlist != null && this.audioCacheService != null) {
               trackItem = this.playlist.getItem(audioId);
               if (trackItem != null) {
                  this.audioCacheService.cancelDownload(trackItem.uri);
               }
            }
            break;
         case 14:
         case 15:
            // Stream and play both go through playTrack, which resumes from any saved position.
            this.playTrack(audioId);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            break;
         case 16:
            // The menu can be stale, so pause and stop check again that this row is the current
            // track of the playing list.
            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(audioId)) {
               this.audioService.playerType = 2;
               this.audioService.setActive(true);
               Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(pauseIntent);
            }
            break;
         case 17:
            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(audioId)) {
               this.audioService.playerType = 2;
               this.audioService.setActive(true);
               Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }
            break;
         case 18:
            if (this.audioService == null || this.playlist == null) {
               break;
            }

            boolean rewound = false;
            // For the current track, the service seeks to 0 and the saved position is reset. For
            // other rows only the saved position is reset, which needs a bound cache service.
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(audioId)) {
               this.audioService.playerType = 2;
               this.audioService.setActive(true);
               this.audioService.seekTo(0);
               if (this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUri(audioId), 0);
               }

               rewound = true;
            } else if (this.audioCacheService != null) {
               this.audioCacheService.setProgress(this.playlist.getUri(audioId), 0);
               rewound = true;
            }

            // Redraws the rows so the cleared position shows at once.
            if (rewound) {
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            break;
         case 19:
            if (this.playlist != null) {
               trackItem = this.playlist.getItem(audioId);
               if (trackItem != null) {
                  // Without a bound service, deletion is requested through a DELETE intent.
                  if (this.audioCacheService == null) {
                     Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", trackItem.uri);
                     this.startService(startIntent);
                  } else {
                     this.audioCacheService.deleteCachedFile(trackItem.uri);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Sets up the list before anything can touch recyclerView, then restores rotation state and
    * reads launch extras. It then either requests a playlist load or builds the list from
    * resources. A load already under way in the manager is not repeated.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Podcast_1602979233_5cd7d787c2_activity_title);
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.appTitleIndex == -1) {
         this.appTitleIndex = AppUtils.getCategoryId(this);
      }

      Intent intent = null;
      boolean reopenTrackInfo = false;
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         reopenTrackInfo = this.showingTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A query saved mid-flight counts like an open dialog, because onPrepareDialog restarts
         // it.
         if (this.pendingTrackItem != null) {
            reopenTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.trackTitle = savedInstanceState.getString("StatusText");
         if (this.trackTitle != null) {
            this.setTrackTitle(this.trackTitle);
         }

         this.progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      boolean fromNotification = false;
      intent = this.getIntent();
      if (intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // Rotation and notification launches do not auto-play; only a fresh launch does.
      this.autoPlayPending = savedInstanceState == null && !fromNotification;
      if (!Podcast_1602979233_5cd7d787c2_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1602979233_5cd7d787c2_track_types, R.array.Podcast_1602979233_5cd7d787c2_track_files);
         if (this.playlistExpandable) {
            this.refreshPending = true;
            long maxAgeMilliseconds = 0L;
            // The requested maximum age is 86400000 ms (24 hours) normally and 0 when a track info
            // dialog is being restored.
            if (!this.showingTrackInfo && !reopenTrackInfo) {
               maxAgeMilliseconds = 86400000L;
            }

            Intent loadIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.action.LOAD", (Uri)null, this, Podcast_1602979233_5cd7d787c2_PlaylistManager.class);
            loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602979233_5cd7d787c2_playlist.json");
            loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
            this.startService(loadIntent);
         } else {
            // A non-expandable list is built straight from the four resource arrays and shown at
            // once, with no manager round trip.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Podcast_1602979233_5cd7d787c2/podcast_playlist_35";
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                  R.array.Podcast_1602979233_5cd7d787c2_track_files,
                  R.array.Podcast_1602979233_5cd7d787c2_track_titles,
                  R.array.Podcast_1602979233_5cd7d787c2_track_descriptions,
                  R.array.Podcast_1602979233_5cd7d787c2_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
            resourceBuilder.shuffleMode = this.getPlaybackOrder();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2_Episode";
            this.playlist = resourceBuilder.build();
            this.refreshEpisodeList();
         }
      } else {
         // The manager is already loading, so no second LOAD is sent. The flags are recomputed
         // only without saved state, and progress is shown again if an expand is running.
         if (savedInstanceState == null) {
            boolean createdFromMap = Playlist.isExpandable(this, R.array.Podcast_1602979233_5cd7d787c2_track_types, R.array.Podcast_1602979233_5cd7d787c2_track_files);
            this.playlistExpandable = createdFromMap;
            this.refreshPending = createdFromMap;
         }

         if (Podcast_1602979233_5cd7d787c2_PlaylistManager.isExpanding(this)) {
            this.showRefreshProgress();
         }
      }

      // Volume keys adjust the music stream while this screen is shown.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      this.findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd();
      WindowManager wm = (WindowManager)this.getSystemService("window");
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         // The rotation at creation is stored.
         this.displayRotation = display.getRotation();
      }

   }

   /**
    * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog; OK and
    * cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling
    * it stops the running query and removes the dialog, so the next showDialog(3) builds a new
    * one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog dialog1 = new ProgressDialog(this);
         dialog1.setMessage(this.getString(R.string.getting_track_info));
         dialog1.setIndeterminate(true);
         dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if (pendingTrackTask != null) {
                  pendingTrackTask.cancel(true);
                  pendingTrackTask = null;
                  pendingTrackItem = null;
                  removeDialog(3);
               }

            }
         });
         return dialog1;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * Share is pinned to the toolbar with an icon, or removed. Refresh is kept only while
    * refreshPending, and its reference lets showRefreshProgress expand it. Progress requested
    * before the menu existed is applied here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);
      if (this.shareVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.refreshPending) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.progressVisible) {
            this.showRefreshProgress();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      this.findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd();
   }

   /**
    * Cancels any running info query. Unbinding already happened in onStop, so only the reference
    * is dropped.
    */
   @Override
   public void onDestroy() {
      if (this.pendingTrackTask != null) {
         this.pendingTrackTask.cancel(true);
         this.pendingTrackTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Items handled here return true. Repeat and shuffle items count as handled only when a
    * playlist exists; otherwise they fall through to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean used = false;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         used = true;
         if (this.playlist != null && this.audioService != null) {
            boolean playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            int playingTrack = this.playlist.getCurrentIndex();
            // Opens the episode screen only when the service plays this list and it has a current
            // track. Otherwise the no_current_track toast appears.
            if (playingThisList && playingTrack != -1) {
               Intent goToIntent = new Intent(this, Podcast_1602979233_5cd7d787c2_Episode.class);
               goToIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               goToIntent.putExtra("TRACK_INDEX", playingTrack);
               Podcast_1602979233_5cd7d787c2_PlaylistManager.setCurrentPlaylist(this.playlist);
               this.startActivity(goToIntent);
               break;
            }
         }

         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         break;
      case R.id.preferences:
         this.startActivity(new Intent(this, PodcastPreferences.class));
         used = true;
         break;
      case R.id.refresh:
         this.saveListPosition();
         this.requestPlaylistExpand();
         getAnalyticsEventName();
         this.getActivityTitleForAnalytics();
         used = true;
         break;
      case R.id.repeat_mode_all:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
            used = true;
         }
         break;
      case R.id.repeat_mode_off:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
            used = true;
         }
         break;
      case R.id.repeat_mode_single:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
            used = true;
         }
         break;
      case R.id.share:
         String playingDescription = "";
         // An active service supplies its now-playing text, unless that text equals no_track, plus
         // the current item's URI. Otherwise the playlist's current track is described, and
         // finally the app name is used.
         if (this.audioService != null && this.audioService.isActive()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               playingDescription = this.getString(R.string.listening_to, new Object[]{nowPlaying});
            }

            AudioItem trackItem = this.audioService.getCurrentItem();
            if (trackItem != null) {
               if (playingDescription.length() > 0) {
                  playingDescription = playingDescription + " ";
               }

               playingDescription = playingDescription + trackItem.uri;
            }
         } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            playingDescription = this.describeTrack(this.playlist.getCurrentItem());
         }

         if (playingDescription.length() == 0) {
            playingDescription = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.appTitleIndex)});
         }

         Intent sendIntent = new Intent("android.intent.action.SEND");
         sendIntent.setType("text/plain");
         sendIntent.putExtra("android.intent.extra.TEXT", playingDescription);
         this.startActivity(sendIntent);
         used = true;
         break;
      case R.id.shuffle_mode_off: {
         Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         if (this.playlist != null) {
            this.setShuffleMode(shuffleMode, (String)null);
            used = true;
         }
         break;
      }
      case R.id.shuffle_mode_on: {
         Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
         if (this.playlist != null) {
            this.setShuffleMode(shuffleMode, (String)null);
            used = true;
         }
         break;
      }
      case R.id.stop:
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
         }

         // Stop counts as handled even when no service is bound.
         used = true;
         break;
      default:
         break;
      }

      return used || super.onOptionsItemSelected(item);
   }

   /**
    * Saves the scroll position and player state each time the screen leaves the foreground, so
    * restoreListPosition finds them later.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.saveListPosition();
      this.retainedInstance = false;
   }

   /**
    * For dialog 2, each of the artist, album, year, stats and description rows shows its heading,
    * rule and text when its field is non-empty, and hides all three with GONE otherwise. The title
    * falls back to track_has_no_title. The dialog 3 branch starts the matching info query.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView trackInfoText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (trackInfoText != null) {
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  trackInfoText.setText(this.trackInfoTitle);
               } else {
                  trackInfoText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            trackInfoText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (trackInfoText != null) {
                  trackInfoText.setText(this.trackInfoArtist);
                  trackInfoText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if (trackInfoText != null) {
                  trackInfoText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            trackInfoText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if (trackInfoText != null) {
                  trackInfoText.setText(this.trackInfoAlbum);
                  trackInfoText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if (trackInfoText != null) {
                  trackInfoText.setVisibility(View.GONE);
               }
            }

            View trackInfoYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View trackInfoYearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView trackInfoYearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (trackInfoYearHeading != null) {
                  trackInfoYearHeading.setVisibility(View.VISIBLE);
               }

               if (trackInfoYearLine != null) {
                  trackInfoYearLine.setVisibility(View.VISIBLE);
               }

               if (trackInfoYearText != null) {
                  trackInfoYearText.setText(this.trackInfoYear);
                  trackInfoYearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (trackInfoYearHeading != null) {
                  trackInfoYearHeading.setVisibility(View.GONE);
               }

               if (trackInfoYearLine != null) {
                  trackInfoYearLine.setVisibility(View.GONE);
               }

               if (trackInfoYearText != null) {
                  trackInfoYearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            trackInfoText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if (trackInfoText != null) {
                  trackInfoText.setText(this.trackInfoShoutcast);
                  trackInfoText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if (trackInfoText != null) {
                  trackInfoText.setVisibility(View.GONE);
               }
            }

            final View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descHeading != null) {
                  descHeading.setVisibility(View.VISIBLE);
               }

               if (descLine != null) {
                  descLine.setVisibility(View.VISIBLE);
               }

               if (descText != null) {
                  descText.setText(this.trackInfoDescription);
                  descText.setVisibility(View.VISIBLE);
                  final ScrollView scroller = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scroller != null) {
                     // The scroll is restored in a posted runnable so it runs after the new text
                     // is laid out, and it only happens when a description exists.
                     scroller.post(new Runnable() {
                        @Override
                        public final void run() {
                           scroller.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descHeading != null) {
                  descHeading.setVisibility(View.GONE);
               }

               if (descLine != null) {
                  descLine.setVisibility(View.GONE);
               }

               if (descText != null) {
                  descText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         // Track info flow: the item chosen in the context menu drives the query, and the progress
         // dialog stays up until the result replaces it with dialog 2.
         final AudioItem trackItem = this.pendingTrackItem;
         if (trackItem != null) {
            if (trackItem.type.isLiveStream()) {
               // A live stream is queried for stream metadata unless its last query failed; a
               // failed stream is shown right away with empty metadata.
               if (this.hasDifferentHtml(trackItem.uri)) {
                  this.pendingTrackItem = trackItem;
                  InfoCallback trackInfoCallback = new InfoCallback() {
                     public void onTrackInfoUpdated() { }

                     public void onQueryTracksComplete(boolean trackURLPresent) { }

                     @Override
                     public void onMetadata(StreamMetadata streamMetadata) {
                        showTrackInfo(trackItem, streamMetadata);
                     }

                     @Override
                     public void onError(String html, int code) {
                        // Acts only while the query is still pending; it records the failed URI
                        // before showing whatever the item itself provides.
                        if (pendingTrackItem != null) {
                           lastBadHtml = pendingTrackItem.uri;
                           showTrackInfo(trackItem, StreamMetadata.empty());
                        }

                        pendingTrackTask = null;
                     }
                  };
                  StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                  this.pendingTrackTask = streamInfoTask;
                  streamInfoTask.execute(new String[]{trackItem.uri});
               } else {
                  this.showTrackInfo(trackItem, StreamMetadata.empty());
               }
            } else {
               // Files and assets are queried for their tags instead of stream metadata.
               this.pendingTrackItem = trackItem;
               InfoCallback trackInfoCallback = new InfoCallback() {
                  @Override
                  public void onTrackInfo(TrackInfo info) {
                     if (pendingTrackItem != null) {
                        // A null result means the tag query failed, so the URI is remembered.
                        if (info == null) {
                           lastBadHtml = pendingTrackItem.uri;
                        }

                        // Cleared before posting, so a second callback for the same query does
                        // nothing.
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                           uiHandler.post(new Runnable() {
                              @Override
                              public final void run() {
                                 removeDialog(3);
                                 // fillTrackInfo blanks artist, album and year, and the tag values
                                 // then overwrite them when present.
                                 fillTrackInfo(trackItem, null);
                                 if (info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                 }
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                              }
                           });
                        }
                     }

                     pendingTrackTask = null;
                  }

                  @Override
                  public void onMetadata(StreamMetadata streamMetadata) {
                  }

                  public void onTrackInfoUpdated() { }

                  public void onQueryTracksComplete(boolean trackURLPresent) {
                  }
               };
               // An asset's path is the playlist folder joined with the item URI. For example,
               // folder audio and URI ep1.mp3 give audio/ep1.mp3, and an empty or null folder uses
               // the URI alone.
               if (trackItem.isAsset()) {
                  AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                  this.pendingTrackTask = assetInfoTask;
                  try {
                     String filePath = trackItem.uri;
                     String folderPath = this.playlist != null ? this.playlist.folder : null;
                     String assetPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + filePath : filePath;
                     assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                  } catch (IOException assetError) {
                     assetError.printStackTrace();
                     this.pendingTrackTask = null;
                     this.pendingTrackItem = null;
                     if (this.uiHandler != null) {
                        this.uiHandler.post(new Runnable() {
                           @Override
                           public final void run() {
                              removeDialog(3);
                              fillTrackInfo(trackItem, null);
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(2);
                           }
                        });
                     }
                  }
                  // Returns so the URL query below is not also started for an asset.
                  return;
               }

               UrlInfoTask urlInfoTask = new UrlInfoTask(trackInfoCallback);
               this.pendingTrackTask = urlInfoTask;
               urlInfoTask.execute(new String[]{trackItem.uri});
            }
         } else if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
               @Override
               public final void run() {
                  removeDialog(3);
                  Toast.makeText(Podcast_1602979233_5cd7d787c2.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            });
         }
      }

   }

   /**
    * Shows goto_current_track only when the service plays this list and the list has a current
    * index.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem current = menu.findItem(R.id.goto_current_track);
      if (current != null) {
         boolean playingThisList;
         if (this.playlist != null && this.audioService != null) {
            playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            int playingTrack = this.playlist.getCurrentIndex();
            playingThisList = playingThisList && playingTrack != -1;
         } else {
            playingThisList = false;
         }

         current.setVisible(playingThisList);
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Maps request codes to ringtone types as saveRingtoneWithPermission does, using the track
    * index stored earlier. The pending values are cleared after every result, including a denial
    * or an unknown code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.permissionRingtoneType, 1);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.permissionRingtoneType, 2);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.permissionRingtoneType, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.permissionRequestCode = -1;
      this.permissionRingtoneType = -1;
   }

   /**
    * The ad manager is told about a restart only when the playlist is expandable.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.onActivityRestart();
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainedInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Keys here pair with the reads in onCreate. The info dialog's scroll is read from the live
    * view only while the dialog shows; otherwise no offset is written and onCreate falls back to
    * 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressVisible);
      outState.putBoolean("NeedRefreshAction", this.refreshPending);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.trackTitle);
   }

   /**
    * Reads the player type preference on every start and binds the audio service with START if not
    * bound or binding. The cache service is started and then bound, or its cache files are
    * refreshed if it is already bound. Each receiver is registered only when its field is null,
    * and onStop nulls them, so each start and stop pair registers them once.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.streamType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", (Uri)null, this, AudioService.class);
         intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
         this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      Intent serviceIntent;
      if (!this.cacheBound && !this.cacheBinding) {
         this.cacheBinding = true;
         serviceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
         this.startService(serviceIntent);
         // The cache service is started as well as bound, so it does not end when onStop unbinds.
         // BIND_IMPORTANT raises its priority while bound.
         this.bindService(serviceIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if (this.cacheBound && this.audioCacheService != null) {
         this.audioCacheService.setActiveFile("audio_cache.dat");
         this.audioCacheService.preloadFile("Podcast_1602979233_5cd7d787c2_cache.dat");
      }

      IntentFilter intentFilter;
      if (this.audioCacheReceiver == null) {
         intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
         intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
         intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
         intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
         intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
         intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
         intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.audioCacheReceiver = new AudioCacheServiceReceiver();
         if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter);
         }
      }

      if (this.audioServiceReceiver == null) {
         intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
         }
      }

      if (this.ringtoneReceiver == null) {
         intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
         }
      }

      if (this.playlistReceiver == null) {
         intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
         }
      }

   }

   /**
    * Saves the playlist file unless a save is already running, cancels the cache sync and unbinds
    * the audio service. It detaches the cache from the adapter before unbinding, asks for a cache
    * save while the reference still exists, then unregisters all receivers and hides refresh
    * progress.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Podcast_1602979233_5cd7d787c2_PlaylistManager.isSaving(this)) {
         this.savePlaylistFile();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if (this.serviceBound) {
         unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
         adapter.setCache((CacheSnapshot)null);
      }

      // Must run before audioCacheService is set to null below, because it is handed the current
      // reference.
      AudioCacheService.requestSave(this, this.audioCacheService);
      if (this.cacheBound) {
         unbindService(this.cacheServiceConnection);
         this.cacheBound = false;
         this.cacheBinding = false;
         this.audioCacheService = null;
      }

      if (this.audioCacheReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
         this.audioCacheReceiver = null;
      }

      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Cached view lookups are dropped. setTrackTitle and the position broadcasts find them again
      // on next use.
      this.trackTitleView = null;
      this.progressSeekBar = null;
      this.hideRefreshProgress();
   }

   @Override
   protected void onToolbarSwatchReady(int darkColor, int lightColor) {
      // A dark colour of -1 leaves the stored toolbar colour unchanged.
      if (darkColor != -1) {
         this.toolbarColor = darkColor;
      }

   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   static {
      // Runs once per class load, so every instance shares the helper and the enabled download
      // menu.
      andromoHelper = new AndromoActivity.ParentChecker();
      downloadMenuEnabled = true;
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      public SetRingtoneReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {
            ;
         } else if ("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action)) {
            ;
         }

      }
   }

   /**
    * Applies playlists delivered by the manager. A loaded list is also saved, and a missing one
    * triggers an expand from resources. An expanded list is not saved here, because the expand
    * request already asked for saving, and progress is hidden. An ERROR broadcast with status
    * ERROR_EXPANDING also hides it.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public PlaylistManagerReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String status;
         if ("com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the field is replaced, so it compares the service with the previous
            // list. A service with no playlist counts as playing this one.
            boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            // Read before the assignment below, so the previous list's shuffle order carries over
            // while repeat resets to OFF.
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            Playlist newPlaylist = Podcast_1602979233_5cd7d787c2_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);
               refreshEpisodeList();
               savePlaylistFile();
               if (playingThisList) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }
         } else if ("com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            requestPlaylistExpand();
         } else if ("com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
            Playlist newPlaylist = Podcast_1602979233_5cd7d787c2_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);
               refreshEpisodeList();
               if (playingThisList) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }

            hideRefreshProgress();
         } else if ("com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            ;
         } else if ("com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2.PlaylistManager.broadcast.ERROR".equals(action)) {
            status = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
            if (status != null) {
               // valueOf throws IllegalArgumentException for a status name the enum lacks.
               PlaylistStatus ps = PlaylistStatus.valueOf(status);
               switch(ps) {
               case ERROR_EXPANDING:
                  hideRefreshProgress();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   /**
    * Keeps the rows in step with cache events. Status changes and cache file loads redraw the
    * list, and a load of either cache file also restarts the sync. Deletions raise a toast only
    * for URIs in this playlist, and errors show their message.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      public AudioCacheServiceReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
               || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && playlist != null) {
               playlist.indexOfUri(fromUri);
            }
         } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
               Toast.makeText(Podcast_1602979233_5cd7d787c2.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
         } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
            // Only the two cache files this screen activates trigger a resync.
            if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1602979233_5cd7d787c2_cache.dat"))) {
               startCacheSync();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
            ;
         } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
            String errMsg = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
            if (errMsg != null && errMsg.length() > 0) {
               Toast.makeText(Podcast_1602979233_5cd7d787c2.this, errMsg, Toast.LENGTH_LONG).show();
            }
         }

      }
   }

   /**
    * Ignores every broadcast unless the service is playing this screen's list. Position updates
    * drive the seek bar and time text, state changes redraw the rows, and errors replace the track
    * title text.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public AudioServiceReceiver() {
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isPlayingThisPlaylist()) {
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
               intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
               intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
               if (progressSeekBar == null) {
                  // Looked up lazily, because onStop clears the reference.
                  progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
               }
               if (progressSeekBar != null) {
                  int pos = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                  // The bar's maximum is taken from the service duration on every update, so a
                  // track change resizes it; the position is in milliseconds, like the duration.
                  progressSeekBar.setMax(audioService.getDuration());
                  progressSeekBar.setProgress(pos);
                  setCurrentTimeText(TimeFormatter.formatMillis(pos));
               }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               ;
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
               ;
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
               String errMsg = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
               if (errMsg != null) {
                  setTrackTitle(errMsg);
               }
            }

         }
      }
   }

   /**
    * Runs off the UI thread to reconcile each playlist item's cache record with the files on disk
    * and, when the audio service is bound, with what is playing. It returns true when any record
    * changed, so onPostExecute knows whether to redraw.
    */
   final class CacheSyncTask extends AsyncTask {
      public CacheSyncTask() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         // Copies the field into a local, so onStop nulling the field mid-loop does not change the
         // service this run uses.
         final AudioCacheService audioCacheService = Podcast_1602979233_5cd7d787c2.this.audioCacheService;
         boolean result = false;
         if (playlist != null && audioCacheService != null) {
            boolean storageAvailable = StorageUtils.isAvailable();
            boolean networkStatePermitted = StorageUtils.isDownloadAllowed();
            String audioUri;
            if (audioService != null) {
               boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
               // When another list is playing, the empty item is compared instead of the service's
               // current item.
               AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
               int playlistSize = playlist.size();

               // The loop checks for cancellation on each item and returns whatever changes were
               // made so far.
               for(int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                  AudioItem trackItem = playlist.getItem(i);
                  if (trackItem != null) {
                     audioUri = trackItem.uri;
                     boolean thisTrackIsPlaying = trackItem.isSameAs(currentItem);
                     CacheItem.CacheStatus newStatus;
                     if (audioCacheService.isInCache(audioUri)) {
                        CacheItem existingItem = audioCacheService.getCacheItem(audioUri);
                        // A record marked downloaded whose file is gone, or whose storage is
                        // unavailable, loses the flag. A DOWNLOADED status without the flag gets
                        // the flag when the file exists, or is reset to NONE otherwise.
                        if (existingItem.downloaded) {
                           boolean fileExists = storageAvailable && cachedFileExists(audioCacheService, existingItem.fileName);
                           if (!fileExists) {
                              audioCacheService.setFlag(audioUri, false);
                              result = true;
                           }
                        } else if (existingItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                           boolean fileExists = storageAvailable && cachedFileExists(audioCacheService, existingItem.fileName);
                           if (fileExists) {
                              audioCacheService.setFlag(audioUri, true);
                           } else {
                              audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                           }

                           result = true;
                        }

                        newStatus = existingItem.status;
                        // Queued remote, non-live items resume downloading when the network allows
                        // it. A PLAYING or STREAMING status left on a track that is not currently
                        // playing becomes STOPPED.
                        if (networkStatePermitted && newStatus == CacheItem.CacheStatus.QUEUED) {
                           if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                              audioCacheService.download(trackItem.uri, false);
                           }
                        } else if ((newStatus == CacheItem.CacheStatus.PLAYING || newStatus == CacheItem.CacheStatus.STREAMING) && (!playingThisList || !thisTrackIsPlaying)) {
                           audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STOPPED);
                           result = true;
                        }
                     }

                     // The track that is actually playing gets STREAMING, PLAYING or PAUSED from
                     // the service, whether or not it has a cache record. For example, streaming
                     // track 2 marks it STREAMING while an old PLAYING record on track 5 becomes
                     // STOPPED.
                     if (playingThisList && thisTrackIsPlaying) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              newStatus = CacheItem.CacheStatus.STREAMING;
                              audioCacheService.setStatus(audioUri, newStatus);
                              result = true;
                           } else {
                              newStatus = CacheItem.CacheStatus.PLAYING;
                              audioCacheService.setStatus(audioUri, newStatus);
                              result = true;
                           }
                        } else if (audioService.isPaused()) {
                           newStatus = CacheItem.CacheStatus.PAUSED;
                           audioCacheService.setStatus(audioUri, newStatus);
                           result = true;
                        }
                     }
                  }
               }
            } else {
               // Without an audio service only the file flags are reconciled, and the continue
               // statements skip marking a change when nothing was altered.
               int playlistSize = playlist.size();

               for(int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                  AudioItem trackItem = playlist.getItem(i);
                  if (trackItem != null) {
                     audioUri = trackItem.uri;
                     if (audioCacheService.isInCache(audioUri)) {
                        CacheItem existingItem = audioCacheService.getCacheItem(audioUri);
                        if (existingItem.downloaded) {
                           boolean fileExists = storageAvailable && cachedFileExists(audioCacheService, existingItem.fileName);
                           if (!fileExists) {
                              audioCacheService.setFlag(audioUri, false);
                           } else {
                              continue;
                           }
                        } else {
                           boolean fileExists;
                           if (existingItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                              fileExists = storageAvailable && cachedFileExists(audioCacheService, existingItem.fileName);
                              if (fileExists) {
                                 audioCacheService.setFlag(audioUri, true);
                              } else {
                                 audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                              }
                           } else {
                              continue;
                           }
                        }

                        result = true;
                     }
                  }
               }
            }
         } else if (playlist != null) {
            AudioCacheService service = audioCacheService;
         }

         return result;
      }

      /**
       * Redraws only when the task was not cancelled, the list still exists and the background
       * pass reported a change.
       */
      @Override
      protected final void onPostExecute(Object value) {
         Boolean sourceChanged = (Boolean)value;
         if (!this.isCancelled() && sourceChanged && recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }

      @Override
      protected final void onCancelled() {
      }
   }
}
