/*
 * Shows a podcast playlist in a RecyclerView, drives playback through a bound AudioService and
 * manages episode downloads through a bound AudioCacheService. The playlist is either built at
 * once from four resource arrays or, when expandable, loaded and expanded by the PlaylistManager
 * service, whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds
 * both services and registers four local receivers, and onStop saves state, cancels CacheSyncTask
 * and only then unbinds and unregisters. Context-menu actions for ringtone, notification and alarm
 * pass through write-settings and storage permission checks before SetRingtoneService runs. Track
 * info is fetched by background tasks whose callbacks post to the handler, and the
 * pendingPermission and trackInfo fields carry state across dialogs, permission callbacks and
 * recreation.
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
import android.graphics.Color;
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
 * Acts as the click listener for the transport buttons and as PlaylistAdapter's listener for row
 * clicks and row context menus, so every user action on the list arrives through this one
 * activity.
 */
public class Podcast_1602979408_b7d26b4cce extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each once, and
     * onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group ids name the action, while the menu item id holds the track index. The
     * ringtone, notification and alarm ids are also reused as runtime permission request codes, so
     * onRequestPermissionsResult can tell which sound type to set.
     */
    private static final int GROUP_CONTEXT_RINGTONE = 1;
    private static final int GROUP_CONTEXT_NOTIFICATION = 2;
    private static final int GROUP_CONTEXT_ALARM = 3;
    private static final int GROUP_CONTEXT_SHARE = 4;
    private static final int GROUP_CONTEXT_TRACK_INFO = 6;
    /**
     * The download, playback and delete groups are added by onCreateItemContextMenu, depending on
     * the cache status and playback state of the selected track.
     */
    private static final int GROUP_CONTEXT_DOWNLOAD_AND_PLAY_ITEM = 11;
    private static final int GROUP_CONTEXT_DOWNLOAD_ITEM = 12;
    private static final int GROUP_CONTEXT_CANCEL_DOWNLOAD_ITEM = 13;
    private static final int GROUP_CONTEXT_STREAM_ITEM = 14;
    private static final int GROUP_CONTEXT_PLAY_ITEM = 15;
    private static final int GROUP_CONTEXT_PAUSE_ITEM = 16;
    private static final int GROUP_CONTEXT_STOP_ITEM = 17;
    private static final int GROUP_CONTEXT_REWIND_ITEM = 18;
    private static final int GROUP_CONTEXT_DELETE_DOWNLOADED_ITEM = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult reacts only to this
     * code.
     */
    private static final int RC_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Static, so it is shared by every instance; it gates the download entries of the item context
     * menu.
     */
    private static boolean cacheDownloadsAllowed = true;
    /**
     * Static helper used by isParentReachable for up-navigation checks.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager = null;
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * Last text put in the track title view; it is saved in the instance bundle and shown again in
     * onCreate after recreation.
     */
    private String statusText = null;
    /**
     * Current list model. It may be replaced by the service's own playlist object in
     * onServiceConnected, or by the PlaylistManager's current playlist when a load or expand
     * broadcast arrives.
     */
    private Playlist playlist = null;
    private CacheSnapshot cacheItemSource = null;
    private TextView titleView = null;
    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    private int toolbarColor = Color.TRANSPARENT;
    /**
     * Starts at -1, meaning not yet resolved; onCreate fills it from AppUtils.getCategoryId, and
     * the share fallback uses it to look up the app name.
     */
    int themeId = -1;
    /**
     * Set during a configuration-change recreation in onRetainCustomNonConfigurationInstance and
     * reset in onPause.
     */
    private boolean configChanging = false;
    /**
     * True when the resource track lists describe a playlist that the PlaylistManager must expand;
     * it decides between loading from file and building directly, and whether onStop saves the
     * playlist file.
     */
    private boolean playlistExpandable = false;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded = false;
    private MenuItem refreshMenuItem = null;
    /**
     * Remembers a request to show the refresh progress that arrived before the menu item existed;
     * onCreateOptionsMenu honours it once the menu is built.
     */
    private boolean startProgressWhenReady = false;
    /**
     * True only on a first launch that did not come from a notification; cleared once an auto-play
     * attempt has been made.
     */
    private boolean autoPlayOnStart = false;
    /**
     * Track to auto-play, taken from the AutoPlayTrack intent extra; -1 means none, and it is
     * reset to -1 after one attempt.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Context-menu group and track index held while a permission dialog, the settings screen or
     * the system permission prompt is open; -1 in both means nothing is pending.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int cachedFlagsA = -536870913;
    private int cachedFlagsB = -536870913;
    /**
     * Bound service; the Started flag records that a bind was requested, so onStart does not bind
     * twice, and onStop clears both flags so the next onStart binds again.
     */
    private AudioService audioService = null;
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    private AudioServiceReceiver audioServiceReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    /**
     * Gate the ringtone, notification and alarm context actions; while a flag is false,
     * onContextItemSelected ignores that group.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareEnabled adds the Share entry to each row's context menu; shareMenuVisible keeps or
     * removes the Share item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private AudioCacheService audioCacheService = null;
    private boolean audioCacheBound = false;
    private boolean audioCacheStarted = false;
    private AudioCacheServiceReceiver audioCacheReceiver = null;
    /**
     * Most recent cache reconciliation task; a new one is created on each service connect or cache
     * LOADED broadcast, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask = null;
    /**
     * Visibility phase toggled by blinkTask on each run.
     */
    private boolean timeVisible = false;

    // for track info
    private View trackInfoView = null;
    /**
     * Vertical scroll offset of the track info description; it is read from the live view when
     * saving state and reapplied through a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog should be on screen; the OK button and cancel clear it.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is in progress. It is saved as a
     * parcelable so a recreated activity knows a fetch was running.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back null or empty. isNewBadHtml compares
     * against it so such a stream is not queried again, and it survives recreation through the
     * saved bundle.
     */
    volatile String lastBadHtml;

    /**
     * Created with the activity, so posted runnables run on the main thread; the info callbacks
     * use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 means the display was not available.
     */
    private int displayRotation = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip is handled. If the permission is now granted and a
        // choice is pending, the flow continues with the storage permission step; otherwise the
        // pending choice is dropped.
        switch (requestCode) {
            case RC_REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                        handleStoragePermission(pendingPermissionGroup, pendingPermissionItem);
                    }
                }
                else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
            }
        }
        // The base class still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view; a null view, or an id not listed here, does
        // nothing.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before the play action, so the service
                    // plays this list. The index is the playlist's current index, or 0 when there
                    // is no playlist.
                    audioService.setPlaylist(playlist);
                    // The same player type value 2 is written to the service field and sent as the
                    // extra, as at every other play path in this class.
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    String analyticsEvent = getAnalyticsEventName();
                    String activityType = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track
                // itself. Otherwise only the local playlist's cursor moves, and the list is
                // redrawn so the new current row shows.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast_1602979408_b7d26b4cce.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Mirrors the previous button: the service advances when it holds this playlist,
                // otherwise the local cursor advances with reason MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast_1602979408_b7d26b4cce.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle has two states, so each tap flips between SEQUENTIAL and SHUFFLE and
                // shows a toast for the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no
                // playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded again each time the delayed-ad hook fires.
        View contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1602979408_b7d26b4cce_activity_title);
        // The list size does not depend on its rows, so the RecyclerView can skip relayouts when
        // rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; a value other than -1 is kept.
        if (themeId == -1) {
            themeId = AppUtils.getCategoryId(this);
        }
        boolean shouldRestoreTrackInfo = false;
        // Restores the track info dialog state and the menu flags. shouldRestoreTrackInfo is true
        // when the dialog was showing or a fetch was still running, and it forces a fresh playlist
        // load below.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            shouldRestoreTrackInfo = trackInfoShowing || trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title view is filled again so an error or status message survives rotation.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Recreations and notification launches never auto-play; only a fresh launch can.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Runs only when the PlaylistManager is not already loading this playlist; otherwise the
        // running load will deliver its result by broadcast.
        if (!Podcast_1602979408_b7d26b4cce_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1602979408_b7d26b4cce_track_types,
                    R.array.Podcast_1602979408_b7d26b4cce_track_files);
            // Expandable playlists are read from the json file by the manager service, and a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast returns the outcome.
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum accepted age of the saved
                // playlist file.
                long maxAgeMillis = 24L * 60L * 60L * 1000L; // 1 day
                if (shouldRestoreTrackInfo) {
                    // Passes zero instead of one day when track info is being restored.
                    maxAgeMillis = 0L;
                }
                Intent playlistLoadIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Podcast_1602979408_b7d26b4cce_PlaylistManager.class);
                playlistLoadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602979408_b7d26b4cce_playlist.json");
                playlistLoadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(playlistLoadIntent);
            }
            else {
                // Non-expandable playlists are built synchronously from the files, titles,
                // descriptions and types arrays. At this point playlist and audioService are both
                // null, so getShuffleMode returns SEQUENTIAL.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1602979408_b7d26b4cce/podcast_playlist_14";
                builder = builder.fromResources(this,
                        R.array.Podcast_1602979408_b7d26b4cce_track_files,
                        R.array.Podcast_1602979408_b7d26b4cce_track_titles,
                        R.array.Podcast_1602979408_b7d26b4cce_track_descriptions,
                        R.array.Podcast_1602979408_b7d26b4cce_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce_Episode";
                playlist = builder.build();
                // Creates the adapter for the new playlist; auto-play waits, because the service
                // is not yet bound.
                refreshAdapter();
            }
        }
        else {
            // On a fresh create the flags are recomputed; after a recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast_1602979408_b7d26b4cce_track_types,
                R.array.Podcast_1602979408_b7d26b4cce_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the manager is still expanding, the refresh progress is requested. The menu may
            // not exist yet, so startRefreshIndicator may only record the request.
            if (Podcast_1602979408_b7d26b4cce_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }
        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        View contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        // getDefaultDisplay can return null, so the rotation is read only when a display exists.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is forced into the action bar with a fixed icon when visible; otherwise
        // it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and stored only when a refresh is needed, so
        // startRefreshIndicator can expand it; a request recorded earlier is honoured here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onEpisodeClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        // CLEAR_TOP reuses an existing episode screen on the back stack instead of stacking a new
        // one.
        Intent episodeIntent = new Intent(this, Podcast_1602979408_b7d26b4cce_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", index);
        // The episode screen reads the playlist from the manager's static current playlist, so it
        // is published before launching; the launch itself waits for an ad.
        Podcast_1602979408_b7d26b4cce_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAfterAd(this, new IntentRunnable(this, episodeIntent));
    }

    /**
     * Wraps the play intent as a service PendingIntent. Pending intents whose intents compare
     * equal (extras are not part of that comparison) share one record, so callers pass a fresh
     * request code for each one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String playlistName, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, index, playlistName);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a play action for AudioService that names the track index, player type, playlist id
     * and manager prefix, an optional title, and a pending intent that loads this screen's
     * playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String playlistName) {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", index);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1602979408_b7d26b4cce_PlaylistManager.getPrefix());
        // A null or empty name adds no title extra.
        if (playlistName != null && !playlistName.isEmpty()) {
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", playlistName);
        }
        Intent loadIntent = Podcast_1602979408_b7d26b4cce_PlaylistManager.buildLoadIntent(context, "Podcast_1602979408_b7d26b4cce_playlist.json");
        // The load pending intent gets its own request code, so it does not share a record with
        // other pending intents.
        int rc = RequestCodes.next();
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, rc, loadIntent, 0));
        return intent;
    }

    /**
     * Builds text such as "title (artist, album, date) uri" and wraps it in the listening_to
     * string. For example, title "E1", album "S", no artist, no date gives "E1 (S) " followed by
     * the uri. An item with no title gives only its uri, and a null item gives an empty argument.
     */
    private String buildTrackDescription(AudioItem playItem) {
        String trackText = "";
        if (playItem != null) {
            String title = playItem.title;
            if (title != null && title.length() > 0) {
                String artist = playItem.artist;
                String album = playItem.album;
                String year = playItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackText = title;
                // The parenthesised part appears only when at least one of artist, album or date
                // is present, and the comma goes only between parts that exist.
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            // The date field is parsed and shown as an abbreviated date in the
                            // device's locale.
                            Date date = DateParser.parse(year);
                            trackText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        if (hasAlbum) {
                            trackText += album;
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                trackText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else {
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                trackText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    trackText += ")";
                }
                if (trackText.length() > 0) {
                    trackText += " ";
                }
                trackText += playItem.uri;
            }
            else {
                String path = playItem.uri;
                if (path != null && path.length() > 0) {
                    trackText = playItem.uri;
                }
            }
        }
        trackText = getString(R.string.listening_to, trackText);

        return trackText;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the context-menu group ids given to requestPermissions; a grant
        // carries out the pending choice for that sound type.
        switch (requestCode) {
            case GROUP_CONTEXT_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_CONTEXT_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_CONTEXT_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending choice is cleared after every result, including codes handled by the base
        // class.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    private void handleStoragePermission(int groupId, int itemId) {
        // The choice is stored first, because the rationale dialog and the later permission
        // callback read these fields rather than the arguments.
        pendingPermissionGroup = groupId;
        pendingPermissionItem = itemId;
        // When storage is already writable, the sound is set at once and the pending fields are
        // cleared; otherwise the system prompt answers later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first; the permission is requested once the user confirms.
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionGroup serves as the request code, so the result
                                // handler can pick the sound type.
                                ActivityCompat.requestPermissions(Podcast_1602979408_b7d26b4cce.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Declining or dismissing the rationale drops the pending choice,
                                // so a later settings result cannot act on it.
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                            default: {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(msg, clickListener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        groupId);
            }
        } else {
            // Only the three sound groups do anything here; other group ids only clear the pending
            // fields.
            switch (groupId) {
                case GROUP_CONTEXT_RINGTONE: {
                    setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case GROUP_CONTEXT_NOTIFICATION: {
                    setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case GROUP_CONTEXT_ALARM: {
                    setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Returns true for a non-null value different from the last stream recorded as bad. For
     * example, with lastBadHtml "a", "b" gives true, while "a" or null gives false.
     */
    boolean isNewBadHtml(String html) {
        boolean newBadHtml = false;
        if (html != null && !html.equals(lastBadHtml)) {
            newBadHtml = true;
        }
        return newBadHtml;
    }

    private void requestWriteSettingsPermission(final int groupId, int itemId) {
        // The choice is kept so onActivityResult can continue after the user returns from the
        // settings screen.
        pendingPermissionGroup = groupId;
        pendingPermissionItem = itemId;

        // Explain first; the settings screen is opened once the user confirms.
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user can let this app modify system
                        // settings; the result comes back under RC_REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri limits the settings screen to this app.
                        intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                        startActivityForResult(intent, RC_REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                    default: {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(msg, clickListener, cancelListener);
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText so onSaveInstanceState can save it. The view is looked up
        // again when the cached reference is null, since playTrack and onStop clear it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgString) {
        // The mode goes to the service, when bound, and to the local playlist, so both agree
        // without waiting for a broadcast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The repeat mode is also saved by enum name under REPEAT_MODE; commit writes
        // synchronously before returning.
        String prefsName = "com.ixlerel.dev33120.app971323.SoundBoardActivity";
        SharedPreferences sharedPreferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msgString != null && msgString.length() > 0) {
            if (msgString != null && msgString.length() > 0) {
                // One Toast is reused, so rapid taps replace the shown message instead of queueing
                // a toast per tap.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msgString);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies a play order to the service and to the local playlist, as setRepeatMode does with
     * the repeat mode. A null or empty msgString shows no message, which the options menu relies
     * on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msgString) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        if (msgString != null && msgString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msgString);
                toast.show();
            }
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index is set before the play request, so the adapter's highlight and the
            // service's playlist agree on the track.
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem playItem = null;
        if (adapter != null) {
            // The item comes from the adapter; if there is no adapter, or the index has no item,
            // nothing is played.
            playItem = ((PlaylistAdapter)adapter).getItem(trackIndex);
        }
        if (playItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                // When the cache service knows a saved position for this uri (0 or more), playback
                // resumes there; a negative value means no saved position.
                if (audioCacheService != null) {
                    int seekTo = audioCacheService.getProgress(playItem.uri);
                    if (seekTo >= 0) {
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                    }
                }
                startService(intent);
                // Clears the cached title view so the next setTrackTitle looks it up again.
                titleView = null;

                // If the service is not bound yet, the same play intent is used to bind, so this
                // activity gets the service object once it connects.
                if (!audioServiceBound) {
                    audioServiceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setTrackAsSound(int trackIndex, int soundType) {
        // The checks run in order: external storage mounted, playlist present, valid index, not a
        // live stream, and for a ringtone a telephony device. Each failure shows its own toast,
        // and only when all pass is SetRingtoneService started with the item, playlist folder and
        // sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager sound type to its display string; any other type throws
     * IllegalArgumentException, and the callers in this class pass only the three sound constants.
     */
    private String soundTypeName(int soundType) {
        int resId;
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

    private static String getAnalyticsEventName() {
        // "Podcast".toLowerCase() + "_event" gives "podcast_event".
        String analyticsEvent = "Podcast".toLowerCase() + "_event";
        return analyticsEvent;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Podcast_1602979408_b7d26b4cce_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Podcast";
        return activityType;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource for the base class's
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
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
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The menu item id carries the selected track index; an id of -1 is passed to the base
        // class.
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Sound actions first need the right to modify system settings, then storage
                // permission; either step may open a dialog and continue later through the pending
                // fields.
                case GROUP_CONTEXT_RINGTONE: {
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            handleStoragePermission(groupId, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(groupId, selectedIndex);
                        }
                    }
                    break;
                }
                case GROUP_CONTEXT_NOTIFICATION: {
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            handleStoragePermission(groupId, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(groupId, selectedIndex);
                        }
                    }
                    break;
                }
                case GROUP_CONTEXT_ALARM: {
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            handleStoragePermission(groupId, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(groupId, selectedIndex);
                        }
                    }
                    break;
                }
                // Shares the track description as plain text through the system chooser; a missing
                // playlist or item shows an error toast instead.
                case GROUP_CONTEXT_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(selectedIndex);

                            if (shareItem != null) {
                                String shareText = buildTrackDescription(shareItem);
                                if (shareText.length() == 0) {
                                    String appName = AppUtils.getAppName(this, themeId);
                                    shareText = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Podcast_1602979408_b7d26b4cce.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast_1602979408_b7d26b4cce.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Records the item and shows the progress dialog; onPrepareDialog then starts the
                // actual metadata fetch.
                case GROUP_CONTEXT_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem itemForInfo = playlist.getItem(selectedIndex);
                        if (itemForInfo != null) {
                            trackInfoItem = itemForInfo;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Only remote, non-live items can be downloaded. A bound cache service is called
                // directly with a play pending intent; otherwise the service is started with the
                // same request as intent extras.
                case GROUP_CONTEXT_DOWNLOAD_AND_PLAY_ITEM: {
                    if (playlist != null) {
                        AudioItem itemForDownload = playlist.getItem(selectedIndex);
                        if (itemForDownload != null && itemForDownload.isRemote() && !itemForDownload.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, playlist, selectedIndex, itemForDownload.title, requestCode);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(itemForDownload.uri,
                                            false,
                                            true,
                                            playIntent);
                                } else {
                                    Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", itemForDownload.uri);
                                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                String analyticsEvent = getAnalyticsEventName();
                                String activityType = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(Podcast_1602979408_b7d26b4cce.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same path as download-and-play, but without a play pending intent and with
                // AUTOPLAY false.
                case GROUP_CONTEXT_DOWNLOAD_ITEM: {
                    if (playlist != null) {
                        AudioItem itemForDownload = playlist.getItem(selectedIndex);
                        if (itemForDownload != null && itemForDownload.isRemote() && !itemForDownload.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(itemForDownload.uri,
                                        false);
                            } else {
                                Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", itemForDownload.uri);
                                intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling requires the bound cache service; there is no intent fallback.
                case GROUP_CONTEXT_CANCEL_DOWNLOAD_ITEM: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem itemForCancelDownload = playlist.getItem(selectedIndex);
                        if (itemForCancelDownload != null) {
                            audioCacheService.cancelDownload(itemForCancelDownload.uri);
                        }
                    }
                    break;
                }
                // Stream and Play both go through playTrack; whether a remote track streams or
                // plays from the cache is decided there.
                case GROUP_CONTEXT_STREAM_ITEM:
                case GROUP_CONTEXT_PLAY_ITEM:
                {
                    int trackIndex = selectedIndex;
                    playTrack(trackIndex);
                    String analyticsEvent = getAnalyticsEventName();
                    String activityType = getActivityTitleForAnalytics();
                    break;
                }
                // Stop and Pause act only when the service holds this playlist and the selected
                // row is its current track, so a stale menu cannot stop another list.
                case GROUP_CONTEXT_STOP_ITEM: {
                    boolean changePlayerState = false;
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        changePlayerState = true;
                    }
                    if (changePlayerState) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case GROUP_CONTEXT_PAUSE_ITEM: {
                    boolean changePausedState = false;
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        changePausedState = true;
                    }
                    if (changePausedState) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // For the current track, the service seeks to 0 and the cached position is reset.
                // For any other track, only the cached position is reset, which needs the cache
                // service. The list is redrawn when anything changed.
                case GROUP_CONTEXT_REWIND_ITEM: {
                    if (audioService != null && playlist != null) {
                        boolean changeCurrentTimeIndex = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            int newIndex = 0;
                            audioService.seekTo(newIndex);
                            if (audioCacheService != null) {
                                String path = playlist.getUri(selectedIndex);
                                audioCacheService.setProgress(path, newIndex);
                            }
                            changeCurrentTimeIndex = true;
                        } else {
                            // not currently playing so change cached index
                            if (audioCacheService != null) {
                                String path = playlist.getUri(selectedIndex);
                                audioCacheService.setProgress(path, 0);
                                changeCurrentTimeIndex = true;
                            }
                        }
                        if (changeCurrentTimeIndex) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_CONTEXT_DELETE_DOWNLOADED_ITEM: {
                    if (playlist != null) {
                        AudioItem itemForCancelDownload = playlist.getItem(selectedIndex);
                        if (itemForCancelDownload != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(itemForCancelDownload.uri);
                            } else {
                                Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", itemForCancelDownload.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int selectedIndex) {
        // Builds the menu only for a valid index; with no cache service, only the Share entry is
        // added.
        if (playlist != null && playlist.isValidIndex(selectedIndex)) {
            AudioItem selectedItem = playlist.getItem(selectedIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // This branch covers remote tracks that are not local files and have no cached
                // file; the other branch covers local or already downloaded tracks.
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.isLocalFile() && !audioCacheService.hasCachedFile(selectedItem.uri)) {
                    if (cacheDownloadsAllowed) {
                        String key = selectedItem.uri;
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(key);
                            // Download entries are hidden while the item is queued, downloading,
                            // downloaded or playing; download-and-play is also hidden while it
                            // streams.
                            canDownload = status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(selectedItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(GROUP_CONTEXT_DOWNLOAD_AND_PLAY_ITEM, selectedIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_CONTEXT_DOWNLOAD_ITEM, selectedIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String key2 = selectedItem.uri;
                    boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(key2) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(GROUP_CONTEXT_CANCEL_DOWNLOAD_ITEM, selectedIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String key3 = selectedItem.uri;
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus canDownloadStatus = audioCacheService.getStatus(key3);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = canDownloadStatus != CacheItem.CacheStatus.STREAMING &&
                                canDownloadStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                canDownloadStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                canDownloadStatus != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canStream) {
                        menu.add(GROUP_CONTEXT_STREAM_ITEM, selectedIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause needs the service playing this exact track. Stop also allows paused,
                    // and Rewind appears when the position is past 0; for other tracks Rewind
                    // depends on the cached position.
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(GROUP_CONTEXT_PAUSE_ITEM, selectedIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_CONTEXT_STOP_ITEM, selectedIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(GROUP_CONTEXT_REWIND_ITEM, selectedIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(GROUP_CONTEXT_REWIND_ITEM, selectedIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Local or cached tracks use the playlist's own state rather than asking the
                    // service. Play is shown unless this track is current and Playing, Pause is
                    // shown while Playing or Preparing, and Stop is shown unless Stopped.
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_CONTEXT_PLAY_ITEM, selectedIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_CONTEXT_PAUSE_ITEM, selectedIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_CONTEXT_STOP_ITEM, selectedIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(GROUP_CONTEXT_REWIND_ITEM, selectedIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(selectedItem.uri) > 0) {
                        menu.add(GROUP_CONTEXT_REWIND_ITEM, selectedIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // If can delete, show Delete option
                    if (selectedItem != null && audioCacheService.hasCachedFile(selectedItem.uri)) {
                        menu.add(GROUP_CONTEXT_DELETE_DOWNLOADED_ITEM, selectedIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(GROUP_CONTEXT_SHARE, selectedIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument; the
        // back key or a tap outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog builds a fresh one; nothing happens when no task is running.
                final ProgressDialog progressDialog2 = new ProgressDialog(this);
                progressDialog2.setMessage(getString(R.string.getting_track_info));
                progressDialog2.setIndeterminate(true);
                progressDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog2;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section (artist, album, year, stream status and description) is
                // shown with its heading and divider only when its text is non-empty. An empty
                // title falls back to the track_has_no_title string.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(R.string.track_has_no_title);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the dialog's layout has not run
                                // yet; scrolling now would be clamped to zero.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The fetch starts each time the progress dialog is shown, using the item recorded
                // by the context action.
                final AudioItem itemForDownload = trackInfoItem;
                if (itemForDownload != null) {
                    // Live streams are queried for stream metadata unless the same uri already
                    // returned nothing; in that case the dialog opens at once with empty metadata.
                    if (itemForDownload.type.isLiveStream()) {
                        String trackPath = itemForDownload.uri;
                        if (isNewBadHtml(trackPath)) {
                            trackInfoItem = itemForDownload;
                            InfoCallback infoListener = new InfoCallback() {
                                @Override
                                public void onMetadata(StreamMetadata metadata) {
                                    // remember streams without usable status so they are not queried again
                                    if (metadata == null || metadata == StreamMetadata.empty()) {
                                        lastBadHtml = itemForDownload.uri;
                                    }
                                    showTrackInfoDialog(itemForDownload, metadata);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackPath});
                        } else {
                            showTrackInfoDialog(itemForDownload, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = itemForDownload;
                        InfoCallback trackInfoListener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result becomes an empty TrackInfo, so the title falls
                                // back to the item's own title.
                                TrackInfo tags = info != null ? info : new TrackInfo();
                                onTrackInfo(tags.title, tags.album, tags.artist, tags.year);
                            }
                            public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // Task and item are cleared at once, while the dialog changes are
                                // posted to the main thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : itemForDownload.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = itemForDownload.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are opened as asset file descriptors, relative to the
                        // playlist folder when one is set; for example, folder "audio" and uri
                        // "e1.mp3" open "audio/e1.mp3".
                        if (itemForDownload.isAsset()) {
                            AssetInfoTask contentInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = contentInfoTask;
                            try {
                                String path = itemForDownload.uri;
                                String assetDir = playlist != null ? playlist.folder : null;
                                if (assetDir != null && !"".equals(assetDir)) {
                                    path = assetDir + "/" + path;
                                }
                                contentInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Podcast_1602979408_b7d26b4cce.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track is read from its uri by UrlInfoTask.
                            UrlInfoTask contentInfoTask = new UrlInfoTask(trackInfoListener);
                            trackInfoTask = contentInfoTask;
                            contentInfoTask.execute(new String[]{itemForDownload.uri});
                        }
                    }
                }
                else {
                    // With no recorded item, the info dialog opens with every field cleared and
                    // the track title emptied.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = null;
                                trackInfoAlbum = null;
                                trackInfoArtist = null;
                                trackInfoYear = null;
                                trackInfoShoutcast = null;
                                trackInfoDescription = null;
                                trackInfoShowing = true;
                                setTrackTitle("");
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Called from the stream metadata callback. Task and item are cleared at once, and the dialog
     * swap is posted to the main thread.
     */
    void showTrackInfoDialog(final AudioItem itemForDownload, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String fullStatusInfo = null;
                    // Null or empty metadata gives just the item title and no status block.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = itemForDownload.title;
                        fullStatusInfo = "";
                    }
                    else {
                        String newLineString = System.getProperty("line.separator");
                        String title = "";
                        if (metadata.getSongTitle().length() > 0) {
                            // A song title is placed under the stream name after two line
                            // separators.
                            title = itemForDownload.title + newLineString + newLineString + metadata.getSongTitle();
                        }
                        else {
                            title = itemForDownload.title;
                        }

                        trackInfoTitle = title;

                        // A non-zero status counts as online. The status block has five lines:
                        // status, current and unique listeners, peak, maximum and bitrate, each
                        // joined with the platform line separator.
                        String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                        fullStatusInfo = status +
                                newLineString +
                                currentListeners +
                                newLineString +
                                peakListeners +
                                newLineString +
                                maxListeners +
                                newLineString +
                                bitrate;
                    }
                    trackInfoShoutcast = fullStatusInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemForDownload.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(itemForDownload.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = false;

        // Go to current track is visible only when the service holds this playlist and it has a
        // current index other than -1.
        MenuItem itemView = menu.findItem(R.id.goto_current_track);
        if (itemView != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isSamePlaylist && currentIndex != -1) {
                    enabled = true;
                }
            }
            itemView.setVisible(enabled);
        }

        prepared = super.onPrepareOptionsMenu(menu);

        return prepared;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;
        switch (item.getItemId()) {
            // Repeat and shuffle items act only with a playlist and pass a null message, so no
            // toast appears.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    selected = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    selected = true;
                }
                break;
            }
            // Stop counts as handled even when the service is not bound.
            case R.id.stop: {
                selected = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.share:
                String shareText = "";
                // With an active service, the share text uses the now-playing text (unless it is
                // the no_track placeholder) plus the current item's uri; otherwise the playlist's
                // current track is described. Empty text falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem itemToShare = audioService.getCurrentItem();
                    if (itemToShare != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += itemToShare.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem shareItem = playlist.getCurrentItem();
                        shareText = buildTrackDescription(shareItem);
                    }
                }
                if (shareText.length() == 0) {
                    String appName = AppUtils.getAppName(this, themeId);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                selected = true;
                startActivity(shareIntent);
                break;
            // Saves the scroll position and state, then asks the manager to rebuild the playlist
            // from the resources.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                String analyticsEvent = getAnalyticsEventName();
                String activityType = getActivityTitleForAnalytics();
                selected = true;
                break;
            }
            case R.id.preferences: {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                selected = true;
                startActivity(preferencesIntent);
                break;
            }
            // Opens the episode screen for the service's current track in this playlist; otherwise
            // a toast says there is no current track.
            case R.id.goto_current_track: {
                boolean gotoPage = false;
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isSamePlaylist && currentIndex != -1) {
                        int index = currentIndex;
                        Intent gotoIntent = new Intent(this, Podcast_1602979408_b7d26b4cce_Episode.class);
                        gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        gotoIntent.putExtra("TRACK_INDEX", index);
                        Podcast_1602979408_b7d26b4cce_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(gotoIntent);
                        gotoPage = true;
                    }
                }
                if (!gotoPage) {
                    Toast.makeText(Podcast_1602979408_b7d26b4cce.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                selected = true;
                break;
            }
        }

        // The base class is asked only when no case here handled the item.
        selected = selected || super.onOptionsItemSelected(item);

        return selected;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Priority is the local playlist, then the bound service, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void expandPlaylist() {
        Intent managePlaylistIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1602979408_b7d26b4cce_PlaylistManager.class);
        // The manager receives a playlist holding only id, source, modes and activity class,
        // together with the resource ids it needs to fill it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1602979408_b7d26b4cce/podcast_playlist_14";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce_Episode";
        Podcast_1602979408_b7d26b4cce_PlaylistManager.setCurrentPlaylist(builder.build());
        managePlaylistIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1602979408_b7d26b4cce_track_files);
        managePlaylistIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1602979408_b7d26b4cce_track_titles);
        managePlaylistIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1602979408_b7d26b4cce_track_descriptions);
        managePlaylistIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1602979408_b7d26b4cce_track_types);
        // file name for main playlist file
        managePlaylistIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1602979408_b7d26b4cce_playlist.json");
        // The manager is asked to save the file itself after expanding; PLAYLIST_EXPANDED or ERROR
        // ends the refresh progress.
        managePlaylistIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(managePlaylistIntent);
        startRefreshIndicator();
    }

    private void savePlaylistToFile() {
        Intent savePlaylistIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1602979408_b7d26b4cce_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1602979408_b7d26b4cce_playlist.json");
        // The manager saves the playlist it holds as current, so this one is published before the
        // save request is sent.
        Podcast_1602979408_b7d26b4cce_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter; later calls only swap in the new playlist and, when
        // bound, the cache service.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1602979408_b7d26b4cce);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
                if (audioCacheService != null) {
                    ((PlaylistAdapter) adapter).setCache(audioCacheService);
                }
            }
        }

        boolean autoPlay = false;
        restoreScrollPosition();
        // Auto-play waits until both the playlist and the service exist; otherwise
        // onServiceConnected performs it. It starts only when the service is stopped, or paused on
        // another playlist, and an explicit track index takes priority over playing from track 0.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlay = true;
            }
            else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlay = true;
            }
            if (autoPlay) {
                autoPlayOnStart = false;
            }
        }
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity; without a saved index the list scrolls to 0.
        SharedPreferences playlistSettings = getPreferences(Context.MODE_PRIVATE);
        if (playlistSettings != null) {
            int index = playlistSettings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION, such as an empty list or no fully visible row, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences playlistSettings = getPreferences(Context.MODE_PRIVATE);
            if (playlistSettings != null) {
                SharedPreferences.Editor editor = playlistSettings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state and current track are saved together with the scroll index.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds this playlist, whether or not it is playing.
        boolean isPlaying = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlaying;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 (M) there is no runtime check for modifying settings, so it counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean isPhoneDevice() {
        boolean phoneDevice = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            // A device with no telephony service counts as a phone; PHONE_TYPE_NONE marks
            // Wi-Fi-only devices.
            phoneDevice = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneDevice;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        // An empty or null name is false; otherwise the cache service maps the name to a path that
        // is checked on disk.
        return audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the service's current track.
        // If the service holds a different playlist, nothing is handed over; with no playlist in
        // the service, the new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list by
                    // identity, then by uri; -1 leaves the new index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // must set new queue and state after resending playlist and track
                newPlaylist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void startRefreshIndicator() {
        // Expands the refresh item's action view when the menu exists; otherwise the request is
        // kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved every time the screen leaves the foreground, so
        // restoreScrollPosition has a value even if onStop is skipped.
        savePlaylistState();

        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists notify the ad manager on restart.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is only bound, and BIND_AUTO_CREATE creates it; playTrack starts it
        // with a play intent.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent audioIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority. An existing binding only selects the cache files
        // again.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent audioCacheIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(audioCacheIntent);
            bindService(audioCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1602979408_b7d26b4cce_cache.dat");
            }
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so start and stop stay paired.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys written here must match the ones onCreate reads, "LastBad7Html" included.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is saved.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
     }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is recreated for a configuration change, which this flag
        // records.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Activity connected to service - get the service object
            ServiceBinder sb = (ServiceBinder)binder;
            // The binder holds a reference to the service object, which is read directly.
            audioService = (AudioService)sb.serviceRef.get();
            audioServiceBound = true;

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already holds this playlist, its object replaces the
                        // local one, so both share current index and state.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // send new playlist and start
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }

                    // Cache statuses are reconciled once the service is known.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    // Auto play never interrupts playback, as in refreshAdapter.
                    boolean canAutoPlay = audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrackIndex >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayOnStart = false;
                    }
                    else if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            // Rebuilds the options menu so the go to current track item reflects the new service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Activity disconnected from service
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Activity connected to service - get the service object
            ServiceBinder sb = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sb.serviceRef.get();
            audioCacheBound = true;

            // Selects the shared cache file and preloads this screen's file; a LOADED broadcast
            // for either one starts another sync.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1602979408_b7d26b4cce_cache.dat");

            // Marks the service active only when it holds this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setCache(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Activity disconnected from service
            audioCacheBound = false;
            // The adapter loses the cache, so rows stop showing download state until the service
            // reconnects.
            cacheItemSource = null;

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setCache((CacheSnapshot)null);
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();

        // Saves the expanded playlist unless a save is already running.
        if (playlistExpandable && !Podcast_1602979408_b7d26b4cce_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // The sync task reads the service fields from a background thread, so it is cancelled
        // before they are unbound and nulled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter)adapter).setCache((CacheSnapshot)null);
        }

        // The cache is asked to save while audioCacheService still refers to the bound service.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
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

        // Cached views are dropped and looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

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

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means the swatch produced no color, so the previous toolbarColor is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean resendPlaylist = false;
            if ("com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to resend is decided before the field changes: the service has no
                // playlist, or it holds this same playlist.
                resendPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the new list keeps the old shuffle mode,
                // while repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast_1602979408_b7d26b4cce_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // A loaded playlist is written back to its file; the expanded case below
                    // relies on the manager's own save after expanding.
                    savePlaylistToFile();

                    if (resendPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file, so the playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                resendPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast_1602979408_b7d26b4cce_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (resendPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The refresh progress ends even when the manager returned no playlist.
                stopRefreshIndicator();
            }
            else if ("com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be the name of a PlaylistStatus constant, since
                    // valueOf throws for any other name. Only ERROR_EXPANDING stops the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service holds another playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                // A playback state change redraws every row so the play and pause markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up on first use; position updates are dropped only while
                // the layout has none.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    // The maximum is reset from the service's duration on each update, so a track
                    // change resizes the bar.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title text.
                String title = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Any cache status change redraws the list to update download markers.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        // The toast appears only when the deleted file belongs to this playlist.
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast_1602979408_b7d26b4cce.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (fileName != null) {
                    // Either cache file finishing its load starts a new reconciliation and
                    // redraws.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast_1602979408_b7d26b4cce_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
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
                // Cache errors are shown as a toast when they carry a message.
                String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1602979408_b7d26b4cce.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Reconciles the cache service's records for every track of this playlist with the files on
     * disk and with what the audio service is doing. It runs off the main thread and reads the
     * playlist and audioService fields directly, so onStop cancels it before
     * unbinding those services. The result is a Boolean telling onPostExecute whether to redraw
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        @Override
        protected Object doInBackground(Object[] params) {
            // The field is copied once, so the whole loop uses one service instance even if onStop
            // nulls the field.
            final AudioCacheService audioCacheService = Podcast_1602979408_b7d26b4cce.this.audioCacheService;
            boolean cacheValueChanged = false;
            if (playlist != null && audioCacheService != null) {
                boolean usingExternalStorage = StorageUtils.isAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Outside the service's playlist, no track counts as playing.
                    AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = playlist.size();
                    for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); trackIndex++) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String path = playlistItem.uri;
                            boolean isPlayingTrack = playlistItem.isSameAs(currentTrack);
                            if (audioCacheService.isInCache(path)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(path);
                                // A track flagged downloaded whose file is missing, or whose
                                // storage is unavailable, loses the flag. A track with status
                                // DOWNLOADED but no flag gets the flag when its file exists, or
                                // status NONE when it does not.
                                if (cacheItem.downloaded) {
                                    // forget the download if its file is gone
                                    if (!(usingExternalStorage && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setFlag(path, false);
                                        cacheValueChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // check if file still exists
                                    if (usingExternalStorage && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlag(path, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                    cacheValueChanged = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued remote, non-live items are resumed when downloads are
                                // allowed.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                                        audioCacheService.download(playlistItem.uri, false);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isPlayingTrack)) {
                                    audioCacheService.setStatus(path, CacheItem.CacheStatus.STOPPED);
                                    cacheValueChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // live service state; a stopped service leaves its status unchanged.
                            if (isCurrentPlaylist && isPlayingTrack) {
                                CacheItem.CacheStatus cacheStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                audioCacheService.setStatus(path, cacheStatus);
                                cacheValueChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the file checks run, and no playback status
                    // changes.
                    int playlistSize = playlist.size();
                    for (int trackIndex = 0; trackIndex < playlistSize && !isCancelled(); trackIndex++) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String path = playlistItem.uri;
                            if (audioCacheService.isInCache(path)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(path);
                                if (cacheItem.downloaded) {
                                    if (usingExternalStorage && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setFlag(path, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    // check if file still exists
                                    if (usingExternalStorage && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlag(path, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                cacheValueChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService usingCacheService = audioCacheService;
            }

            return cacheValueChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheValueChanged = (Boolean)result;
            // A cancelled task never redraws; AsyncTask calls onCancelled instead of onPostExecute
            // after cancel.
            if (!isCancelled()) {
                if (cacheValueChanged) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time label between visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Sets the seek bar from the service's position; -1 shows 0:00. The task posts itself
            // again after 1000 ms only while the service is playing, so the updates stop once
            // playback stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getCurrentPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(newPosition));
                        }
                    } else {
                        seekBar.setProgress(newPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000L);
                    }
                }
            }
        }
    };
    @Override
    protected void setContentView() {
        // The audio_main layout supplies the recycler, track_title, seekbar and time_current views
        // that this class looks up by id.
        setContentView(R.layout.audio_main);
    }
}
