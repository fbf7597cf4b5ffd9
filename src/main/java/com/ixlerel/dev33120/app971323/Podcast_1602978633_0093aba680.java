/*
 * Shows a podcast playlist in a RecyclerView and controls playback and downloads through two bound
 * services, AudioService and AudioCacheService. The playlist is either built at once from resource
 * arrays, or loaded and expanded by the playlist manager service, whose broadcasts then replace it
 * here and push it into AudioService. onStart binds both services and registers four local
 * broadcast receivers; onStop saves, unbinds and unregisters them. A CacheSyncTask, started after
 * each connection or cache load, reconciles cache entries with files on disk and with the player's
 * state, while context menu groups, buttons and option items become intents or direct calls to the
 * services.
 */
package com.ixlerel.dev33120.app971323;

import android.Manifest;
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
import android.media.RingtoneManager;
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
 * The activity is its own click listener for the player buttons, and the PlaylistAdapter calls
 * back into it for row taps and for building row context menus.
 */
public class Podcast_1602978633_0093aba680 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog refills
   * it every time it is shown.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GETTING_TRACK_INFO_DIALOG = 3;
  /**
   * Context menu group ids for the ringtone, notification, alarm and share actions. The first
   * three also serve as runtime permission request codes, so onRequestPermissionsResult can tell
   * which sound type a storage request was made for.
   */
  private static final int RINGTONE_CONTEXT_OPTION = 1;
  private static final int NOTIFICATION_CONTEXT_OPTION = 2;
  private static final int ALARM_CONTEXT_OPTION = 3;
  private static final int SHARE_CONTEXT_OPTION = 4;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * Bundle keys under which onSaveInstanceState stores the track info dialog and menu state, read
   * back in onCreate after recreation.
   */
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
  private static final String PROGRESS_UP_KEY = "StartProgressWhenActionReady";
  private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
  /**
   * One file name is used for the load, expand and save requests, so the playlist stored after
   * expanding or on stop is the one loaded next time.
   */
  private static final String PLAYLIST_MANAGER_DATA_FILE_NAME =
      "Podcast_1602978633_0093aba680_playlist.json";
  private static final String STATUS_TEXT_KEY = "StatusText";
  /**
   * Keys in this activity's own preferences, written by saveScrollPosition; restoreScrollPosition
   * reads the list index back with 0 as the default.
   */
  private static final String LIST_INDEX_KEY = "listIndex";
  private static final String PLAYER_STATE_KEY = "playerState";
  private static final String CURRENT_TRACK_KEY = "currentTrack";
  /**
   * Gates the download and download-and-play context entries offered for remote items that are not
   * yet cached.
   */
  private static boolean showDownloadOptions = true;
  /**
   * Static, so every instance shares one checker for isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Text last shown in the track title view by showStatusText; it is saved in the bundle and shown
   * again in onCreate after recreation.
   */
  private String statusText;
  // The audio service
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  // Is the cache service bound
  private boolean cacheServiceBound;
  // Was the cache service bind requested
  private boolean cacheBindRequested;
  // The cache service
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * A task that brings the cache entries in line with the files and the player. Can be cancelled.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Inflated once when the track info dialog is created; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;

  /**
   * Scroll offset of the description, restored after recreation and reset to 0 whenever new track
   * info is shown.
   */
  int trackInfoScrollY;

  /**
   * The track info text fields are filled by setTrackInfo and kept in the bundle, so the dialog
   * shows the same content after rotation without repeating the lookup.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Item whose info is being looked up. It is set before GETTING_TRACK_INFO_DIALOG is shown, and
   * onPrepareDialog reads it to choose the lookup. It is saved as a Parcelable, so a lookup
   * interrupted by recreation starts again; showTrackInfo, the dialog's cancel and onDestroy clear
   * it.
   */
  AudioItem pendingTrackItem;

  /**
   * Running lookup task; it is cancelled with interruption when the progress dialog is cancelled
   * or the activity is destroyed.
   */
  TrackInfoTask trackInfoTask;

  /**
   * hasNewHtml compares a stream's uri against this value: when they are equal, no stream lookup
   * is started and empty metadata is shown at once. volatile makes writes visible across threads.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource track types call for the playlist manager to expand the playlist. It
   * decides whether the refresh action exists, whether the playlist is saved on stop and whether
   * onRestart notifies AdManager.
   */
  private boolean playlistExpandable;

  // When the activity is created, do we need to start a track?
  private boolean autoStartPending;

  // When the activity is destroyed is it going to be immediately recreated?
  private boolean retainingInstance;

  // The RecyclerView used to display the playlist
  protected RecyclerView recyclerView;

  // The LayoutManager for the adapter. Used to save scroll position.
  protected LinearLayoutManager layoutManager;

  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null whenever that item is removed;
   * the spinner methods check it before touching the menu.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when a spinner is requested before the menu exists; onCreateOptionsMenu starts the spinner
   * then. It is saved across recreation.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps the refresh item; it is true for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open; its OK button and cancel clear it, and onCreate uses
   * it to choose the playlist load age.
   */
  boolean showingTrackInfo;
  // The current Playlist
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheSnapshot adapterDataSource;
  // The seek bar
  private SeekBar seekBar;
  // The current time view
  private TextView currentTimeView;
  // The track title view
  private TextView trackTitleView;

  /**
   * Set from the toolbar palette when a vibrant color arrives.
   */
  private int toolbarColor;

  /**
   * -1 until onCreate reads it from AppUtils; it supplies the app name for share text when no
   * track text is available.
   */
  int podcastCategoryId = -1;

  // These are used to save pending permission requests
  private int pendingRequestCode = -1;
  /**
   * Together with pendingRequestCode, holds a ringtone request (sound type and track index) while
   * the user answers the write-settings and storage permission prompts; -1 in both means nothing
   * is pending.
   */
  private int pendingTrackIndex = -1;

  /**
   * Read from PodcastPreferences on every start.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused for shuffle and repeat messages, so a new message replaces the text of the
   * toast already shown rather than queuing another.
   */
  private Toast toast = null;
  private int textColor = -536870913;
  private int secondaryTextColor = -536870913;
  // Is the audio service bound
  private boolean audioServiceBound = false;
  // Was the audio service bind requested
  private boolean audioBindRequested = false;

  /**
   * The sound-setting context options are off, so those groups end without action in
   * onContextItemSelected. Share is on for the context menu, and the options menu shows a pinned
   * share item.
   */
  private boolean ringtoneOptionEnabled = false;
  private boolean notificationOptionEnabled = false;
  private boolean alarmOptionEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuShown = true;
  /**
   * Flipped by the blinker on each run, so the time label alternates between visible and
   * invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the constructing thread's Looper, which is the main thread for an activity, so
   * runnables posted from lookup callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate.
   */
  private int displayRotation = -1;

  // Automatically start playing this track after load
  private int autoPlayTrack = -1;

  /**
   * Binding callback for AudioService. It gets the service through the binder's reference. If the
   * service already holds a non-empty playlist that is the same as this screen's, the screen
   * adopts the service's object, so both work on one current index and state. Otherwise this
   * screen's playlist is handed to the service. It then starts a cache sync and consumes any
   * pending autoplay request.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      audioServiceBound = true;
      isLoggingEnabled();
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service playlist is treated like none, so this screen's playlist is installed.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setActive(isAudioCacheEnabled());
            isAudioCacheEnabled();
            // Update the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Set the playlist in case the audio service has none yet
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(isAudioCacheEnabled());
        }
        isAudioCacheEnabled();
        // Cache rows depend on the player state, so they are reconciled as soon as the service is
        // known.
        startCacheSync();
        // Computed after the service's playlist may have been replaced above.
        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (autoPlayTrack >= 0) {
          // A track starts only when the player is stopped, or is paused on a different playlist,
          // so returning to the screen does not interrupt a paused episode of this playlist.
          // Example: autoPlayTrack 3 with the service paused on this playlist plays nothing, yet
          // the request is still cleared.
          if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoStartPending = false;
        } else if (autoStartPending) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
            playTrackAt(0);
          }
          autoStartPending = false;
        }
      }
      // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track item
      // now that the service is known.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      audioServiceBound = false;
    }
  };

  /**
   * Binding callback for AudioCacheService. On connect it selects the shared cache file, preloads
   * this screen's own cache file, marks the audio service active when it plays this playlist,
   * gives the cache to the adapter and starts a sync. On disconnect the adapter loses its cache,
   * so rows stop reading from it.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.setActiveFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast_1602978633_0093aba680_cache.dat");
      isAudioCacheEnabled();
      if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setActive(true);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(audioCacheService);
      }
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      adapterDataSource = null;
      isAudioCacheEnabled();
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache((CacheSnapshot) null);
      }
    }
  };

  // Toggles the visibility of the current time view
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // Does nothing until showCurrentTime has found the time view; each run flips the label
      // between visible and invisible.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Updates the seek bar every second while playing
  private Runnable seekBarUpdater = new Runnable() {
    @Override
    public final void run() {
      // A position of -1 from the service means no position, so the bar is set to -1 and the label
      // shows 0:00. The runnable re-posts itself on the seek bar every second only while the
      // service is playing, so pausing or stopping ends the loop; nothing is scheduled when there
      // is no seek bar.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            showCurrentTime(formatTime(position));
          } else {
            seekBar.setProgress(position);
            showCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Podcast_1602978633_0093aba680.this.seekBarUpdater, 1000L);
          }
          return;
        }
        isLoggingEnabled();
      }
    }
  };

  /**
   * Builds the PendingIntent that starts playback of trackIndex in AudioService. With flags 0,
   * Android returns an existing PendingIntent unchanged when the request code and intent match,
   * and extras do not count toward that match. Callers therefore pass a fresh code from
   * RequestCodes.next(), so each track index and title is kept.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                              String trackTitle, int requestCode) {
    return PendingIntent.getService(context, requestCode,
        buildPlayIntent(context, playlist, trackIndex, trackTitle),
        0);
  }

  /**
   * Builds the explicit PLAY intent for AudioService with the track index, player type 2, the
   * playlist id when there is a playlist, the manager's action prefix, and the title only when it
   * is non-empty. It also carries a PendingIntent for the manager's load request for this screen's
   * playlist file. That PendingIntent gets its own fresh request code, so an earlier one with
   * other extras is not returned in its place.
   */
  private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                        String trackTitle) {
    Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context,
        AudioService.class);
    intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast_1602978633_0093aba680_PlaylistManager.getActionPrefix());
    if (trackTitle != null && !trackTitle.isEmpty()) {
      intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", trackTitle);
    }
    // Load the playlist as a fallback
    Intent loadIntent = Podcast_1602978633_0093aba680_PlaylistManager.createLoadIntent(context,
        PLAYLIST_MANAGER_DATA_FILE_NAME);
    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT",
        PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return intent;
  }

  @Override
  public final void onEpisodeClick(int position) {
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast_1602978633_0093aba680_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast_1602978633_0093aba680_PlaylistManager.setCurrentPlaylist(playlist);
    AdManager.runAfterAd(this, new IntentRunnable(this, intent));
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (audioCacheService != null) {
        if (item != null && item.isRemote() && !item.isLocalFile()
            && !audioCacheService.hasCachedFile(item.uri)) {
          // Is downloading enabled?
          if (showDownloadOptions) {
            // Ensure the item is not already queued, downloading, downloaded or playing
            CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
            // Example: a NONE status offers both download entries. A STREAMING status hides only
            // download and play. QUEUED, DOWNLOADING, DOWNLOADED or PLAYING offers neither.
            boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
            if (canDownload) {
              // Ensure the item is not already being streamed
              if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                menu.add(11, position, 0,
                    R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0,
                  R.string.audio_context_menu_download);
            }
          }

          // Cancel is offered only while the download runs, not while it is queued.
          boolean isDownloading =
              audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
          if (isDownloading) {
            menu.add(13, position, 0,
                R.string.audio_context_menu_cancel_download);
          }

          CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
          // Stream is hidden while the item streams, downloads, is downloaded or plays.
          boolean canStream = status != CacheItem.CacheStatus.STREAMING
              && status != CacheItem.CacheStatus.DOWNLOADING
              && status != CacheItem.CacheStatus.DOWNLOADED
              && status != CacheItem.CacheStatus.PLAYING;
          if (canStream) {
            menu.add(14, position, 0,
                R.string.audio_context_menu_stream);
          }

          // True only when the service holds this playlist and this row is its current index.
          boolean playCurrent = audioService != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (playCurrent && audioService.isPlaying()) {
            menu.add(16, position, 0,
                R.string.audio_context_menu_pause);
          }
          if (playCurrent && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, position, 0,
                R.string.audio_context_menu_stop);
            // Rewind appears when the live position is past 0; rows that are not playing use the
            // progress saved in the cache instead.
            if (audioService != null && audioService.getCurrentPosition() > 0) {
              menu.add(18, position, 0,
                  R.string.audio_context_menu_rewind);
            }
          } else {
            int savedPosition = audioCacheService.getProgress(item.uri);
            if (savedPosition > 0) {
              menu.add(18, position, 0,
                  R.string.audio_context_menu_rewind);
            }
          }
        } else {
          boolean playCurrent = audioService != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          // Here the state comes from this playlist, which syncServicePlaylist fills from the
          // service, not from the service directly. Play is offered unless this row is current and
          // Playing; pause while Playing or Preparing; stop in any state but Stopped.
          AudioService.PlaybackState playbackState = playlist.state;
          if (!playCurrent || (playbackState != AudioService.PlaybackState.Playing)) {
            menu.add(15, position, 0,
                R.string.audio_context_menu_play);
          }
          if (playCurrent) {
            if (playbackState == AudioService.PlaybackState.Playing
                || playbackState == AudioService.PlaybackState.Preparing) {
              menu.add(16, position, 0,
                  R.string.audio_context_menu_pause);
            }
            if (playbackState != AudioService.PlaybackState.Stopped) {
              menu.add(17, position, 0,
                  R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getCurrentPosition() > 0) {
              menu.add(18, position, 0,
                  R.string.audio_context_menu_rewind);
            }
          } else {
            int savedPosition = audioCacheService.getProgress(item.uri);
            if (savedPosition > 0) {
              menu.add(18, position, 0,
                  R.string.audio_context_menu_rewind);
            }
          }
          // Delete is offered only when a cached file exists for the item.
          if (item != null && audioCacheService.hasCachedFile(item.uri)) {
            menu.add(19, position, 0,
                R.string.audio_context_menu_delete);
          }
        }
      }
      // Share is added for every valid row, whether or not the cache service is bound.
      if (shareEnabled) {
        menu.add(SHARE_CONTEXT_OPTION, position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1602978633_0093aba680_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability is decided by the shared checker for the "material" parent.
    return parentChecker.isReachable(this,
        "material"
    );
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          // WRITE_SETTINGS permission granted
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          // WRITE_SETTINGS permission not granted
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int viewId = view.getId();
    // The service is given this playlist before the play request. The request carries the
    // playlist's current index, or 0 when there is no playlist.
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.prev) {
      // When the service holds this playlist, previous and next become service requests. Otherwise
      // only the local current index moves and the list is redrawn, without starting playback.
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null,
            this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.next) {
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getNextAction(), null,
            this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getPlaybackOrderMode, and
      // shows a toast.
      if (getPlaybackOrderMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleOn, getString(R.string.audio_shuffle_is_on));
      } else {
        Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleOff, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
      // counts as OFF, so a tap selects ONE_TRACK.
      Playlist.RepeatMode repeatMode = (playlist != null)
          ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int position = menuItem.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }
    if (menuItem.getGroupId() != 6) {
      switch (menuItem.getGroupId()) {
        case RINGTONE_CONTEXT_OPTION:
          // Permission to write system settings is asked for first; once it is allowed,
          // setRingtoneWithPermission asks for storage access.
          if (!ringtoneOptionEnabled) {
            break;
          }
          if (canWriteSettings()) {
            setRingtoneWithPermission(RINGTONE_CONTEXT_OPTION, position);
          } else {
            requestWriteSettingsPermission(RINGTONE_CONTEXT_OPTION, position);
          }
          break;
        case NOTIFICATION_CONTEXT_OPTION:
          if (!notificationOptionEnabled) {
            break;
          }
          if (canWriteSettings()) {
            setRingtoneWithPermission(NOTIFICATION_CONTEXT_OPTION, position);
          } else {
            requestWriteSettingsPermission(NOTIFICATION_CONTEXT_OPTION, position);
          }
          break;
        case ALARM_CONTEXT_OPTION:
          if (!alarmOptionEnabled) {
            break;
          }
          if (canWriteSettings()) {
            setRingtoneWithPermission(ALARM_CONTEXT_OPTION, position);
          } else {
            requestWriteSettingsPermission(ALARM_CONTEXT_OPTION, position);
          }
          break;
        case SHARE_CONTEXT_OPTION: {
          if (!shareEnabled) {
            break;
          }
          // Without a playlist or an item, a toast is shown and no share intent is sent.
          Intent intent = null;
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              String shareText = buildShareText(item);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    AppUtils.getAppName(this, podcastCategoryId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
          break;
        }
        default: {
          switch (menuItem.getGroupId()) {
            // Download
            case 12:
              if (playlist == null) {
                break;
              }
              AudioItem item = playlist.getItem(position);
              if (item == null) {
                break;
              }
              // Local items and live streams cannot be downloaded.
              if (!item.isRemote() || item.type.isLiveStream()) {
                break;
              }
              // A bound cache service is called directly. Otherwise the service is started with a
              // DOWNLOAD intent that carries the uri, with autoplay off.
              if (audioCacheService != null) {
                audioCacheService.download(item.uri, false);
              } else {
                Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", item.uri);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                startService(intent);
              }
              break;
            // Download and Play
            case 11:
              if (playlist == null) {
                break;
              }
              AudioItem item1 = playlist.getItem(position);
              if (item1 == null) {
                break;
              }
              if (!item1.isRemote() || item1.type.isLiveStream()) {
                break;
              }
              // The play PendingIntent for this row goes to the cache service with autoplay on,
              // either through the direct call or inside the DOWNLOAD intent.
              int requestCode = RequestCodes.next();
              PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist, position,
                  item1.title, requestCode);
              if (autoPlayIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.download(item1.uri, false, true, autoPlayIntent);
                } else {
                  Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", item1.uri);
                  intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                  intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT",
                      autoPlayIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this,
                    R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
              break;
            // Cancel Download
            case 13:
              if (playlist == null) {
                break;
              }
              if (audioCacheService == null) {
                break;
              }
              AudioItem item2 = playlist.getItem(position);
              if (item2 != null) {
                audioCacheService.cancelDownload(item2.uri);
              }
              break;
            // Stream
            case 14:
            // Play
            case 15:
              // Stream and play both go through playTrackAt, which resumes from the progress saved
              // in the cache.
              playTrackAt(position);
              getEventName();
              getActivityTitleForAnalytics();
              break;
            // Pause
            case 16:
              // Pause and stop act only on the service's current track of this playlist, and mark
              // the service active first.
              if (audioService == null || playlist == null) {
                break;
              }
              if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
                break;
              }
              if (!playlist.isCurrentIndex(position)) {
                break;
              }
              audioService.playerType = 2;
              audioService.setActive(true);
              final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass());
              startService(pauseIntent);
              break;
            // Stop
            case 17:
              if (audioService == null || playlist == null) {
                break;
              }
              if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
                break;
              }
              if (!playlist.isCurrentIndex(position)) {
                break;
              }
              audioService.playerType = 2;
              audioService.setActive(true);
              final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
              startService(stopIntent);
              break;
            // Rewind
            case 18:
              // Rewind on the current track seeks the service to 0 and clears the saved progress.
              // On any other row it only clears the saved progress, which needs the cache service.
              // The list is redrawn only when one of these happened.
              if (audioService == null) {
                break;
              }
              boolean handled = false;
              if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position)) {
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                  }
                  handled = true;
                } else {
                  if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    handled = true;
                  }
                }
                if (handled) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                  }
                }
              }
              break;
            // Delete
            case 19:
              if (playlist == null) {
                break;
              }
              AudioItem item3 = playlist.getItem(position);
              if (item3 == null) {
                break;
              }
              // As with download, delete calls a bound cache service or else starts it with a
              // DELETE intent.
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(item3.uri);
              } else {
                Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", item3.uri);
                startService(intent);
              }
              break;
            default:
              return super.onContextItemSelected(menuItem);
          }
          break;
        }
      }
    } else {
      // The item is stored before the progress dialog is shown, because onPrepareDialog reads it
      // to start the lookup.
      if (playlist != null) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          pendingTrackItem = item;
          showDialog(GETTING_TRACK_INFO_DIALOG);
        }
      }
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Get a LocalBroadcastManger
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast_1602978633_0093aba680_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (podcastCategoryId == -1) {
      podcastCategoryId = AppUtils.getCategoryId(this);
    }
    boolean wasShowingTrackInfo = false;
    // A saved pending item means a lookup was in progress, which counts as showing track info when
    // the load age is chosen below.
    if (savedInstanceState != null) {
      wasShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      showingTrackInfo = wasShowingTrackInfo;
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (pendingTrackItem != null) {
        wasShowingTrackInfo = true;
      }
      // Restore track info
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
      // Set status text
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null) {
        showStatusText(statusText);
      }
      progressPending = savedInstanceState.getBoolean(PROGRESS_UP_KEY);
      needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
    }
    // Autostart applies only to a fresh launch that did not come from a notification. Example:
    // after rotation savedInstanceState is non-null, so nothing starts by itself.
    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // Stays -1 when the extra is absent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    if (savedInstanceState == null && !fromNotification) {
      autoStartPending = true;
    } else {
      autoStartPending = false;
    }
    // Example: a normal expandable launch sends LOAD with a maximum age of one day in
    // milliseconds; when the track info dialog is showing or being fetched, it sends 0 instead.
    // The result comes back through PlaylistManagerReceiver.
    if (!Podcast_1602978633_0093aba680_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1602978633_0093aba680_track_types, R.array.Podcast_1602978633_0093aba680_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge = 0;
        if (!showingTrackInfo && !wasShowingTrackInfo) {
          maxAge = DateUtils.DAY_IN_MILLIS;
        }
        Intent loadIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680.PlaylistManager.action.LOAD",
            null, this, Podcast_1602978633_0093aba680_PlaylistManager.class);
        loadIntent.putExtra(
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
            PLAYLIST_MANAGER_DATA_FILE_NAME);
        loadIntent.putExtra(
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(loadIntent);
      } else {
        // A fixed playlist is built right away from the resource arrays, with the order from
        // getPlaybackOrderMode and repeat OFF. The adapter is set up without waiting for the
        // manager.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Podcast_1602978633_0093aba680/podcast_playlist_13";
        playlistBuilder = playlistBuilder.fromResources(this, R.array.Podcast_1602978633_0093aba680_track_files, R.array.Podcast_1602978633_0093aba680_track_titles, R.array.Podcast_1602978633_0093aba680_track_descriptions, R.array.Podcast_1602978633_0093aba680_track_types);
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getPlaybackOrderMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680_Episode";
        playlist = playlistBuilder.build();
        setupAdapter();
      }
    } else {
      // The manager is already loading, so no new request is sent. On a fresh launch the
      // expandable flags are recomputed, and a spinner is shown while the manager expands.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1602978633_0093aba680_track_types, R.array.Podcast_1602978633_0093aba680_track_files);
      }
      // If the playlist is expanding, show the spinner
      if (Podcast_1602978633_0093aba680_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Set the audio stream type
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd();
    Display display = ((WindowManager) getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case TRACK_INFO_DIALOG:
        final LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();
      case GETTING_TRACK_INFO_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuShown) {
      MenuItem shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenu != null) {
          shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    boolean result = super.onCreateOptionsMenu(menuInflater, menu, true);
    return result;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd();
  }

  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled = false;
    Intent intent;
    switch (itemId) {
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        handled = true;
        break;

      case R.id.goto_current_track: {
        // Available only when the service holds this playlist and the playlist has a current
        // index; otherwise a toast says there is no current track.
        int currentTrack = -1;
        if (playlist != null && audioService != null && playlist.isSamePlaylist(
            audioService.getPlaylist())) {
          currentTrack = playlist.getCurrentIndex();
        }
        if (currentTrack != -1) {
          intent = new Intent(this, Podcast_1602978633_0093aba680_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentTrack);
          Podcast_1602978633_0093aba680_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
        } else {
          Toast.makeText(this, R.string.no_current_track,
              Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      }

      // Menu choices pass no message, so no toast is shown.
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
        if (playlist != null) {
          setShuffleMode(shuffleModeOff, null);
          handled = true;
        }
        break;
      }

      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
          setShuffleMode(shuffleModeOn, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          final Intent stopIntent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved first, so setupAdapter can restore it after the expanded
        // playlist arrives.
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.share: {
        // Example: with an active service, now-playing text "Ep 4" and a current item uri
        // "ep4.mp3", the text is the listening_to string filled with "Ep 4", then a space, then
        // "ep4.mp3". Now-playing text equal to no_track is skipped. Without an active service the
        // playlist's current item supplies the text, and with nothing at all the app name fills
        // the template.
        String shareText = "";
        if (audioService != null && audioService.isActive()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(
              getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentItem.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = buildShareText(playlist.getCurrentItem());
          }
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppUtils.getAppName(this,
              podcastCategoryId));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sendIntent);
        handled = true;
        break;
      }
      default:
        break;
    }
    // The superclass is consulted only when this screen did not handle the item.
    handled = handled || super.onOptionsItemSelected(item);
    return handled;
  }

  @Override
  public void onPause() {
    super.onPause();
    saveScrollPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {
            titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                ? trackInfoTitle
                : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) trackInfoView.findViewById(
              R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) trackInfoView.findViewById(
              R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) trackInfoView.findViewById(
              R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) trackInfoView.findViewById(
              R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView) trackInfoView.findViewById(
              R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the saved offset is applied after the new text is laid out; before
                // layout the ScrollView has no content height to scroll within.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      // Chooses the lookup for the pending item. A live stream whose uri differs from lastBadHtml
      // gets a StreamInfoTask, and any other live stream gets empty metadata at once. An asset is
      // read from the APK through an AssetFileDescriptor, and anything else goes through a
      // UrlInfoTask. Results for items that are not streams pass through the screen's
      // TrackInfoCallback helper.
      case GETTING_TRACK_INFO_DIALOG: {
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A live stream: look for stream metadata
            if (hasNewHtml(item.uri)) {
              pendingTrackItem = item;
              InfoCallback listener = new InfoCallback() {
                @Override public void onMetadata(
                                                    StreamMetadata trackResult) {
                  showTrackInfo(item, trackResult);
                }
              };
              StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{item.uri});
            } else {
              // The url didn't change, so don't look it up again
              showTrackInfo(item, StreamMetadata.empty());
            }
          } else {
            pendingTrackItem = item;
            final InfoCallback listener =
                new InfoCallback() {
                  @Override public void onTrackInfo(
                                                      TrackInfo trackResult) {
                    new Podcast_1602978633_0093aba680_TrackInfoCallback(Podcast_1602978633_0093aba680.this, item).onTrackInfo(trackResult);
                  }
                };
            if (item.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
              trackInfoTask = assetInfoTask;
              // Open the asset, inside the playlist's folder if it has one
              try {
                String uri = item.uri;
                // Example: folder "a/b" and uri "ep1.mp3" open "a/b/ep1.mp3"; a null or empty
                // folder opens "ep1.mp3" as it is.
                String audioFolder = playlist != null ? playlist.folder : null;
                String remoteFilePath;
                if (audioFolder != null && !"".equals(audioFolder)) {
                  remoteFilePath = audioFolder + "/" + uri;
                } else {
                  remoteFilePath = uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(remoteFilePath);
                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, StreamMetadata.empty());
                    }
                  });
                }
              }
            } else {
              UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
              trackInfoTask = urlInfoTask;
              urlInfoTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no pending item there is nothing to look up, so the dialog is removed on a later
          // pass of the main loop rather than during its own preparation.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                Podcast_1602978633_0093aba680.this.removeDialog(
                    GETTING_TRACK_INFO_DIALOG);
              }
            });
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
    if (gotoCurrentTrackMenuItem != null) {
      boolean gotoCurrent = false;
      int currentTrack = -1;
      if (playlist != null && audioService != null) {
        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
          currentTrack = playlist.getCurrentIndex();
        }
      }
      if (currentTrack != -1) {
        gotoCurrent = true;
      }
      gotoCurrentTrackMenuItem.setVisible(gotoCurrent);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_CONTEXT_OPTION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case NOTIFICATION_CONTEXT_OPTION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case ALARM_CONTEXT_OPTION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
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
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
    }
    outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean(PROGRESS_UP_KEY, progressPending);
    outState.putBoolean(REFRESH_ACTION_KEY, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Bind the audio service
    if (!audioServiceBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this,
          AudioService.class);
      startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioServiceConnection,
          Context.BIND_AUTO_CREATE);
    }
    // Bind the cache service
    if (!cacheServiceBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent cacheStartIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START",
          null, getApplicationContext(), AudioCacheService.class);
      startService(cacheStartIntent);
      bindService(cacheStartIntent, cacheServiceConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheServiceBound && audioCacheService != null) {
      audioCacheService.setActiveFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast_1602978633_0093aba680_cache.dat");
    }
    // Register the AudioCacheServiceReceiver
    if (audioCacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
      filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
      filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
      }
    }
    // Register the AudioServiceReceiver
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    // Register the SetRingtoneReceiver
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    // Register the PlaylistManagerReceiver
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Podcast_1602978633_0093aba680_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbind the audio service
    if (audioServiceBound) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioBindRequested = false;
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCache((CacheSnapshot) null);
    }
    AudioCacheService.requestSave(this, audioCacheService);
    // Unbind the cache service
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    // Unregister the AudioCacheServiceReceiver
    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    // Unregister the AudioServiceReceiver
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    // Release the ringtone receiver
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    // Release the PlaylistManagerReceiver
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Unset the player widgets
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int darkmutedColor) {
    if (vibrantColor != -1) {
      toolbarColor = vibrantColor;
    }
  }

  @Override protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Second step of setting a sound: it records the pending type and track, then checks
   * WRITE_EXTERNAL_STORAGE. Without that permission, a rationale dialog or a direct request
   * follows, using the sound type as request code so onRequestPermissionsResult can finish the
   * job. With it, the sound is set now and the pending pair is cleared.
   */
  private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
    pendingRequestCode = ringtoneType;
    pendingTrackIndex = trackIndex;
    // Check if we have WRITE_EXTERNAL_STORAGE permission
    int permissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      boolean shouldShowRationale =
          ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (shouldShowRationale) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Trigger the request (and pass our request code)
                    ActivityCompat.requestPermissions(Podcast_1602978633_0093aba680.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
        return;
      }
      // Just send the permission request
      ActivityCompat.requestPermissions(this,
          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
          ringtoneType);
      return;
    }
    // Permission is granted
    switch (ringtoneType) {
      case RINGTONE_CONTEXT_OPTION:
        setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case NOTIFICATION_CONTEXT_OPTION:
        setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case ALARM_CONTEXT_OPTION:
        setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Task state is cleared at once. The dialog switch is posted to the main-thread handler: the
   * progress dialog is removed, the fields are filled, the scroll offset is reset and the info
   * dialog is shown.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata trackResult) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GETTING_TRACK_INFO_DIALOG);
          setTrackInfo(item, trackResult);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * trackResult is compared with StreamMetadata.empty() by reference. With real metadata, the
   * title gains the current song after a blank line, and the stream field lists status, listeners
   * and bitrate on separate lines. Example: item "Live Show" with song "Tune" gives "Live Show",
   * two line separators, then "Tune"; an empty song title keeps just "Live Show". Artist, album
   * and year are always emptied, so onPrepareDialog hides those sections.
   */
  private void setTrackInfo(AudioItem item, StreamMetadata trackResult) {
    String metaDescription;
    if (trackResult != null && trackResult != StreamMetadata.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = (trackResult.getSongTitle().length() > 0)
          ? item.title + newline + newline + trackResult.getSongTitle()
          : item.title;
      // A status of 0 reads as offline, and any other value as online.
      metaDescription = getString((trackResult.status != 0)
          ? R.string.metadata_status_online
          : R.string.metadata_status_offline)
          + newline
          + getString(R.string.metadata_current_listeners,
          Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners))
          + newline
          + getString(R.string.metadata_peak_listeners,
          Integer.valueOf(trackResult.peakListeners))
          + newline
          + getString(R.string.metadata_max_listeners,
          Integer.valueOf(trackResult.maxListeners))
          + newline
          + getString(R.string.metadata_bitrate,
          Integer.valueOf(trackResult.bitrate));
    } else {
      // Show the item's metadata
      trackInfoTitle = item.title;
      metaDescription = "";
    }
    trackInfoShoutcast = metaDescription;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * The mode is applied to the service and the playlist, then stored by name under REPEAT_MODE
   * with a blocking commit. A null or empty message shows no toast, as with menu choices.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences sharedPreferences = getSharedPreferences(
        "com.ixlerel.dev33120.app971323.SoundBoardActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // The order is applied to both service and playlist, as setRepeatMode does, but not stored.
    if (audioService != null) {
      audioService.setShuffleMode(shuffleMode);
    }
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Returns false for a missing service or an empty name. Otherwise the cache service turns the
   * name into a path, which is checked on disk.
   */
  private boolean cachedFileExists(AudioCacheService audioCacheService, String filePath) {
    return audioCacheService != null && filePath != null && filePath.length() > 0
        && new File(audioCacheService.getFilePath(filePath)).exists();
  }

  /**
   * Delegates millisecond formatting to TimeFormatter.
   */
  private static String formatTime(int position) {
    return TimeFormatter.formatMillis(position);
  }

  // Keeps the service's current track when it takes over the new playlist
  private void syncServicePlaylist(Playlist newPlaylist) {
    // A service playlist unrelated to both the old and the new one is left untouched. When the
    // service's playlist does not equal this screen's old playlist, its current index is kept if
    // it still points at the playing item; otherwise the playing item is looked up in the new
    // playlist, first as an item, then by uri. Example: no current index and a playing item found
    // at index 5 of the new list make 5 current. The playback state is copied before the service
    // takes the new list.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.state = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * The view is looked up once and then reused.
   */
  private void showCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Each call starts a new task and stores it where onStop can cancel it.
   */
  private void startCacheSync() {
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) {
      cacheSyncTask.execute();
    }
  }

  private static boolean isLoggingEnabled() {
    return false;
  }

  private static boolean isTrackTitleAnimated() {
    return false;
  }

  private static boolean isAutoScrollEnabled() {
    return false;
  }

  private static boolean isAudioCacheEnabled() {
    return true;
  }

  /**
   * Loaded and expanded playlists always get this repeat mode.
   */
  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Runs on a background thread and reads the activity's playlist, services and fields directly.
   * The cache service is copied into a local first, so the loop keeps one reference even if onStop
   * clears the field. The result tells whether any entry changed, which is all onPostExecute needs
   * to decide on a redraw.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
      final AudioCacheService audioCacheService =
          Podcast_1602978633_0093aba680.this.audioCacheService;
      boolean cacheSnapshotChanged = false;
      if (playlist != null && audioCacheService != null) {
        // Bring the cache entries in line with the files and the player's state
        boolean includeFileCheck = StorageUtils.isAvailable();
        // Queued downloads start only when downloading is currently allowed.
        boolean isWifi = StorageUtils.isDownloadAllowed();
        if (audioService != null) {
          boolean playlistSame = playlist.isSamePlaylist(
              audioService.getPlaylist());
          // When the service is on another playlist, the empty item matches no row, so none counts
          // as current.
          AudioItem playingItem = playlistSame ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String fileName = item.uri;
              boolean currentItem = item.isSameAs(playingItem);
              if (audioCacheService.isInCache(fileName)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(fileName);
                // A downloaded flag without its file is cleared. A DOWNLOADED status without the
                // flag regains the flag if the file exists, and drops to NONE if it does not.
                if (cacheItem.downloaded) {
                  boolean retainFile = includeFileCheck && cachedFileExists(audioCacheService, cacheItem.fileName);
                  if (!retainFile) {
                    audioCacheService.setFlag(fileName, false);
                    cacheSnapshotChanged = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean retainFile = includeFileCheck && cachedFileExists(audioCacheService, cacheItem.fileName);
                  if (retainFile) {
                    audioCacheService.setFlag(fileName, true);
                  } else {
                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                  }
                  cacheSnapshotChanged = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                // Entries still marked PLAYING or STREAMING for a row that is not playing are set
                // to STOPPED.
                if (isWifi && status == CacheItem.CacheStatus.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    audioCacheService.download(item.uri, false);
                  }
                } else if ((status == CacheItem.CacheStatus.PLAYING
                    || status == CacheItem.CacheStatus.STREAMING) && (!playlistSame || !currentItem)) {
                  audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
                  cacheSnapshotChanged = true;
                }
              }
              // Match the status of the current item with the player's state
              if (playlistSame && currentItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STREAMING);
                  } else {
                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
                  }
                } else {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
                }
                cacheSnapshotChanged = true;
              }
            }
          }
        } else {
          // Without an audio service, only the flags and files are reconciled.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String fileName = item.uri;
              if (audioCacheService.isInCache(fileName)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(fileName);
                if (cacheItem.downloaded) {
                  boolean retainFile = includeFileCheck && cachedFileExists(audioCacheService, cacheItem.fileName);
                  if (retainFile) {
                    continue;
                  }
                  audioCacheService.setFlag(fileName, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  boolean retainFile = includeFileCheck && cachedFileExists(audioCacheService, cacheItem.fileName);
                  if (retainFile) {
                    audioCacheService.setFlag(fileName, true);
                  } else {
                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                  }
                }
                cacheSnapshotChanged = true;
              }
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService service = audioCacheService;
      }
      return cacheSnapshotChanged;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Redraws only after a run that was not cancelled and changed something.
      if (!isCancelled() && result.booleanValue() && recyclerView != null) {
        // Update the views
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Keeps the list in step with the cache. Status changes redraw it, a load of either cache file
   * reruns the sync, deletion of a file from this playlist shows a toast, and download errors show
   * their message.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isAudioCacheEnabled();
      final String action = intent.getAction();
      if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        final String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0 && playlist != null) {
          playlist.indexOfUri(fromUrl);
        }
      } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
        final String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          if (playlist != null) {
            int index = playlist.indexOfUri(fromUrl);
            // The toast appears only when the deleted uri belongs to this playlist.
            if (index != -1) {
              Toast.makeText(Podcast_1602978633_0093aba680.this, R.string.downloaded_file_deleted,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
      } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
        // A cache file has been loaded
        String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
        if (fileName != null) {
          if (fileName.equals("audio_cache.dat") || fileName.equals(
              "Podcast_1602978633_0093aba680_cache.dat")) {
            startCacheSync();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
        // Nothing to do
      } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
        // A download error has occurred
        String errorMessage = intent.getStringExtra(
            "com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast_1602978633_0093aba680.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Every broadcast is ignored unless the service holds this playlist. State changes redraw the
   * list. Position updates take the bar's maximum from the service's duration and its progress and
   * label from the extra. Errors go to the title view through showStatusText.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,
                          Intent intent) {
      final String action = intent.getAction();
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
        intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
          seekBar.setMax(audioService.getDuration());
          seekBar.setProgress(seekPosition);
          showCurrentTime(formatTime(seekPosition));
        } else {
          isLoggingEnabled();
        }
      } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isTrackTitleAnimated();
      } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          showStatusText(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,
                          Intent intent) {
      String action = intent.getAction();
      if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  /**
   * The text is kept in statusText so it survives recreation; the view is looked up lazily.
   */
  private void showStatusText(String newStatusText) {
    statusText = newStatusText;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(newStatusText);
    }
  }

  /**
   * The current index moves first, so the playlist handed to the service already points at the
   * track. Nothing is sent when the adapter has no item or the service is unbound. Saved progress
   * of 0 or more becomes SEEK_TO; for example, 90000 ms saved resumes 90 seconds in. A service
   * that is not yet bound is bound with the same intent.
   */
  private void playTrackAt(final int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem;
    if (adapter != null) {
      audioItem = adapter.getItem(index);
    } else {
      audioItem = null;
    }
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent playIntent = new Intent(audioService.getPlayAction(),
          null, Podcast_1602978633_0093aba680.this, audioService.getClass());
      playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", index);
      if (audioCacheService != null) {
        int savedPosition = audioCacheService.getProgress(audioItem.uri);
        if (savedPosition >= 0) {
          playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", savedPosition);
        }
      }
      // Start the service
      startService(playIntent);
      // Dropped so showStatusText looks the view up again.
      trackTitleView = null;
      // Bind to the audio service
      if (!audioServiceBound) {
        audioBindRequested = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Returns false for a null uri, so such a stream never starts a lookup.
   */
  boolean hasNewHtml(String newHtml) {
    return newHtml != null && !newHtml.equals(lastBadHtml);
  }

  /**
   * True whenever the service holds this playlist, in any playback state, not only while playing.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null
        && playlist != null
        && playlist.isSamePlaylist(
        audioService.getPlaylist());
  }

  /**
   * Checks in order for mounted external storage, a playlist, a valid index, an item that is not a
   * live stream, and a phone when the type is ringtone; each failure shows its own toast.
   * SetRingtoneService then gets the item, the playlist folder and the type.
   */
  private void setRingtoneOfType(int trackIndex, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(
                R.string.unable_to_set_live_stream, typeName),
                Toast.LENGTH_LONG).show();
            return;
          }
          // Don't set a ringtone if the device has no phone service
          if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String typeName = getRingtoneTypeName(type);
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, typeName),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Before API 23 there is no runtime check, so writing counts as allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Example: title "Ep 1", artist "Host", album "Live", no year and uri "ep1.mp3" give "Ep 1
   * (Host, Live) ep1.mp3". A year is parsed by DateParser and shown as an abbreviated date.
   * Without a title only the uri is used, and with neither the template gets an empty string. The
   * result is always wrapped in listening_to.
   */
  private String buildShareText(AudioItem audioItem) {
    String result = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              Date parsedYear = DateParser.parse(year);
              title += ", " + DateUtils.formatDateTime(this,
                  parsedYear.getTime(),
                  (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            }
          } else {
            if (hasAlbum) {
              title += album;
              if (hasYear) {
                Date parsedYear = DateParser.parse(year);
                title += ", " + DateUtils.formatDateTime(this,
                    parsedYear.getTime(),
                    (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
              }
            } else {
              if (hasYear) {
                Date parsedYear = DateParser.parse(year);
                title += DateUtils.formatDateTime(this, parsedYear.getTime(),
                    (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
              }
            }
          }
          title += ")";
        }
        result = (title.length() > 0 ? title + " " : title) + audioItem.uri;
      } else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          result = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, result);
  }

  /**
   * Publishes a fresh playlist, built with this screen's folder, order, repeat and episode
   * activity, as the manager's current playlist. It then sends EXPAND with the track resource ids
   * and the playlist file name, asking the manager to save afterwards. The spinner runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Podcast_1602978633_0093aba680_PlaylistManager.class);
    // Set the dataset used by the manager
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.folder = "Podcast_1602978633_0093aba680/podcast_playlist_13";
    playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
    playlistBuilder.shuffleMode = getPlaybackOrderMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680_Episode";
    Playlist expandedPlaylist = playlistBuilder.build();
    Podcast_1602978633_0093aba680_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

    intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast_1602978633_0093aba680_track_files);
    intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast_1602978633_0093aba680_track_titles);
    intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast_1602978633_0093aba680_track_descriptions);
    intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast_1602978633_0093aba680_track_types);
    intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
        PLAYLIST_MANAGER_DATA_FILE_NAME);
    // Tell the manager to save the playlist after expanding it
    intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    // Send the intent
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call; later calls swap in the playlist and any bound cache.
   * It then restores the scroll position. Autoplay follows the same rule as in onServiceConnected,
   * and whichever of the two runs first with both the playlist and the service consumes the
   * request.
   */
  private void setupAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService,
          R.layout.podcast_list_row_podcast_1602978633_0093aba680);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCache(audioCacheService);
        }
      }
    }

    // Restore the scroll position
    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
        // Allow playing a new track while paused if the playlist is different
        if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoStartPending) {
        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
        // Allow playing a new track while paused if the playlist is different
        if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
          playTrackAt(0);
        }
      } else {
        // Nothing was pending, so the flags are left as they are.
        return;
      }
      autoStartPending = false;
    }
  }

  /**
   * The playlist's order wins, then the service's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaybackOrderMode() {
    Playlist.ShuffleMode result = null;
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * Defaults to the top row when nothing is saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
    if (sharedPreferences != null) {
      int selectedIndex = sharedPreferences.getInt(LIST_INDEX_KEY, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(selectedIndex);
      }
    }
  }

  /**
   * When no row is fully visible, the index -1 is stored as 0. The playlist's state and current
   * index are stored alongside it.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit != null) {
          edit.putInt(LIST_INDEX_KEY, index);
          if (playlist != null) {
            edit.putString(PLAYER_STATE_KEY, playlist.state.name());
            edit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * The playlist is set as the manager's current one before SAVE is sent with the shared file
   * name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680.PlaylistManager.action.SAVE", null,
        this, Podcast_1602978633_0093aba680_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
        PLAYLIST_MANAGER_DATA_FILE_NAME);
    // Set the current playlist
    Podcast_1602978633_0093aba680_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Expands the refresh item's action view. Without the item, the request is kept in
   * progressPending for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    } else {
      // Start it once the menu item exists
      progressPending = true;
    }
  }

  /**
   * Also clears any pending request, so a later menu rebuild does not restart the spinner.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  /**
   * First step of setting a sound: records the pending pair and asks whether to open the system
   * write-settings screen for this package. The answer arrives in onActivityResult, and declining
   * or cancelling clears the pair.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Launch the Write Settings activity
                Intent writeSettingsIntent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                writeSettingsIntent.setData(
                    Uri.parse("package:com.ixlerel.dev33120.app971323"));
                startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener
      clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Only the three RingtoneManager types have names; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int resourceId;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resourceId);
  }

  /**
   * A missing telephony manager counts as having phone service.
   */
  private boolean hasPhoneService() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        return false;
      } else {
        return true;
      }
    }
    return true;
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Always returns "podcast_event".
   */
  private static String getEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Applies the playlist manager's results. For LOADED and EXPANDED, newPlaylist is computed
   * before the field changes: it is true when the service has no playlist or holds this screen's
   * previous one. The manager's current playlist then replaces the field, with repeat reset to the
   * default and the present order kept. It is synced into the service and the adapter, and the
   * service is given it when newPlaylist is set. LOADED also saves the playlist; NOT_LOADED starts
   * an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean newPlaylist = (audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaybackOrderMode();
        Playlist currentPlaylist = Podcast_1602978633_0093aba680_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          // Save the playlist
          savePlaylist();
          if (newPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          isAutoScrollEnabled();
          isLoggingEnabled();
          isAudioCacheEnabled();
          supportInvalidateOptionsMenu();
        }
      } else if ("com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
          action)) {
        expandPlaylist();
      } else if ("com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
          action)) {
        boolean newPlaylist = (audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaybackOrderMode();
        Playlist currentPlaylist = Podcast_1602978633_0093aba680_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupAdapter();
          if (newPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          isAudioCacheEnabled();
          supportInvalidateOptionsMenu();
        }
        // The spinner stops even when the manager had no playlist to give.
        stopRefreshAnimation();
      } else if ("com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
          action)) {
        // Nothing to do
      } else if ("com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusAsString = intent.getStringExtra(
            "com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
        if (statusAsString != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
          switch (status) {
            case ERROR_EXPANDING:
              // Stop the refresh animation
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

}
