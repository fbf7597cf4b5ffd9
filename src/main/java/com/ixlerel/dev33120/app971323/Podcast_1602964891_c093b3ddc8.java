/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and per-episode
 * actions through two bound services: an audio playback service and an audio cache service. In
 * onCreate the playlist is either built at once from resource arrays or requested from the
 * playlist manager service, which answers later with local broadcasts. onStart binds both services
 * and registers four local receivers, and onStop undoes all of it. When the services connect,
 * their playlist and cache state are merged with the activity's copy, a background CacheSyncTask
 * brings cache statuses in line with storage and playback, and autoplay may start once. Row
 * long-presses build a context menu whose group id names the action and whose item id is the row
 * position. Track details are fetched asynchronously into two legacy managed dialogs.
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
 * Serves as the click listener for the transport buttons and as the adapter's episode-click and
 * context-menu listener, so the adapter calls back into this class for both taps and long-presses.
 */
public class Podcast_1602964891_c093b3ddc8 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance. While true, onCreateItemContextMenu may offer the download entries
     * for remote episodes that are not cached yet.
     */
    private static boolean downloadAllowed = true;

    /**
     * One shared checker used by isParentReachable. It is kept static so every instance asks
     * through the same object.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /*
     * Instance state keys
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Keys used by onSaveInstanceState to write state and by onCreate to read it back.
     * KEY_GETTING_TRACK_INFO holds the parcelable pendingItem, not a boolean, and KEY_LIST_INDEX
     * is stored in activity preferences rather than in the Bundle.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_MESSAGE = "StatusText";

    /*
     * Dialog ids
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs. onCreateDialog builds each one once, onPrepareDialog fills it
     * on every show, and removeDialog throws it away so the next showDialog builds it again.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /*
     * Context menu groups
     */
    private static final int RINGTONE_MENU_ID = 1;
    /**
     * Context-menu group ids. The group chooses the action in onContextItemSelected, and the item
     * id carries the row position. Groups 1 to 3 double as the type code passed through the
     * ringtone permission flow.
     */
    private static final int NOTIFICATION_MENU_ID = 2;
    private static final int ALARM_MENU_ID = 3;
    private static final int SHARE_MENU_ID = 4;
    private static final int TRACK_INFO_MENU_ID = 6;

    /**
     * Group ids for playback and cache actions on a single episode. onCreateItemContextMenu adds
     * them and onContextItemSelected dispatches on them.
     */
    private static final int PLAY_AND_DOWNLOAD_MENU_ID = 11;
    private static final int DOWNLOAD_ONLY_MENU_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ID = 13;
    private static final int STREAM_MENU_ID = 14;
    private static final int PLAY_MENU_ID = 15;
    private static final int PAUSE_MENU_ID = 16;
    private static final int STOP_MENU_ID = 17;
    private static final int REWIND_MENU_ID = 18;
    private static final int DELETE_MENU_ID = 19;

    /**
     * Last text shown in the track title view. It is kept so onSaveInstanceState can save it and
     * onCreate can show it again.
     */
    private String statusMessage;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBindRequested is set as soon as bindService is issued and cacheServiceBound only once
     * the connection arrives. onStart checks both, so it does not bind a second time while a bind
     * is still pending, and onStop clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recently started sync task. startCacheSync replaces it on each call, and onStop
     * cancels whichever one is held here.
     */
    private CacheSyncTask cacheSyncTask;
    private View infoView;
    /**
     * Vertical scroll offset of the description area in the track-info dialog. It is captured in
     * onSaveInstanceState, applied in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int infoScrollY;
    /**
     * These trackInfo fields hold the text shown in the track-info dialog. They are fields so they
     * can be saved across recreation and so onPrepareDialog can read them after the background
     * fetch has filled them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The episode whose details are being fetched. It is non-null while the "getting track info"
     * dialog should be running a fetch, and onPrepareDialog dismisses that dialog when it finds
     * this null.
     */
    AudioItem pendingItem;
    /**
     * The fetch in flight, if any. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI compared in isNotLastBadHtml. When a live stream's URI equals it, metadata is not
     * fetched. It is declared volatile so a write on one thread is visible to reads on any other.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager (loaded from file or expanded) rather
     * than being built directly from resources. While true, onStop saves the playlist and
     * onRestart notifies the ad manager.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback from the first track on a fresh launch. It is consumed at most once, by
     * setupAdapter or onServiceConnected, whichever first finds both a playlist and the service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu reads it and shows the spinner then.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item. When false, onCreateOptionsMenu removes that item.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be visible. It is saved across recreation so
     * the dialog's contents can be filled again, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleView;
    private int tintColor;
    /**
     * Stays -1 until onCreate fills it from AppUtils. It is used when the share text falls back to
     * the app name.
     */
    int podcastCategoryId = -1;
    /**
     * pendingRingtoneType and pendingTrackIndex carry a ringtone request across permission dialogs
     * and results. -1 in either means no request is pending, and each exit of the flow resets
     * both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused so that a new repeat or shuffle message replaces the one on screen
     * instead of stacking another toast behind it.
     */
    private Toast toast = null;
    private int lastX = -536870913;
    private int lastY = -536870913;
    /**
     * Same two-flag pattern as the cache service: "requested" blocks a duplicate bindService, and
     * "bound" is set in onServiceConnected. Both are reset in onStop after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    /**
     * These flags gate the ringtone, notification and alarm groups in onContextItemSelected. While
     * they are false, those choices do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled adds the per-row share entry and allows its handling. showShareAction keeps the
     * toolbar share action.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility phase for the blinking current-time text. The blinker flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction, so it posts to the main thread's looper. Background fetch
     * callbacks use it to move dialog changes onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none. It
     * takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object. The null check on audioService
            // below covers the case where that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            isDebug();

            // The playlists are merged here. If the service already holds this same playlist, its
            // object, with the live current index and state, replaces ours. If the service holds
            // nothing, it is given ours. If it holds a different, non-empty playlist, it is left
            // alone so its playback is not replaced.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Receive copy of playlist from audio service
                        playlist = servicePlaylist;
                        // Player type 2 is the value this activity sends in every intent and
                        // assignment to the service.
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Give the service a copy of current data
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }
                isCacheEnabled();

                /*
                 * Start cache status sync
                 */
                startCacheSync();

                // An explicit track from the launching intent wins over the generic start-at-0
                // request. Both flags are cleared so autoplay happens at most once per launch.
                // As in setupAdapter, autoplay never interrupts playback.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: the service is paused on a different playlist, so canAutoPlay is true
                // and playback starts at autoPlayTrack. If it is paused on this playlist or is
                // playing, nothing starts, but the flags are still cleared so a later connection
                // will not autoplay.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        startPlaybackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        startPlaybackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Makes onPrepareOptionsMenu run again, so "go to current track" can become visible
            // now that the service's playlist can be compared.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here. The audioService field keeps its last value
            // until onDestroy clears it.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is first pointed at the shared cache index file, and then the
            // index file specific to this podcast is preloaded. When that load finishes, a LOADED
            // broadcast starts another sync in AudioCacheServiceReceiver.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1602964891_c093b3ddc8_cache.dat");
            isCacheEnabled();

            // The audio service is marked active only when it is playing this activity's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads per-row download and progress state from the cache service, so
                // it is handed the service as soon as it is bound.
                adapter.setCache(audioCacheService);
            }

            // Start cache status sync
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The snapshot is dropped and the adapter detached from the cache, so rows stop
            // reading from a service that is gone.
            cacheServiceBound = false;
            cacheSnapshot = null;
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Toggles the current-time text between visible and invisible on each tick. It does nothing
     * until currentTimeText has been looked up, and it keeps its phase in blinkOn.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed-time label to the service's position, then schedules itself
     * again after 1000 ms while the service is playing. When playback stops, the chain ends by
     * itself. Nothing happens until seekBar has been found by the POSITION_CHANGED handler.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int tickMillisecs = audioService.getCurrentPosition();
                    // Example: at 65000 ms the bar moves to 65000 and the label shows the
                    // formatted time. At -1 the bar is set to -1 and the label is forced to
                    // "0:00".
                    if (tickMillisecs != -1) {
                        seekBar.setProgress(tickMillisecs);
                        setCurrentTimeText(TimeFormatter.formatMillis(tickMillisecs));
                    } else {
                        // -1 is sent while between tracks
                        seekBar.setProgress(tickMillisecs);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The callback is posted to the seek bar's own message queue, so it runs
                        // on the UI thread.
                        seekBar.postDelayed(Podcast_1602964891_c093b3ddc8.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isDebug();
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Two PendingIntents with equal intents and
     * the same request code are the same object even when their extras differ, so callers pass a
     * fresh code such as RequestCodes.next() for each download.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
            int pendingCode) {
        return PendingIntent.getService(context, pendingCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for the audio service. It carries the track index, player type 2, the
     * playlist id when there is a playlist, the playlist manager's action prefix and a non-empty
     * title. It also carries a PendingIntent for the manager's load intent for the saved playlist
     * file, built with its own fresh request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1602964891_c093b3ddc8_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", title);
        }

        Intent loadIntent = Podcast_1602964891_c093b3ddc8_PlaylistManager.buildLoadIntent(context,
                "Podcast_1602964891_c093b3ddc8_playlist.json");
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for an episode. artist is treated as the season, album as the episode,
     * and date as the publication date. Example: title "Intro", artist "S1", album "E2" and a date
     * give "Intro (S1, E2, <abbreviated date>) <uri>". Title "Intro" with only a date gives "Intro
     * (<date>) <uri>". The pieces are then inserted into the listening_to string resource.
     */
    private String buildListeningToText(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String season = item.artist;
                String episode = item.album;
                String date = item.date;
                boolean hasSeason = season != null && season.length() > 0;
                boolean hasEpisode = episode != null && episode.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasSeason || hasEpisode || hasDate) {
                    title += " (";
                    if (hasSeason) {
                        title += season;
                        if (hasEpisode) {
                            title += ", " + episode;
                        }
                        if (hasDate) {
                            // The parsed Date is used without a null check, so DateParser must
                            // return a Date for any non-empty date string.
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasEpisode) {
                            title += episode;
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                title += DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }
                    title += ")";
                }

                // The title is non-empty on this branch, so exactly one space always separates it
                // from the URI.
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
                listeningTo = title;
            } else {
                // Without a title, the URI alone is shared. A null item, or one with neither title
                // nor URI, gives an empty string inside the resource text.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Saves the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it is missing, the
     * user is either shown the rationale first or asked directly. The permission request code is
     * the menu type (1 to 3), which onRequestPermissionsResult maps again. If the permission is
     * already granted, the ringtone is set at once and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1602964891_c093b3ddc8.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;

                                    // Cancel falls through to the default case, which discards the
                                    // pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // The pending values stay set here, because onRequestPermissionsResult still needs
                // pendingTrackIndex.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Menu groups 1..3 map to ringtone, notification and alarm types
        switch (type) {
            // Menu type 3 (alarm) becomes 4, the alarm code that setAsRingtone and
            // getRingtoneTypeName accept. Types 1 and 2 pass through unchanged.
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * May be called from a background fetch callback. The task and pending item are cleared at
     * once, while every dialog and field change is posted to the main thread: the progress dialog
     * is closed, the fields are filled, the scroll position is reset and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, streamMetadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode in three places: the service (when bound), the local playlist, and
     * the REPEAT_MODE entry of the shared preferences file named here. commit writes
     * synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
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
    }

    /**
     * Applies the play order to the service and the local playlist, as setRepeatMode does with the
     * repeat mode, but stores nothing. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
     * Fills the dialog fields. Metadata counts only when it is non-null and is not the very object
     * returned by StreamMetadata.empty(), which is passed when a fetch is skipped. Artist, album
     * and year are always blanked, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        String shoutcastText;
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // Example: title "Radio" with song "Song A" gives "Radio", two line breaks, then "Song
            // A". An empty song title leaves just "Radio".
            trackInfoTitle = streamMetadata.getSongTitle().length() > 0
                    ? audioItem.title + newLine + newLine + streamMetadata.getSongTitle() : audioItem.title;
            // Builds five lines: online or offline (any non-zero status counts as online), current
            // and unique listeners, peak listeners, maximum listeners, and bitrate. Each line
            // comes from a formatted string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(streamMetadata.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamMetadata.currentListeners),
                            Integer.valueOf(streamMetadata.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamMetadata.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamMetadata.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamMetadata.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The same listener receives both OK and Cancel and tells them apart by the button constant.
     * The cancel listener handles back-press and outside taps, which trigger neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isDebug() {
        return false;
    }

    /**
     * Returns false for a missing service or an empty name. Otherwise it checks on disk whether
     * the path the cache service maps the name to exists.
     */
    private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URI gives false, so callers skip the metadata fetch for it.
     */
    boolean isNotLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Saves the request, then, after confirmation, opens the system screen where the user can
     * allow this package to modify system settings. Request code 50 brings control back to
     * onActivityResult, which retries the ringtone flow.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:

                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. If the
     * service plays a different playlist, it returns early and the service is left untouched.
     * Otherwise the new list gets the service's current index, or the position of the service's
     * current item found by identity and then by URI. The playback state is copied, and the
     * service receives the new list.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service still holds the activity's previous playlist object, the index
                // work is skipped, but the state is still copied and the list still handed over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 3, but item 3 is no longer the item being
                    // played after a reload. The playing item is found at 5 in the new list, so
                    // index 5 is applied. If it is found nowhere, index -1 fails isValidIndex and
                    // the new list's own index stays.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                newPlaylist.state = audioService.getPlaybackState();
            }

            /*
             * Give the service a copy of updated data
             */
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is stored for save and restore before the view is touched. The view is looked up
     * lazily because startPlaybackAt and onStop reset the cached reference to null.
     */
    private void setTrackTitle(String text) {
        statusMessage = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean isNowPlayingTextShown() {
        return false;
    }

    /**
     * Sets the local current index first. Playback needs both a row item from the adapter and the
     * service; without them only the index changes. The intent uses the service's own play action,
     * and a resume position is added when the cache has one.
     */
    private void startPlaybackAt(int trackIndex) {

        /*
         * Set current track
         */
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // Negative values mean no saved position. 0 still counts, so SEEK_TO 0 is sent for
                // an episode that was rewound.
                int seekPosition = audioCacheService.getProgress(audioItem.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);

            trackTitleView = null;

            // The started service is bound as well if this activity is not yet bound, so
            // onServiceConnected can merge state.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, and that the item is not a live stream. Only the ringtone type (1) also
     * requires a device with a phone radio. The work is then done by SetRingtoneService, with type
     * 1, 2 or 4.
     */
    private void setAsRingtone(int selectedTrackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(selectedTrackIndex) ?
                        playlist.getItem(selectedTrackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm types skip the radio check.
                        // isRingtoneAllowedOnNetwork also passes when no TelephonyManager is
                        // available.
                        if (isRingtoneAllowedOnNetwork() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always true, so each setActive(isCacheEnabled()) passes true.
     */
    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Applied to every playlist the manager delivers in PlaylistManagerReceiver.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException otherwise. Callers must pass the
     * mapped type, not the menu group: group 3 would throw.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private static boolean isPlaylistLoadLogged() {
        return false;
    }

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. It first
     * installs a template playlist in the manager (folder, source, current shuffle mode, repeat
     * off, episode activity), then sends the array ids and file name with save-after-expanding
     * set. The result arrives as PLAYLIST_EXPANDED, which hides the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandPlaylist = new Intent(
                "com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1602964891_c093b3ddc8_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast_1602964891_c093b3ddc8/podcast_playlist_2";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8_Episode";
        Podcast_1602964891_c093b3ddc8_PlaylistManager.setCurrentPlaylist(builder.build());

        expandPlaylist.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1602964891_c093b3ddc8_track_files);
        expandPlaylist.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1602964891_c093b3ddc8_track_titles);
        expandPlaylist.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1602964891_c093b3ddc8_track_descriptions);
        expandPlaylist.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1602964891_c093b3ddc8_track_types);
        expandPlaylist.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1602964891_c093b3ddc8_playlist.json");
        expandPlaylist.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylist);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist and
     * cache. It then restores the saved scroll position and may autoplay. The autoplay flags are
     * cleared only when the service is known; otherwise they wait for onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast_1602964891_c093b3ddc8));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean autoPlayed = false;
            if (autoPlayTrack >= 0) {
                boolean isSelectedItemRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is stopped, so playback starts. If it is paused on this
                // same playlist, nothing starts, so the user's paused position is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !isSelectedItemRunning)) {
                    startPlaybackAt(autoPlayTrack);
                }
                autoPlayed = true;
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSelectedItemRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSelectedItemRunning)) {
                    startPlaybackAt(0);
                }
                autoPlayed = true;
            }

            if (autoPlayed) {
                autoPlayPending = false;
            }
        }
    }

    /**
     * Precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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
     * Reads the position written by saveListPosition from this activity's private preferences. It
     * defaults to the top (0) when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's state name and current index. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so this always
     * returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Each call starts a new task and keeps only the newest in cacheSyncTask, which onStop
     * cancels. With AsyncTask.execute, tasks on API 11 and later run one after another on a single
     * serial executor.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    private boolean isRingtoneAllowedOnNetwork() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when there is no TelephonyManager, or when the device reports a phone type
        // other than none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it records
     * the request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu not ready yet; shown once the options menu is created
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The playlist to save is passed through the manager's static current playlist, so it is set
     * before the SAVE intent is sent.
     */
    private void requestPlaylistSave() {
        Intent saveIntent = new Intent(
                "com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8.PlaylistManager.action.SAVE",
                null, this, Podcast_1602964891_c093b3ddc8_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1602964891_c093b3ddc8_playlist.json");
        Podcast_1602964891_c093b3ddc8_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onEpisodeClick(int index) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (index < 0) {
            return;
        }

        Intent openPlayer = new Intent(this, Podcast_1602964891_c093b3ddc8_Episode.class);
        openPlayer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openPlayer.putExtra("TRACK_INDEX", index);
        // The episode screen receives the playlist through the manager's static slot. CLEAR_TOP
        // reuses an existing episode screen on the back stack.
        Podcast_1602964891_c093b3ddc8_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAfterAd(this, new IntentRunnable(this, openPlayer));
    }

    /**
     * Builds the menu for one row. Remote episodes that are not cached get the download, cancel,
     * stream, pause, stop and rewind entries. Local or cached episodes get play, pause, stop,
     * rewind and delete. The cache entries appear only while the cache service is bound. Share
     * depends only on shareEnabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean audioServiceActive = true;
                // Example: a remote episode with status NONE that is not current shows "download
                // and play", "download", "stream" and share. Rewind is added when the cache holds
                // progress above 0.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.hasCachedFile(audioItem.uri)) {
                    if (downloadAllowed) {
                        String uri = audioItem.uri;
                        CacheItem.CacheStatus status;
                        // The download entries are hidden while the episode is queued,
                        // downloading, downloaded or playing. A streaming episode still gets
                        // "download" but not "download and play".
                        boolean queueable = audioCacheService != null
                                && (status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (queueable) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(PLAY_AND_DOWNLOAD_MENU_ID, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_ONLY_MENU_ID, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = audioItem.uri;
                    // Cancel is offered only while a download is actually running.
                    boolean cancelable = audioCacheService != null
                            && audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (cancelable) {
                        menu.add(CANCEL_DOWNLOAD_MENU_ID, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String streamUri = audioItem.uri;
                    CacheItem.CacheStatus streamStatus;
                    // Stream is hidden when the episode is already streaming, downloading,
                    // downloaded or playing.
                    boolean playable = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(streamUri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (playable) {
                        menu.add(STREAM_MENU_ID, position, 0, R.string.audio_context_menu_stream);
                    }

                    // The row counts as active only when the service holds this playlist and this
                    // row is its current index. Pause, stop and the live rewind act only on that
                    // case.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        audioServiceActive = false;
                    }
                    if (audioServiceActive && audioService.isPlaying()) {
                        menu.add(PAUSE_MENU_ID, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind uses the live position for the active row. For any other row it uses
                    // the progress saved in the cache.
                    if (audioServiceActive && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_MENU_ID, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(REWIND_MENU_ID, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(REWIND_MENU_ID, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        audioServiceActive = false;
                    }
                    // This branch reads the activity's playlist.state, which
                    // syncWithServicePlaylist copies from the service, instead of asking the
                    // service directly.
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is shown unless this row is active and already playing, so a paused
                    // current row offers both play and stop.
                    if (!audioServiceActive || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_MENU_ID, position, 0, R.string.audio_context_menu_play);
                    }
                    if (audioServiceActive) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_MENU_ID, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_MENU_ID, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(REWIND_MENU_ID, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(REWIND_MENU_ID, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a file for the episode.
                    if (audioItem != null && audioCacheService.hasCachedFile(audioItem.uri)) {
                        menu.add(DELETE_MENU_ID, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1602964891_c093b3ddc8_activity_title);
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
        // "material" is the key passed to the shared parent checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. If the permission is now granted,
        // the ringtone request resumes and may still need storage permission. If not, the request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                // Play hands the local playlist to the service and starts at its current index, or
                // at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startAt = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", startAt);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise they only move the local selection and redraw the rows, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                break;

            case R.id.indicator_shuffle:
                // Two-state toggle based on the effective shuffle mode.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no playlist it
                // counts from OFF, so the first tap sets ONE_TRACK on the service and in
                // preferences only.
                Playlist.RepeatMode repeatMode = playlist != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with id -1 did not come from the row menu and are left to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info is handled before the switch. It only records the episode and opens the
        // progress dialog, and onPrepareDialog starts the fetch. It returns true even without a
        // playlist.
        if (groupId == TRACK_INFO_MENU_ID) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent = null;

        switch (groupId) {
            case RINGTONE_MENU_ID:
                // Each of these three groups requires its enable flag. The write-settings
                // permission is checked first and the storage permission second, with the group
                // number carried through as the type.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case NOTIFICATION_MENU_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case ALARM_MENU_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case SHARE_MENU_ID:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String sharedText = buildListeningToText(audioItem);
                            // Falls back to a message naming the app when the episode gives no
                            // text.
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, podcastCategoryId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case PLAY_AND_DOWNLOAD_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Live streams and local episodes are ignored.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        // A fresh request code keeps this autoplay PendingIntent separate from
                        // those of other downloads.
                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title,
                                requestCode);
                        if (pendingIntent != null) {
                            // With the cache service bound, it is called directly. Otherwise the
                            // same request is sent as a DOWNLOAD intent, which starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case DOWNLOAD_ONLY_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Same dual path as above, but without autoplay.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_MENU_ID:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case STREAM_MENU_ID:
            // Stream and play both start playback at the row. Whether the audio is streamed or
            // read from cache is decided downstream.
            case PLAY_MENU_ID:
                startPlaybackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_MENU_ID:
                // Pause and stop act only when this row is the current track of the playlist the
                // service holds. Otherwise the choice is silently ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case STOP_MENU_ID:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case REWIND_MENU_ID:
                // For the current track, the service seeks to 0 and the saved progress is reset.
                // For any other row only the saved progress is reset, which needs the cache
                // service. Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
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

            case DELETE_MENU_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Delete goes directly through the bound cache service, or, when it is
                        // unbound, through a DELETE intent that starts the service.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the base class. Known groups return true even when a guard
                // skipped the action.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is taken before onStart, which needs it to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1602964891_c093b3ddc8_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout manager is set here, before any path below may call setupAdapter or
        // restoreListPosition.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (podcastCategoryId == -1) {
            podcastCategoryId = AppUtils.getCategoryId(this);
        }
        boolean hasInstanceData = false;

        // A non-null bundle means recreation, for example after rotation. The dialog contents, the
        // refresh flags and the title text are restored, and autoplay is suppressed below.
        if (savedInstanceState != null) {
            hasInstanceData = true;
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusMessage = savedInstanceState.getString(KEY_STATUS_MESSAGE);
            if (statusMessage != null) {
                setTrackTitle(statusMessage);
            }
            progressPending = savedInstanceState.getBoolean(KEY_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        boolean fromMainNotification = false;
        Intent showIntent = getIntent();
        if (showIntent != null) {
            autoPlayTrack = showIntent.getIntExtra("AutoPlayTrack", -1);
            fromMainNotification = showIntent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay only on a fresh launch that did not come from the notification. Example: after
        // rotation the bundle exists, so this is false.
        autoPlayPending = !hasInstanceData && !fromMainNotification;

        // There are three cases. If the manager is idle and the playlist is expandable, a LOAD is
        // requested and the list arrives by broadcast. If the manager is idle and the playlist is
        // not expandable, it is built synchronously from the resources and shown. If the manager
        // is busy, the activity waits for its broadcasts and shows the spinner when an expansion
        // is running.
        if (!Podcast_1602964891_c093b3ddc8_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1602964891_c093b3ddc8_track_types,
                    R.array.Podcast_1602964891_c093b3ddc8_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload at most once a day unless track info is being restored
                long maxAge = showingTrackInfo || pendingItem != null ? 0L : 86400000L;
                Intent loadIntent = new Intent(
                        "com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8.PlaylistManager.action.LOAD",
                        null, this, Podcast_1602964891_c093b3ddc8_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                        "Podcast_1602964891_c093b3ddc8_playlist.json");
                // maxAge is 0 or 86400000 ms (24 hours).
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast_1602964891_c093b3ddc8/podcast_playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast_1602964891_c093b3ddc8_track_files,
                        R.array.Podcast_1602964891_c093b3ddc8_track_titles,
                        R.array.Podcast_1602964891_c093b3ddc8_track_descriptions,
                        R.array.Podcast_1602964891_c093b3ddc8_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName =
                        "com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8_Episode";
                playlist = resourceBuilder.build();

                setupAdapter();
            }
        } else {
            // On recreation these flags already came from the bundle, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1602964891_c093b3ddc8_track_types,
                        R.array.Podcast_1602964891_c093b3ddc8_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Podcast_1602964891_c093b3ddc8_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded at creation. The display can be null, in which case -1 remains.
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in infoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress dialog. Cancelling it stops the fetch and removes the
                // dialog so it is rebuilt next time. Without a running task, a cancel only
                // dismisses it.
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When enabled, the share item is shown in the toolbar if there is room; otherwise it is
        // removed from the menu.
        if (showShareAction) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible. A spinner requested before the
        // menu existed is applied here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
        // Cancels any fetch so its callback does not post dialog work to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Opens the episode screen at the current track only while the service holds this
            // playlist and it has a current index. Otherwise a toast says there is no current
            // track.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isSelectedItemRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (isSelectedItemRunning && currentTrackIndex != -1) {
                        Intent openPlayer = new Intent(this, Podcast_1602964891_c093b3ddc8_Episode.class);
                        openPlayer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        openPlayer.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast_1602964891_c093b3ddc8_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(openPlayer);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.preferences: {
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first, so setupAdapter can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    // Without a playlist, the repeat and shuffle items are left unhandled and
                    // passed to the base class.
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                String sharedText = "";

                // Share text uses the service's now-playing text (unless it is the "no track"
                // text) plus the current item's URI while the service is active. Otherwise it uses
                // the local current episode, and with neither it falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String currentSong = audioService.getNowPlayingText();
                    if (currentSong != null && currentSong.length() > 0
                            && !currentSong.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, currentSong);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = buildListeningToText(playlist.getCurrentItem());
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, podcastCategoryId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            default:
                handled = false;
                break;
        }

        // Unhandled items, and repeat and shuffle items without a playlist, go to super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // Cleared here, and set again by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every show. The info dialog is filled from the trackInfo fields, and the
        // progress dialog starts the fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skips filling when the dialog is being restored without info or before its view
                // exists.
                if (!showingTrackInfo || infoView == null) {
                    break;
                }

                TextView textView;
                View headingView;
                View lineView;

                textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title resource instead.
                    CharSequence title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                headingView = infoView.findViewById(R.id.artist_heading);
                lineView = infoView.findViewById(R.id.artist_line);
                textView = (TextView) infoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream metadata, description) shows
                // its heading, divider and text only when its field is non-empty. Otherwise all
                // three are set to GONE, so no empty heading is left behind.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = infoView.findViewById(R.id.album_heading);
                lineView = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = infoView.findViewById(R.id.year_heading);
                lineView = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = infoView.findViewById(R.id.shoutcast_heading);
                lineView = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = infoView.findViewById(R.id.description_heading);
                lineView = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved offset is applied in a posted runnable, so it runs after
                            // the new description text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Uses a local copy of the field so the callbacks below keep the item even after
                // the field has been cleared.
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem == null) {
                    if (handler != null) {
                        // Posted so the removal happens after the dialog framework has finished
                        // showing the dialog. This happens when there is nothing to fetch, for
                        // example after a restore with no pending item.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }

                    break;
                }

                // Live streams fetch stream metadata unless their URI matches lastBadHtml. In that
                // case the dialog opens at once with the empty metadata marker, so only the item
                // title shows.
                if (pendingItem.type.isLiveStream()) {    // Stream type
                    if (isNotLastBadHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        InfoCallback streamInfoCallback = new InfoCallback() {
                            @Override
                            public void onMetadata(StreamMetadata streamMetadata) {
                                showTrackInfo(pendingItem, streamMetadata);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, StreamMetadata.empty());
                    }
                } else {
                    this.pendingItem = pendingItem;
                    InfoCallback urlInfoCallback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo urlInfo) {
                            trackInfoTask = null;
                            Podcast_1602964891_c093b3ddc8.this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = urlInfo != null && urlInfo.title != null
                                                && urlInfo.title.length() > 0 ? urlInfo.title : pendingItem.title;
                                        trackInfoArtist = urlInfo != null ? urlInfo.artist : "";
                                        trackInfoAlbum = urlInfo != null ? urlInfo.album : "";
                                        trackInfoYear = urlInfo != null ? urlInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingItem.description;
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset episodes are read from the APK's assets under the playlist folder.
                    // Example: folder "Podcast_1602964891_c093b3ddc8/podcast_playlist_2" and file
                    // "ep1.mp3" open "Podcast_1602964891_c093b3ddc8/podcast_playlist_2/ep1.mp3".
                    // Without a folder the bare file name is used.
                    if (pendingItem.isAsset()) {  // Asset type
                        AssetInfoTask assetInfoTask = new AssetInfoTask(urlInfoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = pendingItem.uri;
                            String filePath = playlist != null ? playlist.folder : null;
                            String assetPath = filePath != null && !"".equals(filePath) ? filePath + "/" + fileName : fileName;

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException ie) {
                            // If the asset cannot be opened, the fetch is abandoned and the info
                            // dialog still opens with null metadata, which setTrackInfo treats as
                            // title-only.
                            ie.printStackTrace();
                            trackInfoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(pendingItem, null);
                                    }
                                });
                            }
                        }
                    } else {                // Url type
                        // Every other episode type has its details fetched from its URI.
                        UrlInfoTask urlInfoTask = new UrlInfoTask(urlInfoCallback);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{pendingItem.uri});
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only while the service holds this playlist and it has a
        // current index. onServiceConnected and the playlist receiver invalidate the menu so this
        // check runs again.
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean hasCurrent = false;
            if (playlist != null && audioService != null) {
                boolean isSelectedItemRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isSelectedItemRunning && currentTrackIndex != -1) {
                    hasCurrent = true;
                }
            }
            gotoCurrent.setVisible(hasCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu types passed from setRingtoneWithPermission. Each maps
        // to ringtone type 1, 2 or 4 only when the first result is a grant.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the result, including for codes handled by the
        // base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad manager is notified only when the playlist is expandable.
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
        // Marks that the instance is being retained for a configuration change. onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when it is set, so on restore it reads back as null
        // otherwise.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's view only while it is showing.
        // Otherwise nothing is written, and onCreate reads the default of 0.
        if (showingTrackInfo && infoView != null) {
            View textScrollView = infoView.findViewById(R.id.scrollview);
            if (textScrollView != null) {
                infoScrollY = textScrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, infoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_PENDING, progressPending);
        outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_MESSAGE, statusMessage);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player-type preference is read again on each start, so changes made on the
        // preferences screen apply on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound without being started. A START intent is used so the service
        // can tell this bind apart.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        /*
         * Cache service must know where to find its cache index files
         */
        if (!cacheServiceBound && !cacheBindRequested) {
            // The cache service is started as well as bound. BIND_IMPORTANT raises its priority to
            // that of this visible activity.
            cacheBindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // When the cache service is already bound, it is pointed at the same two index files
            // as in onServiceConnected.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1602964891_c093b3ddc8_cache.dat");
        }

        /*
         * Register to local broadcast manager for audio cache service receiver.
         */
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

        /*
         * Register to local broadcast manager for audio service receiver.
         */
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

        /*
         * Register to local broadcast manager for set ringtone service receiver.
         */
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        /*
         * Register to local broadcast manager for playlist manager receiver.
         */
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8.PlaylistManager.broadcast.ERROR");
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

        // An expandable playlist is saved unless the manager is already saving or expanding, since
        // an expansion saves its own result.
        if (playlistExpandable && !Podcast_1602964891_c093b3ddc8_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Runs before the cache service reference is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These cached views are dropped and looked up again when needed after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int point) {
        // -1 is treated as no colour and leaves the current tint in place.
        if (color != -1) {
            tintColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the outcome of SetRingtoneService. Both the success and the error broadcasts are
     * received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the current one, is
     * merged with the service, shown, and handed to the service when it holds this playlist or
     * none. A NOT_LOADED answer triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean servicePlayingThisPlaylist;

            if ("com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Measured against the old playlist before it is replaced. A service with no
                // playlist also counts, so it is given the new one.
                servicePlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                // The repeat mode is reset to the default, while the shuffle mode carries over
                // from the current state.
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist updatedPlaylist = Podcast_1602964891_c093b3ddc8_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The merge runs before setupAdapter, so the adapter's first draw already
                    // shows the service's current track.
                    syncWithServicePlaylist(playlist);

                    setupAdapter();
                    // A list loaded from file is saved back at once. The expansion path relies on
                    // its save-after-expanding flag instead.
                    requestPlaylistSave();

                    if (servicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isPlaylistLoadLogged();
                    isDebug();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                servicePlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                final Playlist updatedPlaylist = Podcast_1602964891_c093b3ddc8_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    setupAdapter();

                    if (servicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even when the manager supplied no playlist.
                hideRefreshProgress();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that the enum does
                    // not define.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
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
     * Receives cache service events. A status change redraws the rows. A deleted episode that
     * belongs to this playlist shows a toast. A finished load of either index file restarts the
     * sync and redraws. An error shows its message. CANCELLED is received but ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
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
                    Toast.makeText(Podcast_1602964891_c093b3ddc8.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                // Only the two index files this activity uses trigger a new sync.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast_1602964891_c093b3ddc8_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR. An empty message shows no toast.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1602964891_c093b3ddc8.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every playback event is ignored unless the service is playing this activity's
            // playlist.
            if (!isPlayingThisPlaylist()) {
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
                // The seek bar is looked up on first use. Its maximum is reset to the service's
                // duration on each event, so a track change gets the right scale.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                    return;
                }
                isDebug();
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextShown();
            } else if (!"com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // Playback errors replace the track title text and are kept in statusMessage.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /*
     * Reconciles the cache states of the playlist items with storage availability and the current playback.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Runs on a background thread. If the playlist or cache service is missing, it does
         * nothing and returns false. With the audio service present, it fixes download flags,
         * re-queues waiting downloads, marks stale playback statuses and mirrors the current
         * track's playback status. Without the audio service, only the flags are fixed. The loops
         * stop early when the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            final AudioCacheService audioCacheService = Podcast_1602964891_c093b3ddc8.this.audioCacheService;
            boolean needUpdate = false;

            if (currentPlaylist != null && audioCacheService != null) {
                boolean isSdCardAvailable = StorageUtils.isAvailable();
                boolean isNetworkAvailable = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean selectedItemIsRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = selectedItemIsRunning ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String from = track.uri;
                        boolean isCurrentItem = track.isSameAs(currentItem);
                        if (audioCacheService.isInCache(from)) {
                            CacheItem status = audioCacheService.getCacheItem(from);

                            // Flagged as downloaded, but storage is unavailable or the file is
                            // gone, so the flag is cleared.
                            if (status.downloaded) {
                                if (!(isSdCardAvailable && isCachedFileAvailable(audioCacheService, status.fileName))) {
                                    audioCacheService.setFlag(from, false);
                                    needUpdate = true;
                                }
                            } else if (status.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (isSdCardAvailable && isCachedFileAvailable(audioCacheService, status.fileName)) {
                                    audioCacheService.setFlag(from, true);
                                } else {
                                    audioCacheService.setStatus(from, CacheItem.CacheStatus.NONE);
                                }
                                needUpdate = true;
                            }

                            /*
                             * Check that no item is stuck with a waiting or playing status
                             */
                            CacheItem.CacheStatus currentStatus = status.status;
                            // Queued episodes are re-submitted while downloads are allowed, but
                            // only remote ones that are not live streams.
                            if (isNetworkAvailable && currentStatus == CacheItem.CacheStatus.QUEUED) {
                                if (track.isRemote() && !track.type.isLiveStream()) {
                                    audioCacheService.download(track.uri, false);
                                }
                            } else if ((currentStatus == CacheItem.CacheStatus.PLAYING
                                    || currentStatus == CacheItem.CacheStatus.STREAMING)
                                    && (!selectedItemIsRunning || !isCurrentItem)) {
                                audioCacheService.setStatus(from, CacheItem.CacheStatus.STOPPED);
                                needUpdate = true;
                            }
                        }

                        // The current track's cache status mirrors the service: STREAMING or
                        // PLAYING while playing, PAUSED when paused. Any other state leaves it
                        // unchanged.
                        if (selectedItemIsRunning && isCurrentItem) {
                            CacheItem.CacheStatus cacheStatus;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheStatus = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    cacheStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                cacheStatus = CacheItem.CacheStatus.PAUSED;
                            } else {
                                continue;
                            }
                            audioCacheService.setStatus(from, cacheStatus);
                            needUpdate = true;
                        }
                    }
                } else {
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String from = track.uri;
                        if (audioCacheService.isInCache(from)) {
                            CacheItem status = audioCacheService.getCacheItem(from);

                            // Same file and flag reconciliation as above. needUpdate is set for
                            // every in-cache episode that reaches the end of this block.
                            if (status.downloaded) {
                                if (isSdCardAvailable && isCachedFileAvailable(audioCacheService, status.fileName)) {
                                    continue;
                                }
                                audioCacheService.setFlag(from, false);
                            } else {
                                if (status.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (isSdCardAvailable && isCachedFileAvailable(audioCacheService, status.fileName)) {
                                    audioCacheService.setFlag(from, true);
                                } else {
                                    audioCacheService.setStatus(from, CacheItem.CacheStatus.NONE);
                                }
                            }
                            needUpdate = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            // Autoboxed to a Boolean for onPostExecute.
            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. Rows are redrawn only when the task changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
