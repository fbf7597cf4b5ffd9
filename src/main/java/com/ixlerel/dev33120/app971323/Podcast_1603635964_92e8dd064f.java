/*
 * Shows a podcast's episodes in a RecyclerView and controls their playback, downloads and sharing.
 * The episode list comes either straight from resource arrays or, for an expandable playlist, from
 * a playlist manager service that loads or expands it and answers with local broadcasts. The
 * activity binds to AudioService for playback and to AudioCacheService for downloaded files, and
 * listens for their broadcasts to redraw rows, move the seek bar and show errors. onStart binds
 * the services and registers the four receivers, and onStop saves, unbinds and unregisters them.
 * The playlist, audioService and cacheService fields are shared by every path, and a pending
 * autoplay runs in whichever of refreshList or the audio connection callback first has both a
 * playlist and a service.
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
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.Map;

public class Podcast_1603635964_92e8dd064f extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Folder prefix for this screen's playlist. PLAYLIST_NAME becomes the playlist folder, and
     * asset lookups in onPrepareDialog put the playlist folder in front of the item uri.
     */
    private static final String PLAYLIST_PREFIX = "Podcast_1603635964_92e8dd064f/";
    private static final String PLAYLIST_NAME = PLAYLIST_PREFIX + "podcast_playlist_15";
    /**
     * File name the playlist manager uses for loading, for saving after an expand, for plain
     * saves, and for the load request embedded in every play intent.
     */
    protected static final String PLAYLIST_FILE_NAME = "Podcast_1603635964_92e8dd064f_playlist.json";
    /**
     * The cache service preloads this file and makes AUDIO_CACHE_NAME its active file; a LOADED
     * broadcast for either name starts a fresh cache sync.
     */
    private static final String CACHE_NAME = "Podcast_1603635964_92e8dd064f" + "_cache.dat";
    private static final String AUDIO_CACHE_NAME = "audio_cache.dat";
    /**
     * Bundle key for playlistExpandable, written in onSaveInstanceState and read in onCreate.
     */
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int ACTIVITY_RESULT_WRITE_SETTINGS = 50;

    /**
     * Dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int SHOW_ProgressDialog = 3;

    /**
     * Context-menu group ids: each entry carries one of these as its group and the playlist index
     * as its item id. The three set-as-sound values also serve as permission request codes, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int MENU_OPTION_SET_RINGTONE = 1;
    private static final int MENU_OPTION_SET_NOTIFICATION = 2;
    private static final int MENU_OPTION_SET_ALARM = 3;
    private static final int MENU_OPTION_SHARE = 4;
    private static final int MENU_OPTION_SHOW_DETAILS = 6;
    private static final int MENU_OPTION_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_OPTION_DOWNLOAD = 12;
    private static final int MENU_OPTION_CANCEL_DOWNLOAD = 13;
    private static final int MENU_OPTION_STREAM = 14;
    private static final int MENU_OPTION_PLAY = 15;
    private static final int MENU_OPTION_PAUSE = 16;
    private static final int MENU_OPTION_STOP = 17;
    private static final int MENU_OPTION_REWIND = 18;
    private static final int MENU_OPTION_DELETE = 19;

    /**
     * Static switch that lets the download entries appear in the item context menu.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Shared across instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // User interface elements:
    private TextView titleView;
    /**
     * Looked up lazily from the layout; onStop sets it to null so the next use finds the view
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * True when refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows it then, and the flag survives recreation through the bundle.
     */
    private boolean progressActive;
    /**
     * Set only when needRefresh keeps the refresh item in the menu; null otherwise, which makes
     * showRefreshProgress defer.
     */
    private MenuItem refreshMenuItem;


    // AudioService:
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection arrives; serviceBinding is true from the bind
     * call on. Together they keep onStart from binding twice, and onStop resets both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Non-null only while registered with the local broadcast manager; onStart creates it and
     * onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // AudioCacheService:
    private AudioCacheService cacheService;
    /**
     * Same bound and binding pair as for the audio service, applied to the cache service
     * connection.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSource;
    /**
     * The latest cache sync task; each start replaces it, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each set-as-sound handler in onContextItemSelected acts only when its flag here is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * showShareItem controls the share entry of the item context menu and its handler;
     * showShareMenu keeps or removes share in the options menu.
     */
    private boolean showShareItem = true;
    private boolean showShareMenu = true;

    /**
     * The running track-info fetch. Cancelling the progress dialog or destroying the activity
     * cancels it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * The set-as-sound request waiting on a permission: group id is the menu option and item id
     * the playlist index. Both are -1 when nothing waits, and every outcome resets them.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    /**
     * The activity's playlist. It can be replaced by the service's own instance when both are the
     * same list, or by the playlist the manager loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in onStart, while every intent and service assignment here
     * uses the fixed player type 2.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Item whose details are being fetched; it is saved in the bundle so a recreated activity
     * shows the progress dialog and fetches again.
     */
    AudioItem pendingItem;

    /**
     * One Toast reused by the mode toggles, so quick repeated taps replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    private int windowColor = -536870913;
    private int windowTextColor = -536870913;

    /**
     * toolbarColor takes the swatch reported in onToolbarSwatchReady; toolbarSwatch is the
     * category id used to find the app name for share text, with -1 meaning not yet read.
     */
    private int toolbarColor;
    int toolbarSwatch = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * needRefresh keeps the refresh item in the options menu and is true for expandable playlists;
     * configurationChanging is set when the activity is retained across a configuration change and
     * cleared in onPause.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean configurationChanging;
    /**
     * True only for a fresh launch not started from a notification; it asks for track 0 to be
     * played once the playlist and service are both ready.
     */
    private boolean needsAutoPlay;

    /**
     * The inflated track-info layout, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Track-info dialog content and state, saved and restored across recreation so the dialog
     * comes back with the same text and description scroll.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text put in the title view, saved so onCreate can show it again.
     */
    private String statusText;
    /**
     * Compared by isNewHtml; a live-stream uri equal to it skips the metadata fetch. Saved in the
     * bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private LocalBroadcastManager broadcastManager;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Flipped by blinkTask on every run to alternate the time label between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; fetch
     * callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track to play on start, read from the "AutoPlayTrack" extra; -1 means none. It is consumed
     * once by refreshList or the audio connection callback.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder, then reconciles playlists. A service with no or an
        // empty playlist gets the activity's list. A service already holding the same list keeps
        // its own instance, and the activity and adapter switch to it, so current index and
        // playback state match what is playing. A service on another list is left untouched.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist activityPlaylist = playlist;
                Playlist servicePlaylist = audioService.getPlaylist();
                // Empty service list: hand ours over and make the service active for this screen.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // Get the playlist from the service...
                    if (activityPlaylist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means later index and state changes seen
                        // here are the service's own.
                        playlist = servicePlaylist;

                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Now that the service is known, the cache sync can mark the current track as
                // playing, streaming or paused.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    //noinspection unchecked
                    cacheSyncTask.execute();
                }
                // autoPlayIndex should already be set... As in refreshList, autoplay never
                // interrupts playback.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit autoplay index wins over the plain start-of-list autoplay, and both
                // flags are cleared even when nothing played so a later reconnect does not replay.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    needsAutoPlay = false;
                }

            }
            // Rebuilds the options menu so onPrepareOptionsMenu recomputes whether "go to current
            // track" is visible.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService still points at the old service object until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Sets up the cache service: chooses its active file and preloads this screen's cache
        // data, marks the audio service active when it already holds our list, gives the adapter
        // the service so rows can show download state, and starts a cache sync.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setActiveFile(AUDIO_CACHE_NAME);
            cacheService.preloadFile(CACHE_NAME);

            if ((audioService != null) && (playlist != null)) {
                Playlist activityPlaylist = playlist;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (activityPlaylist.isSamePlaylist(servicePlaylist)) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                //noinspection unchecked
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Rows stop reading from the cache and the snapshot is dropped; the cacheService field
            // keeps its value until onStop clears it.
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each run flips the time label's visibility, making it blink; how often it runs is up to
     * Blinker.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Podcast_1603635964_92e8dd064f.this.currentTimeView != null) {
                Podcast_1603635964_92e8dd064f.this.currentTimeView
                        .setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the time label, then posts itself again
     * after 1000 ms, but only while the service is playing, so the loop ends on its own after a
     * pause or stop. A position of -1 means no position is known, and the label then shows 0:00.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);

                    // Looked up on first use because the field starts empty.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String timerString = TimeFormatter.formatMillis(seekPosition);
                        currentTimeView.setText(timerString);
                    }
                } else {
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        String timerString = "0:00";
                        currentTimeView.setText(timerString);
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTask, 1000);
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent. The caller's request code matters:
     * pending intents that differ only in extras are treated as the same one, so distinct codes
     * keep one episode's play request from replacing another's.
     */
    static PendingIntent createPlayPendingIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String title,
            int requestCode
    ) {
        return PendingIntent.getService(
                context,
                requestCode,
                createPlayIntent(context, playlist, trackIndex, title),
                0
        );
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the playlist manager's action prefix and an optional title. It
     * also carries a PendingIntent that starts a playlist-manager load of PLAYLIST_FILE_NAME.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context,
                AudioService.class);

        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);

        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        }

        String prefix = Podcast_1603635964_92e8dd064f_PlaylistManager.getActionPrefix();
        playIntent.putExtra(
                "com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
                prefix
        );

        // The title extra is added only when the title has text, so receivers see no TITLE key for
        // an untitled item.
        if ((title != null) && !title.isEmpty()) {
            playIntent.putExtra(
                    "com.ixlerel.dev33120.app971323.extra.TITLE",
                    title
            );
        }

        Intent loadIntent = Podcast_1603635964_92e8dd064f_PlaylistManager.createLoadIntent(
                context,
                PLAYLIST_FILE_NAME
        );
        // A fresh request code keeps this load PendingIntent distinct from those built for other
        // play intents.
        int loadId = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(context, loadId, loadIntent, 0);

        playIntent.putExtra(
                "com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent
        );

        return playIntent;
    }

    /**
     * Builds share text as "title (album, artist, date) uri" and wraps it in the listening_to
     * string. Parts that are empty drop out along with their comma. Example: title "Ep 1", album
     * "A", artist "B", no year gives "Ep 1 (A, B) " plus the uri; with no album, artist or year it
     * is "Ep 1 " plus the uri. An item without a title gives just its uri, and a null item gives
     * an empty string inside listening_to.
     */
    private String buildTrackTitle(AudioItem playing) {
        String trackTitle = "";
        if ((playing != null)) {
            String title = playing.title;
            if ((title != null) && (title.length() > 0)) {
                String album = playing.album;
                String artist = playing.artist;
                String year = playing.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (!hasAlbum && !hasArtist && !hasYear) {
                    trackTitle = title;
                } else {
                    StringBuilder builder = new StringBuilder();

                    builder.append(title);
                    builder.append(" (");

                    if (hasAlbum) {
                        builder.append(album);
                        if (hasArtist) {
                            builder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            // The year string goes through DateParser and is shown as a date with
                            // an abbreviated month in the device's format.
                            Date releaseDate = DateParser.parse(year);

                            builder.append(", ").append(
                                    DateUtils.formatDateTime(
                                            this, releaseDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_MONTH
                                    )
                            );
                        }
                    } else if (hasArtist) {
                        builder.append(artist);
                        if (hasYear) {
                            Date releaseDate = DateParser.parse(year);

                            builder.append(", ").append(
                                    DateUtils.formatDateTime(
                                            this, releaseDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_MONTH
                                    )
                            );
                        }
                    } else {
                        // hasYear is true
                        Date releaseDate = DateParser.parse(year);

                        builder.append(
                                DateUtils.formatDateTime(
                                        this, releaseDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_MONTH
                                )
                        );
                    }

                    builder.append(")");

                    trackTitle = builder.toString();
                }

                // Here the title is non-empty, so a space always separates the text from the uri.
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }

                trackTitle += playing.uri;
            } else {
                String uri = playing.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackTitle = playing.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Sets a ringtone, notification or alarm sound once storage permission is there. It records
     * the request first; without the permission it either explains the need in a confirm dialog or
     * asks straight away, using groupId as the request code so onRequestPermissionsResult knows
     * the sound type. With the permission it maps groupId to a RingtoneManager type, calls
     * setAsSound and clears the pending request.
     */
    private void saveWithPermission(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                String[] permissions = {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                };
                                // Uses the recorded group id as the request code, matching the
                                // direct request below.
                                ActivityCompat.requestPermissions(Podcast_1603635964_92e8dd064f.this, permissions, pendingGroupId);
                                break;
                            // Cancel, or any button other than OK, drops the pending request so no
                            // later grant acts on it.
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                String[] permissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
                ActivityCompat.requestPermissions(this, permissions, groupId);
            }
        } else {
            // A group id other than the three sound options sets nothing, but the pending request
            // is still cleared.
            int type = RingtoneManager.TYPE_RINGTONE;
            switch (groupId) {
                case MENU_OPTION_SET_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(itemId, type);
                    break;
                case MENU_OPTION_SET_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(itemId, type);
                    break;
                case MENU_OPTION_SET_ALARM:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(itemId, type);
                    break;
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Shows the track-info dialog for an item. Clearing pendingTask and pendingItem first means a
     * save of instance state from now on will not restart the fetch. The dialog work is posted to
     * the handler: it removes the progress dialog, builds the title and listener statistics from
     * the stream metadata when there is any, clears artist, album and year so their sections are
     * hidden, and shows the dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(SHOW_ProgressDialog);
                    String shoutcast;
                    // Compared by reference with StreamMetadata.empty(), the value the error paths
                    // pass, so error results get the plain title and no statistics block.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String delimiter = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A known song title goes under the item title, separated by a blank
                            // line.
                            trackInfoTitle = item.title + delimiter + delimiter + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online, zero as offline.
                        int statusResId = (metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = getString(statusResId) + delimiter +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + delimiter +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delimiter +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + delimiter +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, stores its name under
     * "REPEAT_MODE" in the "SoundBoardActivity" preferences file, and shows toastMsg in the shared
     * Toast when it has text. commit writes the preference before the method returns.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                editor.putString(key, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            if ((toastMsg != null) && (toastMsg.length() > 0)) {
                // Created once with empty text and then retargeted, so repeated toggles update one
                // toast.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMsg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies the play order to the service and the activity's playlist, as setRepeatMode does
     * with the repeat mode, and shows toastMsg in the same reused Toast unless it is empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // Unlike setRepeatMode, nothing goes to preferences here, so the shuffle mode lives only
        // in the playlist and the service.
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(toastMsg);
            toast.show();
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the button id; the separate cancel
     * listener covers dismissal by back or outside touch, which fires neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okAndCancelListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okAndCancelListener)
                .setNegativeButton(android.R.string.cancel, okAndCancelListener)
                .setOnCancelListener(cancelListener)
                ;

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Gives "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return ("Podcast".toLowerCase()) + "_event";
    }

    /**
     * True only when the cache service maps the stored file name to a path that exists on disk; a
     * null service or an empty name gives false without asking the service.
     */
    private boolean isSavedPath(AudioCacheService cacheService, String filePath) {
        boolean saved = false;
        if ((cacheService != null) && ((filePath != null) && (filePath.length() > 0))) {
            String cachedPath = cacheService.getFilePath(filePath);
            if (new File(cachedPath).exists()) {
                saved = true;
            }
        }
        return saved;
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Asks the user to allow changing system settings. OK opens the system write-settings screen
     * for this package with request code ACTIVITY_RESULT_WRITE_SETTINGS, and onActivityResult
     * resumes the pending request if the permission was granted; cancel or dismissal clears it.
     */
    private void requestSettingsPermission(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                                startActivityForResult(intent, ACTIVITY_RESULT_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    // Hands the playlist to the service, keeping the service's current track and state when it plays the same list.
    private void setPlaylistForService(Playlist playlist) {
        // When the service holds a different playlist the method returns without handing anything
        // over. When the service holds no playlist, the new one is handed over as it is.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The check is against the activity's field; when the service already holds that
                // exact object, no index needs reconciling.
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service list's current index is trusted only if the item there is the
                    // one the service is playing; otherwise the playing item is searched for in
                    // the new list, first as an item and then by uri. Example: if a reload put one
                    // new episode at the top, the playing episode moves from index 3 to 4, and the
                    // search finds 4.
                    int current = servicePlaylist.getCurrentIndex();
                    if ((current == -1) || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            current = playlist.indexOf(item);
                            if (current == -1) {
                                current = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index as it
                    // was.
                    if (playlist.isValidIndex(current)) {
                        playlist.setCurrentIndex(current);
                    }
                }
                // The new list takes over the service's playback state, which the local
                // context-menu branch reads through playlist.state.
                playlist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text in statusText, which is saved and shown again after recreation, and puts it
     * in the title view, looking that view up again whenever the field was set to null.
     */
    private void setTitleText(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Starts playback of one track through the service. It sets the playlist's current index,
     * reads the item from the adapter, hands the playlist to the service and sends a PLAY intent.
     * A resume position of 0 or more saved in the cache goes along as SEEK_TO, so an episode
     * stopped at 90000 ms carries a seek to 90000. Without an adapter item or a bound service
     * nothing happens.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                String key = item.uri;
                int resumePosition = cacheService.getProgress(key);
                if (resumePosition >= 0) {
                    playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", resumePosition);
                }
            }
            // The service is started before binding, so it keeps running after this activity
            // unbinds in onStop.
            startService(playIntent);
            // Forces the next setTitleText to look the title view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts SetRingtoneService with the item, its playlist folder and the sound type, after
     * checks run in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and telephony for ringtones. Each failed check shows a long toast and stops.
     */
    private void setAsSound(int itemId, int soundType) {
        if (!isStorageMounted()) {
            String typeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(itemId)) {
            item = playlist.getItem(itemId);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String typeName = getSoundTypeName(soundType);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, typeName),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // Ringtones are refused on devices reporting no phone radio; notification and alarm sounds
        // are still allowed.
        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers here pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Takes the activity's playlist mode first, then the service's, and SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Rebuilds the playlist through the playlist manager. It first sets the manager's current
     * playlist to an empty one with this screen's folder, manual source, the current shuffle mode,
     * repeat off and the episode activity class. Then it sends EXPAND with the four resource array
     * ids and the playlist file name, asking the manager to save afterwards. The refresh progress
     * stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING error hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1603635964_92e8dd064f_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f_Episode";
        Podcast_1603635964_92e8dd064f_PlaylistManager.setCurrentPlaylist(builder.build());

        int fileResourceId = R.array.Podcast_1603635964_92e8dd064f_track_files;
        expandIntent.putExtra(
                "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
                fileResourceId
        );
        int titleResourceId = R.array.Podcast_1603635964_92e8dd064f_track_titles;
        expandIntent.putExtra(
                "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
                titleResourceId
        );
        int descriptionResourceId = R.array.Podcast_1603635964_92e8dd064f_track_descriptions;
        expandIntent.putExtra(
                "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                descriptionResourceId
        );
        int typeResourceId = R.array.Podcast_1603635964_92e8dd064f_track_types;
        expandIntent.putExtra(
                "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                typeResourceId
        );
        expandIntent.putExtra(
                "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME
        );
        expandIntent.putExtra(
                "com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the list and runs a pending autoplay. The first call creates
     * the adapter with the playlist and the cache service, which may still be null; later calls
     * update the adapter, adding the cache only when bound. Autoplay needs both a playlist and a
     * bound service; until then the flags are kept for the audio connection callback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int layoutResId = R.layout.podcast_list_row_podcast_1603635964_92e8dd064f;
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    layoutResId
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        // The saved scroll position is applied on every refresh, including after a reload replaces
        // the playlist.
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: with the service stopped, autoPlayIndex 4 plays track 4; with the
                // service paused on this same playlist, nothing plays but autoPlayIndex is still
                // reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (needsAutoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so there is no flag to clear.
                return;
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Scrolls to the index stored under "listIndex" in this activity's preferences, or to the top
     * when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist state and current track, in this
     * activity's preferences. When no row is fully visible, for example an empty list, index 0 is
     * stored.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when the service is bound and holds the same playlist as this activity; button
     * routing and AudioServiceReceiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (
                (audioService != null) &&
                ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
        );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603635964_92e8dd064f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is checked by the shared static checker with "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted
     * and a request waits, saveWithPermission runs again and goes on to the storage permission;
     * otherwise the pending request is dropped. Every result also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case ACTIVITY_RESULT_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingGroupId != -1) && (pendingItemId != -1)) {
                        saveWithPermission(pendingGroupId, pendingItemId);
                    }
                } else {
                    pendingGroupId = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Prev and next go to the
     * service only while it holds this playlist; otherwise only the activity's playlist cursor
     * moves and the list redraws, with nothing played. Shuffle toggles between its two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The play button always hands this playlist to the service first, so it plays
                // this screen's list even if the service held another one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Stays 0 only without a playlist; otherwise the playlist's current index is sent.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(skipIntent);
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
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String message = "";
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, message);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = (playlist != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Example: a playlist on ONE_TRACK moves to ALL_TRACKS and toasts repeating_all_songs.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String repeatingCurrentSong = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, repeatingCurrentSong);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String repeatingAllSongs = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, repeatingAllSongs);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    String repeatIsOff = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, repeatIsOff);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the episode screen for a row; negative indices are ignored. CLEAR_TOP reuses a running
     * episode screen, the playlist is published through the manager's static current playlist for
     * that screen to read, and the launch waits until AdManager has run its ad.
     */
    @Override
    public void onEpisodeClick(int which) {
        if (which < 0) {
            return;
        }
        Intent showEpisode = new Intent(this, Podcast_1603635964_92e8dd064f_Episode.class);
        showEpisode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showEpisode.putExtra("TRACK_INDEX", which);

        Podcast_1603635964_92e8dd064f_PlaylistManager.setCurrentPlaylist(playlist);

        IntentRunnable intentRunnable = new IntentRunnable(this, showEpisode);
        AdManager.runAfterAd(this, intentRunnable);
    }

    /**
     * Builds the long-press menu for one playlist row, with the option constant as group id and
     * the row index as item id. A remote item that is neither a local file nor cached gets
     * download, cancel, stream and playback entries by cache status; any other item gets play,
     * pause, stop, rewind and delete entries by playback state. Without a bound cache service only
     * share can appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int which) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(which)) {
            return;
        }

        AudioItem item = playlist.getItem(which);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            String key;
            boolean isPlaying;

            if ((item != null) && item.isRemote() && !item.isLocalFile() && !cacheService.hasCachedFile(item.uri)) {
                if (downloadOptionsEnabled) {
                    key = item.uri;
                    CacheItem.CacheStatus status = null;
                    boolean downloadable = false;

                    if (cacheService != null) {
                        status = cacheService.getStatus(key);
                        // Download entries are offered unless the item is queued, downloading,
                        // downloaded or playing. Example: status NONE shows both download entries;
                        // STREAMING shows "download" but not "download and play".
                        downloadable =
                                (status != CacheItem.CacheStatus.QUEUED) &&
                                        (status != CacheItem.CacheStatus.DOWNLOADING) &&
                                        (status != CacheItem.CacheStatus.DOWNLOADED) &&
                                        (status != CacheItem.CacheStatus.PLAYING);
                    }

                    if (downloadable) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            contextMenu.add(
                                    MENU_OPTION_DOWNLOAD_AND_PLAY,
                                    which,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download_and_play
                            );
                        }

                        contextMenu.add(
                                MENU_OPTION_DOWNLOAD,
                                which,
                                Menu.NONE,
                                R.string.audio_context_menu_download
                        );
                    }
                }

                key = item.uri;
                // Cancel appears only while the download is running.
                boolean downloading =
                        ((cacheService != null) && (cacheService.getStatus(key) == CacheItem.CacheStatus.DOWNLOADING));

                if (downloading) {
                    contextMenu.add(
                            MENU_OPTION_CANCEL_DOWNLOAD,
                            which,
                            Menu.NONE,
                            R.string.audio_context_menu_cancel_download
                    );
                }

                key = item.uri;
                boolean streamable = false;

                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(key);
                    // Example: a PAUSED or STOPPED item can be streamed again, while one that is
                    // STREAMING, DOWNLOADING, DOWNLOADED or PLAYING cannot.
                    streamable =
                            (status != CacheItem.CacheStatus.STREAMING) &&
                                    (status != CacheItem.CacheStatus.DOWNLOADING) &&
                                    (status != CacheItem.CacheStatus.DOWNLOADED) &&
                                    (status != CacheItem.CacheStatus.PLAYING);
                }

                if (streamable) {
                    contextMenu.add(
                            MENU_OPTION_STREAM,
                            which,
                            Menu.NONE,
                            R.string.audio_context_menu_stream
                    );
                }

                // Here "playing" means the row is the current item of the list the service holds;
                // whether audio runs is checked separately below.
                isPlaying = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                if (isPlaying) {
                    isPlaying = playlist.isCurrentIndex(which);
                }

                if (isPlaying && audioService.isPlaying()) {
                    contextMenu.add(
                            MENU_OPTION_PAUSE,
                            which,
                            Menu.NONE,
                            R.string.audio_context_menu_pause
                    );
                }
                // Stop needs the service playing or paused; rewind also needs a position past 0.
                if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    contextMenu.add(
                            MENU_OPTION_STOP,
                            which,
                            Menu.NONE,
                            R.string.audio_context_menu_stop
                    );
                    if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                        contextMenu.add(
                                MENU_OPTION_REWIND,
                                which,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind
                        );
                    }
                } else {
                    // For rows that are not the active track, rewind means clearing the resume
                    // position the cache stored, so it is offered only when that position is above
                    // 0.
                    int resumePosition = cacheService.getProgress(item.uri);
                    if (resumePosition > 0) {
                        contextMenu.add(
                                MENU_OPTION_REWIND,
                                which,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind
                        );
                    }
                }
            } else {
                isPlaying = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                if (isPlaying) {
                    isPlaying = playlist.isCurrentIndex(which);
                }

                // The playback state comes from the playlist, which setPlaylistForService copies
                // from the service.
                AudioService.PlaybackState playbackState = playlist.state;

                // Play is offered unless this row is the current track and is already Playing.
                if (!isPlaying || (playbackState != AudioService.PlaybackState.Playing)) {
                    contextMenu.add(
                            MENU_OPTION_PLAY,
                            which,
                            Menu.NONE,
                            R.string.audio_context_menu_play
                    );
                }

                if (isPlaying) {
                    // Pause also covers Preparing, so playback can be halted before it starts.
                    if ((playbackState == AudioService.PlaybackState.Playing) ||
                            (playbackState == AudioService.PlaybackState.Preparing)
                            ) {
                        contextMenu.add(
                                MENU_OPTION_PAUSE,
                                which,
                                Menu.NONE,
                                R.string.audio_context_menu_pause
                        );
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(
                                MENU_OPTION_STOP,
                                which,
                                Menu.NONE,
                                R.string.audio_context_menu_stop
                        );
                    }

                    if (audioService != null) {
                        if (audioService.getCurrentPosition() > 0) {
                            contextMenu.add(
                                    MENU_OPTION_REWIND,
                                    which,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind
                            );
                        }
                    }
                } else {
                    int resumePosition = cacheService.getProgress(item.uri);
                    if (resumePosition > 0) {
                        contextMenu.add(
                                MENU_OPTION_REWIND,
                                which,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind
                        );
                    }
                }

                // Delete appears only when a cached file exists for the item.
                if ((item != null) && cacheService.hasCachedFile(item.uri)) {
                    contextMenu.add(
                            MENU_OPTION_DELETE,
                            which,
                            Menu.NONE,
                            R.string.audio_context_menu_delete
                    );
                }
            }
        }
        if (showShareItem) {
            contextMenu.add(
                    MENU_OPTION_SHARE,
                    which,
                    Menu.NONE,
                    R.string.audio_context_menu_share
            );
        }
    }

    /**
     * Runs the chosen context-menu entry; the item id is the playlist index, and -1 or an unknown
     * group goes to the superclass. Handled groups return true even when a guard such as a missing
     * playlist stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int which = menuItem.getItemId();

        if (which != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case MENU_OPTION_SET_RINGTONE:
                    // Setting a sound needs two permissions: write-settings is checked here, and
                    // saveWithPermission then checks storage.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(MENU_OPTION_SET_RINGTONE, which);
                        } else {
                            requestSettingsPermission(MENU_OPTION_SET_RINGTONE, which);
                        }
                    }
                    break;
                case MENU_OPTION_SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(MENU_OPTION_SET_NOTIFICATION, which);
                        } else {
                            requestSettingsPermission(MENU_OPTION_SET_NOTIFICATION, which);
                        }
                    }
                    break;
                case MENU_OPTION_SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(MENU_OPTION_SET_ALARM, which);
                        } else {
                            requestSettingsPermission(MENU_OPTION_SET_ALARM, which);
                        }
                    }
                    break;
                case MENU_OPTION_SHARE:
                    if (showShareItem) {
                        Intent playIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(which);

                            if (item != null) {
                                String trackTitle = buildTrackTitle(item);
                                // Falls back to the app name when the built title text is empty.
                                if (trackTitle.length() == 0) {
                                    String activityTitle = AppUtils.getAppName(this, toolbarSwatch);
                                    trackTitle = getString(R.string.listening_to, activityTitle);
                                }
                                String shareBody = trackTitle;

                                playIntent = new Intent(Intent.ACTION_SEND);
                                playIntent.setType("text/plain");
                                playIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (playIntent != null) {
                            startActivity(playIntent);
                        }
                    }
                    break;
                case MENU_OPTION_SHOW_DETAILS:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(which);
                        if (item != null) {
                            // The fetch itself starts in onPrepareDialog, which reads pendingItem
                            // when the progress dialog opens.
                            pendingItem = item;
                            showDialog(SHOW_ProgressDialog);
                        }
                    }
                    break;
                case MENU_OPTION_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(which);
                        if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                            // A fresh request code keeps this episode's play PendingIntent apart
                            // from those of other episodes.
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(
                                    this,
                                    playlist,
                                    which,
                                    item.title,
                                    requestCode
                            );

                            if (playIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise a DOWNLOAD intent starts the service with the uri,
                                // AUTOPLAY true and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, playIntent);
                                } else {
                                    Context context = getApplicationContext();
                                    Intent download = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                    download.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", item.uri);
                                    download.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                                    download.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(download);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_OPTION_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(which);
                        if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                            // Same two routes as download-and-play, without a play request and
                            // with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false);
                            } else {
                                Context context = getApplicationContext();
                                Intent download = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                download.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", item.uri);
                                download.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                case MENU_OPTION_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        // Cancelling needs the bound service; there is no intent route for it.
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(which);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                // Stream and play both go through playTrack; which source gets played is up to the
                // service.
                case MENU_OPTION_STREAM:
                case MENU_OPTION_PLAY:
                    playTrack(which);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_OPTION_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only when the row is the current track of the
                            // list the service holds; for other rows they do nothing.
                            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isPlaying) {
                                isPlaying = playlist.isCurrentIndex(which);
                            }
                            if (isPlaying) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case MENU_OPTION_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isPlaying) {
                                isPlaying = playlist.isCurrentIndex(which);
                            }
                            if (isPlaying) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                // For the active track the service seeks to 0 and the stored resume position is
                // reset; for any other row only the resume position is reset, which needs the
                // cache service. Either way the list redraws, but the whole case is skipped while
                // the audio service is unbound.
                case MENU_OPTION_REWIND:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isPlaying) {
                                isPlaying = playlist.isCurrentIndex(which);
                            }
                            if (isPlaying) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(which), 0);
                                }
                            } else {
                                isPlaying = false;
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(which), 0);
                                    isPlaying = true;
                                }
                            }
                            if (isPlaying) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // With the cache service bound the file is deleted directly; otherwise a DELETE
                // intent starts the service. The DELETED broadcast that follows is handled by
                // AudioCacheServiceReceiver.
                case MENU_OPTION_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(which);
                        if (item != null) {
                            String fromUri = item.uri;
                            Intent intent = null;
                            if (cacheService == null) {
                                Context context = getApplicationContext();
                                intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", fromUri);
                            } else {
                                cacheService.deleteCachedFile(item.uri);
                            }
                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the list, restores saved state, reads the launch intent and then decides where the
     * playlist comes from. While the manager is loading or expanding, the activity waits for its
     * broadcast. An expandable playlist is loaded through a LOAD request, and any other playlist
     * is built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        int titleId = R.string.Podcast_1603635964_92e8dd064f_activity_title;
        setToolbarTitle(titleId);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarSwatch == -1) {
            toolbarSwatch = AppUtils.getCategoryId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores track-info and progress state; a saved pendingItem means a fetch was
            // running and will start again when the progress dialog is prepared.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
                setTitleText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }

        boolean startedFromNotification = false;
        Intent data = getIntent();
        if (data != null) {
            autoPlayIndex = data.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = data.getBooleanExtra("fromNotification", false);
        }
        // Example: after a rotation the saved state is non-null, so needsAutoPlay is false; a
        // fresh launch with "fromNotification" true also skips autoplay.
        needsAutoPlay = (savedInstanceState == null) && !startedFromNotification;

        if (Podcast_1603635964_92e8dd064f_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load the existing one.
            if (savedInstanceState == null) {
                // On a fresh start the flags are set here even though the load runs elsewhere, so
                // the refresh item appears.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast_1603635964_92e8dd064f_track_types,
                        R.array.Podcast_1603635964_92e8dd064f_track_files
                );
                needRefresh = playlistExpandable;
            }
            if (Podcast_1603635964_92e8dd064f_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast_1603635964_92e8dd064f_track_types,
                    R.array.Podcast_1603635964_92e8dd064f_track_files
            );

            if (playlistExpandable) {
                needRefresh = true;

                // A max age of 0 instead of one day is sent when the track-info dialog was showing
                // or being fetched.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                Intent loadIntent = new Intent(
                        "com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f.PlaylistManager.action.LOAD",
                        null, this, Podcast_1603635964_92e8dd064f_PlaylistManager.class);
                loadIntent.putExtra(
                        "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILE_NAME
                );
                loadIntent.putExtra(
                        "com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge
                );
                startService(loadIntent);
            } else {
                // Create the playlist itself.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_NAME;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Podcast_1603635964_92e8dd064f_track_files,
                        R.array.Podcast_1603635964_92e8dd064f_track_titles,
                        R.array.Podcast_1603635964_92e8dd064f_track_descriptions,
                        R.array.Podcast_1603635964_92e8dd064f_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f_Episode";

                this.playlist = resourceBuilder.build();

                refreshList();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two dialogs. The track-info view is kept in trackInfoView, and OK or cancel clear
     * showingTrackInfo so the dialog is not restored after recreation. The progress dialog is
     * indeterminate, and cancelling it aborts the running fetch and removes the dialog so the next
     * showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dialog) {
        switch (dialog) {
            case SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                final int layoutResId = R.layout.audio_track_info;
                View view = factory.inflate(layoutResId, null);
                trackInfoView = view;
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case SHOW_ProgressDialog:
                ProgressDialog calculating = new ProgressDialog(this);
                String trackInfo = getString(R.string.getting_track_info);
                calculating.setMessage(trackInfo);
                calculating.setIndeterminate(true);
                calculating.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch is running; a fetch that already
                        // delivered has cleared pendingTask.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(SHOW_ProgressDialog);
                        }
                    }
                });
                return calculating;
        }
        return super.onCreateDialog(dialog);
    }

    /**
     * Inflates the options menu, pins share as an always-shown action or removes it, and keeps
     * refresh only when needRefresh is set. Refresh progress requested before the menu existed is
     * shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareMenu) {
            int shareId = R.id.share;
            MenuItem shareItem = menu.findItem(shareId);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            int shareId = R.id.share;
            menu.removeItem(shareId);
        }
        if (needRefresh) {
            int refreshId = R.id.refresh;
            refreshMenuItem = menu.findItem(refreshId);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            int refreshId = R.id.refresh;
            menu.removeItem(refreshId);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad again when a delayed ad load happens.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Cancels a running info fetch and drops the item and service references.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. receivedSomeEvent marks the item as handled; 0 passes it to the
     * superclass. Go to current track needs the service to hold this playlist with a current
     * index. Share uses the service's now-playing text and uri when the service is active, else
     * the playlist's current item, else the app name. Refresh saves the scroll position and
     * expands the playlist, and the explicit shuffle and repeat items need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem option) {
        int receivedSomeEvent = 1;

        int id = option.getItemId();
        if (id == R.id.goto_current_track) {
            Playlist activityPlaylist = playlist;
            boolean validTrack = false;
            if ((activityPlaylist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                validTrack = activityPlaylist.isSamePlaylist(servicePlaylist);
            }
            int current = -1;
            if (activityPlaylist != null) {
                current = activityPlaylist.getCurrentIndex();
            }
            validTrack = (validTrack && (current != -1));
            if (!validTrack) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else {
                Intent showEpisode = new Intent(this, Podcast_1603635964_92e8dd064f_Episode.class);
                showEpisode.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                showEpisode.putExtra("TRACK_INDEX", current);

                Podcast_1603635964_92e8dd064f_PlaylistManager.setCurrentPlaylist(playlist);

                startActivity(showEpisode);
            }
        } else if (id == R.id.share) {
            String trackTitle = "";
            if ((audioService != null) &&
                    (audioService.isActive())
                    ) {
                String nowPlaying = audioService.getNowPlayingText();
                // The no_track placeholder text is not treated as a title.
                if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle += item.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem item = playlist.getCurrentItem();
                trackTitle = buildTrackTitle(item);
            }

            if (trackTitle.length() == 0) {
                String activityTitle = AppUtils.getAppName(this, toolbarSwatch);
                trackTitle = getString(R.string.listening_to, activityTitle);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(intent);
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
            } else {
                receivedSomeEvent = 0;
            }
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
            } else {
                receivedSomeEvent = 0;
            }
        } else {
            if (id == R.id.repeat_mode_off) {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                } else {
                    receivedSomeEvent = 0;
                }
            } else if (id == R.id.repeat_mode_single) {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                } else {
                    receivedSomeEvent = 0;
                }
            } else if (id == R.id.repeat_mode_all) {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                } else {
                    receivedSomeEvent = 0;
                }
            } else if (id == R.id.preferences) {
                Intent preferences = new Intent(this, PodcastPreferences.class);
                startActivity(preferences);
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else {
                receivedSomeEvent = 0;
            }
        }

        return (receivedSomeEvent != 0) || super.onOptionsItemSelected(option);
    }

    /**
     * Saves the scroll position that refreshList restores, and clears configurationChanging.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configurationChanging = false;
    }

    /**
     * Fills the dialogs before each showing. For track info, every empty section hides its
     * heading, divider and text together. For the progress dialog, opening it starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialog, Dialog dialogBox) {
        super.onPrepareDialog(dialog, dialogBox);
        switch (dialog) {
            case SHOW_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistDividerView != null) {
                            artistDividerView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistDividerView != null) {
                            artistDividerView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumDividerView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumDividerView != null) {
                            albumDividerView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumDividerView != null) {
                            albumDividerView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearDividerView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearDividerView != null) {
                            yearDividerView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearDividerView != null) {
                            yearDividerView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDividerView != null) {
                            shoutcastDividerView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastDividerView != null) {
                            shoutcastDividerView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDividerView != null) {
                            descriptionDividerView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description text is laid
                                // out; scrolling earlier could stop short.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionDividerView != null) {
                            descriptionDividerView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case SHOW_ProgressDialog:
                // Opening the progress dialog starts the fetch. Live streams get stream metadata,
                // assets get file info, and other items get URL info. All of them end in the
                // info dialog or a cancel.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream whose uri equals lastBadHtml skips the fetch and opens the
                    // info dialog with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            InfoCallback callback = new InfoCallback() {
                                @Override
                                public void onMetadata(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }

                                public void onCancel() {
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(SHOW_ProgressDialog);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        InfoCallback callback = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo details) {
                                // Track details go to a separate callback object built with this
                                // activity and the item.
                                new Podcast_1603635964_92e8dd064f_TrackInfoCallback(Podcast_1603635964_92e8dd064f.this, item).onTrackInfo(details);
                            }

                            @Override
                            public void onError(String html, int code) {
                                showTrackInfo(item, StreamMetadata.empty());
                            }

                            public void onCancel() {
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(SHOW_ProgressDialog);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;
                            try {
                                AssetManager assets = getAssets();

                                String fileName = item.uri;
                                String folderName = (playlist != null) ? playlist.folder : null;
                                if ((folderName != null) && !"".equals(folderName)) {
                                    // Example: a playlist with folder PLAYLIST_NAME and an item
                                    // uri "ep1.mp3" opens the asset PLAYLIST_NAME/ep1.mp3; without
                                    // a folder the uri alone is opened.
                                    fileName = folderName + '/' + fileName;
                                }
                                assetInfoTask.execute(
                                        new AssetFileDescriptor[]{assets.openFd(fileName)}
                                );
                            } catch (IOException e) {
                                e.printStackTrace();

                                // An unreadable asset still ends in the info dialog, with empty
                                // metadata, posted to the handler.
                                pendingTask = null;
                                pendingItem = null;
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
                            UrlInfoTask task = new UrlInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing to fetch the progress dialog is removed, posted so the removal
                    // runs after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(SHOW_ProgressDialog);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Shows "go to current track" only when the service holds this playlist and it has a current
     * index; supportInvalidateOptionsMenu leads back here after connections and reloads.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id = R.id.goto_current_track;
        MenuItem gotoItem = menu.findItem(id);
        if (gotoItem != null) {
            Playlist activityPlaylist = playlist;
            boolean validTrack = false;
            if ((activityPlaylist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = activityPlaylist.isSamePlaylist(servicePlaylist);
                int current = activityPlaylist.getCurrentIndex();
                validTrack = (isSamePlaylist && (current != -1));
            }
            gotoItem.setVisible(validTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the group id saveWithPermission passed, so it gives the sound type; a
     * grant applies it to the waiting item. The pending request is cleared after every result,
     * including denial and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int permissionCode, String permissions[], int[] grantResults) {
        switch (permissionCode) {
            case MENU_OPTION_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int itemId = pendingItemId;
                    int type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(itemId, type);
                }
                break;
            case MENU_OPTION_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int itemId = pendingItemId;
                    int type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(itemId, type);
                }
                break;
            case MENU_OPTION_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int itemId = pendingItemId;
                    int type = RingtoneManager.TYPE_ALARM;
                    setAsSound(itemId, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(permissionCode, permissions, grantResults);
                break;
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * Marks that the activity is going through a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only screens with an expandable playlist notify the ad manager on restart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves track-info, title and progress state. The description scroll is read from the live
     * view only while the dialog shows; otherwise no scroll is stored and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressActive);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean(KEY_EXPANDABLE, playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers. The audio service is only bound,
     * with a START action, while the cache service is started and then bound as important. Each
     * receiver is created only when its field is null, and onStop mirrors this by unregistering
     * and setting the fields back to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag stops a second bind when onStart runs again before the first connection
        // arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // Starting before binding keeps the cache service running after onStop unbinds it.
            startService(startIntent);
            bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound: the active file and preload are set again so the service works on
            // this screen's cache files.
            if (cacheBound) {
                if (cacheService != null) {
                    cacheService.setActiveFile(AUDIO_CACHE_NAME);
                    cacheService.preloadFile(CACHE_NAME);
                }
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter();

            String action = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED";
            cacheIntentFilter.addAction(action);

            action = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE";
            cacheIntentFilter.addAction(action);

            action = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE";
            cacheIntentFilter.addAction(action);

            action = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED";
            cacheIntentFilter.addAction(action);

            action = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED";
            cacheIntentFilter.addAction(action);

            action = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED";
            cacheIntentFilter.addAction(action);

            action = "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR";
            cacheIntentFilter.addAction(action);

            String category = Intent.CATEGORY_DEFAULT;
            cacheIntentFilter.addCategory(category);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceIntentFilter = new IntentFilter();

            String action = "com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED";
            serviceIntentFilter.addAction(action);

            action = "com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED";
            serviceIntentFilter.addAction(action);

            action = "com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED";
            serviceIntentFilter.addAction(action);

            action = "com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED";
            serviceIntentFilter.addAction(action);

            action = "com.ixlerel.dev33120.app971323.broadcast.ERROR";
            serviceIntentFilter.addAction(action);

            String category = Intent.CATEGORY_DEFAULT;
            serviceIntentFilter.addCategory(category);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter();

            String action = "com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET";
            ringtoneFilter.addAction(action);

            action = "com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR";
            ringtoneFilter.addAction(action);

            String category = Intent.CATEGORY_DEFAULT;
            ringtoneFilter.addCategory(category);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter();

            String action = "com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f.PlaylistManager.broadcast.PLAYLIST_LOADED";
            playlistFilter.addAction(action);

            action = "com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            playlistFilter.addAction(action);

            action = "com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f.PlaylistManager.broadcast.PLAYLIST_SAVED";
            playlistFilter.addAction(action);

            action = "com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            playlistFilter.addAction(action);

            action = "com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f.PlaylistManager.broadcast.ERROR";
            playlistFilter.addAction(action);

            String category = Intent.CATEGORY_DEFAULT;
            playlistFilter.addCategory(category);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves the playlist when it is expandable and the manager is neither saving nor expanding,
     * cancels the cache sync, unbinds the audio service and detaches the cache from the adapter.
     * The cache is asked to save before unbinding while the reference is still set. Then the cache
     * connection is released, all receivers are unregistered and the cached views and refresh
     * progress are cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast_1603635964_92e8dd064f_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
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
        // Runs before the cache service field is set to null below, so the save request still sees
        // the bound service.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColorResId) {
        // -1 means no swatch, so the previous toolbar color stays.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        int layoutResId = R.layout.audio_main;
        setContentView(layoutResId);
    }

    /**
     * From API 23 writing system settings needs Settings.System.canWrite; earlier releases grant
     * it with the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as not mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Without the menu item yet, the progress is remembered and shown once the menu is created.
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Clearing progressActive keeps a menu rebuilt later from showing the progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist before the SAVE request,
     * so the save works on this list and file name.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent(
                "com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f.PlaylistManager.action.SAVE",
                null, this, Podcast_1603635964_92e8dd064f_PlaylistManager.class);
        saveIntent.putExtra(
                "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME
        );
        Podcast_1603635964_92e8dd064f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reacts to cache-service broadcasts: a status change redraws the rows, a deletion of an item
     * in this playlist shows a toast, a LOADED broadcast for one of this screen's cache files
     * starts a new sync and redraws, and an error with a message shows that message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapted = recyclerView.getAdapter();
                if (adapted != null) {
                    adapted.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(key);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String key = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(key);
                        if (index != -1) {
                            Toast.makeText(Podcast_1603635964_92e8dd064f.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (fileName != null) {
                    // Cache files loaded for other screens are ignored.
                    if (fileName.equals(AUDIO_CACHE_NAME) || fileName.equals(CACHE_NAME)) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            //noinspection unchecked
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapted = recyclerView.getAdapter();
                        if (adapted != null) {
                            adapted.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast_1603635964_92e8dd064f.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to audio-service broadcasts only while the service holds this playlist. A state
     * change redraws the rows, a position change moves the seek bar and time label, and an error
     * message goes into the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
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
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seek = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);

                    // The maximum is reset from the service's duration on every update, so the
                    // bar's scale follows the current track.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seek);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String timerString = TimeFormatter.formatMillis(seek);
                        currentTimeView.setText(timerString);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache service's item states in line with the stored files and the current playback.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            super();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changedAnything = false;
            AudioCacheService cacheService = Podcast_1603635964_92e8dd064f.this.cacheService;
            if ((playlist != null) && (cacheService != null)) {
                boolean keepFile = StorageUtils.isAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (isOurPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, items are compared with
                        // AudioItem.empty() instead of the service's item.
                        currentItem = AudioItem.empty();
                    }

                    int itemsCount = playlist.size();
                    for (int index = 0; (index < itemsCount) && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (cacheService.isInCache(fromUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                            if (cacheItem.downloaded) {
                                // A downloaded item counts as saved only if storage is available
                                // and its file exists; otherwise the downloaded flag is cleared.
                                boolean saved = keepFile && isSavedPath(cacheService, cacheItem.fileName);
                                if (!saved) {
                                    cacheService.setFlag(fromUri, false);
                                    changedAnything = true;
                                }
                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean saved = keepFile && isSavedPath(cacheService, cacheItem.fileName);
                                    if (saved) {
                                        cacheService.setFlag(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changedAnything = true;
                                }
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued items are downloaded here only when downloads are allowed,
                            // and never for live streams or local items.
                            if (autoDownload && (status == CacheItem.CacheStatus.QUEUED)) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                // Example: an item left as STREAMING from an earlier session,
                                // while the service plays another track, is set to STOPPED.
                                if (isOurPlaylist && isCurrentTrack) {
                                    // OK -- The song is playing...
                                } else {
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    changedAnything = true;
                                }
                            }
                        }
                        // Example: the service streams the current track, so its status becomes
                        // STREAMING; when paused it becomes PAUSED, and when stopped the status is
                        // left as it is.
                        if (isOurPlaylist && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                }
                                changedAnything = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                changedAnything = true;
                            }
                        }
                    }
                } else {
                    int itemsCount = playlist.size();
                    for (int index = 0; (index < itemsCount) && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        if (cacheService.isInCache(fromUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                            if (cacheItem.downloaded) {
                                boolean saved = keepFile && isSavedPath(cacheService, cacheItem.fileName);
                                if (!saved) {
                                    cacheService.setFlag(fromUri, false);
                                    changedAnything = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean saved = keepFile && isSavedPath(cacheService, cacheItem.fileName);
                                if (saved) {
                                    cacheService.setFlag(fromUri, true);
                                } else {
                                    cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                }
                                changedAnything = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changedAnything;
        }

        @Override
        protected void onPostExecute(Object returned) {
            // Redraws only when the sync changed something and was not cancelled while the list
            // view still exists.
            boolean changedAnything = (Boolean)returned;
            if (isCancelled() || !changedAnything || (recyclerView == null)) {
                return;
            }

            RecyclerView.Adapter adapted = recyclerView.getAdapter();
            if (adapted != null) {
                adapted.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlists sent by the manager. A loaded or expanded playlist replaces the
         * activity's list with repeat forced to OFF and the current shuffle mode kept, is
         * reconciled with the service and shown; only a load also saves the file, and only an
         * expand hides the refresh progress. A failed load starts an expand, and an
         * ERROR_EXPANDING error hides the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean ourPlaylist = true;
                // Computed before the playlist is swapped: false with no service or when the
                // service holds another non-null list, while a service with no playlist counts as
                // ours.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(Podcast_1603635964_92e8dd064f.this.playlist))) {
                    ourPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap so the shuffle mode in use carries over to the new list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Podcast_1603635964_92e8dd064f_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Podcast_1603635964_92e8dd064f.this.playlist = playlist;
                    Podcast_1603635964_92e8dd064f.this.playlist.repeatMode = repeatMode;
                    Podcast_1603635964_92e8dd064f.this.playlist.shuffleMode = shuffleMode;
                    setPlaylistForService(Podcast_1603635964_92e8dd064f.this.playlist);
                    refreshList();
                    savePlaylistFile();

                    // The service gets the new list again here even after setPlaylistForService,
                    // with the player type set to 2.
                    if (ourPlaylist) {
                        audioService.setPlaylist(Podcast_1603635964_92e8dd064f.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean ourPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(Podcast_1603635964_92e8dd064f.this.playlist))) {
                    ourPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Podcast_1603635964_92e8dd064f_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Podcast_1603635964_92e8dd064f.this.playlist = playlist;
                    Podcast_1603635964_92e8dd064f.this.playlist.repeatMode = repeatMode;
                    Podcast_1603635964_92e8dd064f.this.playlist.shuffleMode = shuffleMode;
                    setPlaylistForService(Podcast_1603635964_92e8dd064f.this.playlist);
                    refreshList();

                    if (ourPlaylist) {
                        audioService.setPlaylist(Podcast_1603635964_92e8dd064f.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name it
                    // does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status) {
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
}
