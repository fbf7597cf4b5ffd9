/*
 * Shows a podcast episode list and drives its playback, downloads and sound setting through
 * background services. onCreate either builds the playlist from resource arrays right away or asks
 * the PlaylistManager service to load or expand a saved JSON list. That result comes back as a
 * local broadcast to PlaylistManagerReceiver and ends in refreshList. onStart binds AudioService
 * and AudioCacheService and registers four local broadcast receivers, and onStop saves, cancels
 * CacheSyncTask, unbinds and unregisters them, so the cache service and the receivers are set only
 * between those two calls. The playlist field is shared with the audio service: when the service
 * already holds the same list, the activity adopts the service's object, and transport buttons and
 * context-menu actions are sent to the service as intents. Track details are fetched by background
 * tasks started from onPrepareDialog and shown in a dialog filled from the track fields, which
 * survive recreation through the saved state bundle.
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
 * Serves as its own click listener for the transport and mode buttons and as the adapter's
 * episode-click and context-menu listener, so PlaylistAdapter calls back into onEpisodeClick and
 * onCreateItemContextMenu.
 */
public class Podcast_1602979743_c47cd7f38d  extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener,
		PlaylistAdapter.ContextMenuListener
{
    /**
     * Sets -1 as the "not set" value for the theme color, the pending permission pair, the display
     * rotation and the auto-play index. It also builds the service connections and runnables,
     * which capture this activity and read its fields only when they run.
     */
    public Podcast_1602979743_c47cd7f38d() {
        themeColor = -1;
        permissionGroup = -1;
        permissionItemId = -1;
        // Default only; onStart replaces it with the value from PodcastPreferences.getPlayerType.
        playerType = PlayerType.STREAM;
        toast = null;
        lastPosition = -536870913;
        lastDuration = -536870913;
        serviceBound = false;
        serviceBinding = false;
        canSetRingtone = false;
        canSetNotification = false;
        canSetAlarm = false;
        // Gates both the share entry in each row's context menu and the share handling in
        // onContextItemSelected.
        shareEnabled = true;
        showShareAction = true;
        infoBlinkOn = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayIndex = -1;
        // Runs on the main thread when the bind from onStart or playTrack connects, and reconciles
        // the activity's playlist with whatever the service already holds before any auto-play is
        // tried.
        audioConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder returned by AudioService is a ServiceBinder whose serviceRef yields
                // the service instance.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // While the playlist is still loading nothing is reconciled here;
                // PlaylistManagerReceiver later calls refreshList, which performs the pending
                // auto-play instead.
                if ((playlist != null) && (audioService != null)) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // Three cases. If the service holds this same list, its object replaces the
                    // local one, carrying the live index and state. If it holds no list or an
                    // empty one, it gets ours. If it holds a different non-empty list, that list
                    // is left as it is.
                    if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                        if (playlist.isSamePlaylist(audioPlaylist)) {
                            // Adopting the service's object means index and state changes made by
                            // the service show in the rows without copying.
                            playlist = audioPlaylist;
                            // Player type 2 is written on every hand-over in this class, matching
                            // the PLAYER_TYPE extra put in the play intents.
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }
                    // Cache statuses are resynced now that the service is known, because
                    // CacheSyncTask marks the playing row from the service's state.
                    cacheTask = new Podcast_1602979743_c47cd7f38d.CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    // Computed after the possible setPlaylist above. Example: the service had an
                    // empty list, so ours was handed over and sameList is true, and playback
                    // starts only if the service is stopped.
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // An explicit AutoPlayTrack index from the launching intent wins over the
                    // fresh-launch play of track 0. A service that is playing, or paused on this
                    // same list, is not interrupted. Both flags are cleared either way, so
                    // auto-play is tried at most once.
                    if (autoPlayIndex >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                            playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                            playTrack(0);
                        autoPlayOnStart = false;
                    }
                }
                // Rebuilding the menu lets onPrepareOptionsMenu show or hide the
                // go-to-current-track item now that the service's list is known.
                supportInvalidateOptionsMenu();
            }

            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            public final void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };
        // Connects to AudioCacheService, which onStart both starts and binds.
        cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                // Selects the shared cache record file and preloads this screen's own one. A
                // LOADED broadcast for either name later triggers another sync in
                // AudioCacheServiceReceiver.
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1602979743_c47cd7f38d_cache.dat");
                // Marks the audio service active again when it is playing this list, as the audio
                // connection does.
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
                    audioService.setActive(true);
                // The adapter gets the live cache service so rows can show each track's cache
                // status and saved progress.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache(audioCacheService);
                }
                cacheTask = new Podcast_1602979743_c47cd7f38d.CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
            }

            // The snapshot is cleared and handed to the adapter as null, so rows stop reading from
            // a service that has gone.
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                cacheList = null;
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache(cacheList);
                }
            }
        };
        // Alternates timeCurrent between VISIBLE and INVISIBLE on each tick. It does
        // nothing until the view has been looked up.
        blinker = new Blinker(new Runnable() {
            public final void run() {
                if (timeCurrent != null) {
                    if (infoBlinkOn) {
                        timeCurrent.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrent.setVisibility(View.INVISIBLE);
                    }
                    infoBlinkOn = !infoBlinkOn;
                }
            }
        });
        // Moves the seek bar and the elapsed-time label to the service's position and reposts
        // itself every 1000 ms while the service reports playing. The loop ends when playback
        // stops or when the service or seek bar is null, and it has to be posted again to resume.
        progressUpdater = new Runnable() {
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getCurrentPosition();
                        // A position of -1 means the service has none. The bar still receives -1,
                        // but the label shows 0:00 instead of a formatted time.
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            if (timeCurrent == null) {
                                timeCurrent = (TextView)findViewById(R.id.time_current);
                            }
                            if (timeCurrent != null) {
                                // TimeFormatter turns the millisecond position into the label
                                // text.
                                String s = TimeFormatter.formatMillis(currentPosition);
                                timeCurrent.setText(s);
                            }
                        } else {
                            seekBar.setProgress(currentPosition);
                            if (timeCurrent == null) {
                                timeCurrent = (TextView)findViewById(R.id.time_current);
                            }
                            if (timeCurrent != null) {
                                String s = "0:00";
                                timeCurrent.setText(s);
                            }
                        }
                        // The repost happens only while playing, so a pause or stop ends the
                        // once-a-second updates.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                }
            }
        };
    }

    /**
     * Static switch read by onCreateItemContextMenu; when false, the download and
     * download-and-play entries are never offered.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * One checker shared by all instances of this screen and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker s_activityParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle. It is saved as StatusText so it can be shown again after
     * recreation.
     */
    private String statusText;
    /**
     * Set by audioConnection and set to null in onDestroy, not in onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBinding is set when bindService is called and cacheBound when the connection arrives.
     * onStart binds only when both are false, so a pending bind is not doubled.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Non-null only while the cache service is bound; onStop sets it to null after unbinding.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * In-process broadcast hub. The four receivers register with it in onStart and leave it in
     * onStop, so these broadcasts stay inside the app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recently started CacheSyncTask, which onStop cancels.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2. It is created in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Stays -1 until onCreate fills it from AppUtils.getCategoryId; it is also passed to
     * AppUtils.getAppName for fallback share text.
     */
    int themeColor;
    /**
     * Scroll offset of the track info dialog. It is read from the view in onSaveInstanceState,
     * restored in onCreate, reapplied by onPrepareDialog, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, and each is saved separately so
     * the dialog can be rebuilt after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched. Non-null means a lookup is in progress, and it is
     * saved as GettingTrackInfo so onCreate can tell.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Uri that isNewHtml compares against to decide whether a live stream is queried; saved and
     * restored under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expanding through PlaylistManager. It decides between
     * load and build in onCreate, saving in onStop and the ad hook in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is used up by the
     * first refreshList or audio connection that has both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu is built or when the list is not expandable.
     */
    private MenuItem refreshItem;
    /**
     * Request to animate the refresh item once it exists. startRefreshAnimation sets it when the
     * item is missing, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; it is set to true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 should be shown; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * The current list. It may be the same object the audio service holds, in which case changes
     * made by either side are seen by both.
     */
    private Playlist playlist;
    /**
     * Assigned only in cacheConnection's disconnect handler, where it becomes null and is handed
     * to the adapter.
     */
    private CacheSnapshot cacheList;
    /**
     * Looked up lazily by position broadcasts and set to null in onStop.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitleView;
    /**
     * Last non-negative-one toolbar swatch color reported to onToolbarSwatchReady.
     */
    private int swatchColor;

    /**
     * Pending sound key while a permission step is outstanding: 1 ringtone, 2 notification, 3
     * alarm, or -1 for none.
     */
    private int permissionGroup;
    /**
     * Track index paired with permissionGroup, -1 for none. The two are always reset together.
     */
    private int permissionItemId;

    private PlayerType playerType;
    /**
     * A single toast reused by the mode setters, so a new message replaces the one already
     * showing.
     */
    private Toast toast;
    private int lastPosition;
    private int lastDuration;
    /**
     * serviceBinding marks a requested bind and serviceBound a completed one. onStart binds only
     * when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Each flag gates one context-menu group (1, 2 or 3). When a flag is false, the selection is
     * consumed without any action.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean shareEnabled;
    /**
     * Keeps the share item in the action bar when true and removes it from the menu when false.
     */
    private boolean showShareAction;
    private boolean infoBlinkOn;
    /**
     * Main-thread handler created in the constructor. Lookup callbacks post their dialog and view
     * work through it.
     */
    private final Handler handler;
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track requested by the AutoPlayTrack extra, or -1 for none. It is cleared after the first
     * attempt, whether or not playback started.
     */
    private int autoPlayIndex;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private Blinker blinker;
    private Runnable progressUpdater;

    /**
     * Wraps buildPlayIntent in a service PendingIntent under the caller's request code with no
     * flags. The download-and-play action gives it to the cache service as the autoplay intent.
     */
    static PendingIntent buildServicePendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, trackIndex, title),
                0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when there is a list, the PlaylistManager action prefix and a non-empty title.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1602979743_c47cd7f38d_PlaylistManager.getActionPrefix());
        if ((title != null) && (!title.isEmpty()))
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", title);
        // A nested PendingIntent lets the service reload the saved playlist JSON. A fresh
        // RequestCodes.next() code keeps each call's nested intent separate rather than matching
        // an earlier one with the same action.
        Intent loadIntent = Podcast_1602979743_c47cd7f38d_PlaylistManager.createLoadIntent(context, "Podcast_1602979743_c47cd7f38d_playlist.json");
        int requestCode = RequestCodes.next();
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds "title (artist, album, date) uri" from the parts present and wraps it in the
     * listening_to string. Example: title Intro, artist Host, no album and a date give "Intro
     * (Host, " + formatted date + ") " + uri; with only a date, no comma precedes it. Without a
     * title the uri alone is used, or an empty string when the uri is empty too.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String author = item.artist;
            String album = item.album;
            String date = item.date;
            boolean hasAuthor = (author != null) && (author.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasDate = (date != null) && (date.length() > 0);
            String line1 = item.title;
            if ((hasAuthor) || (hasAlbum) || (hasDate)) {
                line1 = line1 + " (";
                if (hasAuthor) {
                    line1 = line1 + author;
                    if (hasAlbum) {
                        line1 = line1 + ", " + album;
                    }
                    if (hasDate) {
                        // DateParser turns the raw date text into a Date, which is then formatted
                        // as an abbreviated date for the device's locale.
                        Date dateObj = DateParser.parse(date);
                        line1 = line1 + ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    line1 = line1 + album;
                    if (hasDate) {
                        Date dateObj = DateParser.parse(date);
                        line1 = line1 + ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasDate) {
                    Date dateObj = DateParser.parse(date);
                    line1 = line1 + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                line1 = line1 + ")";
            }
            if (line1.length() > 0) {
                line1 = line1 + " ";
            }
            line1 = line1 + item.uri;
            result = line1;
        } else if (item != null) {
            String suffix = item.uri;
            if ((suffix != null) && (suffix.length() > 0)) {
                result = item.uri;
            }
        }

        // The listening_to format is applied even when the result is empty.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Storage step of setting a sound, reached once write-settings is confirmed. It stores the
     * pending pair and sets the sound at once if storage writes are granted; otherwise it asks for
     * them. When a rationale is due a dialog comes first: OK requests the permission, and Cancel
     * or dismissal drops the pair. The request code is the sound key, so
     * onRequestPermissionsResult can finish the job.
     */
    private void requestAndSetSound(int soundKey, int trackIndex) {
        permissionGroup = soundKey;
        permissionItemId = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default:
                                permissionGroup = -1;
                                permissionItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionGroup was set to soundKey above, so the request code
                                // here equals the sound key.
                                ActivityCompat.requestPermissions(Podcast_1602979743_c47cd7f38d.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        permissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionGroup = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionGroup = -1;
                        permissionItemId = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundKey);
            }
        } else {
            // Sound keys map to the types getSoundTypeName accepts: 1→1, 2→2 and 3→4. Any other
            // key sets nothing, but the pair is still cleared.
            switch (soundKey) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
            }
            permissionGroup = -1;
            permissionItemId = -1;
        }
    }

    /**
     * Completes a lookup. The task and pending item are cleared at once, then the progress dialog
     * is swapped for the info dialog on the main thread. Callbacks may arrive from background
     * tasks, so all dialog and view work is posted to handler.
     */
    void showTrackInfo(AudioItem item, StreamMetadata result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    String info = "";
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by identity, so only that shared instance
                    // or null counts as no metadata.
                    if ((result == null) || (result == StreamMetadata.empty())) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song title.
                        trackTitle = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;
                        // A status of 0 reads as offline; any other value reads as online.
                        info = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        info = info
                                + nl
                                + getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.currentListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, result.bitrate);
                        trackShoutcast = info;
                    }
                    // This path always blanks artist, album and year, and takes the description
                    // from the item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog writes dialog 2's contents from the fields set above, so
                    // they must be set before showDialog.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, stores its enum name under
     * REPEAT_MODE with a synchronous commit, and shows a toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // The mode is stored by its enum constant name.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once with empty text and then reused, so quick repeated taps
            // replace the message instead of queueing several.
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
     * Applies the play order to the service and the local list, as setRepeatMode does with the
     * repeat mode. A null or empty message skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        // Unlike setRepeatMode, the play order is not written to preferences.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if ((message != null) && (message.length() > 0)) {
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
     * Shows an OK/Cancel dialog. One click listener serves both buttons and switches on which; the
     * cancel listener covers back presses and outside taps, which no button reports.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. Examples: null gives false, and a uri
     * equal to lastBadHtml gives false. onPrepareDialog treats false as "show empty stream
     * metadata without a query".
     */
    boolean isNewHtml(String html) {
        boolean result;
        if ((html != null) && (!html.equals(lastBadHtml)))
            result = true;
        else
            result = false;

        return result;
    }

    /**
     * First step when the app may not write system settings. It stores the pending pair and asks
     * the user. OK opens the system write-settings screen for this package with request code 50,
     * which onActivityResult handles; Cancel or dismissal drops the pair.
     */
    private void requestWriteSettings(int group, int id) {
        permissionGroup = group;
        permissionItemId = id;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default:
                        permissionGroup = -1;
                        permissionItemId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionGroup = -1;
                        permissionItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                permissionGroup = -1;
                permissionItemId = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * The text is kept in statusText even when the view is missing, so onSaveInstanceState still
     * has it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Starts a track through the service: it moves the local cursor, takes the item from the
     * adapter, hands the list to the service and sends the service's play action with the index.
     * Nothing is sent when the adapter has no item at that index or no service is connected.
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
            // The service gets the list first so that the index in the intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            // Resumes from the position saved in the cache service. A negative value means none is
            // saved, so no SEEK_TO is sent.
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", position);
                }
            }
            // Started as well as bound, so playback does not depend on the binding that onStop
            // drops.
            startService(intent);
            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // Binds when not yet bound so audioConnection runs; serviceBinding marks the bind as
            // requested.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks the preconditions in order: external storage mounted, a playlist, a valid index, not
     * a live stream, and telephony when the type is 1. A long toast reports the first one that
     * fails. When all pass, SetRingtoneService does the work with the item, the list's folder and
     * the type, and its outcome returns as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeName),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if ((!hasTelephony()) && (ringtoneType == 1)) {
                    // Type 1 is the ringtone type in getSoundTypeName; a device without telephony
                    // gets a message instead.
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps types 1, 2 and 4 to their display names and throws IllegalArgumentException for any
     * other value, so callers must pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw (new IllegalArgumentException("Invalid type: " + soundType));
        }
        return getString(resId);
    }

    /**
     * Returns "podcast_event": the lowercased type name, an underscore and "event".
     */
    private static String analyticsEventName() {
        return ("Podcast".toLowerCase() + '_' + "event");
    }

    /**
     * Asks PlaylistManager to build the list from the resource arrays and save it under the
     * playlist JSON name. The outcome comes back as PLAYLIST_EXPANDED or as an ERROR broadcast,
     * and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1602979743_c47cd7f38d_PlaylistManager.class);
        // A fresh list with this screen's folder, manual source, the current play order and repeat
        // OFF goes into the manager's static slot before the service starts.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast_1602979743_c47cd7f38d/podcast_playlist_1";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityName = "com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d_Episode";
        Playlist playlist = builder.build();
        Podcast_1602979743_c47cd7f38d_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1602979743_c47cd7f38d_track_files);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1602979743_c47cd7f38d_track_titles);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1602979743_c47cd7f38d_track_descriptions);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1602979743_c47cd7f38d_track_types);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1602979743_c47cd7f38d_playlist.json");
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the recycler view: it creates the adapter once, with this
     * activity as its click and context-menu listener, or updates the existing one. It then
     * restores the saved scroll and performs any pending auto-play. Without both a playlist and a
     * service, the auto-play flags stay set for audioConnection.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1602979743_c47cd7f38d);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }
        // Scroll is restored after every adapter change, including loads and expansions, to the
        // row saved by savePlaybackState.
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            // Same rule as in audioConnection: an explicit index beats the fresh-launch play of
            // track 0, and a service that is playing, or paused on this list, is left alone.
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Gives the current play order: the local list's, else the service's, else SEQUENTIAL. New and
     * reloaded playlists take it, and the shuffle indicator toggles it.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = null;
        if (playOrder == null) {
            if (playlist != null)
                playOrder = playlist.shuffleMode;
            else if (audioService != null)
                playOrder = audioService.getShuffleMode();
            else
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * Scrolls to the row saved as listIndex in this activity's private preferences, or to 0 when
     * none is saved.
     */
    private void restoreScrollPosition() {
        int startAt = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            startAt = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(startAt);
        }
    }

    /**
     * Saves the first fully visible row, plus the list's state name and current index when there
     * is a list. A position of -1 (no row fully visible) is stored as 0. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * True when the service holds this same list, whatever its playback state. Previous, next and
     * AudioServiceReceiver use it to decide whether the service or the local list is in charge.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
            playing = true;
        return playing;
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the answer is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Only a phone type of NONE counts as no telephony; a missing TelephonyManager is treated as
     * present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view. When the item does not exist yet, the request is
     * kept in refreshAnimating so onCreateOptionsMenu can start it once the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        refreshAnimating = (refreshItem == null);
    }

    /**
     * Collapses the refresh item if there is one and always drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Saves the current list to the playlist JSON through PlaylistManager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1602979743_c47cd7f38d_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602979743_c47cd7f38d_playlist.json");
        // The list is passed through the manager's static slot, so it must be set before the
        // service is started.
        Podcast_1602979743_c47cd7f38d_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a reloaded playlist to the audio service, keeping the service's current track
    // when the service is playing the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // If the service holds the activity's current list object, the new list replaces
                // it directly. Otherwise the service's list must be the same playlist as the new
                // one, or the service is left untouched.
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is kept while its item there still matches the playing
                    // item. Otherwise the playing item is searched in the new list, first as an
                    // item and then by uri, and the result is -1 when neither finds it.
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the reloaded list
                    // leaves the new list's own index in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state so the rows show the right play
                // or pause state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Analytics title for this screen; the type below is the fixed string "Podcast".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1602979743_c47cd7f38d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return s_activityParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handles the return from the write-settings screen (request code 50). If the right is still
     * missing, the pending pair is dropped; otherwise the storage step continues with the stored
     * pair. Every code is then passed to the base class.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            boolean writeSettings = canWriteSettings();
            if (!writeSettings) {
                permissionGroup = -1;
                permissionItemId = -1;
            } else if ((permissionGroup != -1) && (permissionItemId != -1)) {
                requestAndSetSound(permissionGroup, permissionItemId);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play, pause and stop go to the service as action intents and do
     * nothing when no service is connected. Previous and next go to the service only when it holds
     * this list; otherwise they move the local cursor.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the current list to the service first, so it plays this list from
                    // its current index, or from 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",
                                playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop carry no extras; the service acts on whatever it is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moves the local cursor without starting playback, and the redraw shows the
                    // new current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
                Playlist.ShuffleMode playOrder = getPlayOrder();
                String message = null;
                if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    playOrder = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(playOrder, message);
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there is no
                // list.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Opens the episode screen for the clicked row. The list travels through PlaylistManager's
     * static slot and only the index goes in the intent. Negative indexes are ignored, and the
     * launch is run through AdManager.runAfterAd.
     */
    @Override
    public void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1602979743_c47cd7f38d_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1602979743_c47cd7f38d_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAfterAd(this, new IntentRunnable(this, intent));
    }

    /**
     * Builds a row's menu from its cache and playback state. Each entry's group is its action and
     * its id is the row index. Menu.FIRST is 1, so the groups here run from 11 to 19, plus 4 for
     * share, all matched in onContextItemSelected. An invalid index gets no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean sameList = false;
                boolean isCurrent = false;
                // Remote tracks without a cached file get download, stream and transport entries
                // driven by the cache status. Local or cached tracks use the playlist's playback
                // state instead.
                if ((track != null) && (track.isRemote()) && (!track.isLocalFile())
                        && (!audioCacheService.hasCachedFile(track.uri))) {
                    if (downloadOptionsEnabled) {
                        String url = track.uri;
                        CacheItem.CacheStatus status;
                        // Download is offered only when the uri is not already queued,
                        // downloading, downloaded or playing; download-and-play is also hidden
                        // while streaming.
                        boolean canCache = (audioCacheService != null)
                                && ((status = audioCacheService.getStatus(url)) != CacheItem.CacheStatus.QUEUED)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING);
                        if (canCache) {
                            boolean isStreaming = false;
                            if (audioCacheService.getStatus(track.uri)
                                    == CacheItem.CacheStatus.STREAMING)
                                isStreaming = true;
                            if (!isStreaming)
                                menu.add(Menu.FIRST + 10,
                                        index,
                                        Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            menu.add(Menu.FIRST + 11,
                                    index,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    String url = track.uri;
                    boolean isDownloading = false;
                    if (audioCacheService != null)
                        isDownloading = audioCacheService.getStatus(url)
                                == CacheItem.CacheStatus.DOWNLOADING;
                    // Cancel appears only while a download is in progress.
                    if (isDownloading)
                        menu.add(Menu.FIRST + 12,
                                index,
                                Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    url = track.uri;
                    CacheItem.CacheStatus status;
                    // Stream is offered unless the uri is already streaming, downloading,
                    // downloaded or playing. Its group 14 starts playback just like the play
                    // entry.
                    boolean canStream = (audioCacheService != null)
                            && ((status = audioCacheService.getStatus(url)) != CacheItem.CacheStatus.STREAMING)
                            && (status != CacheItem.CacheStatus.DOWNLOADING)
                            && (status != CacheItem.CacheStatus.DOWNLOADED)
                            && (status != CacheItem.CacheStatus.PLAYING);
                    if (canStream)
                        menu.add(Menu.FIRST + 13,
                                index,
                                Menu.NONE,
                                R.string.audio_context_menu_stream);
                    sameList = (audioService != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()));
                    isCurrent = (sameList) && (playlist.isCurrentIndex(index));
                    if ((isCurrent) && (audioService.isPlaying()))
                        menu.add(Menu.FIRST + 15,
                                index,
                                Menu.NONE,
                                R.string.audio_context_menu_pause);
                    // Stop applies to the current row while it plays or is paused, and rewind is
                    // added once the position is past 0. Other rows get rewind only when their
                    // saved cache progress is above 0.
                    if ((isCurrent)
                            && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                        menu.add(Menu.FIRST + 16,
                                index,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if ((audioService != null)
                                && (audioService.getCurrentPosition() > 0))
                            menu.add(Menu.FIRST + 17,
                                    index,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(track.uri) > 0)
                        menu.add(Menu.FIRST + 17,
                                index,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                } else {
                    sameList = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                    isCurrent = (sameList) && (playlist.isCurrentIndex(index));
                    AudioService.PlaybackState state = playlist.state;
                    // Play shows unless this is the current row and the list's state is Playing.
                    // Pause shows for Playing or Preparing, and stop for any state other than
                    // Stopped.
                    if (!isCurrent
                            || (state != AudioService.PlaybackState.Playing))
                        menu.add(Menu.FIRST + 14, index, Menu.NONE,
                                R.string.audio_context_menu_play);
                    if (isCurrent) {
                        if ((state == AudioService.PlaybackState.Playing)
                                || (state == AudioService.PlaybackState.Preparing))
                            menu.add(Menu.FIRST + 15, index, Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(Menu.FIRST + 16, index, Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0))
                            menu.add(Menu.FIRST + 17, index, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(track.uri) > 0)
                        menu.add(Menu.FIRST + 17, index, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    // Delete is offered only when a cached file exists for the track.
                    if ((track != null) && (audioCacheService.hasCachedFile(track.uri))) {
                        menu.add(Menu.FIRST + 18,
                                index,
                                Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row while sharing is on, even without a cache
            // service.
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the entry's group and reads the row index back from its id. Every handled
     * group returns true, even when a precondition made it do nothing. An id of -1 or an unknown
     * group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int viewId = item.getGroupId();
            switch (viewId) {
                // Group 6 starts a track info lookup. The item is stored as pending and the
                // progress dialog shown, and onPrepareDialog then starts the actual task.
                case 6:
                    if (playlist != null) {
                        AudioItem itemToInfo = playlist.getItem(trackIndex);
                        if (itemToInfo != null) {
                            pendingItem = itemToInfo;
                            showDialog(3);
                        }
                    }
                    return true;
                // Groups 1 to 3 set a ringtone, notification or alarm sound. Without
                // write-settings rights the user is sent to the system screen first, and the flow
                // resumes in onActivityResult.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestAndSetSound(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    return true;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestAndSetSound(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    return true;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestAndSetSound(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    return true;
                // Share text comes from describeTrack, falling back to the app name when it is
                // empty.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String shareTxt = describeTrack(shareItem);
                                if (shareTxt.length() == 0) {
                                    shareTxt = getString(
                                            R.string.listening_to,
                                            AppUtils.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTxt);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                // Download and play, for remote non-live items only. The wrapped play intent is
                // given to the cache service as the autoplay action; when the cache service is not
                // bound, the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                case 11:
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(trackIndex);
                        if ((itemToDownload != null)
                                && (itemToDownload.isRemote())
                                && (!itemToDownload.type.isLiveStream())) {
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent =
                                    buildServicePendingIntent(this,
                                            playlist,
                                            trackIndex,
                                            itemToDownload.title,
                                            requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(itemToDownload.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                } else {
                                    Intent downloadIntent =
                                            new Intent(
                                                    "com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.ixlerel.dev33120.app971323.extra.FROM_URI",
                                            itemToDownload.uri);
                                    downloadIntent.putExtra(
                                            "com.ixlerel.dev33120.app971323.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                // Download only: the same checks, without an autoplay intent.
                case 12:
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(trackIndex);
                        if ((itemToDownload != null)
                                && (itemToDownload.isRemote())
                                && (!itemToDownload.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(itemToDownload.uri,
                                        false);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.ixlerel.dev33120.app971323.extra.FROM_URI",
                                        itemToDownload.uri);
                                intent.putExtra(
                                        "com.ixlerel.dev33120.app971323.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem itemToDownload = playlist.getItem(trackIndex);
                        if (itemToDownload != null) {
                            audioCacheService.cancelDownload(itemToDownload.uri);
                        }
                    }
                    return true;
                // Stream (14) and play (15) both start the row through playTrack.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Group 16 is the pause entry. It acts only on the service's current row of this
                // list.
                case 16:
                    if ((audioService != null)
                            && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent =
                                new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // Group 17 is the stop entry, under the same current-row check.
                case 17:
                    if ((audioService != null)
                            && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent =
                                new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // Group 18 rewinds. On the current row the player also seeks to 0. On any row with
                // a cache service the saved progress is reset to 0, so playTrack later sends
                // SEEK_TO 0, and the rows are redrawn.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = (sameList)
                                && (playlist.isCurrentIndex(trackIndex));
                        boolean refreshList = false;
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            refreshList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Group 19 deletes the cached file, through the bound service or a DELETE intent.
                // The DELETED broadcast then shows a toast.
                case 19:
                    if (playlist != null) {
                        AudioItem itemToDelete = playlist.getItem(trackIndex);
                        if (itemToDelete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(itemToDelete.uri);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.ixlerel.dev33120.app971323.extra.FROM_URI",
                                        itemToDelete.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores the dialog and menu state, and reads auto-play requests from the
     * intent. It then gets the playlist in one of three ways: by starting a PlaylistManager load,
     * by building it from resources at once, or, when the manager is already busy, by waiting for
     * its broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1602979743_c47cd7f38d_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The -1 set in the constructor means no color has been chosen yet.
        if (themeColor == -1) {
            themeColor = AppUtils.getCategoryId(this);
        }
        boolean startCleanup = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A shown info dialog or a pending lookup sets startCleanup, which below makes the
            // load ask for a max age of 0.
            startCleanup = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startCleanup = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean notifAction = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            notifAction = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 happens only on a fresh start that did not come from a
        // notification, so recreation or a notification tap leaves current playback alone.
        autoPlayOnStart = ((savedInstanceState == null) && (!notifAction));

        // When the manager is already loading, no second load is started; the result reaches this
        // activity through its receiver.
        boolean isLoading = Podcast_1602979743_c47cd7f38d_PlaylistManager.isLoading(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1602979743_c47cd7f38d_track_types,
                    R.array.Podcast_1602979743_c47cd7f38d_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86,400,000 ms is 24 hours. With an info dialog shown or pending, 0 is passed
                // instead.
                long maxAgeMillisecs = (!showingTrackInfo) && (!startCleanup)
                        ? 86400000L
                        : 0L;
                Intent cacheIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Podcast_1602979743_c47cd7f38d_PlaylistManager.class);
                cacheIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                        "Podcast_1602979743_c47cd7f38d_playlist.json");
                cacheIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
                // The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
                // receiver expand the list from resources.
                startService(cacheIntent);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays and
                // shown at once; service auto-play then waits for audioConnection.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast_1602979743_c47cd7f38d/podcast_playlist_1";
                Playlist.PlaylistBuilder playlistBuilder =
                        builder.fromResources(this,
                                R.array.Podcast_1602979743_c47cd7f38d_track_files,
                                R.array.Podcast_1602979743_c47cd7f38d_track_titles,
                                R.array.Podcast_1602979743_c47cd7f38d_track_descriptions,
                                R.array.Podcast_1602979743_c47cd7f38d_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.shuffleMode = getPlayOrder();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.activityName = "com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d_Episode";
                playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are recomputed from
            // the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1602979743_c47cd7f38d_track_types,
                        R.array.Podcast_1602979743_c47cd7f38d_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast_1602979743_c47cd7f38d_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        // The default display's rotation is recorded into displayRotation when a display is
        // available.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates dialog 2 (track info) and dialog 3 (indeterminate progress during a lookup); any
     * other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the lookup, clears the pending item and
                    // removes the dialog, so it is created fresh next time.
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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
     * Inflates the options menu. The share item is kept as an always-shown action or removed, and
     * the refresh item is kept only when needRefresh; a refresh requested before the menu existed
     * is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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

    /**
     * Cancels any lookup and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items it does not consume go to the base class, and the result is
     * true when either side consumed the item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;
        int viewId = item.getItemId();
        switch (viewId) {
            case R.id.refresh:
                // The scroll position is saved before expanding so that refreshList can return to
                // it.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                // Go-to-current opens the episode screen only when the service plays this list and
                // the list has a current index. Otherwise a toast is shown, and the item counts as
                // consumed either way.
                if ((playlist != null) && (audioService != null)) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int track = playlist.getCurrentIndex();
                    if ((sameList) && (track != -1)) {
                        Intent nowPlayingIntent = new Intent(this, Podcast_1602979743_c47cd7f38d_Episode.class);
                        nowPlayingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        nowPlayingIntent.putExtra("TRACK_INDEX", track);
                        Podcast_1602979743_c47cd7f38d_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(nowPlayingIntent);
                        consumed = true;
                    }
                }
                if (!consumed) {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            case R.id.share:
                // With an active service, the text is "listening to" plus its now-playing text
                // (unless that is empty or equals the no_track string), followed by the current
                // item's uri. Otherwise describeTrack of the list's current item is used. The app
                // name is the fallback when both give nothing.
                String shareTxt = "";
                if ((audioService != null) && (audioService.isActive())) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null)
                            && (trackName.length() > 0)
                            && (!trackName.equals(getString(R.string.no_track)))) {
                        shareTxt = getString(R.string.listening_to, trackName);
                    }
                    AudioItem trackWithUrl = audioService.getCurrentItem();
                    if (trackWithUrl != null) {
                        if (shareTxt.length() > 0) {
                            shareTxt = shareTxt + " ";
                        }
                        shareTxt = shareTxt + trackWithUrl.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    AudioItem trackWithUrl = playlist.getCurrentItem();
                    shareTxt = describeTrack(trackWithUrl);
                }
                if (shareTxt.length() == 0) {
                    shareTxt = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareTxt);
                startActivity(sendIntent);
                consumed = true;
                break;
            // Shuffle and repeat items need a list and show no toast; without a list they fall
            // through to the base class.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                consumed = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.preferences:
                consumed = true;
                Intent pIntent = new Intent(this, PodcastPreferences.class);
                startActivity(pIntent);
                break;
        }
        boolean superResult = false;
        if (!consumed) {
            superResult = super.onOptionsItemSelected(item);
        }
        return consumed || superResult;
    }

    /**
     * Saves the scroll and playback state on every pause, so restoreScrollPosition has a current
     * row.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the track fields each time it is shown. Dialog 3 starts the lookup
     * for pendingItem, choosing a stream, asset or URL task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // For each section (artist, album, year, stream status, description), the heading,
                // divider and text are made visible when the value is non-empty and set to GONE
                // otherwise, so empty sections take no space.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String display = "";
                        // An empty title shows the track_has_no_title text.
                        if ((trackTitle != null) && (trackTitle.length() > 0)) {
                            display = trackTitle;
                        } else {
                            display = getString(R.string.track_has_no_title);
                        }
                        tv.setText(display);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so that it applies after the description
                                // has been laid out.
                                scroll.post(new Runnable() {
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried only when isNewHtml accepts the uri; otherwise the
                    // info dialog shows empty metadata at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            InfoCallback callback = new InfoCallback() {
                                public final void onMetadata(StreamMetadata result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            StreamMetadata metadata = StreamMetadata.empty();
                            showTrackInfo(item, metadata);
                        }
                    } else {
                        pendingItem = item;
                        InfoCallback callback = new InfoCallback() {
                            public final void onMetadata(StreamMetadata result) {
                                showTrackInfo(item, result);
                            }

                            // Full track info goes to this screen's TrackInfoCallback together
                            // with the item.
                            public final void onTrackInfo(TrackInfo result) {
                                new Podcast_1602979743_c47cd7f38d_TrackInfoCallback(Podcast_1602979743_c47cd7f38d.this, item).onTrackInfo(result);
                            }
                        };
                        // Bundled assets are opened as file descriptors under the playlist's
                        // folder, so folder F and uri a.mp3 give F/a.mp3. If the file cannot be
                        // opened, the info dialog is still shown, with empty metadata.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if ((path != null) && (!"".equals(path)))
                                    fileName = path + "/" + fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is looked up by its uri.
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            infoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing pending, the progress dialog is removed. The removal is posted
                    // because this runs while the dialog is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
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
     * Shows go-to-current only when the service plays this list and it has a current index. The
     * supportInvalidateOptionsMenu calls in the connection and receiver make this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean show = false;
        MenuItem gotoNowPlaying = menu.findItem(R.id.goto_current_track);
        if (gotoNowPlaying != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                if ((sameList) && (track != -1)) {
                    show = true;
                }
            }
            gotoNowPlaying.setVisible(show);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound keys from requestAndSetSound, mapped to types 1, 2
     * and 4 as there. An empty result array sets
     * nothing. The pending pair is cleared in every case, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionItemId, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionItemId, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionGroup = -1;
        permissionItemId = -1;
    }

    /**
     * The AdManager restart hook runs only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and status state that onCreate reads back. The pending item is
     * written only when present, and the dialog's scroll is read from the live view only while the
     * dialog is shown.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reconnects everything onStop released. It reads the player type, binds the audio service
     * without starting it, starts and binds the cache service, and registers the four local
     * receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The binding flag stops a second bind while a connection is still pending.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent setupIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            setupIntent.putExtra(
                    "com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE",
                    2);
            bindService(setupIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if ((!cacheBound) && (!cacheBinding)) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(cacheIntent);
            // BIND_IMPORTANT raises the cache service's priority for as long as this binding
            // lasts.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        } else if ((cacheBound) && (audioCacheService != null)) {
            // Already bound: the cache files are selected again, as cacheConnection does on
            // connect.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1602979743_c47cd7f38d_cache.dat");
        }
        // Each receiver is registered only while its field is null, and onStop sets it back to
        // null, so each registers once per start.
        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter
                    .addAction("com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter
                    .addAction("com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter
                    .addAction("com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter
                    .addAction("com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Releases what onStart acquired, in this order: save an expandable list unless a save is
     * running, cancel the sync task, unbind audio, detach the cache from the adapter, request a
     * cache save, unbind the cache, then unregister the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast_1602979743_c47cd7f38d_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }
        // Called before unbinding so that audioCacheService is still set.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are looked up again when next used; position broadcasts look up the seek bar.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A value of -1 means no swatch, and the previous color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reacts to cache service broadcasts. Status changes redraw the rows, and a LOADED for one of
     * this screen's two cache files resyncs and redraws. DELETED shows a toast when the uri
     * belongs to this list, ERROR shows a toast with a non-empty message, and CANCELLED is
     * ignored.
     */
    public class AudioCacheServiceReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                if (!"com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                        String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0) {
                            if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                                Toast.makeText(Podcast_1602979743_c47cd7f38d.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                        String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                        if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1602979743_c47cd7f38d_cache.dat"))) {
                            cacheTask = new CacheSyncTask();
                            if (cacheTask != null) {
                                cacheTask.execute();
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (!"com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                        if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                            if (errorMessage != null && errorMessage.length() > 0) {
                                Toast.makeText(Podcast_1602979743_c47cd7f38d.this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (playlist != null) {
                            playlist.indexOfUri(fromUri);
                        }
                    }
                }
            } else {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this list. State changes redraw the
     * rows, position updates move the seek bar and time label, and errors replace the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                intent.getIntExtra(
                        "com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE",
                        0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar, so it is looked up here when missing.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.ixlerel.dev33120.app971323.extra.SEEK_POSITION",
                            0);
                    // The maximum is reset from the service's duration on every update, so a track
                    // change is picked up without a separate event.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    if (timeCurrent == null) {
                        timeCurrent = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrent != null) {
                        String s = TimeFormatter.formatMillis(seekPosition);
                        timeCurrent.setText(s);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the player's state in the
     * background. It returns whether anything changed so onPostExecute can redraw the rows. Each
     * loop checks isCancelled, so a cancel from onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // A local copy keeps the cache service reference stable while onStop clears the field.
            final AudioCacheService audioCacheService = Podcast_1602979743_c47cd7f38d.this.audioCacheService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // When storage is unavailable every file counts as missing, so downloaded flags
                // get cleared.
                boolean cleanup = StorageUtils.isAvailable();
                boolean cancelQueued = StorageUtils.isDownloadAllowed();
                // With no audio service, only the file checks run.
                if (audioService == null) {
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.isInCache(url)) {
                                CacheItem cache = audioCacheService.getCacheItem(url);
                                boolean fileExists = cleanup && (audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cache.fileName))).exists());
                                // A flagged download whose file is gone is unflagged. An unflagged
                                // record with DOWNLOADED status is flagged when its file exists
                                // and reset to NONE otherwise. Records in any other state are left
                                // alone.
                                if (cache.downloaded) {
                                    if (fileExists) {
                                        continue;
                                    }
                                    audioCacheService.setFlag(url, false);
                                } else {
                                    if (cache.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileExists) {
                                        audioCacheService.setFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // On another list the playing item is AudioItem.empty(), so no row of this
                    // list counts as the current track.
                    AudioItem playingItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.isSameAs(playingItem);
                            if (audioCacheService.isInCache(url)) {
                                CacheItem cache = audioCacheService.getCacheItem(url);
                                if (cache.downloaded) {
                                    if (!(cleanup && (audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cache.fileName))).exists()))) {
                                        audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cache.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean download = false;
                                    if (cleanup && (audioCacheService != null && cache.fileName != null && cache.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cache.fileName))).exists()))
                                        download = true;
                                    if (download) {
                                        audioCacheService.setFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus state = cache.status;
                                // When downloads are allowed, a QUEUED remote non-live item is
                                // passed to download(uri, false) again.
                                if (cancelQueued && state == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote()) {
                                        boolean cancel = false;
                                        if (!item.type.isLiveStream()) {
                                            cancel = true;
                                        }
                                        if (cancel) {
                                            audioCacheService.download(item.uri, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track becomes STOPPED.
                                    if (!sameList || !sameTrack) {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (!sameList || !sameTrack) {
                                continue;
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; any other player state leaves it unchanged.
                            CacheItem.CacheStatus newStatus = null;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            } else {
                                continue;
                            }
                            audioCacheService.setStatus(url, newStatus);
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;
            boolean changed = changedResult.booleanValue();
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives PlaylistManager results. LOADED and EXPANDED replace the local list with the
     * manager's current one, reset repeat to OFF, keep the play order, sync the service and
     * refresh the rows. LOADED also saves the list again, EXPANDED and ERROR_EXPANDING stop the
     * refresh animation, and NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed against the old list: true when a service exists and holds either no
                // list or the same one. For example, no service gives false, and a service on a
                // different list gives false.
                boolean wasPlaying = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast_1602979743_c47cd7f38d_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // A service that was on the old list is handed the new one, even when
                    // syncServicePlaylist left it unchanged.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasPlaying = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist expandedPlaylist = Podcast_1602979743_c47cd7f38d_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else {
                if ("com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                } else if ("com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // valueOf needs an exact PlaylistStatus constant name and throws
                        // IllegalArgumentException for anything else.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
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
}
