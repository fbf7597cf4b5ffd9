/*
 * Shows one podcast's episode list and controls playback through a bound audio service, while a
 * bound cache service tracks which episodes are downloaded. onCreate either builds a fixed
 * playlist from resource arrays or asks the playlist manager service to load a saved JSON copy.
 * The manager answers through local broadcasts that replace the shown list and pass it to the
 * audio service. onStart binds both services and registers four local receivers, and onStop undoes
 * each step. Once a service connects, the list is synced into it, a background task reconciles
 * cache entries with files on disk and with playback, and any pending auto-play runs. Row context
 * menus, toolbar items and player buttons turn user actions into service intents, direct service
 * calls or track-info dialogs.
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
 * The activity is its own click listener for the player buttons and the adapter's listener for
 * episode taps and row context menus, so every row event comes back into this class.
 */
public class Podcast_1602979142_84a838eaa7 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 until onCreate fills it from AppUtils.getCategoryId.
     */
    int listIndexRestore = -1;
    //--- Track info dialog attributes
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's scroll view. It is saved in onSaveInstanceState,
     * reapplied by a posted scrollTo when the dialog is prepared, and reset to 0 whenever a new
     * track's info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings hold what the track-info dialog shows. onPrepareDialog hides the heading,
     * divider and text of any field that is null or empty, so blanking a field removes its whole
     * row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog
     * knows what to query, cleared when a result arrives or the progress dialog is cancelled, and
     * saved in the bundle so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's URI by isNewHtml. A match skips the stream query and shows
     * empty metadata. It is saved to and restored from the instance state bundle.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when it is set. onCreate also reads it after recreation to choose a zero max age for
     * the playlist load.
     */
    boolean showingTrackInfo;
    //---
    private String statusText;
    //---
    private boolean ringtoneMenuEnabled = false;
    /**
     * Together with the ringtone flag above, these gate context-menu groups 1 to 3 (ringtone,
     * notification and alarm). When a flag is false, selecting its group does nothing.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Adds the share entry (group 4) to each row's context menu and lets that entry act.
     */
    private boolean shareEnabled = true;
    /**
     * When true, the toolbar share item is pinned as an always-shown action with a share icon.
     * When false, it is removed from the options menu.
     */
    private boolean showShareAction = true;
    //---
    private boolean titleBlinkOn = false;
    /**
     * Gates the download-and-play and download entries (groups 11 and 12) in a remote row's
     * context menu. It is static, so all instances share it.
     */
    private static boolean cacheMenuEnabled = true;

    /**
     * Overwritten in onStart from PodcastPreferences. Service calls in this class pass player type
     * 2 directly rather than this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this screen shows. It is replaced when the manager broadcasts a loaded or expanded
     * list, and swapped for the service's own instance when both describe the same list.
     */
    private Playlist playlist;
    private CacheSnapshot cacheListing;
    /**
     * True when Playlist.isExpandable accepts the track resources. The list is then loaded,
     * expanded and saved through the playlist manager service instead of being built in place, and
     * onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to show refresh progress made before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. When false, onCreateOptionsMenu removes it and
     * refreshItem stays null.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBinding marks a bind already in flight, so onStart and playTrack do not bind twice.
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Same pair for the cache service. onStart and onStop keep them in step with cacheService.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop. That keeps each one registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The most recently started sync task, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) and the row index across a
     * permission or write-settings round trip. Both return to -1 when the flow completes, is
     * declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestGroup = -1;

    /**
     * Track index from the AutoPlayTrack launch extra, or -1. The auto-play logic plays it in
     * preference to the plain pending flag.
     */
    private int autoPlayTrack = -1;
    /**
     * Set on a fresh launch that did not come from the notification. The first track plays once
     * both the list and the service are ready, then the flag is cleared.
     */
    private boolean autoPlayPending;

    /**
     * Set when the activity hands over a retained non-configuration instance and cleared in
     * onPause.
     */
    private boolean returningFromRetain;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A single toast is reused for mode-change messages, so a new message replaces the text of the
     * last one instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Looked up lazily by showTrackTitle. It is reset to null in onStop and after playTrack so the
     * next use finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Set from the toolbar swatch callback when a background color is supplied.
     */
    private int statusColor;
    private int foregroundColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * The refresh menu item whose collapsible action view shows progress. It is null when the menu
     * has no refresh entry, and then the progress helpers only update flags.
     */
    private MenuItem refreshItem;

    /**
     * Both views are looked up on first use. progressBar is cleared in onStop, so it is found
     * again after the screen returns.
     */
    private SeekBar progressBar;
    private TextView timeCurrentView;

    /**
     * Static helper shared by every instance. isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Created with the activity on its thread. Task callbacks post through it to close and open
     * dialogs on that thread.
     */
    private final Handler uiHandler = new Handler();
    //-------------------
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the audio service binding completes. If the service holds the same non-empty
        // list, that instance is adopted. If the service holds no list or an empty one, this
        // screen's list is injected. A different non-empty list is left untouched. After that, a
        // cache sync starts, pending auto-play is tried, and the options menu is rebuilt.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isPlayerControlsShown();
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // the service already holds this playlist, so use its instance
                        playlist = currentPlaylist;
                        // Player type 2 is used on every service call and intent in this class,
                        // matching the PLAYER_TYPE extras.
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // inject the playlist here
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }
                isCacheEnabled();
                startCacheSync();
                // Auto-play waits for the binding because playTrack needs audioService. An
                // explicit AutoPlayTrack index wins over the plain pending flag, and both are
                // cleared so it runs only once. As in updateList, it never interrupts playback.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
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
            // Rebuilding the menu lets onPrepareOptionsMenu show or hide go-to-current-track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag changes here. audioService keeps its last reference until onDestroy
        // clears it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at the shared cache file and asks it to preload this screen's
        // own cache file. It then lets the adapter read cache state and starts a sync. The LOADED
        // broadcast for either file triggers another sync and redraw.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1602979142_84a838eaa7_cache.dat");
            isCacheEnabled();
            if (audioService != null && playlist != null) {
                // Marks the audio service active only when it is already holding this same list.
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            startCacheSync();
        }

        // Drops the listing and detaches the adapter from the cache so rows stop reading cache
        // state. cacheService itself keeps its reference until onStop clears it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListing = null;
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };
//-------------------

    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Each tick flips the current-time view between visible and invisible, which makes the
        // time blink.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // While a track plays, refreshes the seek bar and time text and posts itself again one
        // second later. Once playback stops, it is not reposted. A position of -1 is shown as
        // 0:00. Without a seek bar, the player-controls switch is consulted instead.
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    } else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                isPlayerControlsShown();
            }
        }
    };

    /**
     * Display rotation recorded in onCreate. It stays -1 when no display is returned.
     */
    private int rotation = -1;

    //-------------------
    private String describeTrack(AudioItem item) {
        // Builds share text: the title, then album, artist and a formatted date in parentheses for
        // whichever are present, then the URI, all passed to the listening_to string. Example:
        // title T, artist A, no album or year, and URI u give "T (A) u". With album B as well, it
        // gives "T (B, A) u". Without a title, the URI is used alone. Without an item, an empty
        // argument is formatted.
        String trackDescription = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    Date when;
                    String details = name + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            // The year text is parsed into a Date and then formatted as an
                            // abbreviated date for the device's locale.
                            when = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            when = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        when = DateParser.parse(year);
                        details += DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    name = details + ")";
                }
                // A space separates the title part from the URI.
                trackDescription = (name.length() > 0 ? name + " " : name) + item.uri;
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        // Every path ends here, passing the assembled text as the argument of the listening_to
        // format.
        return getString(com.ixlerel.dev33120.app971323.R.string.listening_to, trackDescription);
    }

    /**
     * Builds a PLAY intent for the audio service with the track index, player type 2, playlist id
     * when there is a list, the manager's action prefix and a non-empty title. It also embeds a
     * service PendingIntent that starts the playlist manager's load for this screen's playlist
     * JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context, AudioService.class);
        String extraIndex = "com.ixlerel.dev33120.app971323.extra.TRACK_INDEX";
        intent.putExtra(extraIndex, index);
        String extraPlayerType = "com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE";
        intent.putExtra(extraPlayerType, 2);
        if (playlist != null) {
            String extraId = "com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID";
            intent.putExtra(extraId, playlist.id);
        }
        String extraPlaylistPrefix = "com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX";
        String playlistPrefix = Podcast_1602979142_84a838eaa7_PlaylistManager.actionPrefix();
        intent.putExtra(extraPlaylistPrefix, playlistPrefix);
        if (title != null && !title.isEmpty()) {
            String extraTitle = "com.ixlerel.dev33120.app971323.extra.TITLE";
            intent.putExtra(extraTitle, title);
        }
        String playlistFilename = "Podcast_1602979142_84a838eaa7_playlist.json";
        Intent playlistResultIntent = Podcast_1602979142_84a838eaa7_PlaylistManager.createLoadIntent(context, playlistFilename);
        String extraPlaylistLoadIntent = "com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT";
        // A fresh request code keeps this PendingIntent apart from earlier ones. The system treats
        // PendingIntents that differ only in extras as the same one.
        int requestCode = RequestCodes.next();
        PendingIntent dataIntent = PendingIntent.getService(context, requestCode, playlistResultIntent, 0);
        intent.putExtra(extraPlaylistLoadIntent, dataIntent);
        return intent;
    }

    /**
     * Wraps the play intent in a service PendingIntent. With flags 0, an existing PendingIntent
     * with the same request code and equal intent is returned as it was, old extras included.
     * Callers therefore pass a fresh code per download.
     */
    static PendingIntent buildPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0 /* flags */);
    }

    /**
     * Stores the sound type and row, then acts on the storage permission. If it is held, the sound
     * is set at once. If the system says a rationale is due, a confirm dialog asks first.
     * Otherwise the permission is requested directly. The answer returns in
     * onRequestPermissionsResult under the same code.
     */
    private void handleStoragePermission(int requestCode, int group) {
        pendingRequestCode = requestCode;
        pendingRequestGroup = group;
        int hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String info = getString(com.ixlerel.dev33120.app971323.R.string.file_save_permission_request);
                showConfirmDialog(info, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound-type code doubles as the permission request code, so
                                // the result handler knows which sound to set.
                                ActivityCompat.requestPermissions(Podcast_1602979142_84a838eaa7.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestGroup = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestGroup = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm. Any other code sets
            // nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setAsRingtone(group, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(group, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(group, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestGroup = -1;
        }
    }

    /**
     * Sets the sound for the stored row when the first result is granted. A denial or an empty
     * result only clears the pending state. Codes other than 1 to 3 go to the superclass. Example:
     * code 2 granted with row 4 stored sets row 4 as the notification sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, so set this ringtone
                    int index = pendingRequestGroup;
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, so set this notification sound
                    int index = pendingRequestGroup;
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, so set this alarm sound
                    int index = pendingRequestGroup;
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every code, including those passed to the superclass.
        pendingRequestCode = -1;
        pendingRequestGroup = -1;
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.ixlerel.dev33120.app971323.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.ixlerel.dev33120.app971323.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.ixlerel.dev33120.app971323.R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index yields an item,
     * the item is not a live stream, and the device has telephony when a ringtone is requested.
     * Each failed check shows a long toast. When all pass, SetRingtoneService receives the item,
     * the list folder and the sound type and does the work.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            AudioItem audioItem = null;
            boolean hasTrack = false;
            if (playlist != null) {
                hasTrack = playlist.isValidIndex(index);
                if (hasTrack) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = ringtoneTypeName(ringtoneType);
                        Toast.makeText(Podcast_1602979142_84a838eaa7.this,
                                getString(com.ixlerel.dev33120.app971323.R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast_1602979142_84a838eaa7.this,
                                com.ixlerel.dev33120.app971323.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent appIntent = new Intent(Podcast_1602979142_84a838eaa7.this, SetRingtoneService.class);
                        appIntent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", audioItem);
                        appIntent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        appIntent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(appIntent);
                    }
                } else {
                    Toast.makeText(Podcast_1602979142_84a838eaa7.this,
                            com.ixlerel.dev33120.app971323.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast_1602979142_84a838eaa7.this, com.ixlerel.dev33120.app971323.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(Podcast_1602979142_84a838eaa7.this,
                    getString(com.ixlerel.dev33120.app971323.R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }
    //-------------------

    private void showTrackTitle(String title) {
        // statusText is saved in the bundle so the title survives recreation. The view is looked
        // up again when the cached reference was cleared.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.ixlerel.dev33120.app971323.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stream metadata callback for dialog 3. It clears the task state, then on the UI handler
     * removes the progress dialog, fills the info fields, resets the scroll and shows dialog 2.
     * isNewHtml is then checked against the stream URI.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        infoTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata, the current song is added to the item title after a blank line, and a
     * status block is built from online state, listener counts, peak, max and bitrate. Otherwise
     * only the item title is used. Artist, album and year are blanked in both cases, so their rows
     * stay hidden. Example: title "Show" and song "Tune" become "Show", a blank line, then "Tune".
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata result) {
        String shoutcastText;
        // StreamMetadata.empty() is compared by identity, so the empty instance stands for "no
        // data" just like null does.
        if (result != null && result != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            else
                trackInfoTitle = item.title;
            // A status of 0 reads as offline, and any other value as online. The listener counts
            // fill format arguments in the string resources.
            shoutcastText = getString((result.status != 0) ? com.ixlerel.dev33120.app971323.R.string.metadata_status_online : com.ixlerel.dev33120.app971323.R.string.metadata_status_offline) + newline +
                    getString(com.ixlerel.dev33120.app971323.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                    getString(com.ixlerel.dev33120.app971323.R.string.metadata_peak_listeners, result.peakListeners) + newline +
                    getString(com.ixlerel.dev33120.app971323.R.string.metadata_max_listeners, result.maxListeners) + newline +
                    getString(com.ixlerel.dev33120.app971323.R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     * Dismissing with back or an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * False for a null URI or for the URI stored in lastBadHtml. The live-stream path then skips
     * the query and shows empty metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * From Android 6.0 (API 23), changing system sounds needs the user's write-settings grant.
     * Earlier versions are treated as granted.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Keeps the request pending and offers to open the system write-settings screen for this
     * package. The return arrives in onActivityResult under code 50, which continues with the
     * storage step. Declining or cancelling drops the pending request.
     */
    private void requestWriteSettings(int requestCode, int group) {
        pendingRequestCode = requestCode;
        pendingRequestGroup = group;
        String info = getString(com.ixlerel.dev33120.app971323.R.string.write_settings_permission_request);
        showConfirmDialog(info, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestGroup = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestGroup = -1;
            }
        });
    }

    /**
     * For code 50, continues to the storage permission step only if write settings are now allowed
     * and a request is still pending. Otherwise the pending request is dropped. Every result is
     * also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingRequestCode != -1 && pendingRequestGroup != -1)
                        handleStoragePermission(pendingRequestCode, pendingRequestGroup);
                } else {
                    pendingRequestCode = -1;
                    pendingRequestGroup = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reacts to cache service broadcasts. A status change redraws the list. Deleting a file of
     * this list shows a toast. Loading the shared or own cache file triggers a resync and redraw.
     * An error with message text is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(url);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(url);
                        // The toast appears only for items of this list. indexOfUri returns -1 for
                        // a URI it doesn't contain.
                        if (index != -1) {
                            Toast.makeText(Podcast_1602979142_84a838eaa7.this, com.ixlerel.dev33120.app971323.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (filename != null) {
                    // Only the shared cache file and this screen's own file trigger a resync.
                    // Loads of any other cache file are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1602979142_84a838eaa7_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String messageText = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (messageText != null && messageText.length() > 0) {
                    Toast.makeText(Podcast_1602979142_84a838eaa7.this, messageText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the current one
     * with the default repeat mode and current play order, is synced into the service and redrawn.
     * A loaded list is also saved back. A not-loaded result starts an expansion, and an expansion
     * error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap. It is true when the service holds no list or already
                // plays this screen's list, so a service playing a different list is left alone.
                boolean isPlaying = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the field is replaced, so getPlaybackOrder still sees
                // the old list's shuffle mode and the setting carries over.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast_1602979142_84a838eaa7_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    if (isPlaying) {
                        // update the audioService with the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isAutoPlayOnLoad();
                    isPlayerControlsShown();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was available, so the manager is asked to expand the track
                // resources. Its answer arrives as PLAYLIST_EXPANDED or as an error.
                expandPlaylist();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast_1602979142_84a838eaa7_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // No save call here, because the expand request asked the manager to save
                    // after expanding.
                    updateList();
                    if (isPlaying) {
                        // update the audioService with the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                // Progress is hidden whether or not a list came back.
                hideProgressMenuItem();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Enum valueOf throws IllegalArgumentException if the text names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different object for the same list, this works out which track
        // the service is on. It uses the service list's current index while that still matches the
        // item being played. Otherwise it looks up that item in the new list, first directly and
        // then by URI. A service holding an unrelated list is left untouched. The service's
        // playback state is copied into the new list before the hand-off.
        if (audioService != null && newPlaylist != null) {
            Playlist service = audioService.getPlaylist();
            if (service != null) {
                Playlist.prepare();
                // Compares against the field, not the argument. At both call sites the argument
                // was just assigned to the field, so the two are the same object.
                if (!service.equals(playlist)) {
                    if (!service.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = service.getCurrentIndex();
                    // Example: the service list says index 3, but the service now plays a
                    // different item. That item is looked up in the new list, found at 5, and 5
                    // becomes the new list's current index.
                    if (index == -1 || !AudioItem.areSame(service.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // locating by track failed; try by URI
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied so rows and menus built from the new list show the service's
                // real playback state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // update the audio service with the new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles audio service broadcasts. Every event is dropped while the service holds a different
     * list, so another list's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // ignore events that do not concern this playlist
                return;
            }
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextShown();
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // Looked up lazily, since onStop clears the reference.
                if (progressBar == null) {
                    progressBar = (SeekBar) findViewById(com.ixlerel.dev33120.app971323.R.id.seekbar);
                }
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    // The maximum is reset to the service's duration on each update, so a new
                    // track rescales the bar before its position is applied.
                    progressBar.setMax(audioService.getDuration());
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                } else {
                    isPlayerControlsShown();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Service errors replace the track title text. showTrackTitle keeps the
                    // message for recreation.
                    showTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the list, and stores its enum name under REPEAT_MODE in
     * a named preferences file. The shared toast shows badgeText when it is non-empty.
     * Options-menu calls pass null, so those changes show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String badgeText) {
        if (audioService != null) audioService.setRepeatMode(newMode);
        if (playlist != null) playlist.repeatMode = newMode;
        // Update shared preferences
        String preferences = "com.ixlerel.dev33120.app971323.SoundBoardActivity";
        SharedPreferences settings = getSharedPreferences(preferences, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String name = "REPEAT_MODE";
                String value = newMode.name();
                editor.putString(name, value);
                // commit writes to disk synchronously before returning.
                editor.commit();
            }
        }

        if (badgeText != null && badgeText.length() > 0) {
            if (badgeText != null && badgeText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(badgeText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies the play order to the service and this list, as setRepeatMode does, but stores
     * nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String badgeText) {
        // Shuffle is applied to the service first, then the list, so a later sync keeps both in
        // step.
        if (audioService != null) audioService.setShuffleMode(newMode);
        if (playlist != null) playlist.shuffleMode = newMode;

        if (badgeText != null && badgeText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(badgeText);
                toast.show();
            }
        }
    }

    /**
     * Seeds the manager's static slot with a manual list (folder, play order, repeat default and
     * episode activity) without adding tracks here. It then asks the manager to expand the track,
     * title, description and type resource arrays into that list and save it to this screen's JSON
     * file. Refresh progress shows until an expanded or error broadcast arrives.
     */
    private void expandPlaylist() {
        String action = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.action.EXPAND";
        Context context = getApplicationContext();
        Intent intent = new Intent(action, null, context, Podcast_1602979142_84a838eaa7_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        String playlistName = "Podcast_1602979142_84a838eaa7/podcast_playlist_27";
        playlistBuilder.folder = playlistName;
        Playlist.PlaylistSource source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.source = source;
        Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
        playlistBuilder.shuffleMode = playbackOrder;
        Playlist.RepeatMode repeatModeDefault = getRepeatModeDefault();
        playlistBuilder.repeatMode = repeatModeDefault;
        String type = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7_Episode";
        playlistBuilder.activityClassName = type;
        Playlist playlist = playlistBuilder.build();
        // The manager reads its starting list from this static slot. The episode screen and save
        // requests receive lists through the same slot.
        Podcast_1602979142_84a838eaa7_PlaylistManager.setLoadedPlaylist(playlist);
        String name = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID";
        int id = com.ixlerel.dev33120.app971323.R.array.Podcast_1602979142_84a838eaa7_track_files;
        intent.putExtra(name, id);
        String extraTitlesId = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID";
        int titlesId = com.ixlerel.dev33120.app971323.R.array.Podcast_1602979142_84a838eaa7_track_titles;
        intent.putExtra(extraTitlesId, titlesId);
        String extraDescriptionsId = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        int descriptionsId = com.ixlerel.dev33120.app971323.R.array.Podcast_1602979142_84a838eaa7_track_descriptions;
        intent.putExtra(extraDescriptionsId, descriptionsId);
        String extraTypesId = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        int typesId = com.ixlerel.dev33120.app971323.R.array.Podcast_1602979142_84a838eaa7_track_types;
        intent.putExtra(extraTypesId, typesId);
        String extraFile = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME";
        String playlistFilename = "Podcast_1602979142_84a838eaa7_playlist.json";
        intent.putExtra(extraFile, playlistFilename);
        String extraSaveAfterExpanding = "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        intent.putExtra(extraSaveAfterExpanding, true);
        startService(intent);
        showProgressMenuItem();
    }

    /**
     * Returns the event name built by lowercasing the activity type and adding an "_event" suffix.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use, otherwise pushes the current list and cache into it. It
     * then scrolls to the saved row. With the service bound, pending auto-play plays the explicit
     * index or the first track, but only when the service is stopped or paused on another list.
     * Without the service, the pending flags stay set for onServiceConnected.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter gets this activity as its click and context-menu listener, plus the
            // current cache service, which may still be null before the cache connects.
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, cacheService, com.ixlerel.dev33120.app971323.R.layout.podcast_list_row_podcast_1602979142_84a838eaa7);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (cacheService != null)
                    playlistAdapter.setCache(cacheService);
            }
        }
        // Restored after every list update, so a reload or expansion keeps the reader near the row
        // they were viewing.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isTrackLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isTrackLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isTrackLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isTrackLoaded)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Prefers the list's shuffle mode, then the service's. SEQUENTIAL is used when neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode value = null;
        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else if (audioService != null) {
                value = audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * Fixed default: each new, loaded or expanded list starts with repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition. Row 0 is used when nothing has been saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(lastIndex);
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), and with a list also its
     * playback state and current index, in this activity's private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True only when the service is bound and holds an equal list by isSamePlaylist. It need not
     * be the same object.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only devices that report
     * PHONE_TYPE_NONE are refused a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (tManager == null) || (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Fixed feature switches of this screen.
    private static boolean isPlayerControlsShown() {
        return false;
    }

    private static boolean isNowPlayingTextShown() {
        return false;
    }

    private static boolean isAutoPlayOnLoad() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Positions from the service and the seek bar are milliseconds, formatted by TimeFormatter.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.formatMillis(millis);
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.ixlerel.dev33120.app971323.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * True when the entry names a file and that file exists at the path the cache service resolves
     * for it.
     */
    private boolean isCacheFileReady(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Starts a new task on each call. The reference keeps only the latest, which is the one onStop
     * cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles each playlist item's cache entry with storage and with playback on a background
     * thread. Afterwards, the list is redrawn on the UI thread if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * The cache service is read once into a local variable so a disconnect mid-run does not
         * swap it. With the audio service bound, playing marks and queued downloads are also
         * fixed. Without it, only the files are checked.
         */
        @Override
        protected final Boolean doInBackground(Void[] params) {
            final AudioCacheService cacheService = Podcast_1602979142_84a838eaa7.this.cacheService;
            boolean updateNeeded = false;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isAvailable();
                boolean networkAvailable = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list is playing, the empty item is used, so no row of this list
                    // counts as current.
                    AudioItem currentItem = (isCurrentList
                            ? audioService.getCurrentItem() : AudioItem.empty());
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (cacheService.isInCache(url)) {
                            CacheItem item = cacheService.getCacheItem(url);
                            // A downloaded entry loses its downloaded flag when storage is
                            // unavailable or its file is gone.
                            if (item.downloaded) {
                                boolean isValidFile = storageAvailable && isCacheFileReady(cacheService, item.fileName);
                                if (!isValidFile) {
                                    // delete the file and/or cache entry
                                    cacheService.setFlag(url, false);
                                    updateNeeded = true;
                                }
                            } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean isValidFile = storageAvailable && isCacheFileReady(cacheService, item.fileName);
                                if (isValidFile) {
                                    cacheService.setFlag(url, true);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                updateNeeded = true;
                            }
                            CacheItem.CacheStatus status = item.status;
                            // A queued item starts downloading only when downloads are allowed and
                            // the item is remote and not a live stream.
                            if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                // see if the file needs to be downloaded
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    cacheService.download(audioItem.uri, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) &&
                                    !(isCurrentList && isCurrentItem)) {
                                // see if the cache access status needs to be changed
                                cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                updateNeeded = true;
                            }
                        }
                        // The item being played is marked STREAMING or PLAYING depending on how
                        // the service plays it, or PAUSED when paused. Example: item 2 playing as
                        // a stream becomes STREAMING. A stopped service leaves the mark as set
                        // above.
                        if (isCurrentList && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                else
                                    cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                updateNeeded = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                updateNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only file validity is checked. Playing and queued
                    // marks are left for a later sync.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.uri;
                        if (cacheService.isInCache(url)) {
                            CacheItem item = cacheService.getCacheItem(url);
                            if (item.downloaded) {
                                boolean isValidFile = storageAvailable && isCacheFileReady(cacheService, item.fileName);
                                if (!isValidFile) {
                                    // delete the file and/or cache entry
                                    cacheService.setFlag(url, false);
                                    updateNeeded = true;
                                }
                            } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean isValidFile = storageAvailable && isCacheFileReady(cacheService, item.fileName);
                                if (isValidFile) {
                                    cacheService.setFlag(url, true);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return updateNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean updateNeeded) {
            // A cancelled run, such as one stopped in onStop, skips the redraw.
            if (!isCancelled()) {
                if (updateNeeded && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Play hands this list to the service and starts its current track. Pause and stop go straight
     * to the service. Previous and next go to the service when it plays this list, and otherwise
     * only move this list's cursor and redraw. Shuffle toggles, and repeat cycles through its
     * three modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == com.ixlerel.dev33120.app971323.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts at the list's current index, or at 0 when there is no list.
                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.ixlerel.dev33120.app971323.R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == com.ixlerel.dev33120.app971323.R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == com.ixlerel.dev33120.app971323.R.id.prev) {
            // With another list in the service, only the cursor moves, so the service's playback
            // is not disturbed.
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Podcast_1602979142_84a838eaa7.this, com.ixlerel.dev33120.app971323.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.ixlerel.dev33120.app971323.R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Podcast_1602979142_84a838eaa7.this, com.ixlerel.dev33120.app971323.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.ixlerel.dev33120.app971323.R.id.indicator_shuffle) {
            // Example: SEQUENTIAL becomes SHUFFLE with the shuffle-on toast, and any other mode
            // becomes SEQUENTIAL with the shuffle-off toast.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, getString(com.ixlerel.dev33120.app971323.R.string.audio_shuffle_is_on));
            } else {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, getString(com.ixlerel.dev33120.app971323.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.ixlerel.dev33120.app971323.R.id.indicator_repeat) {
            // Without a list the cycle starts from OFF, so the first tap selects ONE_TRACK, then
            // ALL_TRACKS, then OFF again.
            Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.ixlerel.dev33120.app971323.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.ixlerel.dev33120.app971323.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.ixlerel.dev33120.app971323.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dialog 2 wraps the track-info layout; OK and cancel both clear showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog whose cancel stops the info task. Contents are filled in
     * onPrepareDialog, which runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.ixlerel.dev33120.app971323.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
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
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.ixlerel.dev33120.app971323.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The null check makes a cancel after the task has finished do nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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

    /**
     * For dialog 2, copies each field into its view, hides the heading, divider and text of empty
     * fields, and restores the description scroll. For dialog 3, starts the fetch that suits
     * pendingTrack: stream metadata for live streams, asset info for bundled files, and URL info
     * otherwise. Each path ends by showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackInfoTitleText = null;
                        trackInfoTitleText = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.title_text);
                        if (trackInfoTitleText != null) {
                            // A placeholder stands in when the title is missing or empty.
                            String titleText = getString(com.ixlerel.dev33120.app971323.R.string.track_has_no_title);
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText = trackInfoTitle;
                            }
                            trackInfoTitleText.setText(titleText);
                        }
                        TextView trackInfoArtistText;
                        View trackInfoArtistHeading = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.artist_heading);
                        View trackInfoArtistLine = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.artist_line);
                        trackInfoArtistText = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (trackInfoArtistHeading != null) {
                                trackInfoArtistHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoArtistLine != null) {
                                trackInfoArtistLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoArtistText != null) {
                                trackInfoArtistText.setText(trackInfoArtist);
                                trackInfoArtistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoArtistHeading != null) {
                                trackInfoArtistHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoArtistLine != null) {
                                trackInfoArtistLine.setVisibility(View.GONE);
                            }
                            if (trackInfoArtistText != null) {
                                trackInfoArtistText.setVisibility(View.GONE);
                            }
                        }
                        TextView trackInfoAlbumText;
                        View trackInfoAlbumHeading = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.album_heading);
                        View trackInfoAlbumLine = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.album_line);
                        trackInfoAlbumText = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (trackInfoAlbumHeading != null) {
                                trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoAlbumLine != null) {
                                trackInfoAlbumLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoAlbumText != null) {
                                trackInfoAlbumText.setText(trackInfoAlbum);
                                trackInfoAlbumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoAlbumHeading != null) {
                                trackInfoAlbumHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoAlbumLine != null) {
                                trackInfoAlbumLine.setVisibility(View.GONE);
                            }
                            if (trackInfoAlbumText != null) {
                                trackInfoAlbumText.setVisibility(View.GONE);
                            }
                        }
                        TextView trackInfoYearText;
                        View trackInfoYearHeading = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.year_heading);
                        View trackInfoYearLine = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.year_line);
                        trackInfoYearText = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (trackInfoYearHeading != null) {
                                trackInfoYearHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoYearLine != null) {
                                trackInfoYearLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoYearText != null) {
                                trackInfoYearText.setText(trackInfoYear);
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
                        TextView trackInfoShoutcastText;
                        View trackInfoShoutcastHeading = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.shoutcast_heading);
                        View trackInfoShoutcastLine = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.shoutcast_line);
                        trackInfoShoutcastText = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (trackInfoShoutcastHeading != null) {
                                trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoShoutcastLine != null) {
                                trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoShoutcastText != null) {
                                trackInfoShoutcastText.setText(trackInfoShoutcast);
                                trackInfoShoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoShoutcastHeading != null) {
                                trackInfoShoutcastHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoShoutcastLine != null) {
                                trackInfoShoutcastLine.setVisibility(View.GONE);
                            }
                            if (trackInfoShoutcastText != null) {
                                trackInfoShoutcastText.setVisibility(View.GONE);
                            }
                        }
                        TextView trackInfoDescriptionText;
                        View trackInfoDescriptionHeading = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.description_heading);
                        View trackInfoDescriptionLine = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.description_line);
                        trackInfoDescriptionText = (TextView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (trackInfoDescriptionHeading != null) {
                                trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoDescriptionLine != null) {
                                trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoDescriptionText != null) {
                                trackInfoDescriptionText.setText(trackInfoDescription);
                                trackInfoDescriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the new text is laid out;
                                    // the scroll needs the new content's height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (trackInfoDescriptionHeading != null) {
                                trackInfoDescriptionHeading.setVisibility(View.GONE);
                            }
                            if (trackInfoDescriptionLine != null) {
                                trackInfoDescriptionLine.setVisibility(View.GONE);
                            }
                            if (trackInfoDescriptionText != null) {
                                trackInfoDescriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Reached through showDialog(3). pendingTrack was set by the info action or
                // restored from the bundle after recreation.
                if (pendingTrack != null) {
                    final AudioItem item = pendingTrack;
                    if (item.type.isLiveStream()) {
                        // A URI equal to lastBadHtml skips the network query, and the dialog opens
                        // with no stream data.
                        if (isNewHtml(item.uri)) {
                            pendingTrack = item;
                            InfoCallback streamListener = new InfoCallback() {
                                @Override
                                public final void onMetadata(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrack = item;
                        InfoCallback resultListener = new InfoCallback() {
                            @Override
                            public final void onTrackInfo(final TrackInfo info) {
                                infoTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // Falls back to the item title when info is missing or
                                            // its title is empty. Without info, album, artist and
                                            // year become empty strings, which hides their rows.
                                            trackInfoTitle = (info != null && info.title.length() > 0) ? info.title : item.title;
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled files are read through an asset file descriptor; anything else
                        // is queried by URL.
                        if (item.isAsset()) {
                            AssetInfoTask newTask = new AssetInfoTask(resultListener);
                            infoTask = newTask;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the list folder when it is set.
                                // Example: folder F and URI a.mp3 open F/a.mp3.
                                if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + item.uri;
                                }
                                newTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            String url = item.uri;
                            UrlInfoTask newTask = new UrlInfoTask(resultListener);
                            infoTask = newTask;
                            newTask.execute(new String[]{url});
                        }
                    }
                } else {
                    // With nothing to fetch, the progress dialog is removed through a posted
                    // runnable, which runs after this prepare call returns.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Opens the episode screen for the tapped row after any pending ad. It passes the index and
     * hands the list over through the manager's static slot. CLEAR_TOP brings an existing episode
     * screen forward instead of stacking a second one. Negative indexes are ignored.
     */
    @Override
    public final void onEpisodeClick(int persistentIndex) {
        int listIndex = persistentIndex;
        if (listIndex < 0) return;
        Intent episodeActivity = new Intent(this, Podcast_1602979142_84a838eaa7_Episode.class);
        episodeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeActivity.putExtra("TRACK_INDEX", listIndex);
        Podcast_1602979142_84a838eaa7_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.runAfterAd(this, new IntentRunnable(this, episodeActivity));
    }

    /**
     * Moves the list's cursor. If the adapter yields an item and the service is bound, the list
     * goes to the service and a PLAY intent starts the track. Playback resumes from the cache's
     * saved position when it is 0 or more; example: saved 42000 sends SEEK_TO 42000. The service
     * is bound again if the binding had dropped.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem selectedItem = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            selectedItem = playlistAdapter.getItem(trackIndex);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            // resume from the position remembered by the cache service
            if (cacheService != null) {
                // The saved position is taken from the cache service when it is connected; without
                // it, no seek extra is sent.
                int seekPosition = cacheService.getProgress(selectedItem.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Forces a fresh lookup the next time the title view is used.
            trackTitleView = null;
            // The play intent is reused for the bind, and serviceBinding keeps onStart from
            // binding again meanwhile.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise
     * startProgressWhenReady stays set, so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showProgressMenuItem() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the progress view and clears the replay flag, so a later menu rebuild doesn't show
     * progress again.
     */
    private void hideProgressMenuItem() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Puts the current list in the manager's static slot and asks the manager to write this
     * screen's JSON file. A PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        String action = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Podcast_1602979142_84a838eaa7_PlaylistManager.class);
        String playlistFilename = "Podcast_1602979142_84a838eaa7_playlist.json";
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", playlistFilename);
        Podcast_1602979142_84a838eaa7_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets up the list view, restores dialog and menu state from the bundle, and reads the
     * auto-play extras. It then builds the fixed list from resources or starts a background load.
     * If a load from an earlier instance is still running, only the flags and progress are
     * restored. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.ixlerel.dev33120.app971323.R.string.Podcast_1602979142_84a838eaa7_activity_title);

        recyclerView = (RecyclerView) findViewById(com.ixlerel.dev33120.app971323.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The category id is read only while the field still has its -1 start value. It is later
        // used for the app name in share text.
        if (listIndexRestore == -1) {
            listIndexRestore = AppUtils.getCategoryId(this);
        }

        // True when the bundle carried a track whose info was being fetched.
        boolean alreadyGettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            alreadyGettingInfo = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                showTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh launch: not after recreation, and not when opened from
        // the notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When no load is running, this chooses between a managed load and a fixed list. When a
        // load is running, its broadcast will deliver the list.
        if (!Podcast_1602979142_84a838eaa7_PlaylistManager.isLoading(this)) {
            // No saved playlist: build one from the track resources.
            int typesResId = com.ixlerel.dev33120.app971323.R.array.Podcast_1602979142_84a838eaa7_track_types;
            int filesResId = com.ixlerel.dev33120.app971323.R.array.Podcast_1602979142_84a838eaa7_track_files;
            playlistExpandable = Playlist.isExpandable(this, typesResId, filesResId);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day on a normal start (24 × 60 × 60 × 1000 = 86,400,000 ms).
                // While track info is showing or being fetched, it is 0.
                long maxTime = (!showingTrackInfo && !alreadyGettingInfo)
                        ? 24 * 60 * 60 * 1000
                        : 0;
                // Load the playlist in a background service
                String action = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.action.LOAD";
                Intent loadIntent = new Intent(action, null, this, Podcast_1602979142_84a838eaa7_PlaylistManager.class);
                String playlistFilename = "Podcast_1602979142_84a838eaa7_playlist.json";
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", playlistFilename);
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTime);
                startService(loadIntent);
            } else {
                // This is a fixed playlist, not a folder.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                String playlistName = "Podcast_1602979142_84a838eaa7/podcast_playlist_27";
                playlistBuilder.folder = playlistName;
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this,
                        com.ixlerel.dev33120.app971323.R.array.Podcast_1602979142_84a838eaa7_track_files,
                        com.ixlerel.dev33120.app971323.R.array.Podcast_1602979142_84a838eaa7_track_titles,
                        com.ixlerel.dev33120.app971323.R.array.Podcast_1602979142_84a838eaa7_track_descriptions,
                        com.ixlerel.dev33120.app971323.R.array.Podcast_1602979142_84a838eaa7_track_types);
                Playlist.PlaylistSource source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.source = source;
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                trackBuilder.shuffleMode = playbackOrder;
                Playlist.RepeatMode repeatModeDefault = getRepeatModeDefault();
                trackBuilder.repeatMode = repeatModeDefault;
                String type = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7_Episode";
                trackBuilder.activityClassName = type;
                playlist = trackBuilder.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                int typesResId = com.ixlerel.dev33120.app971323.R.array.Podcast_1602979142_84a838eaa7_track_types;
                int filesResId = com.ixlerel.dev33120.app971323.R.array.Podcast_1602979142_84a838eaa7_track_files;
                // On a fresh start the flags are recomputed from the resources. After recreation,
                // they already came from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, typesResId, filesResId);
            }
            // Resumes the progress indicator while an expansion from an earlier instance is still
            // running.
            if (Podcast_1602979142_84a838eaa7_PlaylistManager.isExpanding(this)) {
                showProgressMenuItem();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(com.ixlerel.dev33120.app971323.R.id.contentAdLayout);

        AdManager.loadContentAd();

        // Records the display rotation for later comparison.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(com.ixlerel.dev33120.app971323.R.string.Podcast_1602979142_84a838eaa7_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(com.ixlerel.dev33120.app971323.R.layout.audio_main);
    }

    /**
     * Inflates the menu, pins or removes share, and keeps refresh only when needRefreshAction is
     * set. Progress requested before the item existed is replayed. Menu creation is then passed to
     * the superclass helper.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.ixlerel.dev33120.app971323.R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(com.ixlerel.dev33120.app971323.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.ixlerel.dev33120.app971323.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.ixlerel.dev33120.app971323.R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.ixlerel.dev33120.app971323.R.id.refresh);

            if (startProgressWhenReady) {
                showProgressMenuItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.ixlerel.dev33120.app971323.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds a row's context menu where the group id picks the action and the item id carries the
     * row index. Remote items with no cached copy get download, cancel, stream, pause, stop and
     * rewind entries according to cache status and playback. Other items get play, pause, stop,
     * rewind and delete. Share comes last when enabled. Invalid rows get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int persistentIndex) {
        int listIndex = persistentIndex;
        if (playlist == null || !playlist.isValidIndex(listIndex))
            return;
        AudioItem item = playlist.getItem(listIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(com.ixlerel.dev33120.app971323.R.string.audio_context_menu_title);
        }
        // Every entry except share depends on cache state, so none are added while the cache
        // service is not bound.
        if (cacheService != null) {
            boolean trackLoaded = (audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(listIndex));
            // Remote items with no cached copy take this branch. Local files and cached downloads
            // take the else branch, which has play controls and delete.
            if (item != null && item.isRemote() && !item.isLocalFile() &&
                    !cacheService.hasCachedFile(item.uri)) {
                if (cacheMenuEnabled) {
                    String url = item.uri;
                    boolean canCache = true;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(url);
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing. Download-and-play is also held back while the
                        // item is streaming.
                        canCache = (status != CacheItem.CacheStatus.QUEUED) &&
                                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                                (status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (canCache) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, listIndex, 0,
                                    com.ixlerel.dev33120.app971323.R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, listIndex, 0,
                                com.ixlerel.dev33120.app971323.R.string.audio_context_menu_download);
                    }
                }
                boolean downloading = false;
                String url = item.uri;
                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(url);
                    downloading = (status == CacheItem.CacheStatus.DOWNLOADING);
                }
                if (downloading) {
                    menu.add(13, listIndex, 0,
                            com.ixlerel.dev33120.app971323.R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean streaming = true;
                url = item.uri;
                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(url);
                    streaming = (status != CacheItem.CacheStatus.STREAMING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADED) &&
                            (status != CacheItem.CacheStatus.PLAYING);
                }
                if (streaming) {
                    menu.add(14, listIndex, 0,
                            com.ixlerel.dev33120.app971323.R.string.audio_context_menu_stream);
                }
                // Pause and stop here follow the service's live state, while the other branch
                // reads the list's stored state.
                if (trackLoaded && audioService.isPlaying()) {
                    menu.add(16, listIndex, 0,
                            com.ixlerel.dev33120.app971323.R.string.audio_context_menu_pause);
                }
                // Rewind appears when the loaded track has moved past 0, or when the cache holds a
                // position above 0 for a track that isn't loaded.
                if (trackLoaded && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, listIndex, 0,
                            com.ixlerel.dev33120.app971323.R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                        menu.add(18, listIndex, 0,
                                com.ixlerel.dev33120.app971323.R.string.audio_context_menu_rewind);
                } else {
                    if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, listIndex, 0,
                                com.ixlerel.dev33120.app971323.R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                AudioService.PlaybackState state = playlist.state;
                // Play is offered for a row that isn't loaded, or for the loaded row when the
                // list's stored state isn't Playing.
                if (!trackLoaded || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, listIndex, 0,
                            com.ixlerel.dev33120.app971323.R.string.audio_context_menu_play);
                }
                if (trackLoaded) {
                    if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                        menu.add(16, listIndex, 0,
                                com.ixlerel.dev33120.app971323.R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, listIndex, 0,
                                com.ixlerel.dev33120.app971323.R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                        menu.add(18, listIndex, 0,
                                com.ixlerel.dev33120.app971323.R.string.audio_context_menu_rewind);
                } else {
                    if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, listIndex, 0,
                                com.ixlerel.dev33120.app971323.R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only when the cache holds a file for the item.
                if (item != null && cacheService.hasCachedFile(item.uri)) {
                    menu.add(19, listIndex, 0,
                            com.ixlerel.dev33120.app971323.R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added even without a cache service, so every valid row has at least this entry
        // when sharing is enabled.
        if (shareEnabled) {
            menu.add(4, listIndex, 0,
                    com.ixlerel.dev33120.app971323.R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position of the clicked track.
        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        // The group id chooses the action: 1 to 3 sounds, 4 share, 6 info, 11 download and play,
        // 12 download, 13 cancel, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Other
        // groups go to the superclass. Every handled group returns true, even when its checks stop
        // it early.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, listIndex);
                    } else {
                        requestWriteSettings(1, listIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, listIndex);
                    } else {
                        requestWriteSettings(2, listIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, listIndex);
                    } else {
                        requestWriteSettings(3, listIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            String trackDescription = describeTrack(audioItem);
                            if (trackDescription.length() == 0) {
                                String appName = AppUtils.getAppName(this, listIndexRestore);
                                trackDescription = getString(com.ixlerel.dev33120.app971323.R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(Podcast_1602979142_84a838eaa7.this, com.ixlerel.dev33120.app971323.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast_1602979142_84a838eaa7.this, com.ixlerel.dev33120.app971323.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps each track's autoplay PendingIntent separate,
                        // so one download's play target doesn't overwrite another's.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent =
                                buildPendingIntent(this, playlist, listIndex, audioItem.title, requestCode);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                // With a bound cache service the call is direct. Otherwise an
                                // intent starts the cache service with the same URI, autoplay flag
                                // and PendingIntent.
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Podcast_1602979142_84a838eaa7.this, com.ixlerel.dev33120.app971323.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(listIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsLoaded && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsLoaded && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the loaded track, seeks the service to 0 and clears the saved position. For any
            // other track, only the saved position is cleared. The list is then redrawn so the
            // row's progress updates.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsLoaded && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String url = playlist.getUri(listIndex);
                            cacheService.setProgress(url, 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        String url = playlist.getUri(listIndex);
                        cacheService.setProgress(url, 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
     * Shows go-to-current-track only when the service holds this list and the list has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = null;
        item = menu.findItem(com.ixlerel.dev33120.app971323.R.id.goto_current_track);
        if (item != null) {
            boolean isPlaying = false;
            if (playlist != null && audioService != null) {
                boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playlistIsLoaded && trackIndex != -1) {
                    isPlaying = true;
                }
            }
            item.setVisible(isPlaying);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Mode items change repeat or shuffle without a toast and need a list. Share builds text from
     * the service's now-playing text and URI when it is active, else from the list's current item,
     * else from the app name. Refresh saves the scroll position and expands the list again.
     * Unhandled ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case com.ixlerel.dev33120.app971323.R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case com.ixlerel.dev33120.app971323.R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case com.ixlerel.dev33120.app971323.R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            case com.ixlerel.dev33120.app971323.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case com.ixlerel.dev33120.app971323.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case com.ixlerel.dev33120.app971323.R.id.share: {
                String trackDescription = "";
                // Example: an active service with now-playing text X and current URI u gives the
                // listening_to text for X, a space, then u. A now-playing text equal to the
                // no-track string is left out.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(com.ixlerel.dev33120.app971323.R.string.no_track))) {
                        trackDescription = getString(com.ixlerel.dev33120.app971323.R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (trackDescription.length() > 0)
                            trackDescription += " ";
                        trackDescription += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackDescription = describeTrack(audioItem);
                }
                // Falls back to naming the app when nothing about a track could be described.
                if (trackDescription.length() == 0) {
                    String appName = AppUtils.getAppName(this, listIndexRestore);
                    trackDescription = getString(com.ixlerel.dev33120.app971323.R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
                handled = true;
                break;
            }
            // Opens the episode screen at the service's current track of this list. When there is
            // none, a toast explains it; either way the item counts as handled.
            case com.ixlerel.dev33120.app971323.R.id.goto_current_track: {
                int currentTrack = -1;
                boolean hasCurrentTrack = false;
                if (playlist != null && audioService != null) {
                    boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                    hasCurrentTrack = (playlistIsLoaded && currentTrack != -1);
                }
                if (hasCurrentTrack) {
                    intent = new Intent(this, Podcast_1602979142_84a838eaa7_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast_1602979142_84a838eaa7_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                    handled = true;
                } else {
                    Toast.makeText(this, com.ixlerel.dev33120.app971323.R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            case com.ixlerel.dev33120.app971323.R.id.preferences:
                /* show preferences */
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case com.ixlerel.dev33120.app971323.R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case com.ixlerel.dev33120.app971323.R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.ixlerel.dev33120.app971323.R.array.activity_000_classes);
    }

    /**
     * Binds the audio service and starts and binds the cache service unless each is already bound
     * or binding. An already bound cache service is pointed at its files again. The four local
     * receivers are then registered. onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Service bindings
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started before binding, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises it to this activity's priority while the activity is in the
        // foreground.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1602979142_84a838eaa7_cache.dat");
        }

        // Construct cache broadcast receiver
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver,
                        filter);
            }
        }

        // Construct audio service broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so restoreScrollPosition finds it after any
     * return.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        returningFromRetain = false;
    }

    /**
     * Saves a managed list unless a save is already running, and cancels the sync. It unbinds both
     * services after detaching the adapter from the cache and asking for a cache save. Receivers
     * are unregistered and cached views dropped, so onStart rebuilds all of it.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only lists loaded through the manager are saved here. Fixed lists built from resources
        // are not written.
        if (playlistExpandable &&
                !Podcast_1602979142_84a838eaa7_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Runs before cacheService is cleared below, so the request still gets the bound service
        // when there is one.
        AudioCacheService.requestSave(Podcast_1602979142_84a838eaa7.this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        progressBar = null;

        hideProgressMenuItem();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        returningFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog state, the current dialog scroll and the menu flags that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written and restore falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(com.ixlerel.dev33120.app971323.R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On restart, the ad manager is notified, but only for managed lists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background of -1 means no swatch color, and the previous statusColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int bodyText) {
        if (background != -1)
            statusColor = background;
    }

    /**
     * Reloads the content ad once the delayed ad load fires, just as onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(com.ixlerel.dev33120.app971323.R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Cancels any running info task and drops the pending track and service references before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

}
