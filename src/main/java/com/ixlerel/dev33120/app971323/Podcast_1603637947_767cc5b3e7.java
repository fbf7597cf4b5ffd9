/*
 * Shows a podcast episode list and ties it to two bound services: one plays audio, the other
 * downloads and caches episode files. onCreate either builds the playlist at once from resource
 * arrays, or asks a playlist manager service to load or expand it and waits for that service's
 * broadcasts. When the audio service connects, the activity either adopts the service's copy of
 * the same playlist or hands its own over, so both sides share one Playlist and its current index.
 * onStart binds both services and registers four local receivers, and onStop saves state, unbinds
 * and unregisters them. Each row's context menu is built from cache status and playback state. A
 * background task reconciles cache records with files on disk and with what the player is doing.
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

import com.ixlerel.dev33120.app971323.AudioService.PlaybackState;
import com.ixlerel.dev33120.app971323.CacheItem.CacheStatus;
import com.ixlerel.dev33120.app971323.Playlist.AdvanceReason;
import com.ixlerel.dev33120.app971323.Playlist.PlaylistBuilder;
import com.ixlerel.dev33120.app971323.Playlist.PlaylistSource;
import com.ixlerel.dev33120.app971323.Playlist.RepeatMode;
import com.ixlerel.dev33120.app971323.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * PlaylistAdapter receives this activity as both its row-click listener and its context-menu
 * listener (see setupRecyclerAdapter), while transport buttons and the shuffle and repeat
 * indicators reach onClick through View.OnClickListener.
 */
