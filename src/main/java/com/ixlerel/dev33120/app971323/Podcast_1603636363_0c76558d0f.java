/*
 * Runs a podcast episode list screen that loads its playlist, shows it in a RecyclerView and
 * drives playback and offline downloads through two bound services. In onCreate the playlist is
 * either requested from the playlist manager service, which answers with local broadcasts handled
 * by PlaylistManagerReceiver, or built straight from resource arrays. onStart binds AudioService
 * and AudioCacheService and registers four broadcast receivers; onStop saves, unbinds and
 * unregisters them. When a service connects or a playlist arrives, syncWithServicePlaylist,
 * refreshList and CacheSyncTask bring the service, the adapter and the cache status into line.
 * List rows call back into onEpisodeClick and onCreateItemContextMenu. Menu choices come back
 * through onContextItemSelected, where the group id picks the action and the item id is the track
 * index.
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
 * The activity is its own click listener for the player buttons and the adapter's episode-click
 * and context-menu listener. refreshList passes this three times to the PlaylistAdapter
 * constructor, so every row tap and row menu arrives here with the row's position.
 */
public class Podcast_1603636363_0c76558d0f extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    //region Constants
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for the showDialog and removeDialog calls. onCreateDialog and onPrepareDialog
     * both switch on them, so the two values must stay distinct.
     */
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Permission request codes. Each one is also stored in pendingPermissionRequest and later
     * mapped to a RingtoneManager type in handleRingtonePermission and onRequestPermissionsResult.
     * The value -1 means no request is pending, so no code may be -1.
     */
    private static final int PERMISSION_REQUEST_CODE_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission.
     * onActivityResult checks for this value before it retries the pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with the track position as
     * the item id, so onContextItemSelected reads the group to choose the action and the item id
     * to choose the track. Every group needs a case there, or the selection falls through to
     * super.
     */
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_BACK_TO_START = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * The playlist manager reads and writes this file name for LOAD, SAVE and EXPAND.
     * buildPlayIntent also puts it into the reload intent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1603636363_0c76558d0f_playlist.json";
    /**
     * Set as builder.folder on every playlist built here. onPrepareDialog prefixes asset paths
     * with the playlist folder.
     */
    private static final String PLAYLIST_ID = "Podcast_1603636363_0c76558d0f/podcast_playlist_16";
    /**
     * These two names are handed to the cache service on each connection and in onStart.
     * AudioCacheServiceReceiver resyncs after LOADED only when the broadcast names one of them.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_INDEX_FILENAME = "Podcast_1603636363_0c76558d0f_cache.dat";
    //endregion

    //region Fields
    private AudioService audioService;
    /**
     * Null until cacheConnection connects and set back to null in onStop. Code that reaches it
     * checks for null and, where it is null, sends explicit intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    /**
     * The playlist the list shows. When the manager broadcasts a new one it is replaced, and when
     * the audio service already holds the same playlist it is replaced by the service's instance.
     * In that case this activity and the service share a single object and see the same current
     * index.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private LocalBroadcastManager localBroadcastManager;

    //region Services
    private boolean cacheBound, cacheBinding;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop. The null checks in onStart rely on this so that no receiver is registered twice.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSnapshot cacheAdapterSource;
    //endregion

    private static boolean offlineDownloadsEnabled = true;

    /**
     * The ringtone, notification and alarm actions in onContextItemSelected run only while their
     * flag is true. With the values set here they do nothing.
     */
    private boolean group1Enabled = false;
    private boolean group2Enabled = false;
    private boolean group3Enabled = false;
    /**
     * Gates both the Share entry in the row menu and the handling of GROUP_SHARE.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned as an action or
     * removed.
     */
    private boolean showShareAction = true;
    /**
     * Saved in instance state. onStop uses it to decide whether to save the playlist, and
     * onRestart uses it to decide whether to notify the ad manager.
     */
    private boolean playlistExpandable;
    /**
     * Holds the most recent sync task so that onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    // Pending ringtone request, kept while a permission is being asked for
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest, records which action and track to resume after a
     * permission dialog or the settings screen. Every exit path sets both back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * The last text put in the title view. It is saved in instance state so onCreate can show it
     * again after a restart.
     */
    private String statusText;
    /**
     * serviceBinding is set before bindService and serviceBound in the connection callback.
     * onStart checks both so that a bind already in flight is not repeated. timeBlinkVisible is
     * flipped by the blink runnable.
     */
    private boolean serviceBound = false, serviceBinding = false, timeBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread. Callbacks from background
     * tasks post through it so that dialogs are changed on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
     * audioConnection or refreshList first has both a playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification. It asks for track 0 to
     * start and is cleared after the first attempt, whether or not playback started.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set to true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retainedInstance;
    /**
     * Null until the menu is built and null when the refresh item is removed. showRefreshProgress
     * and hideRefreshProgress check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was requested before the menu existed.
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh menu item. It is set when the playlist can be expanded from the network
     * and saved across restarts.
     */
    private boolean refreshNeeded;
    /**
     * Last toolbar color reported by onToolbarSwatchReady; -1 reports are ignored.
     */
    private int toolbarColor;

    private int lastSentinelA = 0xDFFFFFFF, lastSentinelB = 0xDFFFFFFF;

    // region Track info dialog
    View trackInfoView;
    /**
     * True from the moment the track info dialog is shown until OK or cancel. It is saved so that
     * a recreated activity knows the dialog was open, and onPrepareDialog fills the dialog only
     * while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description in the track info dialog. It is read from the view in
     * onSaveInstanceState and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog, filled by fillTrackInfo and saved in instance state.
     * fillTrackInfo sets artist, album and year to empty strings, so onPrepareDialog hides those
     * sections for info it produced.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG) and read
     * by onPrepareDialog to start the matching task. It is cleared when the result is shown, on
     * failure, on cancel and in onDestroy.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because it may be read and written from different threads. hasNewHtml treats a
     * stream uri equal to this value as not worth fetching.
     */
    volatile String lastBadHtml;
    //endregion

    private Toast toast = null;

    /**
     * Static and shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Stays -1 until onCreate looks it up. The share fallbacks pass it to AppUtils.getAppName.
     */
    int appIconRes = -1;
    //endregion

    //region Service connections, timers
    /**
     * Service connection for the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread after bindService succeeds. It stores the service, merges the
        // playlists, starts a cache sync and performs at most one pending autoplay.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and its get() may return null. The
            // block below checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            hasPlayerControls();
            // The playlist can still be null here when the manager has not broadcast yet.
            // PlaylistManagerReceiver then performs the same hand-off when the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    // If the service already plays this playlist, the list takes over the
                    // service's instance so that its current index and state show up in the rows.
                    // A different non-empty playlist in the service is left untouched and is not
                    // replaced.
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        // Every hand-off to the service also sets playerType to 2, the same value
                        // this class sends as the PLAYER_TYPE extra.
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }
                isCacheEnabled();
                // Resyncs cache status now that the service's current item and playback state are
                // known.
                startCacheSync();

                // Play the track requested by the launching intent, or the first track on a fresh launch
                // As in refreshList, autoplay never interrupts playback.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the intent wins over the fresh-launch default. Both flags
                // are cleared even when canAutoPlay is false, so autoplay is tried at most once
                // per launch.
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
            // Rebuilds the options menu so that onPrepareOptionsMenu can recompute the
            // go-to-current-track item now that a service exists.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Service connection for the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference is read the same way as in audioConnection. The calls below
            // assume a non-null service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache service is told which files this screen uses each time it connects.
            // onStart sends the same pair when the binding already exists.
            cacheService.setActiveFile(CACHE_FILENAME);
            cacheService.preloadFile(CACHE_INDEX_FILENAME);
            isCacheEnabled();
            // If the audio service is already playing this playlist, it is marked active now that
            // the cache is available.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Gives the adapter the cache service so rows can show download state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Drops the adapter's cache so that rows stop reading from a service that is gone.
            cacheBound = false;
            cacheAdapterSource = null;
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the current time label on and off
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run shows the label if the flag is true and hides it otherwise, then flips the
            // flag. Repeated runs alternate visible, invisible, visible.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the position once. It reschedules itself 1000 ms later only while the service
            // reports playing, so one post after a pause or stop ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. The bar still receives -1, and
                    // the label shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                    return;
                }
                hasPlayerControls();
            }
        }
    };
    //endregion

    //region Helpers
    static PendingIntent buildPlayPendingIntent(Context ctx, Playlist playlist, int trackIndex,
                                                String trackTitle, int requestCode) {
        // Wraps the play intent so that another component can start playback later.
        // Download-and-play uses it so the cache service can begin playing once the file is ready.
        // Intents that differ only in extras would share a PendingIntent, so each caller passes
        // its own request code.
        return PendingIntent.getService(ctx, requestCode,
                buildPlayIntent(ctx, playlist, trackIndex, trackTitle), 0);
    }

    private static Intent buildPlayIntent(Context ctx, Playlist playlist, int trackIndex,
                                          String trackTitle) {
        // Explicit intent to AudioService with the PLAY action. The extras below tell it which
        // track, player type, playlist and manager prefix to use.
        Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, ctx,
                AudioService.class);
        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // With no playlist the id extra is left out, and only the index and the reload
            // callback identify what to play.
            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1603636363_0c76558d0f_PlaylistManager.getActionPrefix());
        // Attach the title on the chance that we'll need it
        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", trackTitle);
        }
        // Attach a callback to reload the playlist if necessary
        Intent loadIntent = Podcast_1603636363_0c76558d0f_PlaylistManager.createLoadIntent(ctx, PLAYLIST_FILENAME);
        // A new request code from RequestCodes.next() keeps this reload PendingIntent separate
        // from earlier ones with the same load intent.
        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(ctx, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Builds the share text "title (details) uri" and wraps it in the listening_to string. With
     * artist "A", album "B" and a date the middle becomes "(A, B, <formatted date>)". With only a
     * date it becomes "(<formatted date>)". With no details the parentheses are left out. Without
     * a title the label is just the uri. If the uri is empty too, the label is empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                // The parenthesis opens only when at least one detail exists, so a bare title
                // never gets "()".
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            details = details + ", " + formatDate(pubDate);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            details = details + formatDate(pubDate);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", " + formatDate(pubDate);
                        }
                    }
                    title = details + ")";
                }
                // The title was checked as non-empty above, so this always yields the title, a
                // space and the uri.
                label = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Parses the feed date with DateParser and formats it with the month abbreviated and only the
     * date shown, in the device's locale.
     */
    private String formatDate(String pubDate) {
        Date date = DateParser.parse(pubDate);
        return DateUtils.formatDateTime(this, date.getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * Resumes a ringtone-type action after confirming storage permission. The request and the
     * track are stored first because both dialog paths finish later in a callback. If permission
     * is missing and a rationale is due, an explanatory dialog is shown; otherwise the system
     * prompt opens directly. Once granted, the code is mapped to a RingtoneManager type and
     * applied at once.
     */
    private void handleRingtonePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK asks for the permission with the stored code. Any other
            // button, or cancelling, clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1603636363_0c76558d0f.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        return;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The answer arrives in onRequestPermissionsResult, which reads pendingTrackIndex
            // rather than the argument passed here.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Permission is already held. Unknown codes fall through without action, but the pending
        // pair is still cleared.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_CODE_SET_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_CODE_SET_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called from the info-task callbacks, which may run off the main thread, so all dialog work
     * is posted through the handler. The order matters: the progress dialog is removed, the fields
     * are filled, the scroll is reset to the top and the flag is set before showDialog, because
     * onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, then stores the enum's
     * name under "REPEAT_MODE" in a private preferences file. commit writes synchronously. The
     * Toast instance is reused, so quick repeated taps replace its text instead of queuing new
     * toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity",
                0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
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

    /**
     * Applies the play order to the service and the local playlist, as setRepeatMode does with the
     * repeat mode. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Unlike setRepeatMode, this stores nothing in preferences; the mode is kept only in the
        // service and in the playlist.
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (message != null && message.length() > 0) {
            // Shares the same reusable toast as setRepeatMode, so a repeat message and a shuffle
            // message replace each other.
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
     * Fills the dialog fields from the item and, for a live stream, from its stream metadata. Only
     * the exact object returned by StreamMetadata.empty() is treated as no metadata. With
     * metadata, the title becomes the item title, a blank line and the current song title. The
     * stream section lists the online or offline status, current and unique listeners, peak, max
     * and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Cleared on every call, so onPrepareDialog hides the artist, album and year sections for
        // info filled here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    static boolean hasPlayerControls() {
        return false;
    }

    /**
     * Resolves a cache file name to its full path through the service and checks that the file
     * exists on disk. A null service or a null or empty name gives false without touching the file
     * system.
     */
    private boolean isCachedFilePresent(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml, so onPrepareDialog shows such a
     * live stream without fetching its metadata.
     */
    boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Formats a position in milliseconds, as the service reports it, through TimeFormatter.
     */
    static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Used when the app may not write system settings. The pending pair is stored, then a dialog
     * offers to open the system screen for this package. The result returns to onActivityResult
     * with REQUEST_CODE_WRITE_SETTINGS, and onActivityResult retries handleRingtonePermission with
     * the stored pair. Declining or cancelling clears the pair.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                    return;
                                }
                            default:
                                {
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Matches the current position of the audio service against the given playlist
    private void syncWithServicePlaylist(Playlist playlist) {
        // Hands a newly loaded playlist to the service while keeping the service's place in it. If
        // the service holds a different playlist, the method returns early and the service keeps
        // its own. If the service's playlist equals this activity's, the index search is skipped.
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.equals((Object) this.playlist)) {
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if its item at that index is the one the
                    // service reports as current. Otherwise the current item is searched for in
                    // the new list, first by equality and then by uri. For example, a refresh that
                    // adds a new episode at the top moves the playing one from index 0 to 1, and
                    // the search finds it at 1.
                    int currentIndex = current.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = playlist.indexOf(audioItem);
                            // No exact match: look for the URI only
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found stays -1 and is not applied, so the playlist keeps
                    // whatever current index it already had.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied in every branch that reaches here, including when
                // the playlists are the same object.
                playlist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text first so that onSaveInstanceState keeps it even when the view is not found.
     * The view is looked up lazily because onStop and playTrack clear the cached reference.
     */
    private void showTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    static boolean showsNowPlayingText() {
        return false;
    }

    /**
     * Marks the index as current before anything else, so the list reflects the choice even when
     * the service is not yet bound. Nothing is sent unless both the adapter item and the service
     * exist. The play intent carries the track index and, when the cache service knows a stored
     * progress of zero or more for the uri, a SEEK_TO extra so playback resumes there.
     * startService runs first; bindService follows only when not already bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int seekPosition = cacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Clearing the cached view makes the next showTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks are made in order: external storage mounted, playlist present, valid index, not a
     * live stream, and a phone for the ringtone type. Each failure shows its own long toast and
     * stops. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int type) {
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
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
    }

    static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Always returns OFF, so playlists adopted in PlaylistManagerReceiver start with repeat off
     * regardless of the stored REPEAT_MODE.
     */
    static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to a display name for the toasts in setAsRingtone. Alarm is
     * checked first; any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    static boolean isAutoPlayOnLoadEnabled() {
        return false;
    }

    private static String buildAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. No tracks
     * are added to the builder here; it only carries the folder, source, modes and episode
     * activity class. The manager receives it through the static setCurrentPlaylist.
     * SAVE_AFTER_EXPANDING makes the manager save the result itself, which is why the EXPANDED
     * handler does not call savePlaylist. The refresh animation starts now and ends on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1603636363_0c76558d0f_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f_Episode";
        Podcast_1603636363_0c76558d0f_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1603636363_0c76558d0f_track_files);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1603636363_0c76558d0f_track_titles);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1603636363_0c76558d0f_track_descriptions);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1603636363_0c76558d0f_track_types);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist and
     * cache. It then scrolls back to the saved row and performs any pending autoplay. Autoplay
     * follows the same rule as in audioConnection: a stopped service, or a paused one on another
     * playlist, may start; playback of this playlist is never interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast_1603636363_0c76558d0f));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and no pending autoplay it returns before the flag is
                // cleared; nothing is left to clear.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsCurrent) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Picks the shuffle mode from the first available source: the local playlist, then the
     * service, then SEQUENTIAL. This lets a rebuilt playlist inherit the mode of the one it
     * replaces.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls
     * there. saveListState writes the key.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Looks the label up lazily and skips the update when this layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) turned into 0, plus the
     * playlist's state name and current index. restoreListPosition reads back only listIndex.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds this same playlist. The receivers and the prev and
     * next buttons use it to decide whether the service or the local playlist should act.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23. Older versions grant the right at install
     * time, so true is returned for them.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Starts a new sync on each call without cancelling earlier ones. Only the newest is stored,
     * so onStop cancels that one. AsyncTask.execute runs tasks one after another on the default
     * serial executor.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE blocks
     * setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists it records
     * the request in progressWhenReady, and onCreateOptionsMenu replays it once the item is found.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not ready yet: start once it is created
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Also clears progressWhenReady, so a menu built later does not restart the animation.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The manager gets the playlist through the static setCurrentPlaylist and then a SAVE intent
     * naming the file. The static must be set before startService, because the service reads it
     * when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f.PlaylistManager.action.SAVE",
                null, this, Podcast_1603636363_0c76558d0f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast_1603636363_0c76558d0f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    //endregion

    //region Receivers
    /**
     * Receiver for broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's
         * playlist, NOT_LOADED falls back to expanding from resources, and ERROR may stop the
         * refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds the one being replaced, which is when the new list must be
                // handed to the service.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are captured before the swap, so shuffle comes from the outgoing
                // playlist while repeat comes from getRepeatMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands results back through the same static slot that savePlaylist
                // and expandPlaylist fill.
                Playlist loaded = Podcast_1603636363_0c76558d0f_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    // Reset adapter
                    refreshList();

                    // Save any changes to the playlist
                    savePlaylist();

                    // Handing the list over again after syncWithServicePlaylist covers the case
                    // where the service had no playlist.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isAutoPlayOnLoadEnabled();
                    hasPlayerControls();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was loaded, so the tracks are expanded from the resource
                // arrays and the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast_1603636363_0c76558d0f_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    // Reset adapter
                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when no playlist came back.
                hideRefreshProgress();
                return;
            }
            // SAVED needs no reaction. For ERROR, the STATUS extra is read as a PlaylistStatus
            // name, and only ERROR_EXPANDING changes the UI by stopping the refresh animation.
            if (!"com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Receiver for broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();
            // A status change in any cache entry redraws the whole list.
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && playlist != null) {
                    // The deletion toast appears only when the deleted uri belongs to this
                    // playlist.
                    int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast_1603636363_0c76558d0f.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                // The broadcast is sent for any cache file. Only this screen's two files trigger a
                // resync and a redraw.
                if (filename != null && (filename.equals(CACHE_FILENAME)
                        || filename.equals(CACHE_INDEX_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1603636363_0c76558d0f.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist, or arriving while the service is not bound, are
            // ignored before the action is even looked at.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int type = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is found lazily because onStop clears it. The maximum is reset from
                // the service's duration on every update, so a track change also gives the bar a
                // new range.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int current = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(current);
                    setCurrentTimeText(formatTime(current));
                } else {
                    hasPlayerControls();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            } else if (!"com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED takes no action here. ERROR puts the message in the title view,
                // where it is also saved in instance state.
                String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (message != null) {
                    showTrackTitle(message);
                }
            }
        }
    }
    //endregion

    //region Lifecycle and UI callbacks
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs after the system write-settings screen returns. If the right is now granted and a
        // request is pending, the storage-permission step runs next. Otherwise the pending pair is
        // dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    handleRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player buttons. Play hands the playlist to the service and starts it at the playlist's
     * current index, or 0 without a playlist. Pause and stop are sent only when a service is
     * bound. Shuffle toggles between the two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                startService(intent);
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track itself. Otherwise only the
            // local current index moves and the rows are redrawn, with no playback started.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else { // Playlist not found
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else { // Playlist not found
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(newMode, message);
            } else { // SHUFFLE
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(newMode, message);
            }
        } else if (id == R.id.indicator_repeat) {
            // Get the next mode in the cycle
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is passed through the manager's
     * static slot rather than the intent. CLEAR_TOP reuses an existing episode screen in the task.
     * The launch is deferred through AdManager.runAfterAd.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1603636363_0c76558d0f_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1603636363_0c76558d0f_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAfterAd(this, new IntentRunnable(this, intent));
    }

    /**
     * Builds the row menu. Every entry uses the row position as its item id. Without a bound cache
     * service, only the Share entry can be added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
            // Current means the service holds this playlist and this row is its current index;
            // pause, stop and rewind depend on it.
            boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            // Remote tracks that are not local and not yet cached get download, cancel and stream
            // choices. Other tracks get play, pause, stop, rewind and delete choices.
            if (trackItem != null && trackItem.isRemote() && !trackItem.isLocalFile()
                    && !cacheService.hasCachedFile(trackItem.uri)) {
                if (offlineDownloadsEnabled) {
                    String uri = trackItem.uri;
                    boolean can = false;
                    if (cacheService != null) {
                        // Eliminate cases where download is not possible
                        CacheItem.CacheStatus status = cacheService.getStatus(uri);
                        // Downloading is offered unless the track is already queued, downloading,
                        // downloaded or playing. A STREAMING track still gets plain Download, but
                        // Download and Play is left out.
                        if (!(status == CacheItem.CacheStatus.QUEUED
                                || status == CacheItem.CacheStatus.DOWNLOADING
                                || status == CacheItem.CacheStatus.DOWNLOADED
                                || status == CacheItem.CacheStatus.PLAYING)) {
                            can = true;
                        }
                    }
                    if (can) {
                        if (cacheService.getStatus(trackItem.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                String uri = trackItem.uri;
                boolean isDownloading = false;
                if (cacheService != null) {
                    isDownloading = (cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
                }
                if (isDownloading) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                String streamUri = trackItem.uri;
                boolean canStream = false;
                if (cacheService != null) {
                    // Eliminate cases where streaming is not possible
                    CacheItem.CacheStatus status = cacheService.getStatus(streamUri);
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    if (!(status == CacheItem.CacheStatus.STREAMING
                            || status == CacheItem.CacheStatus.DOWNLOADING
                            || status == CacheItem.CacheStatus.DOWNLOADED
                            || status == CacheItem.CacheStatus.PLAYING)) {
                        canStream = true;
                    }
                }
                if (canStream) {
                    menu.add(GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }

                // Pause
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }

                // Stop
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(GROUP_BACK_TO_START, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(trackItem.uri) > 0) {
                    menu.add(GROUP_BACK_TO_START, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // This branch reads the playlist's own state, which syncWithServicePlaylist and
                // the service keep up to date, rather than asking the service.
                AudioService.PlaybackState currentState = playlist.state;
                // Play is offered unless this row is the current one and already playing, so a
                // paused or stopped current track can be resumed.
                if (!isCurrent || currentState != AudioService.PlaybackState.Playing) {
                    menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    // Pause
                    if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing) {
                        menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop
                    if (currentState != AudioService.PlaybackState.Stopped) {
                        menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(GROUP_BACK_TO_START, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(trackItem.uri) > 0) {
                    menu.add(GROUP_BACK_TO_START, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the cache holds a file for the uri.
                if (trackItem != null && cacheService.hasCachedFile(trackItem.uri)) {
                    menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * @return activity title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title taken from the activity's title string.
        return getString(R.string.Podcast_1603636363_0c76558d0f_activity_title);
    }

    /**
     * @return activity type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return class names of the parent activities, from resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker whether a parent is reachable, using the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs the chosen row action. The item id is the track index and the group id is the action;
     * id -1 and unknown groups go to super. Each known group returns true even when its guards
     * stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(id);
                if (trackItem != null) {
                    // The item is stored first because showDialog leads to onPrepareDialog, which
                    // reads pendingAudioItem to start the info task.
                    pendingAudioItem = trackItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            case GROUP_SET_RINGTONE:
                // Each ringtone-type action needs its flag. When the app may write settings, it
                // goes straight to the storage-permission step; otherwise the settings screen is
                // offered first.
                if (group1Enabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(PERMISSION_REQUEST_CODE_SET_RINGTONE, id);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_CODE_SET_RINGTONE, id);
                    }
                }
                break;
            case GROUP_SET_NOTIFICATION:
                if (group2Enabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(PERMISSION_REQUEST_CODE_SET_NOTIFICATION, id);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_CODE_SET_NOTIFICATION, id);
                    }
                }
                break;
            case GROUP_SET_ALARM:
                if (group3Enabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(PERMISSION_REQUEST_CODE_SET_ALARM, id);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_CODE_SET_ALARM, id);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            String text = buildTrackLabel(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appIconRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else { // Playlist not found
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    // Only remote, non-live tracks can be downloaded. When the cache service is
                    // bound it is called directly. Otherwise an explicit DOWNLOAD intent carries
                    // the uri, the autoplay flag and the play PendingIntent.
                    if (trackItem != null && trackItem.isRemote()
                            && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, id,
                                trackItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            buildAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isRemote()
                            && !trackItem.type.isLiveStream()) {
                        // Same routing as download-and-play, but without autoplay.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(trackItem.uri, false);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case GROUP_STREAM:
            // Stream and Play both call playTrack; this activity sends the same play intent for
            // either.
            case GROUP_PLAY:
                playTrack(id);
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE:
                // Pause and stop are sent only when the service holds this playlist and this row
                // is its current track. A stale menu for another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_BACK_TO_START:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, the service seeks to 0 and the stored progress is
                    // reset. For any other track only the stored progress is reset, so its next
                    // playTrack starts from the beginning. The list is redrawn only when something
                    // changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        // A bound cache service deletes the file directly; otherwise an explicit
                        // DELETE intent is sent.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets content and restores UI.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores saved state, reads the autoplay extras and then obtains a
        // playlist. If the manager is idle, an expandable playlist is requested from it and a
        // fixed one is built from resources at once. If the manager is busy, the code waits for
        // its broadcast.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1603636363_0c76558d0f_activity_title);
        // Set layout manager to position the items
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appIconRes == -1) {
            appIconRes = AppUtils.getCategoryId(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A fetch counts as in progress if the dialog was showing or a pending item was saved;
            // either case shortens the load's maximum age below.
            gettingTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // The track extra is read on every creation, but autoPlayPending is set only for fresh
            // launches not from a notification. After a rotation, only the explicit track can
            // still start playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        if (!Podcast_1603636363_0c76558d0f_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603636363_0c76558d0f_track_types,
                    R.array.Podcast_1603636363_0c76558d0f_track_files);
            if (playlistExpandable) {
                // Add refresh button
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. While track info is showing or
                // being fetched, 0 is passed instead.
                long maxAgeMs = !showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L; // 24 hours
                Intent loadIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f.PlaylistManager.action.LOAD",
                        null, this, Podcast_1603636363_0c76558d0f_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
                startService(loadIntent);
            } else {
                // Not expandable: create playlist directly
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast_1603636363_0c76558d0f_track_files,
                        R.array.Podcast_1603636363_0c76558d0f_track_titles,
                        R.array.Podcast_1603636363_0c76558d0f_track_descriptions,
                        R.array.Podcast_1603636363_0c76558d0f_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f_Episode";
                playlist = resourceBuilder.build();
                // Update the adapter
                refreshList();
            }
        } else {
            // While the manager is busy, expandability is computed only on a fresh start; a
            // recreated activity keeps its saved value. A running expansion restarts the refresh
            // animation here.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1603636363_0c76558d0f_track_types,
                        R.array.Podcast_1603636363_0c76558d0f_track_files);
            }
            if (Podcast_1603636363_0c76558d0f_PlaylistManager.isExpanding(this)) {
                // Start refresh animation
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd();

        // The display rotation at creation is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The track info view is inflated once per dialog and kept in trackInfoView so
        // onPrepareDialog can fill it. OK and cancel both clear showingTrackInfo.
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case PROGRESS_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels its task and clears the
                        // pending item, so a late result is not expected to open the info dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflate menu items.
     *
     * @param menu The options menu where menu items were placed.
     * @return true if menu creation succeeds, false otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then keeps or removes the share and refresh items. refreshMenuItem is
        // stored only when the refresh item is kept, and a refresh requested before this point
        // starts its animation now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show or remove the share action
        if (showShareAction) {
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

        // Add refresh button for expandable playlist
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch and drops the service reference before the base class tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Respond to menu item selection.
     *
     * @param item The menu item that was selected.
     * @return true if item was handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat and shuffle items are handled only when a playlist exists; without one they fall
        // through to super.
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.preferences) {
            Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
            startActivity(preferencesIntent);
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            if (playlist != null && audioService != null) {
                boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPosition = playlist.getCurrentIndex();
                // Uses the same test as onPrepareOptionsMenu. When no current track exists the
                // item still counts as handled and shows a toast.
                if (sameAsCurrent && currentPosition != -1) {
                    Intent intent = new Intent(this, Podcast_1603636363_0c76558d0f_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentPosition);
                    Podcast_1603636363_0c76558d0f_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    handled = true;
                }
            }
            if (!handled) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
        } else if (id == R.id.refresh) {
            // The list position is saved before expanding, so refreshList can scroll back to it
            // when PLAYLIST_EXPANDED arrives.
            saveListState();
            expandPlaylist();
            buildAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (id == R.id.share) {
            // The share text is built from the first available source. An active service
            // contributes its now-playing text, unless that equals the no_track string, followed
            // by the current uri. Otherwise the playlist's current track is used through
            // buildTrackLabel. If the text is still empty, the app name is used.
            String text = "";
            if ((audioService != null) && audioService.isActive()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                        && (!nowPlayingText.equals(getString(R.string.no_track)))) {
                    text = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildTrackLabel(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        AppUtils.getAppName(this, appIconRes));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            if (playlist != null) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            if (playlist != null) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = true;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position and player state on every pause, so restoreListPosition has a
        // value after any return.
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the track info dialog from the saved fields, or for the progress dialog starts the
        // fetch for pendingAudioItem. Each info section (artist, album, year, stream statistics,
        // description) is shown only when its text is non-empty and hidden completely otherwise.
        // An empty title shows the track_has_no_title text.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView1 = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView1 != null) {
                    textView1.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after the dialog's layout; scrolling
                            // before layout would have no content height to move within.
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
        } else if (id == PROGRESS_DIALOG) {
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                // Live streams query stream metadata unless their uri equals lastBadHtml. In that
                // case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingAudioItem = item;
                        InfoCallback callback = new InfoCallback() {
                            @Override
                            public void onMetadata(StreamMetadata result) {
                                if (isFinishing()) {
                                    return;
                                }
                                StreamMetadata metadata = result;
                                if (metadata != null && metadata != StreamMetadata.empty()) {
                                    showTrackInfo(item, metadata);
                                } else {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                // Local file or file on web
                pendingAudioItem = item;
                InfoCallback callback = new InfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        if (isFinishing()) {
                            return;
                        }
                        // Non-live results are handed to a separate TrackInfoCallback for this
                        // item, which is expected to show the result.
                        new Podcast_1603636363_0c76558d0f_TrackInfoCallback(Podcast_1603636363_0c76558d0f.this, item).onTrackInfo(info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when there is one.
                        // Folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty folder gives
                        // "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask task = new UrlInfoTask(callback);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next loop pass.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Shows the "go to current track" item only while this playlist has a current track in the service.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return
     * false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible only when the service holds this playlist and it has a current index.
        // supportInvalidateOptionsMenu calls elsewhere make this run again.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPosition = playlist.getCurrentIndex();
                if (sameAsCurrent && currentPosition != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a grant, the stored track index is acted on with the type matching the code. A denial
        // does nothing. The pending pair is cleared after every code, including codes passed on to
        // super.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad manager is told about the restart only for expandable playlists.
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
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves instance state.
     *
     * @param outState The current state data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The scroll position is taken from the live
        // view only while the info dialog is showing; otherwise no scroll key is written, and
        // onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds the audio service without starting it and both starts and binds the cache service,
        // so the cache keeps running after onStop unbinds it. Each bind is skipped when already
        // bound or in progress. When the cache binding already exists, its files are set again.
        // The four receivers are registered on the local broadcast manager only if not already
        // registered.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // foreground client.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setActiveFile(CACHE_FILENAME);
            cacheService.preloadFile(CACHE_INDEX_FILENAME);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        // Undoes onStart. The playlist is saved unless the manager is already saving or expanding.
        // The cache sync is cancelled. The adapter drops its cache reference before the cache
        // service is unbound. The receivers are unregistered and the cached views are cleared.
        super.onStop();
        // Save playlist
        if (playlistExpandable && !Podcast_1603636363_0c76558d0f_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind services
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Asks the cache service to save its data while it is still bound; cacheService is nulled
        // only afterwards.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            // The field is nulled only here and on disconnect. Later menu actions see null and
            // send explicit intents instead.
            cacheService = null;
        }
        // Unregister broadcast receivers
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Remove references to views
        titleView = null;
        seekBar = null;
        // Hide refresh progress
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int position) {
        // -1 is treated as no color and leaves the previous value.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing; super.onUserLeaveHint() is not called
    }

    @Override
    protected void setContentView() {
        // Every screen of this kind uses the shared audio_main layout.
        setContentView(R.layout.audio_main);
    }
    //endregion

    /**
     * Brings the cache state of each playlist item in line with the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs off the main thread and reconciles each cache entry with the disk and with the
         * player, returning whether anything changed. The loop stops early once the task is
         * cancelled. With a service, entries are also moved between QUEUED, PLAYING, STREAMING,
         * PAUSED and STOPPED. Without one, only disk checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            final AudioCacheService cacheService = Podcast_1603636363_0c76558d0f.this.cacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Storage availability and whether downloads are allowed are read once per run,
                // not once per track.
                boolean readable = StorageUtils.isAvailable();
                boolean writable = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the current item is the empty item,
                    // so isCurrent is not expected to hold for any track here.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (cacheService.isInCache(uri)) {
                                CacheItem cached = cacheService.getCacheItem(uri);
                                // The downloaded flag is set but the file is gone or storage is
                                // unreadable, so the flag is cleared.
                                if (cached.downloaded) {
                                    if (!(readable && isCachedFilePresent(cacheService, cached.fileName))) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (readable && isCachedFilePresent(cacheService, cached.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // Uses the status read before the changes above, so a track reset
                                // to NONE in this pass is still tested against its earlier status.
                                CacheItem.CacheStatus status = cached.status;
                                // Queued remote, non-live tracks are sent to download again when
                                // storage allows downloads.
                                if (writable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left as
                            // it is.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheStatus newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cacheService;
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks above run; playback marks stay
                    // unchanged.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.isInCache(uri)) {
                                CacheItem cached = cacheService.getCacheItem(uri);
                                if (cached.downloaded) {
                                    if (readable && isCachedFilePresent(cacheService, cached.fileName)) {
                                        continue;
                                    }
                                    cacheService.setFlag(uri, false);
                                } else {
                                    if (cached.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (readable && isCachedFilePresent(cacheService, cached.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows only when the run changed something and was not cancelled, and only
         * while the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