public class Podcast_1603637947_767cc5b3e7 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. Showing the
     * loading dialog is what starts an info fetch in onPrepareDialog, and the fetch result then
     * opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * Bundle key for lastBadHtml, written in onSaveInstanceState and read back in onCreate so the
     * skip-refetch rule survives recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Key in the activity's own getPreferences file under which saveScrollPosition stores the
     * playlist's current index, next to PLAYER_STATE and LIST_INDEX.
     */
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Bundle key for trackInfoItem. onCreate treats a restored non-null item as a track info
     * dialog that was showing.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key for progressPending, which records that the refresh animation was requested before the
     * refresh menu item existed.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Sentinel -1 means the value is not yet set. onCreate fills it from AppUtils.getCategoryId,
     * and both share paths pass it to AppUtils.getAppName for their fallback text.
     */
    int accentColor = -1;

    /**
     * Preferences file that setRepeatMode writes REPEAT_MODE into. Scroll position and player
     * state go to getPreferences instead, which is a different file.
     */
    private static final String preferencesName = "com.ixlerel.dev33120.app971323.SoundBoardActivity";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Context menu group ids. onCreateItemContextMenu uses the row position as each item's id, so
     * onContextItemSelected switches on the group and reads the track index back from getItemId.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DETAILS = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Static, so it is shared by every instance of this screen. It gates the Download and
     * Download-and-Play entries for remote, uncached items.
     */
    private static boolean downloadMenuEnabled = true;

    private int lastProgressSent = -536870913;
    private int lastDisplayedProgress = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the uri of the last live stream whose metadata fetch came back null or as the shared
     * empty instance (set in StreamInfoListener). isNewHtml compares against it, so asking for
     * that stream's details again shows the dialog without a new fetch.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need the manager to expand
     * them. While it is true, onStop saves the playlist through the manager and onRestart notifies
     * AdManager.
     */
    private boolean playlistExpandable;

    /**
     * After onServiceConnected this may be the very same object the audio service holds, so index
     * and state changes made here or in the service are seen by both sides.
     */
    private Playlist playlist;

    /**
     * audioServiceStarted is set before bindService returns, so a second onStart while the
     * connection is still pending does not bind twice. onStop resets both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;

    /**
     * Gate the ringtone, notification and alarm actions in onContextItemSelected. All three start
     * false and nothing shown here sets them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareEnabled adds Share to each row's context menu and allows its handler to run.
     * shareMenuEnabled decides whether the toolbar share action is kept or removed in
     * onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * autoPlayOnStart is true only on a fresh launch that did not come from a notification.
     * pendingAutoPlayTrack holds the "AutoPlayTrack" launch extra, with -1 meaning none. Whichever
     * of onServiceConnected and setupRecyclerAdapter first sees both a playlist and a service
     * consumes and clears them.
     */
    private boolean autoPlayOnStart;
    private int pendingAutoPlayTrack = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    /**
     * trackTitleView is looked up lazily and dropped in playTrack and onStop, so the next use
     * finds the view again. The blink runnable flips trackTitleVisible on each run.
     */
    private TextView trackTitleView;
    private boolean trackTitleVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * One Toast is reused by both mode setters, so repeated taps replace its text instead of
     * queuing a new toast per tap.
     */
    private Toast toast = null;
    private int toolbarColor;

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refreshed from PodcastPreferences on every onStart. The intents and service fields set in
     * this class pass player type 2 regardless of this value.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Used as the playlist's folder. onPrepareDialog prefixes asset paths with the folder, and
     * setAsRingtone passes the folder to SetRingtoneService.
     */
    private static final String PLAYLIST_KEY = "Podcast_1603637947_767cc5b3e7/podcast_playlist_26";
    /**
     * File the playlist manager loads from, expands into and saves to. createPlayIntent also
     * embeds it in a load request for the audio service.
     */
    private static final String PLAYLIST_FILE_NAME = "Podcast_1603637947_767cc5b3e7_playlist.json";

    // Permission request group
    private static final int PERMISSION_REQUEST_FILE_SAVE_RINGTONE = 1;
    /**
     * These codes double as the values kept in pendingPermissionGroup. 50 is the request code for
     * the write-settings screen and comes back through onActivityResult.
     */
    private static final int PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_FILE_SAVE_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Remember which ringtone-type action and which track were asked for while a permission dialog
     * or the system settings screen is open. -1 in either means nothing is pending, and every
     * cancel or result path resets both.
     */
    private int pendingPermissionGroup = -1;
    private int pendingTrackIndex = -1;

    private AudioCacheService audioCacheService;

    /**
     * Same pattern as the audio service flags: cacheStarted blocks a second bind while the
     * connection is pending, and onStop clears both. cacheIndex is reset to null when the cache
     * service disconnects.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private CacheSnapshot cacheIndex;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * The shared cache data file is made active and the per-playlist one is preloaded, both on
     * connect and on each later onStart. A LOADED broadcast naming either file triggers a fresh
     * status check.
     */
    private final static String AUDIO_CACHE_DATA_FILENAME = "audio_cache.dat";
    private final static String PLAYLIST_CACHE_DATA_FILENAME = "Podcast_1603637947_767cc5b3e7_cache.dat";

    /**
     * Holds the most recently started reconciliation task. A new one starts on each service
     * connection and each matching LOADED broadcast, and onStop cancels whichever is held.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Created with the no-argument constructor during activity construction, so it posts to the
     * main thread's looper. showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles this screen's playlist with the one the audio service already holds, then runs
     * any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is expected to be a ServiceBinder, and its serviceRef gives the service
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            audioServiceBound = true;

            if (playlist != null && audioService != null) {

                // If the service holds a non-empty playlist that isSamePlaylist as ours, the
                // service's instance replaces ours and is given to the adapter, so rows show the
                // live current index and state. A different non-empty playlist in the service is
                // left untouched.
                Playlist s = audioService.getPlaylist();
                if (s != null && s.size() != 0) {
                    if (playlist.isSamePlaylist(s)) {
                        playlist = s;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(s);
                        }
                    }
                }
                else {
                    // An empty or missing service playlist receives ours, and the service is
                    // marked active with player type 2.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Rechecks cache status now that audioService is set, so the task takes its branch
                // that compares cache records with the current playback.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // A track requested through the "AutoPlayTrack" launch extra wins over auto-play
                // of the first track. Both flags are cleared so a later reconnect does not start
                // playback a second time. As in setupRecyclerAdapter, auto-play never interrupts
                // playback.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (pendingAutoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(pendingAutoPlayTrack);
                    }

                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false; // Pending track overrides auto play
                }
                else if (autoPlayOnStart) {

                    // Auto-play starts from index 0, not from the playlist's saved current index.
                    int trackIndex = 0;
                    if (canAutoPlay) {
                        playTrack(trackIndex);
                    }

                    autoPlayOnStart = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show "go to current track" now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    /**
     * Connects the audio cache service, points it at this screen's data files, and gives it to the
     * adapter so rows can show per-episode download status.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            // Must run before the status task below, which reads cache records through this
            // service.
            audioCacheService.setActiveFile(AUDIO_CACHE_DATA_FILENAME);
            audioCacheService.preloadFile(PLAYLIST_CACHE_DATA_FILENAME);

            // Re-marks the audio service active when it is already playing this screen's playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // The audio service connection also uses recyclerView, so both connections rely on
            // onCreate having found it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cast picks the CacheSnapshot overload of setCache, since a bare null would match
            // more than one overload.
            cacheBound = false;
            cacheIndex = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * PendingIntent.getService with flags 0 returns the existing token when an equal intent was
     * already registered under the same request code, and intent extras take no part in that
     * equality. Callers therefore pass a fresh code from RequestCodes.next(), so each track
     * keeps its own index and title.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String trackTitle, int requestCode) {

        // The returned token wraps an intent that itself carries a nested load PendingIntent,
        // built in createPlayIntent.
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        PendingIntent result = PendingIntent.getService(context, requestCode, intent, 0);

        return result;
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix and an optional title. It
     * also embeds a PendingIntent that asks the playlist manager to load PLAYLIST_FILE_NAME, so
     * whoever receives the play intent can have the manager reload the playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {

        Intent result = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context,
                AudioService.class);

        result.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
        result.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

        if (null != playlist) {
            result.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        }

        result.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1603637947_767cc5b3e7_PlaylistManager.getActionPrefix());
        // The title extra is added only when the title is non-null and non-empty, so receivers
        // must cope with its absence.
        if (null != trackTitle && !trackTitle.isEmpty()) {
            result.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast_1603637947_767cc5b3e7_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE_NAME);
        // The load token also gets its own request code from RequestCodes.next().
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

        result.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return result;
    }

    /**
     * State of the track info dialog. It is filled by showTrackInfo or UrlInfoListener, read by
     * onPrepareDialog, and saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * trackInfoTask is the running fetch, which the loading dialog's cancel and onDestroy both
     * cancel. trackInfoItem is non-null while details are still being fetched for that item.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it.
     * While it is true, onSaveInstanceState also records the description's scroll offset.
     */
    boolean trackInfoShowing;

    /**
     * Last text passed to setTrackTitle. It is saved under STATUS_TEXT and shown again by onCreate
     * after recreation.
     */
    private String statusText = null;

    /**
     * Static, so one checker instance serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds share text: the title with any artist, album and formatted year in parentheses, then
     * a space and the uri, wrapped in R.string.listening_to. For title "Ep 1", artist "Ann", no
     * album or year and uri "ep1.mp3" the inner text is "Ep 1 (Ann) ep1.mp3". With an empty title
     * only the uri is used, and for a null item the format receives "".
     */
    private String describeItem(AudioItem item) {

        String currentTrack = "";
        String trackTitle = null;
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (null != artist && artist.length() > 0);
                boolean haveAlbum = (null != album && album.length() > 0);
                boolean haveYear = (null != year && year.length() > 0);

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty. The first part inside them gets no leading comma, which is why there
                // are three branches.
                if (haveArtist || haveAlbum || haveYear) {

                    String desc = trackTitle + " (";

                    if (haveArtist) {
                        desc += artist;
                        if (haveAlbum) {
                            desc += ", " + album;
                        }
                        if (haveYear) {
                            // The year string goes through DateParser and is shown as an
                            // abbreviated date in the device's locale format, not as the raw
                            // string.
                            Date when = DateParser.parse(year);
                            desc += ", " + DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveAlbum) {
                        desc += album;
                        if (haveYear) {
                            Date when = DateParser.parse(year);
                            desc += ", " + DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else {
                        if (haveYear) {
                            Date when = DateParser.parse(year);
                            desc += DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }

                    desc += ")";
                    trackTitle = desc;
                }

                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }

                // The uri always follows the descriptive text after a single space, so the shared
                // message ends with the episode's address.
                trackTitle += item.uri;
                currentTrack = trackTitle;
            }
            else {
                // With no title the text is the uri alone. If the uri is also null or empty,
                // currentTrack stays "".
                trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    currentTrack = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, currentTrack);
    }

    /**
     * Records the requested action first, because onRequestPermissionsResult gets back only the
     * request code and reads the track from pendingTrackIndex. If storage permission is granted
     * the ringtone is set at once. Otherwise the user sees a rationale dialog first when the
     * system advises one, or the permission is requested directly.
     */
    private void handleStoragePermission(int permissionRequestGroup, int trackIndex) {

        pendingPermissionGroup = permissionRequestGroup;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The group passed in is also the permission request code, so onRequestPermissionsResult's
        // switch maps it back to a ringtone type.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // The code used here is the field, not the parameter. Both hold the
                            // same value at this point because the field was set on entry.
                            ActivityCompat.requestPermissions(Podcast_1603637947_767cc5b3e7.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);

                            break;
                        default:
                            // Clear the pending state
                            pendingPermissionGroup = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear the pending state
                        pendingPermissionGroup = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Both dialog buttons go to this handler, and any button other than positive
                // (Cancel) runs its default branch and clears the pending action.
                showPermissionDialog(message, handler, cancelHandler);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestGroup);
            }
        }
        else {
            // Permission has already been granted, go ahead and set the ringtone
            switch (permissionRequestGroup) {
            // Any other group value does nothing here, but the pending fields below are cleared
            // either way.
            case PERMISSION_REQUEST_FILE_SAVE_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            case PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_FILE_SAVE_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            // Clear the pending state
            pendingPermissionGroup = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Applies the repeat mode to the bound service and to the local playlist, and stores its enum
     * name under REPEAT_MODE. commit writes synchronously, so the value is on disk before the
     * toast appears. A null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(preferencesName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != toast && toast.length() > 0) {
            // The toast starts with empty text and is kept, and setText then swaps the message on
            // the single instance.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the play order to the bound service and to the local playlist, as setRepeatMode
     * does with the repeat mode. A null or empty message shows nothing.
     */
    private void setShuffleMode(ShuffleMode mode, String toast) {

        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (null != toast && toast.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    /**
     * Clears the pending fetch state at once, then posts the rest to the main-thread handler, so
     * it is safe to call from a fetch callback. It removes the loading dialog, fills the trackInfo
     * fields from the item plus any stream metadata, and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (null != handler) {
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                    String shoutcast = "";
                    // Compared by reference: the shared StreamMetadata.empty() instance counts as
                    // no metadata, just like null.
                    if (null != metadata
                            && metadata != StreamMetadata.empty()) {

                        String lineBreak = System.getProperty("line.separator");

                        // A non-empty song title goes under the item title after a blank line.
                        // Title "Radio One" with song "Song A" gives "Radio One", an empty line,
                        // then "Song A".
                        final String nowPlaying = metadata.getSongTitle();
                        if (nowPlaying.length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + nowPlaying;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines separated by the system line separator: status (online
                        // when status is non-zero, else offline), current and unique listeners,
                        // peak, maximum, and bitrate.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineBreak;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += lineBreak;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += lineBreak;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += lineBreak;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are cleared because stream details fill only the
                    // title, trackInfoShoutcast and the description. onPrepareDialog hides any
                    // section whose text is empty.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share okHandler, which tells them apart by the which argument. Back or an
     * outside touch goes to cancelHandler instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {

        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okHandler)
        .setNegativeButton(android.R.string.cancel, okHandler)
        .setOnCancelListener(cancelHandler)
        .create()
        .show();
    }

    /**
     * Callers pass item uris. The result is false for null and for the uri recorded in
     * lastBadHtml, and true for anything else.
     */
    private boolean isNewHtml(String html) {

        boolean result = null != html && !html.equals(lastBadHtml);

        return result;
    }

    /**
     * Stores the pending action, then asks the user before opening the system screen that grants
     * this app permission to modify system settings. The result arrives in onActivityResult under
     * PERMISSION_REQUEST_WRITE_SETTINGS, which then continues to the storage-permission step.
     */
    private void requestWriteSettingsPermission(int permissionRequestGroup, final int trackIndex) {

        pendingPermissionGroup = permissionRequestGroup;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener handler  = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:

                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: uri names this app, so the settings screen opens on this app's
                    // toggle.
                    intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));

                    startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                    break;
                default:
                    // Clear the pending state
                    pendingPermissionGroup = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                // Clear the pending state
                pendingPermissionGroup = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, handler, cancelHandler);
    }

    /**
     * Moves a freshly loaded playlist into the audio service while keeping its place in playback.
     * If the service holds a different playlist, the method returns without changing anything. If
     * the service holds none, the loaded one is simply handed over.
     */
    private void syncServicePlaylist(Playlist loaded) {

        if (audioService != null && loaded != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepare();
                // Both callers assign the loaded playlist to the field before calling, so this
                // compares the service's playlist with the loaded one. When they are equal no
                // index search is needed, and only the state is copied.
                if (!servicePlaylist.equals(playlist)) {

                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    // The service playlist's own index is trusted only if the item at that index
                    // is the one the service is playing. Otherwise the playing item is looked up
                    // in the loaded list, first as an item and then by uri. Example: service index
                    // -1 while "ep5.mp3" plays, and the loaded list holds that uri at 5, so the
                    // index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so the context menus and rows built from the
                // loaded playlist reflect what is actually playing.
                loaded.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loaded);
            audioService.playerType = 2;
        }
    }

    /**
     * The view is looked up only once, and the text is kept in statusText even if the view is
     * missing, so it can be restored later.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the playlist's current index, hands the playlist to the service and sends a PLAY intent
     * for the index. If nothing is bound yet, it also binds. The item comes from the adapter, and
     * when it or the service is missing only the index changes.
     */
    private void playTrack(int trackIndex) {

        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);

            // Resumes from the cache service's saved position. For example, a progress of 90000
            // adds SEEK_TO 90000, a value of 0 starts from the beginning, and a negative value
            // adds no extra.
            if (null != audioCacheService) {
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
                }
            }

            startService(playIntent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // Binding here covers a tap made before onStart's bind has connected.
            // audioServiceStarted stops onStart from binding a second time.
            if (audioServiceBound == false) {
                audioServiceStarted = true;
                bindService(playIntent , audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, item present, not
     * a live stream. A ringtone request on a device without telephony is refused with its own
     * message. Only when all checks pass does SetRingtoneService get the item, folder and type.
     * Each failure shows a long toast and does nothing else.
     */
    private void setAsRingtone(int trackIndex, final int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(service);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Callers in this class pass only
     * TYPE_ALARM, TYPE_NOTIFICATION or TYPE_RINGTONE, and any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        String result;
        switch(ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Returns "podcast_event", the lowercased name with "_event" appended.
     */
    private static String getEventName() {

        String name = "Podcast";
        String event = name.toLowerCase() + "_event";

        return event;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * PLAYLIST_FILE_NAME afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and either one stops the refresh animation started here.
     */
    private void expandPlaylist() {

        Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1603637947_767cc5b3e7_PlaylistManager.class);

        // The template carries folder, source, play order, repeat OFF and the episode activity's
        // class name. It is stored as the manager's current playlist before the EXPAND request is
        // sent.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.folder = PLAYLIST_KEY;
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = RepeatMode.OFF;
        builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7_Episode";

        Podcast_1603637947_767cc5b3e7_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only resource ids are passed. The manager resolves the files, titles, descriptions and
        // types arrays itself.
        serviceIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1603637947_767cc5b3e7_track_files);
        serviceIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1603637947_767cc5b3e7_track_titles);
        serviceIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1603637947_767cc5b3e7_track_descriptions);
        serviceIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1603637947_767cc5b3e7_track_types);

        serviceIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        serviceIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // If the refresh menu item does not exist yet, this only sets progressPending, and
        // onCreateOptionsMenu starts the animation later.
        startRefreshAnimation();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Podcast_1603637947_767cc5b3e7_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {

        // -1 means no swatch color, so the previous toolbarColor is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared static checker with the "material" key.
        boolean result = parentChecker.isReachable(this, "material");
        return result;
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter the first time a playlist is ready, and later only swaps in the new
     * playlist and the cache service if it is bound. It then restores the saved scroll position
     * and, when both a playlist and the service exist, runs any pending auto-play.
     */
    private void setupRecyclerAdapter() {

        if (null != recyclerView) {

            // The cache service may still be null here. The cache connection sets it on the
            // adapter when it connects.
            if (null == recyclerView.getAdapter()) {

                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1603637947_767cc5b3e7));
            }
            else {

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }

            // Runs after the adapter has data, so the saved row index refers to the new list.
            restoreScrollPosition();

            if (playlist != null && audioService != null) {
                if (pendingAutoPlayTrack >= 0) {

                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // && binds tighter than ||, so this reads "stopped, or paused on some other
                    // playlist". Paused on this playlist therefore never auto-plays, which keeps a
                    // paused episode from jumping back to its start.
                    if (audioService.isStopped()
                            || audioService.isPaused() && !isPlayingPlaylist) {

                        playTrack(pendingAutoPlayTrack);
                    }

                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false; // Pending track overrides auto play
                }
                else if (autoPlayOnStart) {

                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped()
                            || audioService.isPaused() && !isPlayingPlaylist) {

                        int trackIndex = 0;
                        playTrack(trackIndex);
                    }

                    autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * Key in getPreferences for the first fully visible row.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * Supplies the shuffle mode for every playlist this screen builds, expands or loads: the
     * playlist's own, else the service's, else SEQUENTIAL.
     */
    private ShuffleMode getPlayOrder() {

        ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {

            // With nothing saved this is 0, the top of the list.
            int index = prefs.getInt(LIST_INDEX, 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {

        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {

                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {

                    editor.putInt(LIST_INDEX, index);

                    // Also records the playlist's state name and current index next to the scroll
                    // position, but only when a playlist exists.
                    if (null != playlist) {
                        editor.putString(PLAYER_STATE, playlist.state.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    // commit is synchronous, so the values are on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {

        boolean result = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());

        return result;
    }

    /**
     * Before Android M no special permission is needed to write system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {

        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasPhone() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, for example a
        // tablet without telephony, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Back from the write-settings screen: if the permission is now granted and an action is
     * pending, the flow continues to the storage-permission step. Otherwise the pending action is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
        case PERMISSION_REQUEST_WRITE_SETTINGS:

            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingPermissionGroup, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionGroup = -1;
                pendingTrackIndex = -1;
            }

            break;
        }

        // The superclass still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Transport and mode controls. Play, pause and stop go straight to the service as intents.
     * Previous and next go to the service only when it is playing this playlist, and otherwise
     * just move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();
            if (id == R.id.play) {

                if (audioService != null) {

                    // The current playlist is handed over first, so the index sent below refers to
                    // this playlist and not to whatever the service held.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            }
            else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            }
            else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            }
            else if (id == R.id.prev) {

                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {

                    // Moving the index here only changes which row counts as current and starts no
                    // playback. All rows are redrawn because the old and new current rows both
                    // change.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {

                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            else if (id == R.id.indicator_shuffle) {

                // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                ShuffleMode shuffleMode = getPlayOrder();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;

                    String shuffleIsOn = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, shuffleIsOn);
                }
                else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;

                    String shuffleIsOff = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, shuffleIsOff);
                }
            }
            else if (id == R.id.indicator_repeat) {

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
                // counts as OFF, so the tap sets ONE_TRACK on the service and in preferences only.
                RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (mode) {
                case OFF:
                    mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row after AdManager's ad step. The playlist is
     * stored as the manager's current playlist, so the episode screen can look up TRACK_INDEX in
     * the same list.
     */
    @Override
    public final void onEpisodeClick(int position) {

        // Negative positions, which can come from a row with no valid position, are ignored.
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast_1603637947_767cc5b3e7_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking another
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast_1603637947_767cc5b3e7_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.runAfterAd(this, new IntentRunnable(this, intent));
    }

    /**
     * Builds a row's context menu. Every item's id is the row position, which
     * onContextItemSelected reads back as the track index. Only Share is added when the cache
     * service is not bound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // currentlyPlaying means this row is the current index of the playlist the service
                // holds, whether or not audio is actually playing.
                boolean isCurrentlyPlayingPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentlyPlaying = isCurrentlyPlayingPlaylist && playlist.isCurrentIndex(position);

                // This branch covers remote episodes with no cached file. Cached or local episodes
                // take the else branch, where Delete can appear.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasCachedFile(item.uri)) {
                    if (downloadMenuEnabled) {
                        if (canDownload(item.uri)) {

                            // Play
                            if (!isStreaming(item.uri)) {
                                // Download-and-Play is hidden while the episode is streaming, but
                                // plain Download is still offered.
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            // Download
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel Download
                    if (isDownloading(item.uri)) {
                        // Cancel appears only in DOWNLOADING status. A QUEUED episode shows
                        // neither Cancel nor Download.
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Stream
                    if (canStream(item.uri)) {
                        menu.add(MENU_GROUP_STREAM, position, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // Pause here relies on the service's live state, while the cached-file branch
                    // below uses playlist.state.
                    if (currentlyPlaying && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (currentlyPlaying && (audioService.isPlaying() || audioService.isPaused())) {

                        menu.add(MENU_GROUP_STOP, position, 0,
                                R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        // For a row that is not current, Rewind is offered when the cache service
                        // has saved a position above 0 for the episode.
                        menu.add(MENU_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else {

                    // playlist.state is copied from the service by syncServicePlaylist, or is the
                    // service's own field when the playlist object is shared.
                    PlaybackState playbackState = playlist.state;

                    // Play is offered everywhere except on the current row while it plays. This
                    // lets a paused or stopped current row resume from the menu.
                    if (!currentlyPlaying || playbackState != PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY, position, 0,
                                R.string.audio_context_menu_play);
                    }

                    if (currentlyPlaying) {

                        // Preparing counts as playing for Pause, so a track that is still
                        // buffering can be paused.
                        if (playbackState == PlaybackState.Playing
                                || playbackState == PlaybackState.Preparing) {

                            menu.add(MENU_GROUP_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (playbackState != PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, position, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete removes only the cached download, never a bundled or local file.
                    if (item != null && audioCacheService.hasCachedFile(item.uri)) {

                        menu.add(MENU_GROUP_DELETE, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track index. Groups not listed here,
     * and items whose id is -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id != -1) {

            int group = item.getGroupId();
            switch (group) {
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each download-and-play gets a fresh request code, so two queued
                        // downloads do not share one PendingIntent and the second cannot overwrite
                        // the first's track index.
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = createPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);
                        if (null != intent) {
                            // With the cache service bound the download is queued directly.
                            // Otherwise the service is started with a DOWNLOAD intent that carries
                            // the same autoplay PendingIntent.
                            if (null != audioCacheService) {
                                audioCacheService.download(audioItem.uri, false, true, intent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", intent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same as above but with no autoplay token. The fallback intent sets AUTOPLAY to
            // false.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false);
                        else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Streaming and playing share playTrack. Any cached file or saved position is picked
            // up there.
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:

                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the row that is current in the service's playlist,
                // since these actions control the service as a whole.
                boolean currentlyPlayingSameTrack = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(id);

                if (currentlyPlayingSameTrack) {

                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                currentlyPlayingSameTrack = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(id);

                if (currentlyPlayingSameTrack) {

                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;
            // Rewinding the current track seeks the service to 0 and resets the saved progress.
            // For other rows only the saved progress is reset, so the next playTrack sends SEEK_TO
            // 0. The rows are redrawn only if something was reset.
            case MENU_GROUP_REWIND:

                if (audioService != null && playlist != null) {

                    boolean rewound = false;
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingPlaylist && playlist.isCurrentIndex(id)) {

                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        rewound = true;
                    }
                    else if (null != audioCacheService) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        rewound = true;
                    }

                    if (rewound) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Ringtone actions first need permission to write system settings, then storage
            // permission. Each step stores the group and track so the flow can resume after a
            // system dialog or screen.
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_FILE_SAVE_RINGTONE, id);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_FILE_SAVE_RINGTONE, id);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION, id);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION, id);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_FILE_SAVE_ALARM, id);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_FILE_SAVE_ALARM, id);
                    }
                }
                break;
            // Deletes directly when the cache service is bound, otherwise through a DELETE intent.
            // Either way the cache service answers with a DELETED broadcast that
            // AudioCacheServiceReceiver handles.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {

                    String currentTrack;
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            currentTrack = describeItem(audioItem);
                            // Falls back to "listening to" plus the app name when the description
                            // is empty.
                            if (currentTrack.length() == 0) {
                                currentTrack = getString(R.string.listening_to,
                                        AppUtils.getAppName(Podcast_1603637947_767cc5b3e7.this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_DETAILS:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (null != audioItem) {
                        // Setting the item before showDialog matters: onPrepareDialog reads
                        // trackInfoItem to decide what to fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            // Every group handled above reports the item as consumed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, reads the launch
     * extras, and then gets the playlist. If the manager is not busy, an expandable playlist is
     * requested from it and a fixed playlist is built right away. If the manager is busy, this
     * screen waits for its broadcasts, which onStart's receiver will catch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603637947_767cc5b3e7_activity_title);

        // Fixed size lets RecyclerView skip re-measuring itself when rows change, which suits the
        // frequent notifyDataSetChanged calls.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getCategoryId(this);
        }

        boolean trackInfoWasShowing = false;

        if (savedInstanceState != null) {

            trackInfoWasShowing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoShowing = trackInfoWasShowing;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved item means a details fetch was in progress, so it counts as showing the info
            // dialog, which also makes the playlist request below use a zero maximum age.
            if (trackInfoItem != null) {
                trackInfoWasShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restores the last status or error text into the title view.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean pendingNotificationHandled = false;
        if (null != intent) {

            // Launch extras: "AutoPlayTrack" names a track to start, and "fromNotification"
            // suppresses auto-play of the first track.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            pendingNotificationHandled = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is off after recreation, so rotating the screen does not start playback again.
        autoPlayOnStart = savedInstanceState == null && !pendingNotificationHandled;

        // When the manager is not already loading, this decides between asking it for the
        // expandable playlist and building the fixed list here.
        if (Podcast_1603637947_767cc5b3e7_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603637947_767cc5b3e7_track_types,
                    R.array.Podcast_1603637947_767cc5b3e7_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // The manager gets a maximum age of 86,400,000 ms, which is 24 hours, or 0 when
                // the track info dialog is or was showing.
                long maxAgeMillis = 86400000L;
                if (trackInfoShowing || trackInfoWasShowing) {
                    // Track info dialog is/was showing
                    maxAgeMillis = 0;
                }

                Intent load = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.action.LOAD", null,
                        this, Podcast_1603637947_767cc5b3e7_PlaylistManager.class);

                load.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
                load.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

                startService(load);
            }
            else {
                // A non-expandable list comes straight from the four resource arrays, so the
                // adapter can be set up now. Auto-play still waits for the service.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.folder = PLAYLIST_KEY;
                PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Podcast_1603637947_767cc5b3e7_track_files,
                        R.array.Podcast_1603637947_767cc5b3e7_track_titles,
                        R.array.Podcast_1603637947_767cc5b3e7_track_descriptions,
                        R.array.Podcast_1603637947_767cc5b3e7_track_types);
                trackBuilder.source = PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getPlayOrder();
                trackBuilder.repeatMode = RepeatMode.OFF;
                trackBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7_Episode";

                playlist = trackBuilder.build();
                setupRecyclerAdapter();
            }
        }
        else {
            // The manager is still busy: the flags are recomputed only on a fresh start, since
            // after recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603637947_767cc5b3e7_track_types,
                        R.array.Podcast_1603637947_767cc5b3e7_track_files);
                needsRefresh = playlistExpandable;
            }

            // Keeps the refresh animation running while an expansion started earlier is still in
            // progress.
            if (Podcast_1603637947_767cc5b3e7_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Records the current rotation in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
    }

    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Creates the managed dialogs. trackInfoView is kept in a field so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            result = new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // OK and cancel both clear trackInfoShowing, so a later save does not recreate
                    // the dialog.
                    trackInfoShowing = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    trackInfoShowing = false;
                }
            })
            .create();
            break;
        case DIALOG_LOADING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            result = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dlg) {
                    // Cancelling the loading dialog stops the fetch and removes the dialog, so the
                    // next showDialog builds and prepares a fresh one. Without a running task the
                    // dialog just closes.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }

        return result;
    }

    /**
     * progressPending: the refresh animation was asked for before the refresh menu item existed.
     * needsRefresh: the playlist can be refreshed, so the refresh item stays in the menu.
     * refreshMenuItem: that item, or null when it was removed.
     */
    private boolean progressPending;
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;

    private View trackInfoView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is enabled the share action is always shown in the toolbar with its icon.
        // Otherwise it is removed from the menu.
        if (shareMenuEnabled) {

            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured only when a refresh is possible, and a pending animation
        // starts as soon as the item exists.
        if (needsRefresh) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater, with the true flag.
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    /**
     * Cancels any info fetch and drops references, so callbacks that arrive later find no item to
     * show.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat and shuffle choices apply only when a playlist exists. Anything not handled here
     * falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                RepeatMode mode = RepeatMode.OFF;
                setRepeatMode(mode, null);

                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                RepeatMode mode = RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);

                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                RepeatMode mode = RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);

                result = true;
            }
            break;
        case R.id.shuffle_mode_on:
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);

                result = true;
            }
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);

                result = true;
            }
            break;
        case R.id.preferences: {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);

            result = true;
            break;
        }
        // Uses the same test as onPrepareOptionsMenu, but rechecks at tap time because the service
        // state may have changed since the menu was prepared.
        case R.id.goto_current_track: {

            boolean matches = (null != playlist && null != audioService
            && playlist.isSamePlaylist(audioService.getPlaylist()));
            int index = (null != playlist) ? playlist.getCurrentIndex() : -1;

            if (matches && index != -1) {

                Intent intent = new Intent(this, Podcast_1603637947_767cc5b3e7_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", index);

                Podcast_1603637947_767cc5b3e7_PlaylistManager.setCurrentPlaylist(playlist);

                startActivity(intent);
            }
            else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            result = true;
            break;
        }
        case R.id.stop:

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            result = true;
            break;
        // Prefers the service's now-playing text, skipping the no_track placeholder, and appends
        // the current item's uri. "Ep 2" playing from "ep2.mp3" gives listening_to("Ep 2")
        // followed by " ep2.mp3". Without an active service, describeItem is used on the
        // playlist's current item.
        case R.id.share: {

            String currentTrack = "";
            String trackTitle = null;

            if (audioService != null && audioService.isActive()) {

                trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    currentTrack = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (null != currentItem) {

                    if (currentTrack.length() > 0) {
                        currentTrack += " ";
                    }

                    currentTrack += currentItem.uri;
                }

            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {

                currentTrack = describeItem(playlist.getCurrentItem());
            }

            // When nothing could be described, the text falls back to "listening to" plus the app
            // name.
            if (currentTrack.length() == 0) {
                currentTrack = getString(R.string.listening_to,
                        AppUtils.getAppName(Podcast_1603637947_767cc5b3e7.this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, currentTrack);

            startActivity(intent);

            result = true;
            break;
        }
        // Saves the scroll position before expanding, so the rebuilt list opens at the same row.
        case R.id.refresh: {
            saveScrollPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            result = true;
            break;
        }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and player state whenever the screen leaves the foreground, not only
     * on a refresh.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        configChanging = false;
    }

    /**
     * Fills the info dialog each time it is shown. For the loading dialog, this is where the
     * details fetch starts for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            if (trackInfoShowing) {
                if (null != trackInfoView) {

                    TextView heading = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (heading != null) {
                        // A null or empty title shows the track_has_no_title string.
                        String title = (null == trackInfoTitle || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                        heading.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistAlbum = trackInfoView.findViewById(R.id.artist_line);
                    TextView details = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // The artist, album, year, stream-status and description sections each have a
                    // heading, a divider line and a text view. Each section is shown only when its
                    // text is non-empty, so a track with no tags shows just title and description.
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {

                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistAlbum != null) {
                            artistAlbum.setVisibility(View.VISIBLE);
                        }

                        if (details != null) {
                            details.setText(trackInfoArtist);
                            details.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistAlbum != null) {
                            artistAlbum.setVisibility(View.GONE);
                        }
                        if (details != null) {
                            details.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    details = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {

                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (details != null) {
                            details.setText(trackInfoAlbum);
                            details.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (details != null) {
                            details.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    details = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (null != trackInfoYear && trackInfoYear.length() > 0) {

                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (details != null) {
                            details.setText(trackInfoYear);
                            details.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (details != null) {
                            details.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    details = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {

                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (details != null) {
                            details.setText(trackInfoShoutcast);
                            details.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (details != null) {
                            details.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    details = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {

                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (details != null) {
                            details.setText(trackInfoDescription);
                            details.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out. Otherwise the saved offset could exceed the current content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {

                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (details != null) {
                            details.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_LOADING_TRACK_INFO) {

            // Read into a final local because the Runnable below needs it even after the field is
            // cleared.
            final AudioItem item = trackInfoItem;

            if (item != null) {

                // Live streams fetch stream metadata unless this uri already came back with empty
                // metadata. In that case the dialog opens at once with no stream details.
                if (item.type.isLiveStream()) {
                    // Shoutcast streams

                    if (isNewHtml(item.uri)) {

                        trackInfoItem = item;
                        StreamInfoListener streamInfoListener = new StreamInfoListener(item);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                    else {

                        StreamMetadata info = StreamMetadata.empty();
                        showTrackInfo(item, info);
                    }
                }
                else {

                    // Files either come from the app's assets or are fetched from their uri. Both
                    // report through UrlInfoListener.
                    trackInfoItem = item;

                    UrlInfoListener listener = new UrlInfoListener(item);
                    if (item.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when it is set. Folder "pod"
                            // and uri "ep1.mp3" open "pod/ep1.mp3", and with no folder the uri is
                            // used as is.
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(afd);
                        }
                        catch (IOException e) {

                            e.printStackTrace();

                            // On an asset open failure the dialog still opens, showing the item's
                            // own title and description.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {

                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {

                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {

                        UrlInfoTask task = new UrlInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {

                // With no item to look up, the loading dialog is removed on the next main-loop
                // turn instead of staying up.
                handler.post(new Runnable() {

                    @Override
                    public final void run() {

                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {

            boolean matches = (null != playlist && null != audioService
            && playlist.isSamePlaylist(audioService.getPlaylist()));
            int index = (null != playlist) ? playlist.getCurrentIndex() : -1;

            // Hidden unless the service holds this playlist and it has a current index.
            boolean enableGoto = matches && index != -1;

            gotoItem.setVisible(enableGoto);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code says which ringtone type was asked for, and the track comes from
     * pendingTrackIndex. The pending state is cleared for every request code, including those
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {

        switch (requestCode) {
        case PERMISSION_REQUEST_FILE_SAVE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_REQUEST_FILE_SAVE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_REQUEST_FILE_SAVE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Clear the pending state
        pendingPermissionGroup = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // AdManager is told about restarts only for screens with an expandable playlist.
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

        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending. onCreate uses its presence to restore the info
        // dialog state.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, trackInfoShowing);

        // The scroll offset is captured only while the dialog is showing, and onCreate defaults it
        // to 0 when absent.
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio and cache services unless they are bound or a bind is pending, and registers
     * four local receivers. Each receiver is registered only when its field is null, and onStop
     * nulls them, so repeated starts never register twice.
     */
    @Override
    public void onStart() {

        super.onStart();

        // Read on every start, so a change made on the preferences screen takes effect when the
        // user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceStarted) {

            audioServiceStarted = true;

            Intent bindIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this,
                    AudioService.class);
            // Binding with BIND_AUTO_CREATE creates the service if needed, and the START action
            // plus player type travel with the bind intent.
            bindIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

            bindService(bindIntent , audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {

            cacheStarted = true;

            Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while this screen is bound.
            startService(startIntent);

            bindService(startIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            // Already bound: the data files are re-asserted, since another screen may have
            // switched the active file in between.
            if (cacheBound && audioCacheService != null) {

                audioCacheService.setActiveFile(AUDIO_CACHE_DATA_FILENAME);
                audioCacheService.preloadFile(PLAYLIST_CACHE_DATA_FILENAME);
            }
        }

        if (audioCacheReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT means broadcasts must carry that category, or none at all,
            // to match the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (null != audioCacheReceiver) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Order matters: the playlist is saved and the task cancelled first, the audio service is
     * unbound, the adapter drops its cache reference, the cache is asked to save while
     * audioCacheService is still set, and only then is the cache service unbound and the receivers
     * removed.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No new save is requested while the manager is still saving.
        if (playlistExpandable && !Podcast_1603637947_767cc5b3e7_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioServiceBound) {
            this.unbindService(audioServiceConnection);

            audioServiceBound = false;
            audioServiceStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Runs before the field is cleared below, so the save request still sees the bound
        // instance when there is one.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound) {
            this.unbindService(cacheServiceConnection);

            cacheBound = false;
            cacheStarted = false;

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

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped here and looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Expands the refresh action view when the item exists. Otherwise it records the request in
     * progressPending, so onCreateOptionsMenu can start the animation once the item is created.
     */
    private void startRefreshAnimation() {

        if (null != refreshMenuItem) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even when no menu item exists, so a later menu build does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {

        if (null != refreshMenuItem) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Stores the playlist as the manager's current playlist, then sends SAVE with the file name.
     * The manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {

        Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.action.SAVE", null,
                this, Podcast_1603637947_767cc5b3e7_PlaylistManager.class);

        serviceIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Podcast_1603637947_767cc5b3e7_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * False without the cache service. Otherwise true unless the episode is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. For example, STREAMING or STOPPED still allow a download.
     */
    private boolean canDownload(String uri) {

        boolean result = false;
        if (audioCacheService != null) {
            // Check cache status
            CacheStatus status = audioCacheService.getStatus(uri);

            if (status != CacheStatus.QUEUED
                    && status != CacheStatus.DOWNLOADING
                    && status != CacheStatus.DOWNLOADED
                    && status != CacheStatus.PLAYING) {

                result = true;
            }
        }

        return result;
    }

    /**
     * True only when the cache service reports DOWNLOADING. QUEUED does not count.
     */
    private boolean isDownloading(String uri) {

        boolean result = false;
        if (audioCacheService != null) {
            // Check cache status
            CacheStatus status = audioCacheService.getStatus(uri);

            result = status == CacheStatus.DOWNLOADING;
        }

        return result;
    }

    /**
     * False without the cache service. Otherwise true unless STREAMING, DOWNLOADING, DOWNLOADED or
     * PLAYING, so a QUEUED episode can still be streamed.
     */
    private boolean canStream(String uri) {

        boolean result = false;
        if (audioCacheService != null) {
            // Check cache status
            CacheStatus status = audioCacheService.getStatus(uri);

            if (status != CacheStatus.STREAMING
                    && status != CacheStatus.DOWNLOADING
                    && status != CacheStatus.DOWNLOADED
                    && status != CacheStatus.PLAYING) {

                result = true;
            }
        }

        return result;
    }

    private boolean isStreaming(String uri) {

        boolean result = false;
        if (audioCacheService != null) {
            // Check cache status
            CacheStatus status = audioCacheService.getStatus(uri);

            result = status == CacheStatus.STREAMING;
        }

        return result;
    }

    /**
     * Receives SetRingtoneService results. Both the success and the error action are matched, and
     * both are handled without any visible effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the rows, deletions of episodes in
     * this playlist show a toast, LOADED for either of this screen's data files restarts the
     * status check, and errors with a message are shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
                    ||  "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Tell user file has been deleted if it's in the current playlist
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast_1603637947_767cc5b3e7.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {

                // A LOADED for some other file is ignored, since it does not affect this
                // playlist's rows.
                String name = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (name != null) {
                    if (name.equals(AUDIO_CACHE_DATA_FILENAME)
                            || name.equals(PLAYLIST_CACHE_DATA_FILENAME)) {

                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {

            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1603637947_767cc5b3e7.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces the current one, is
     * synced into the audio service and shown. A load failure falls back to expanding from the
     * resource arrays, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field is replaced. A service with no playlist also counts,
                // so the first playlist to load is handed to an idle service.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The loaded playlist gets repeat OFF and the play order of the previous playlist,
                // because getPlayOrder runs while the old playlist is still in the field.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlayOrder();

                Playlist loaded = Podcast_1603637947_767cc5b3e7_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {

                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before the adapter is set up, so auto-play in setupRecyclerAdapter
                    // compares against the service's updated playlist.
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    // After a load the playlist is saved back to the file. The expanded branch
                    // skips this, because its request already asked the manager to save after
                    // expanding.
                    savePlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A playlist that could not be loaded from the file is rebuilt by expansion
                // instead.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlayOrder();

                Playlist loaded = Podcast_1603637947_767cc5b3e7_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {

                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs even when the manager has no current playlist, so the animation never keeps
                // spinning after an EXPANDED broadcast.
                stopRefreshAnimation();
            }
            else if ("com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
                    // Statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stream metadata callback. An empty or null result records the uri as lastBadHtml before the
     * dialog opens, so the next details request for that stream skips the fetch.
     */
    private class StreamInfoListener implements InfoCallback {

        private AudioItem item;

        public StreamInfoListener(AudioItem item) {

            this.item = item;
        }

        @Override
        public void onMetadata(StreamMetadata metadata) {

            if (metadata == null || metadata == StreamMetadata.empty()) {
                lastBadHtml = item.uri;
            }

            showTrackInfo(item, metadata);
        }
    }

    /**
     * File tag callback. It clears the pending fetch and fills artist, album and year from the
     * info, or with empty strings when the info is null. It then opens the info dialog directly,
     * without posting to the handler.
     */
    private class UrlInfoListener implements InfoCallback {

        private AudioItem item;

        public UrlInfoListener(AudioItem item) {

            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {

            trackInfoTask = null;
            trackInfoItem = null;

            removeDialog(DIALOG_LOADING_TRACK_INFO);

            trackInfoTitle = item.title;
            trackInfoArtist = info != null ? info.artist : "";
            trackInfoAlbum = info != null ? info.album : "";
            trackInfoYear = info != null ? info.year : "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;

            trackInfoShowing = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Reconciles each playlist item's cache record with storage and playback, then redraws the
     * rows if anything changed. doInBackground runs off the main thread, and onPostExecute does
     * nothing for a cancelled task or when nothing changed.
     */
    final class CacheStatusTask extends AsyncTask<Void, CacheItem, Boolean> {

        public CacheStatusTask() {
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean changed) {

            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The field is read once into a local, so the whole loop uses one instance even if
            // onStop nulls the field while the task runs.
            final AudioCacheService audioCacheService = Podcast_1603637947_767cc5b3e7.this.audioCacheService;
            boolean result = false;
            if (playlist != null && audioCacheService != null) {

                // Storage availability is read once for the whole pass. When storage is
                // unavailable no file counts as present, so items marked downloaded lose their
                // flag.
                boolean isStorageAvailable = StorageUtils.isAvailable();
                // When downloads are currently allowed, QUEUED remote episodes that are not live
                // streams are started below.
                boolean isWifiOnlyDownloads = StorageUtils.isDownloadAllowed();

                // With the audio service, statuses are also checked against the playing item.
                // Without it, only the file checks in the second loop run.
                if (audioService != null) {

                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current item, so no row here counts as current.
                    AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {

                        // Checking cancellation on each item lets onStop end a long pass early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            boolean foundCacheItem = audioCacheService.isInCache(uri);
                            if (foundCacheItem) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded whose file is missing has its flag
                                // cleared. A record in DOWNLOADED status without the flag gets the
                                // flag if the file exists, and is reset to NONE if it does not.
                                if (cacheItem.downloaded) {

                                    // Ensure the file is there
                                    boolean fileExists = isStorageAvailable
                                    && audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        audioCacheService.setFlag(uri, false);

                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    // Ensure the file is there
                                    boolean fileExists = isStorageAvailable
                                    && audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheStatus.NONE);
                                    }

                                    result = true;
                                }

                                // Reads the status from the CacheItem fetched above, so changes
                                // made earlier in this pass through setFlag or setStatus may not
                                // be reflected in it.
                                CacheStatus status = cacheItem.status;
                                if (isWifiOnlyDownloads && status == CacheStatus.QUEUED) {

                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if (status == CacheStatus.PLAYING
                                        || status == CacheStatus.STREAMING) {
                                    // Check status against audio service
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        audioCacheService.setStatus(uri, CacheStatus.STOPPED);

                                        result = true;
                                    }
                                }
                            }

                            // The current item's status is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state the
                            // item is skipped without marking a change.
                            if (isPlayingPlaylist && isCurrentItem) {

                                if (audioService.isPlaying()) {

                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheStatus.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheStatus.PLAYING);
                                    }
                                }
                                else if (audioService.isPaused()) {

                                    audioCacheService.setStatus(uri, CacheStatus.PAUSED);
                                }
                                else {
                                    continue;
                                }

                                result = true;
                            }
                        }
                    }
                }
                else {

                    // Without the audio service only storage is checked. An item whose file is
                    // present, or whose record needs no change, is skipped with continue, so
                    // result turns true only when a record was fixed.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean foundCacheItem = audioCacheService.isInCache(uri);
                            if (foundCacheItem) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {

                                    // Ensure the file is there
                                    boolean fileExists = isStorageAvailable
                                    && audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        continue;
                                    }
                                    else {
                                        audioCacheService.setFlag(uri, false);
                                    }
                                }
                                else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    // Ensure the file is there
                                    boolean fileExists = isStorageAvailable
                                    && audioCacheService != null
                                    && cacheItem.fileName != null
                                    && cacheItem.fileName.length() > 0
                                    && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheStatus.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }

                                result = true;
                            }
                        }
                    }
                }

            }
            else if (playlist != null) {

            }

            // True means at least one record was changed and the rows need redrawing.
            return result;
        }

    }

    /**
     * Updates the seek bar and time text from the service's position, then reschedules itself
     * every 1000 ms while the service is playing. It stops when the service is not playing or the
     * seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {

                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            String time = TimeFormatter.formatMillis(position);
                            currentTimeView.setText(time);
                        }
                    }
                    else {

                        // A position of -1 is passed through to the seek bar as is, while the time
                        // text shows "0:00".
                        seekBar.setProgress(position);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            String time = "0:00";
                            currentTimeView.setText(time);
                        }
                    }

                    if (audioService.isPlaying()) {

                        int delayMillisecs = 1000;
                        seekBar.postDelayed(progressRunnable, delayMillisecs);
                    }
                }
            }
        }
    };

    /**
     * Flips currentTimeView between visible and invisible on each run, using trackTitleVisible to
     * remember which comes next.
     */
    private Blinker blinkRunnable = new Blinker(new Runnable() {

        @Override
        public final void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(trackTitleVisible ? View.VISIBLE : View.INVISIBLE);
                trackTitleVisible = !trackTitleVisible;
            }
        }
    });

    /**
     * Applies audio service broadcasts to this screen. Anything about another playlist is ignored
     * by the early return.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }

            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);

                // A state change redraws every row, since the play, pause and stop markers depend
                // on it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }

                if (null != seekBar) {

                    int position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);

                    // The maximum is reset from the service's duration on each update, so a track
                    // change with a new length rescales the bar before the position is applied.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        String time = TimeFormatter.formatMillis(position);
                        currentTimeView.setText(time);
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // Playback errors replace the title text through setTrackTitle, so the message is
                // also kept in statusText and survives recreation.
                String statusText = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (null != statusText) {
                    setTrackTitle(statusText);
                }
            }
        }
    }
}
