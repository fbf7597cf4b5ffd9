/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService plays tracks and AudioCacheService keeps downloaded files. onCreate
 * either builds the playlist from four parallel resource arrays or asks the playlist manager
 * service to load or expand it. That result comes back as a local broadcast, which replaces the
 * playlist, syncs it with the player and redraws the list. onStart binds both services and
 * registers four local receivers, and onStop unbinds and unregisters them; each service connection
 * starts a CacheSyncTask that reconciles cache records with files on disk and with the player's
 * state. Row taps open the episode screen and long presses build a per-track context menu whose
 * group id selects the action; ringtone-type actions pass through a write-settings then storage
 * permission chain held in pendingRequestType and pendingRequestIndex.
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
 * The activity is its own listener: onClick handles the transport and mode buttons by view id,
 * while the adapter callbacks route a row tap to onEpisodeClick and a long press to
 * onCreateItemContextMenu, whose chosen entry arrives in onContextItemSelected.
 */
public class Podcast_1603638026_c9521467a8 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Gates only the download and download-and-play entries of the item context menu; being
     * static, the value is shared by every instance of this activity.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * These three values serve as the context-menu group ids, the request codes passed to
     * ActivityCompat.requestPermissions and the stored pendingRequestType, so
     * onRequestPermissionsResult can switch on the same numbers; changing one changes all three
     * roles.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * continues to the storage-permission step.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Sentinel meaning the label id is not yet resolved; onCreate replaces it with
     * AppUtils.getCategoryId the first time, and it is later passed to AppUtils.getAppName for
     * share text.
     */
    private static final int DEFAULT_LABEL_ID = -1;
    /**
     * Sentinel for an unknown rotation until onCreate reads it from the default display.
     */
    private static final int DEFAULT_ROTATION = -1;
    /**
     * Sentinel for "no track": it resets autoPlayTrack after auto-play is consumed, and the share
     * action compares the playlist's current index against it.
     */
    private static final int DEFAULT_TRACK_INDEX = -1;

    /**
     * Dialog ids for showDialog: INFO_DIALOG shows the gathered track details, while preparing
     * INFO_DIALOG_PROGRESS is what starts the lookup task in onPrepareDialog.
     */
    private static final int INFO_DIALOG = 2;
    private static final int INFO_DIALOG_PROGRESS = 3;

    /**
     * Group id of the track-info context entry; onContextItemSelected stores the chosen item in
     * pendingItem and shows the progress dialog.
     */
    private static final int CONTEXT_MENU_PLAYLIST_TRACK_INFO = 6;

    /**
     * Player service taken from the binder in playerConnection; null until connected and cleared
     * in onDestroy, so every use checks for null first.
     */
    private AudioService audioService;
    /**
     * cacheBound is true while cacheConnection is connected; cacheStarted is set as soon as
     * onStart issues the bind, so a second onStart does not bind again while the first connection
     * is pending.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Cache service taken from the binder; onStop sets it back to null after unbinding, and
     * several context actions then fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCache;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it
     * only when null, onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * In-process broadcast manager used for every receiver registration and unregistration in this
     * activity.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * True when the resource arrays say the playlist must be expanded by the manager service;
     * saved in instance state, and onStop saves the playlist only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first of
     * playerConnection or refreshList that sees a connected service consumes it and plays track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needsRefresh;

    /**
     * The list shown on screen; replaced wholesale by manager broadcasts or by the service's copy
     * when it already plays the same playlist.
     */
    private Playlist playlist;
    /**
     * Most recent sync task; each connection or cache LOADED broadcast replaces it, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Request to start the refresh animation once the refresh menu item exists;
     * startRefreshAnimation sets it when the item is still null and onCreateOptionsMenu consumes
     * it.
     */
    private boolean refreshing;
    /**
     * The refresh item kept by onCreateOptionsMenu so the refresh animation can expand and
     * collapse its action view; null when the item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * The sound action and track index waiting on a permission; -1 means nothing is pending, and
     * every grant, denial or cancel path resets both.
     */
    private int pendingRequestType;
    private int pendingRequestIndex;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;
    /**
     * These views are found lazily with findViewById; onStop sets progressBar and trackTitleView
     * to null so the next use looks them up again.
     */
    private SeekBar progressBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Keeps the last override colour; onToolbarSwatchReady ignores -1.
     */
    private int toolbarColor;

    /**
     * One reused toast, so quick repeated mode changes replace its text instead of queuing new
     * toasts.
     */
    private Toast toast;
    /**
     * Appended to the lower-cased activity type, giving "podcast_event".
     */
    private final static String ANALYTICS_EVENT_SUFFIX = "_event";

    /**
     * True while the info dialog is up; saved and restored so the dialog content survives
     * recreation, and cleared by its OK button or by cancelling.
     */
    boolean showingInfo;
    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int pendingTrackIndex;
    private int pendingTrackIndexAlt;
    /**
     * serviceBound tracks an established player connection; serviceStarting is set when a bind is
     * issued so onStart does not bind twice, and onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Checked in onContextItemSelected before the permission chain for that kind of sound starts;
     * allowShare also decides whether the share entry is added to the item menu.
     */
    private boolean allowRingtone;
    private boolean allowNotification;
    private boolean allowAlarm;
    private boolean allowShare;
    /**
     * True pins the share item as an always-visible toolbar action with an icon; false removes it
     * from the menu.
     */
    private boolean showShareAction;
    // Info dialog stuff
    private View infoDialogView;
    /**
     * Flipped on every run of uiUpdater to alternate the current-time view between visible and
     * invisible.
     */
    private boolean infoVisible;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that constructs the
     * activity, the main thread; track-info callbacks use it to reach the UI.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Vertical scroll of the info dialog's scroll view, saved only while the dialog shows and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Text for the info dialog's sections; onPrepareDialog hides the heading, divider and text of
     * any section whose string is null or empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being looked up; a non-null value in the saved state means a lookup was
     * running, which makes onCreate treat the launch as resuming.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Holds the uri of the last live stream whose lookup returned no metadata, not HTML; isNewHtml
     * compares against it so that stream is not queried again, and volatile makes the write
     * visible across threads.
     */
    volatile String lastBadHtml;
    int defaultLabelId;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset after it is consumed.
     */
    private int autoPlayTrack;
    /**
     * Last status or error text put in the track title view; saved so it can be shown again after
     * recreation.
     */
    private String statusText;

    /**
     * Only plain fields are set here, because no views or services exist yet; views, services and
     * the playlist are set up in onCreate and onStart.
     */
    public Podcast_1603638026_c9521467a8() {
        defaultLabelId = DEFAULT_LABEL_ID;
        pendingRequestType = -1;
        pendingRequestIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        pendingTrackIndex = -536870913;
        pendingTrackIndexAlt = -536870913;
        serviceBound = false;
        serviceStarting = false;
        // Ringtone, notification and alarm options are off
        allowRingtone = false;
        allowNotification = false;
        allowAlarm = false;
        allowShare = true;
        showShareAction = true;
        infoVisible = false;
        handler = new Handler();
        displayRotation = DEFAULT_ROTATION;
        autoPlayTrack = DEFAULT_TRACK_INDEX;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Podcast_1603638026_c9521467a8_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected void onToolbarSwatchReady(int overrideColor, int overrideTextColor) {
        if (overrideColor != -1)
            toolbarColor = overrideColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * 	Creates an intent that starts the AudioService on the given track
     * 	of this playlist, with a pending intent that reloads the playlist.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        // An explicit component makes AudioService receive the intent, and the PLAY action string
        // selects its play path; player type 2 is the same value this activity writes into
        // audioService.playerType everywhere.
        Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        // The playlist id is only added when a playlist is known, so the service can still receive
        // a play request without one.
        if (playlist != null)
            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1603638026_c9521467a8_PlaylistManager.getActionPrefix());
        // The title extra is added only for a non-empty title.
        if (trackTitle != null && !trackTitle.isEmpty())
            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", trackTitle);
        // Builds the manager's load request for this podcast's JSON file so the service can reload
        // the playlist itself.
        Intent loadIntent = Podcast_1603638026_c9521467a8_PlaylistManager.createLoadIntent(context,
                "Podcast_1603638026_c9521467a8_playlist.json");

        // RequestCodes.next() gives each wrapped load intent its own request code, so creating it
        // does not reuse an existing PendingIntent with the same code.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * The caller supplies the request code; the download-and-play action uses it so the cache
     * service can start playback once the download completes.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Sets up the list, restores saved state, then either starts the playlist manager or builds
     * the playlist from resources; services are not bound here but in onStart, so auto-play waits
     * for playerConnection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initial setup
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // Set playlist action bar title
        setToolbarTitle(R.string.Podcast_1603638026_c9521467a8_activity_title);
        // Recycler view setup
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip full
        // relayouts on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolves the label id once; the constructor leaves it at -1 so this check runs on first
        // create.
        if (defaultLabelId == -1)
            defaultLabelId = AppUtils.getCategoryId(this);
        // Bundle restoration
        boolean resuming = false;
        if (savedInstanceState != null) {
            // Restore info dialog
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            resuming = (pendingItem != null);
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            // Restore other state variables
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean forceRefreshPlaylist = false;
        Intent resumingIntent = getIntent();
        if (resumingIntent != null) {
            // -1 when the extra is absent, matching DEFAULT_TRACK_INDEX.
            autoPlayTrack = resumingIntent.getIntExtra("AutoPlayTrack",-1);
            // A launch from a notification suppresses the automatic play of track 0 below.
            forceRefreshPlaylist = resumingIntent.getBooleanExtra("fromNotification",false);
        }
        // Examples: a launcher start gives true; recreation after rotation (non-null bundle) gives
        // false; a notification launch gives false even on first create.
        autoPlayPending = (savedInstanceState == null && !forceRefreshPlaylist);
        // While the manager is already loading, no second load is started; the result arrives as a
        // broadcast to PlaylistManagerReceiver.
        if (!Podcast_1603638026_c9521467a8_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1603638026_c9521467a8_track_types,
                    R.array.Podcast_1603638026_c9521467a8_track_files);
            if (playlistExpandable) {
                // Start playlist manager service.  A saved playlist is accepted
                // for a day, unless track info is being restored.
                needsRefresh = true;
                // 24*60*60*1000 = 86,400,000 ms is the maximum age passed to the manager; it
                // becomes 0 when a lookup or info dialog is being restored.
                long milliseconds = (resuming||showingInfo)?0:24*60*60*1000;
                // Sent to the manager service explicitly; it answers with PLAYLIST_LOADED,
                // PLAYLIST_NOT_LOADED or ERROR broadcasts.
                Intent loadIntent = new Intent(
                    "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Podcast_1603638026_c9521467a8_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                        "Podcast_1603638026_c9521467a8_playlist.json");
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        milliseconds );
                startService(loadIntent);
            } else {
                // Non-expandable case: the playlist is built in memory from four parallel resource
                // arrays, so no manager round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The folder is later prefixed to asset track names when reading tag info, as in
                // folder + "/" + uri in onPrepareDialog.
                builder.folder = "Podcast_1603638026_c9521467a8/podcast_playlist_12";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Podcast_1603638026_c9521467a8_track_files,
                        R.array.Podcast_1603638026_c9521467a8_track_titles,
                        R.array.Podcast_1603638026_c9521467a8_track_descriptions,
                        R.array.Podcast_1603638026_c9521467a8_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                // On a fresh instance both playlist and audioService are still null here, so this
                // yields SEQUENTIAL.
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8_Episode";
                playlist = trackBuilder.build();
                // Creates the adapter now; audioService is still null, so refreshList does not
                // auto-play and playerConnection handles it later.
                refreshList();
            }
        } else {
            // On recreation these flags come from the bundle, so they are recomputed only on a
            // first create.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1603638026_c9521467a8_track_types,
                        R.array.Podcast_1603638026_c9521467a8_track_files);
                needsRefresh = playlistExpandable;
            }
            // If the menu is not built yet, startRefreshAnimation only sets refreshing and the
            // animation starts in onCreateOptionsMenu.
            if (Podcast_1603638026_c9521467a8_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        // Remember the current screen rotation.
        Display screenDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (screenDisplay != null) {
            displayRotation = screenDisplay.getRotation();
        }
    }

    /**
     * Player connection: adopts or hands over the playlist, starts a cache sync and performs any
     * pending auto-play once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef.get(), which may yield null; the
            // check below skips all playlist work in that case.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist restoredPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist, it is adopted only when it is
                // the same playlist; a different non-empty playlist is left in place. An empty or
                // missing one is replaced with this activity's playlist.
                if (restoredPlaylist != null && restoredPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(restoredPlaylist)) {
                        // Adopt the service's copy of the same playlist.
                        playlist = restoredPlaylist;
                        // The adopted copy carries the service's current index and state, so the
                        // adapter is pointed at it too.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(restoredPlaylist);
                        }
                    }
                } else {
                    // Hand this playlist to the audio service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Start the audio cache sync
                cacheSyncTask = new CacheSyncTask();
                // Each connection starts its own sync, replacing the reference to any earlier
                // task.
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();
                // Since && binds tighter than ||, this reads "stopped, or paused on a different
                // playlist"; a service paused on this same playlist gives false, so returning to
                // the screen does not restart it.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && playlist.isSamePlaylist(audioService.getPlaylist()) == false;
                // An explicit track from the intent takes priority over the default play of track
                // 0; both flags are cleared so auto-play happens at most once per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = DEFAULT_TRACK_INDEX;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Plays the first track only when the service is idle or busy with another
                    // playlist.
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Recomputes menu visibility now that the service is known, which affects
            // goto_current_track in onPrepareOptionsMenu.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Cache connection: selects the cache files, gives the adapter the cache for status display,
     * and reconciles cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file and preloads this podcast's file; the LOADED broadcast
            // for either name starts another sync in AudioCacheServiceReceiver.
            audioCache.setActiveFile("audio_cache.dat");
            audioCache.preloadFile( "Podcast_1603638026_c9521467a8_cache.dat" );
            // Reactivates the player only when it is playing this same playlist.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setActive(true);
                }
            }
            // The adapter needs the cache to draw each row's download and playback status.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCache);
            }
            // Start the audio cache sync
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches the cache from the adapter and drops the snapshot; the audioCache field
            // itself is cleared in onStop.
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adaptor = (PlaylistAdapter) recyclerView.getAdapter();
            if (adaptor != null) {
                adaptor.setCache(null);
            }
        }
    };

    /**
     * Registered in onStart for the ringtone service's result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the current one, a
     * missing saved copy triggers expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or plays the old copy of this one, so the fresh copy can be handed over.
                boolean resumePlayback = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    resumePlayback = true;
                }
                // The fresh copy gets repeat OFF and the shuffle mode of the playlist it replaces.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The loaded playlist passes through a static field of the manager, not through
                // the broadcast intent.
                Playlist freshPlaylist = Podcast_1603638026_c9521467a8_PlaylistManager.getLoadedPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field is replaced, so inside syncPlaylistWithService the
                    // field and the fresh copy are the same object.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // A freshly loaded copy is saved here; the expanded copy below is not, because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resumePlayback = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    resumePlayback = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist freshPlaylist = Podcast_1603638026_c9521467a8_PlaylistManager.getLoadedPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops the animation even when no playlist was returned.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra( "com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS" );
                if (status!=null)
                    {
                    // Enum valueOf throws IllegalArgumentException if the status string does not
                    // name a PlaylistStatus constant.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch(state)
                        {
                        // Only an expansion failure ends the refresh animation; other error states
                        // change nothing here.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Any status change redraws the whole list.
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This could be inefficient.  Only need to redraw one item or two.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String itemUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (itemUri != null && itemUri.length() >0 && playlist != null) {
                    playlist.indexOfUri(itemUri);
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                // The cache's error text is shown as a long toast when it is non-empty.
                String message = intent.getStringExtra( "com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE" );
                if (message != null && message.length() > 0) {
                    Toast toast = Toast.makeText(Podcast_1603638026_c9521467a8.this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String itemUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (itemUri != null && itemUri.length() >0) {
                    // The deletion toast appears only when the deleted uri belongs to this
                    // playlist; indexOfUri returns -1 otherwise.
                    if (playlist != null) {
                        // Let the user know that the file has been deleted.
                        if (playlist.indexOfUri(itemUri) != -1) {
                            // The track was found in playlist.
                            Toast.makeText(Podcast_1603638026_c9521467a8.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra( "com.ixlerel.dev33120.app971323.extra.FILENAME" );
                // Reacts only to the two cache files this activity asked for in cacheConnection
                // and onStart.
                if (filename != null && (filename.equals( "audio_cache.dat" ) ||
                                            filename.equals( "Podcast_1603638026_c9521467a8_cache.dat" ))) {
                    // Update the cache status
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     *	BroadcastReceiver that informs this activity of play state, position,
     *	track and error changes of the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Drops every broadcast while the service is playing a different playlist or is not bound,
         * so another screen's playback does not update this one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlaylistPlaying() == false)
                return;
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra( "com.ixlerel.dev33120.app971323.extra.STATE" );
                intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE",0);
                // This could be inefficient.  Only need to redraw one item.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is found on first use and again after onStop cleared it.
                if (progressBar == null) {
                    progressBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (progressBar != null) {
                    int seekTo = intent.getIntExtra( "com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    // The maximum is reset from the service's duration on each update, because the
                    // track can change between broadcasts.
                    progressBar.setMax(audioService.getDuration());
                    progressBar.setProgress(seekTo);
                    String timeText = TimeFormatter.formatMillis(seekTo);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(timeText);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra( "com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE" );
                // Stored through setStatusText so the error survives recreation.
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache record with files on disk and with the
     * player's state; it returns true when any record changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Copies the field into a local, so the loop keeps one reference even if onStop sets
            // the field to null meanwhile.
            final AudioCacheService audioCache = Podcast_1603638026_c9521467a8.this.audioCache;
            boolean changed = false;
            if (playlist != null && audioCache != null) {
                // When storage is unavailable no file is checked, so every record marked
                // downloaded has its flag cleared as if its file were missing.
                boolean allowDownloads = StorageUtils.isAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // Play states are mirrored only for this playlist; for any other playlist the
                    // placeholder item below stands in as the current item.
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistIsPlaying) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    // The loop checks isCancelled on every track, so onStop's cancel ends the pass
                    // early.
                    for (int index=0; index<count && !isCancelled(); ++index) {
                        AudioItem audioEntry = playlist.getItem(index);
                        if (audioEntry != null) {
                            String audioUri = audioEntry.uri;
                            boolean sameAsCurrentItem = (audioEntry.isSameAs( currentItem ));
                            if (audioCache.isInCache(audioUri)) {
                                CacheItem cacheData = audioCache.getCacheItem(audioUri);
                                // A record flagged downloaded whose file is gone has its flag
                                // cleared.
                                if (cacheData.downloaded) {
                                    boolean isFound = false;
                                    if ((allowDownloads && audioCache != null && cacheData.fileName != null && cacheData.fileName.length()>0)) {
                                        String fullPath = audioCache.getFilePath(cacheData.fileName);
                                        File cacheFile = new File(fullPath);
                                        if (cacheFile.exists())
                                            isFound = true;
                                    }
                                    if (isFound == false) {
                                        audioCache.setFlag(audioUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record whose status is DOWNLOADED but whose flag is off
                                    // gets the flag back when the file exists, or status NONE when
                                    // it does not.
                                    if (cacheData.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean isFound = false;
                                        if ((allowDownloads && audioCache != null && cacheData.fileName != null && cacheData.fileName.length()>0)) {
                                            String fullPath = audioCache.getFilePath(cacheData.fileName);
                                            File cacheFile = new File(fullPath);
                                            if (cacheFile.exists())
                                                isFound = true;
                                        }
                                        if (isFound)
                                            audioCache.setFlag(audioUri, true);
                                        else
                                            audioCache.setStatus(audioUri, CacheItem.CacheStatus.NONE);

                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus cacheStatus = cacheData.status;
                                // Queued tracks start downloading when auto-download is allowed;
                                // only remote, non-live entries are sent.
                                if (autoDownload && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    // Live streams are never downloaded.
                                    if (audioEntry.isRemote() && audioEntry.type.isLiveStream() == false)
                                    {
                                        audioCache.download(audioEntry.uri,false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                        (!playlistIsPlaying || !sameAsCurrentItem)) {
                                    // A PLAYING or STREAMING status left on a track that is not
                                    // the service's current item of this playlist is reset to
                                    // STOPPED.
                                    audioCache.setStatus(audioUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // Mirror the playback state of the current track
                            if (playlistIsPlaying && sameAsCurrentItem) {
                                // The current track's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCache.setStatus(audioUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCache.setStatus(audioUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCache.setStatus(audioUri, CacheItem.CacheStatus.PAUSED);
                                } else {
                                    // Neither playing nor paused: nothing is written and changed
                                    // stays as it was.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no play states are touched.
                    int count = playlist.size();
                    for (int index=0; index<count && !isCancelled(); ++index) {
                        AudioItem audioEntry = playlist.getItem(index);
                        if (audioEntry != null) {
                            String audioUri = audioEntry.uri;
                            if (audioCache.isInCache(audioUri)) {
                                CacheItem cacheData = audioCache.getCacheItem(audioUri);
                                if (cacheData.downloaded) {
                                    boolean isFound = false;
                                    if (allowDownloads && audioCache != null && cacheData.fileName != null && cacheData.fileName.length()>0) {
                                        String fullPath = audioCache.getFilePath(cacheData.fileName);
                                        File cacheFile = new File(fullPath);
                                        if (cacheFile.exists())
                                            isFound = true;
                                    }
                                    // A file that still exists needs no change, so continue skips
                                    // changed = true.
                                    if (!isFound)
                                        audioCache.setFlag(audioUri, false);
                                    else
                                        continue;
                                } else {
                                    // Only records marked DOWNLOADED need the file check here.
                                    if (cacheData.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    boolean isFound = false;
                                    if (allowDownloads && audioCache != null && cacheData.fileName != null && cacheData.fileName.length()>0) {
                                        String fullPath = audioCache.getFilePath(cacheData.fileName);
                                        File cacheFile = new File(fullPath);
                                        if (cacheFile.exists())
                                            isFound = true;
                                    }
                                    if (isFound)
                                        audioCache.setFlag(audioUri, true);
                                    else
                                        audioCache.setStatus(audioUri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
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
        protected final void onPostExecute(final Boolean changed) {
            // Runs on the main thread; the list is redrawn only for an uncancelled pass that
            // changed something.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * The refresh item is kept only when needsRefresh; keeping refreshMenuItem lets the refresh
     * animation expand and collapse its action view later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When the share item exists it is pinned as an always-visible action with the share icon.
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
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an animation requested before the menu existed.
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            // Remove the refresh button.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The jump-to-current-track item shows only when the service plays this playlist and a
        // current index is set, -1 meaning none.
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean isVisible = false;
            if (playlist != null && audioService != null) {
                boolean playlistIsRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playlistIsRunning && trackIndex!= -1)
                    isVisible = true;
            }
            currentTrackItem.setVisible(isVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isPlaylistPlaying() {
        // True only when the service is bound and holds this same playlist.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            return true;
        return false;
    }

    private void startRefreshAnimation() {
        // With no menu item yet, only the refreshing flag is set, and onCreateOptionsMenu starts
        // the animation later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            // Start once the menu item exists.
            refreshing = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears any pending start request, so a later menu rebuild does not restart the
        // animation.
        refreshing = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent(
            "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast_1603638026_c9521467a8_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1603638026_c9521467a8_playlist.json");
        // The save intent carries only the file name; the playlist itself is passed through the
        // manager's static setter just before the request is sent.
        Podcast_1603638026_c9521467a8_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * 	Toggles the visibility of the current time text.
     */
    private final Blinker uiUpdater = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Uses the value before flipping: when infoVisible is true the view is shown, and
                // the next run hides it.
                currentTimeView.setVisibility(infoVisible?View.VISIBLE:View.INVISIBLE);
                infoVisible = !infoVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service and reposts itself every 1000 ms while
     * the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Without a seek bar there is nothing to update, and the runnable is not reposted.
                if (progressBar == null)
                    return;
                int position = audioService.getCurrentPosition();
                // A position of -1 is treated as "no position": the bar gets -1 and the text reads
                // "0:00".
                if (position != -1) {
                    progressBar.setProgress(position);
                    String timeText = TimeFormatter.formatMillis(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(timeText);
                    }
                } else {
                    progressBar.setProgress( position );
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                // Reposted only while playing, so the updates stop once playback pauses or stops.
                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater,1000);
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        // Reads the field once, so every branch below uses the same service reference.
        AudioService service = audioService;
        int resourceId = v.getId();
        if (resourceId == R.id.play) {
            if (service != null) {
                // Play hands this playlist to the service and starts the current index, or 0 when
                // there is no playlist.
                service.setPlaylist(playlist);
                service.playerType = 2;
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (resourceId == R.id.pause) {
            if (service != null) {
                Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                startService(intent);
            }
        } else if (resourceId == R.id.stop) {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
        } else if (resourceId == R.id.prev) {
            // When the service is not playing this playlist, only the local current index moves
            // and the list redraws; otherwise the service gets the previous action.
            // isPlaylistPlaying returns true only with a bound service, so the else branch has
            // one.
            if (isPlaylistPlaying() == false)
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                startService(intent);
            }
        } else if (resourceId == R.id.next) {
            // Next follows the same split as previous, advancing the local index with a MANUAL
            // reason when the service is elsewhere.
            if (isPlaylistPlaying() == false)
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                startService(intent);
            }
        } else if (resourceId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new state with a toast.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (resourceId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
            // counts as OFF, so the next step is ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString( R.string.repeating_current_song ));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString( R.string.repeating_all_songs ));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString( R.string.repeat_is_off ));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Each context entry is added with the track position as its item id and the action as its
     * group id, so the item id here is a track index and the group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        // NO_POSITION is -1, so an entry without a track position goes to the superclass.
        if (itemIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the track and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual lookup.
            case CONTEXT_MENU_PLAYLIST_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(INFO_DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // Write-settings comes first, since it is only requested when canWriteSettings fails;
            // storage permission follows in requestStoragePermissionFor, and the sound is set once
            // both are held.
            case RINGTONE_REQUEST: {
                if (allowRingtone) {
                    if (canWriteSettings())
                        requestStoragePermissionFor(RINGTONE_REQUEST,itemIndex);
                    else
                        requestWriteSettingsFor(RINGTONE_REQUEST,itemIndex);
                }
                break;
            }
            case NOTIFICATION_REQUEST: {
                if (allowNotification) {
                    if (canWriteSettings())
                        requestStoragePermissionFor(NOTIFICATION_REQUEST,itemIndex);
                    else
                        requestWriteSettingsFor(NOTIFICATION_REQUEST,itemIndex);
                }
                break;
            }
            case ALARM_REQUEST: {
                if (allowAlarm) {
                    if (canWriteSettings())
                        requestStoragePermissionFor(ALARM_REQUEST,itemIndex);
                    else
                        requestWriteSettingsFor(ALARM_REQUEST,itemIndex);
                }
                break;
            }
            // Shares the track description as plain text; with no playlist or no item a toast is
            // shown instead and no intent starts.
            case 4: {
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioEntry = playlist.getItem( itemIndex );
                        if (audioEntry != null) {
                            String trackDescription = buildTrackDescription(audioEntry);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString( R.string.listening_to, AppUtils.getAppName(this,defaultLabelId) );
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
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
            }
            // Download and play: a play PendingIntent with a fresh request code is attached to the
            // download so the cache can start playback when it finishes.
            case 11: {
                if (playlist != null) {
                    AudioItem audioEntry = playlist.getItem( itemIndex );
                    if (audioEntry != null && audioEntry.isRemote() && !audioEntry.type.isLiveStream()) {
                        // Download the track and start playing it when the download has finished.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, itemIndex, audioEntry.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCache != null) {
                                audioCache.download(audioEntry.uri, false, true, pendingIntent);
                            } else {
                                // When the cache is not bound, the same request goes to
                                // AudioCacheService as a DOWNLOAD intent with AUTOPLAY true and
                                // the pending intent.
                                Intent intent = new Intent(
                                    "com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra( "com.ixlerel.dev33120.app971323.extra.FROM_URI", audioEntry.uri );
                                intent.putExtra( "com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true );
                                intent.putExtra( "com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pendingIntent );
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: same routing as download-and-play but with AUTOPLAY false and no play
            // intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioEntry = playlist.getItem( itemIndex );
                    if (audioEntry != null && audioEntry.isRemote() && !audioEntry.type.isLiveStream()) {
                        if (audioCache == null) {
                            Intent intent = new Intent(
                                "com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra( "com.ixlerel.dev33120.app971323.extra.FROM_URI", audioEntry.uri );
                            intent.putExtra( "com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false );
                            startService(intent);
                        } else {
                            audioCache.download(audioEntry.uri,false);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache; without it the entry does nothing.
            case 13: {
                if (playlist != null && audioCache != null) {
                    AudioItem audioEntry = playlist.getItem( itemIndex );
                    if (audioEntry != null) {
                        audioCache.cancelDownload(audioEntry.uri);
                    }
                }
                break;
            }
            // Stream and play entries both go through playTrack, which also resumes from the
            // cache's saved position.
            case 14:
            case 15: {
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause applies only when the service plays this playlist and the chosen row is its
            // current track.
            case 16: {
                AudioService service = audioService;
                if (service != null && playlist != null) {
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        service.playerType = 2;
                        service.setActive(true);
                        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Stop follows the same current-track condition as pause.
            case 17: {
                AudioService service = audioService;
                if (service != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            service.playerType = 2;
                            service.setActive(true);
                            Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Rewind needs a bound service: on the current track it seeks to 0 and clears the
            // saved progress, while on another track it only clears the saved progress, which
            // needs the cache.
            case 18: {
                AudioService service = audioService;
                if (service != null) {
                    if (playlist != null) {
                        boolean handled = false;
                        if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            service.playerType = 2;
                            service.setActive(true);
                            service.seekTo(0);
                            if (audioCache != null) {
                                audioCache.setProgress( playlist.getUri( itemIndex ), 0);
                            }
                            handled = true;
                        } else if (audioCache != null) {
                            // For a track that is not playing, resetting the stored progress makes
                            // the next playTrack start at 0.
                            audioCache.setProgress( playlist.getUri( itemIndex ), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            // Delete goes straight to the bound cache or through a DELETE intent; the cache's
            // DELETED broadcast then shows the toast.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        String itemUri = audioItem.uri;
                        if (audioCache == null) {
                            Intent intent = new Intent(
                                "com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra( "com.ixlerel.dev33120.app971323.extra.FROM_URI" , itemUri);
                            startService(intent);
                        } else {
                            audioCache.deleteCachedFile(itemUri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the entry as consumed.
        return true;
    }

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0)
            return;
        Intent intent = new Intent(this, Podcast_1603638026_c9521467a8_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen reads the playlist through the manager's static field, so it is
        // published before navigating.
        Podcast_1603638026_c9521467a8_PlaylistManager.setLoadedPlaylist( playlist );
        // The navigation intent is wrapped in IntentRunnable and run through AdManager.runAfterAd.
        AdManager.runAfterAd( this, new IntentRunnable(this, intent) );
    }

    /**
     * Builds the per-track menu: without a bound cache only the share entry is offered; remote
     * tracks not yet cached get download, stream and transport entries, and other tracks get play,
     * transport and delete entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioEntry = playlist.getItem(position);
            if (audioEntry != null)
                menu.setHeaderTitle( audioEntry.title );
            else menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCache != null) {
                // The first branch is for remote tracks that are not local files and have no
                // cached file yet.
                if (audioEntry != null && audioEntry.isRemote() && !audioEntry.isLocalFile() &&
                        !(audioCache.hasCachedFile(audioEntry.uri))) {
                    if (downloadMenuEnabled) {
                        String audioUri = audioEntry.uri;
                        boolean isDownloadNeeded = false;
                        if (audioCache != null) {
                            CacheItem.CacheStatus cacheStatus = audioCache.getStatus(audioUri);
                            if (cacheStatus != CacheItem.CacheStatus.QUEUED &&
                                    cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                    cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                    cacheStatus != CacheItem.CacheStatus.PLAYING)
                                isDownloadNeeded = true;
                        }
                        // Downloads are offered unless the track is already queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while the track
                        // streams.
                        if (isDownloadNeeded) {
                            if (audioCache.getStatus( audioEntry.uri ) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11,position,0,R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12,position,0,R.string.audio_context_menu_download);
                        }
                    }
                    String audioUri = audioEntry.uri;
                    boolean isDownloading = false;
                    if (audioCache != null) {
                        CacheItem.CacheStatus cacheStatus = audioCache.getStatus(audioUri);
                        if (cacheStatus == CacheItem.CacheStatus.DOWNLOADING)
                            isDownloading = true;
                    }
                    if (isDownloading) {
                        menu.add(13,position,0,R.string.audio_context_menu_cancel_download);
                    }
                    String audioItemUri = audioEntry.uri;
                    boolean isStreamable = false;
                    if (audioCache != null) {
                        CacheItem.CacheStatus cacheStatus = audioCache.getStatus(audioItemUri);
                        // Streaming is offered only when the track is not streaming, downloading,
                        // downloaded or playing.
                        if (cacheStatus != CacheItem.CacheStatus.STREAMING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                cacheStatus != CacheItem.CacheStatus.PLAYING)
                            isStreamable = true;
                    }
                    if (isStreamable)
                        menu.add(14,position,0,R.string.audio_context_menu_stream);
                    // Pause, stop and rewind entries depend on the row being the service's current
                    // track of this playlist.
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying())
                        menu.add(16,position,0,R.string.audio_context_menu_pause);
                    // Allow for users to stop a paused file, or forcing a start over
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17,position,0,R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18,position,0,R.string.audio_context_menu_rewind);
                    } else if (audioCache.getProgress( audioEntry.uri ) > 0) {
                        // A track that is not playing but has a saved position greater than 0 can
                        // still be rewound.
                        menu.add(18,position,0,R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local or already cached tracks: here the playlist's own state is used rather
                    // than the service's queries.
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered unless this row is the current track and already playing.
                    if (isCurrentTrack == false || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15,position,0,R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause is offered while the current track is Playing or Preparing, and
                        // stop for any state other than Stopped.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                            menu.add(16,position,0,R.string.audio_context_menu_pause);
                        if (playbackState != AudioService.PlaybackState.Stopped)
                            menu.add(17,position,0,R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition()>0)
                            menu.add(18,position,0,R.string.audio_context_menu_rewind);
                    } else if (audioCache.getProgress( audioEntry.uri ) > 0) {
                        menu.add(18,position,0,R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a file for the track.
                    if (audioEntry != null && audioCache.hasCachedFile(audioEntry.uri))
                        menu.add(19,position,0,R.string.audio_context_menu_delete);
                }
            }
            // Share is added regardless of the cache state.
            if (allowShare)
                menu.add(4,position,0,R.string.audio_context_menu_share);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, writes its name under REPEAT_MODE
     * in the named preferences file, then optionally toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        {
            // commit writes synchronously on the calling thread.
            SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE",repeatMode.name() );
                    editor.commit();
                }
            }
        }
        // The menu-item path passes null, so it changes the mode without a toast; the buttons pass
        // text and get one.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies a play order to the service and the playlist, and shows message as a toast when it
     * is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Unlike setRepeatMode, the shuffle mode is not written to preferences.
        if (audioService != null)
            audioService.setShuffleMode(shuffleMode);
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Items handled here return true; anything else, including repeat or shuffle items chosen with
     * no playlist, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.refresh:
            // Saves the scroll position and playback state before asking the manager to expand the
            // playlist again.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Share text example: service active with now-playing text "Ep 5" gives listening_to("Ep
        // 5") + " " + the current uri; otherwise the current playlist item's description, else the
        // app name.
        case R.id.share: {
            String content = "";
            if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingText();
                // The placeholder no_track string is not treated as a real title.
                if (trackTitle != null && trackTitle.length() >0 && !trackTitle.equals( getString( R.string.no_track ) )) {
                    content = getString( R.string.listening_to, trackTitle );
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (content.length() >0) {
                        content += " ";
                    }
                    content += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != DEFAULT_TRACK_INDEX) {
                // Used when the service is not active but the playlist has a current track.
                content = buildTrackDescription(playlist.getCurrentItem());
            }
            if (content.length() == 0) {
                // Fallback when nothing else produced text.
                content = getString( R.string.listening_to, AppUtils.getAppName(this,defaultLabelId) );
            }
            // Send the share intent
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.preferences:
            Intent preferenceIntent = new Intent(this,PodcastPreferences.class);
            startActivity(preferenceIntent);
            handled = true;
            break;
        // The repeat and shuffle menu items apply their mode only when a playlist exists; they
        // pass no message, so no toast appears.
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF,null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_on:
            if (playlist != null) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            if (playlist != null) {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                handled = true;
            }
            break;
        // Opens the episode screen on the current track when the service plays this playlist; the
        // inner break skips the "no current track" toast.
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isPlaylistPlaying && trackIndex!= -1) {
                    Intent intent = new Intent(this, Podcast_1603638026_c9521467a8_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast_1603638026_c9521467a8_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            }
            Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Stop is reported as handled even without a bound service.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }
        // Unhandled items go to the superclass.
        if (handled)
            return handled;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on each pause means the scroll position and current track survive the process
        // being stopped.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preference is read again on every start, so a change made on the preferences screen
        // applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the player service if it is not running; serviceStarting blocks
        // a duplicate bind until onStop clears it.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent service = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent service = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(service);
            bindService(service, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
            // Already bound, as when onStop did not unbind: the cache files are selected again.
            audioCache.setActiveFile("audio_cache.dat");
            audioCache.preloadFile( "Podcast_1603638026_c9521467a8_cache.dat" );
        }

        // Each receiver is registered only if absent, so repeated starts do not register
        // duplicates; all four use the in-process broadcast manager.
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
            if (cacheReceiver != null)
                localBroadcast.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Writes the keys onCreate reads back; the scroll offset is stored only while the info dialog
     * shows, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingInfo);
        if (showingInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById( R.id.scrollview );
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that a configuration-change retain is in progress; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (Podcast_1603638026_c9521467a8_PlaylistManager.isSaving(this) == false)
                savePlaylist();
        }
        // cancel(true) may interrupt the background pass, and its loop also checks isCancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Detach our existing connection.
            unbindService(playerConnection);
            // serviceStarting is cleared too, so the next onStart binds again; audioService is
            // kept until onDestroy.
            serviceBound = false;
            serviceStarting = false;
        }
        // The adapter loses the cache before it is unbound, so rows stop reading a cache this
        // screen no longer holds.
        PlaylistAdapter adaptor = (PlaylistAdapter) recyclerView.getAdapter();
        if (adaptor != null) {
            adaptor.setCache( null );
        }
        {
            // Runs before the unbind below, so audioCache is still set here when the cache was
            // bound.
            AudioCacheService.requestSave(this, audioCache);
        }
        if (cacheBound) {
            // Detach our existing connection.
            unbindService(cacheConnection);
            // cacheStarted is cleared so the next onStart starts and binds the cache again.
            cacheBound = false;
            cacheStarted = false;
            audioCache = null;
        }
        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped and found again on next use; the refresh animation is stopped and its
        // pending request cleared.
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // AdManager.onActivityRestart is called only for an expandable playlist.
        if (playlistExpandable)
            AdManager.onActivityRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup so its callback does not post dialogs for a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Creates the adapter on first call, with this activity as context and as both listeners, and
     * later just swaps in the playlist and cache; it then restores the scroll position and may
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCache,
                    R.layout.podcast_list_row_podcast_1603638026_c9521467a8
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist( playlist );
                if (audioCache != null)
                    adapter.setCache(audioCache);
            }
        }
        /*
         * 	Reestablish the last scroll position.
         */
        restoreScrollPosition();
        // Auto-play here runs only if the service is already connected; otherwise playerConnection
        // performs it.
        if (playlist != null && audioService != null) {
            boolean playlistIsRunning = false;
            if (autoPlayTrack >= 0)
            {
                playlistIsRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                // As in playerConnection, this reads "stopped, or paused on another playlist".
                if (audioService.isStopped() || audioService.isPaused() && playlistIsRunning == false) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = DEFAULT_TRACK_INDEX;
            }
            else
            {
                // Returning early leaves autoPlayPending set, so a later call or the service
                // connection can still consume it.
                if (!autoPlayPending)
                    return;
                playlistIsRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && playlistIsRunning == false) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * 	\brief Calculates the shuffle mode to use.
     *
     * 	If there is a playlist, then that mode is the correct one to have.
     * 	if there is no playlist, but there is a service, then the correct
     * 	mode is probably in the service.  If both are not available, then
     * 	the default shuffle mode should be returned.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // Example: in onCreate of a fresh instance both playlist and audioService are null, so the
        // builder receives SEQUENTIAL.
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * 	Makes the service's current track the current track of the fresh
     * 	playlist and hands the fresh playlist to the service.
     */
    private void syncPlaylistWithService(Playlist freshPlaylist) {
        // With a service but no playlist in it, the fresh copy is handed over directly; with a
        // different playlist in the service, the method returns without handing anything over.
        if (audioService != null && freshPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Called after the field was replaced, so when the service already holds this same
                // object the index mapping is skipped and only the state is copied.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(freshPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Keeps the service's index when its item matches the current item; otherwise
                    // looks the current item up in the fresh copy, first by item and then by uri.
                    // Example: service index 3 holds another item and the current item sits at 5
                    // in the fresh copy, so 5 is used.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = freshPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = freshPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the fresh copy's current index
                    // unchanged.
                    if (freshPlaylist.isValidIndex(trackIndex)) {
                        freshPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The fresh copy takes the service's playback state so the list draws play and
                // pause correctly.
                freshPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(freshPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Sets the current index, then starts playback only if the adapter can supply the item, so a
     * missing adapter means nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            // Passes the cache's saved position for the track, when 0 or more, so playback resumes
            // where it stopped.
            if (audioCache != null) {
                int bookmark = audioCache.getProgress(audioItem.uri);
                if (bookmark >= 0) {
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", bookmark);
                }
            }
            startService(intent);
            trackTitleView = null;
            // Binds with the play intent if no connection exists, letting playerConnection finish
            // setup.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setStatusText(String text) {
        // Stored first so onSaveInstanceState can persist the text even if the view is not found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and the device has telephony when type 1 is chosen; then it
     * sends the item and the playlist folder to SetRingtoneService.
     */
    private void setRingtoneFromSelection(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted() == false) {
            String cantSetText = getString( R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType) );
            Toast.makeText(this, cantSetText, Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex( trackIndex ))
                    audioItem = playlist.getItem( trackIndex );

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                        {
                        String errorMessage = getString( R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType) );
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    else if (!hasTelephony() && ringtoneType == 1)
                    {
                        String cantSetRingtoneText = getString( R.string.unable_to_set_ringtone_on_wifi );
                        Toast.makeText(this, cantSetRingtoneText, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM",audioItem);
                        intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
                        intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE",ringtoneType);
                        startService(intent);
                    }
                } else {
                    String errorMessage = getString( R.string.error_could_not_get_selected_item );
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorMessage = getString( R.string.error_no_playlist );
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps the sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound; any other
     * value, such as 3, throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
        case 1:
            result = getString( R.string.ringtone );
            break;
        case 2:
            result = getString( R.string.notification_sound );
            break;
        case 4:
            result = getString( R.string.alarm_sound );
            break;
        default:
            throw new IllegalArgumentException( "Invalid type: " + String.valueOf(ringtoneType) );
        }
        return result;
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no telephony.
     */
    private boolean hasTelephony()
    {
        boolean response = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            // Assume telephony when the service is unavailable.
            response = true;
        } else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // This device has no telephony radio.
        } else {
            response = true;
        }
        return response;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Builds "title (album, artist, date) uri" from whichever parts exist and wraps it in
     * listening_to. Example: title "T", album "A", no artist or date gives "T (A) uri"; with no
     * title only the uri is used, and a null entry yields listening_to with an empty string.
     */
    private String buildTrackDescription( AudioItem audioEntry) {
        String trackDescription = "";
        if (audioEntry != null) {
            String trackTitle = audioEntry.title;
            if (trackTitle != null && trackTitle.length() >0) {
                String album = audioEntry.album;
                String artist = audioEntry.artist;
                String dateString = audioEntry.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasPublished = (dateString != null && dateString.length()>0);
                trackDescription = trackTitle;
                if (hasAlbum || hasArtist || hasPublished) {
                    trackDescription = trackTitle + " (";
                    if (hasAlbum) {
                        trackDescription += album;
                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }
                        if (hasPublished) {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date without time.
                            Date publishedDate = DateParser.parse( dateString );
                            trackDescription += ", " + DateUtils.formatDateTime( this, publishedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                        }
                    } else if (hasArtist){
                        trackDescription += artist;
                        if (hasPublished) {
                            Date publishedDate = DateParser.parse( dateString );
                            trackDescription += ", " + DateUtils.formatDateTime( this, publishedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                        }
                    } else if (hasPublished) {
                        Date publishedDate = DateParser.parse( dateString );
                        trackDescription += DateUtils.formatDateTime( this, publishedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                    }
                    trackDescription += ")";
                }
                if (trackDescription.length()>0) {
                    trackDescription = trackDescription + " ";
                }
                trackDescription += audioEntry.uri;
            } else {
                String url = audioEntry.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = audioEntry.uri;
                }
            }
        }
        return getString( R.string.listening_to, trackDescription );
    }

    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + ANALYTICS_EVENT_SUFFIX;
    }

    /**
     * True only for a non-null uri that differs from the last stream that returned no metadata;
     * null gives false.
     */
    boolean isNewHtml( String html) {
        boolean isNew = false;
        if (html != null) {
            if (html.equals(lastBadHtml) == false)
                isNew = true;
        }
        return isNew;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which value.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending action, then either runs it at once when storage permission is held,
     * shows a rationale first, or asks for the permission directly; the request code is the action
     * type, so onRequestPermissionsResult can resume it.
     */
    private void requestStoragePermissionFor(int noticeType, int itemIndex) {
        // Get the permissions now if we need them
        pendingRequestType = noticeType;
        pendingRequestIndex = itemIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(
                    getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog,int which ) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestType is used as the request code, so the
                                    // result reaches the matching case in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(
                                        Podcast_1603638026_c9521467a8.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType );
                                    break;
                                default:
                                // Any button other than positive, including negative, abandons the
                                // pending action.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingRequestIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog){
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    noticeType );
            }
        } else {
            // Otherwise we already have the permission
            switch( noticeType ) {
            // Action to sound type mapping: RINGTONE_REQUEST 1 gives 1, NOTIFICATION_REQUEST 2
            // gives 2, ALARM_REQUEST 3 gives 4.
            case RINGTONE_REQUEST:
                setRingtoneFromSelection(itemIndex,1);
                break;
            case NOTIFICATION_REQUEST:
                setRingtoneFromSelection(itemIndex,2);
                break;
            case ALARM_REQUEST:
                setRingtoneFromSelection(itemIndex,4);
                break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean handled = false;
        // Before API 23 the write-settings check is treated as already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = Settings.System.canWrite(this);
            handled = hasPermission;
        } else {
            handled = true;
        }
        return handled;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package; the
     * answer comes back to onActivityResult under WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsFor(int noticeType, int itemIndex) {
        // Get the permissions now if we need them
        pendingRequestType = noticeType;
        pendingRequestIndex = itemIndex;
        showPermissionDialog(
            getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int which ) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            intent.setData( Uri.parse("package:com.ixlerel.dev33120.app971323") );
                            // The result code is not used: onActivityResult checks the permission
                            // itself.
                            startActivityForResult( intent, WRITE_SETTINGS_REQUEST );
                            break;
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingRequestIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog){
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch( requestCode ) {
        case WRITE_SETTINGS_REQUEST:
            if (canWriteSettings()) {
                // Continues to the storage step only when both pending values are still set.
                if (pendingRequestType != -1 && pendingRequestIndex != -1)
                    requestStoragePermissionFor(pendingRequestType,pendingRequestIndex);
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each sound case acts only when the first result is a grant; a denial or an empty result
        // does nothing, and the pending values are cleared after every outcome.
        switch (requestCode) {
        case RINGTONE_REQUEST:
            // An empty result means the request was cancelled.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // pendingRequestIndex still holds the track chosen before the permission dialog
                // appeared.
                setRingtoneFromSelection(pendingRequestIndex,1);
            }
            break;
        case NOTIFICATION_REQUEST:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromSelection(pendingRequestIndex,2);
            }
            break;
        case ALARM_REQUEST:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromSelection(pendingRequestIndex,4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
        // Cleared for every request code, including ones passed to the superclass.
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Get the top index from the layout manager
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is -1, for example with an empty list, and is saved as 0.
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            // Uses this activity's private preferences; restoreScrollPosition reads "listIndex"
            // back with 0 as default.
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        // The playback state is stored by its enum name, together with the current
                        // index.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int topIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    /**
     * Seeds the manager with a playlist built from settings only, passes the resource ids of the
     * four arrays, the file name and SAVE_AFTER_EXPANDING, and starts the refresh animation; the
     * manager answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent playerIntent = new Intent(
            "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast_1603638026_c9521467a8_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast_1603638026_c9521467a8/podcast_playlist_12";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8_Episode";
        // The seed playlist travels through the manager's static field, like savePlaylist does.
        Podcast_1603638026_c9521467a8_PlaylistManager.setLoadedPlaylist(builder.build());
        playerIntent.putExtra(
                "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1603638026_c9521467a8_track_files );
        playerIntent.putExtra(
                "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1603638026_c9521467a8_track_titles );
        playerIntent.putExtra(
                "com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1603638026_c9521467a8_track_descriptions );
        playerIntent.putExtra(
                "com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1603638026_c9521467a8_track_types );
        playerIntent.putExtra(
                "com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1603638026_c9521467a8_playlist.json" );
        playerIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playerIntent);
        startRefreshAnimation();
    }

    /**
     * Called from lookup callbacks: clears the pending lookup, then on the main thread fills the
     * info fields from stream metadata, or from the title and description alone, and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
        {
        pendingItem = null;
        infoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog( INFO_DIALOG_PROGRESS );
                    String description = "";
                    // A null or empty metadata object leaves only the title and description.
                    if (metadata != null && metadata != StreamMetadata.empty())
                        {
                        // Create shoutcast metadata
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item "Radio" with song "Song" gives "Radio", two line
                        // separators, then "Song"; an empty song title keeps just "Radio".
                        if (metadata.getSongTitle().length() > 0)
                            infoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        else
                            infoTitle = audioItem.title;
                        // A non-zero status shows as online, zero as offline, followed by the
                        // listener counts and bitrate on separate lines.
                        description += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        description += lineSeparator +
                                            getString(R.string.metadata_current_listeners,
                                                    metadata.currentListeners,
                                                    metadata.uniqueListeners);
                        description += lineSeparator +
                                            getString(R.string.metadata_peak_listeners,
                                                    metadata.peakListeners);
                        description += lineSeparator +
                                            getString(R.string.metadata_max_listeners,
                                                    metadata.maxListeners);
                        description += lineSeparator +
                                            getString(R.string.metadata_bitrate,
                                                    (metadata.bitrate));
                        }
                    else {
                        infoTitle = audioItem.title;
                        description = "";
                    }
                    infoShoutcast = description;
                    // Stream metadata has no album, artist or year, so those sections are emptied
                    // and hidden.
                    infoAlbum = "";
                    infoArtist = "";
                    infoYear = "";
                    infoDescription = audioItem.description;
                    infoScrollY = 0;
                    showingInfo = true;
                    showDialog(INFO_DIALOG);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Dialogs are created once per id and reused; onPrepareDialog refills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case INFO_DIALOG:
            {
                // The inflated view is kept in infoDialogView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingInfo = false;
                        }
                    })
                    .create();
            }
            break;
        case INFO_DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running lookup and drops the
                        // pending item; without a task it only dismisses.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(INFO_DIALOG_PROGRESS);
                        }
                    }
                });
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For INFO_DIALOG it fills each section from the info fields; for INFO_DIALOG_PROGRESS it
     * starts the lookup for pendingItem, whose callbacks remove the progress dialog and show
     * INFO_DIALOG.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case INFO_DIALOG:
            // Skips filling when the dialog is not meant to show or its view does not exist yet.
            if (showingInfo == false || infoDialogView == null)
            {
                break;
            }
            {
                TextView textView = (TextView)infoDialogView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (infoTitle != null && infoTitle.length() > 0)
                        textView.setText(infoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
            }
            {
                // Each section shows its heading, divider and text together, or hides all three
                // when its value is empty.
                View heading = infoDialogView.findViewById(R.id.artist_heading);
                View line = infoDialogView.findViewById(R.id.artist_line);
                TextView textView = (TextView)infoDialogView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            {
                View heading = infoDialogView.findViewById(R.id.album_heading);
                View line = infoDialogView.findViewById(R.id.album_line);
                TextView textView = (TextView)infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            {
                View heading = infoDialogView.findViewById(R.id.year_heading);
                View line = infoDialogView.findViewById(R.id.year_line);
                TextView textView = (TextView)infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            {
                View heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View line = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView textView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            {
                View heading = infoDialogView.findViewById(R.id.description_heading);
                View line = infoDialogView.findViewById(R.id.description_line);
                TextView textView = (TextView)infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        // Posted so the scroll happens after the new text is laid out; scrolling
                        // at once could be clamped to the old content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;
        case INFO_DIALOG_PROGRESS:
            // With no item, the dialog is removed and an error toast shown through a posted
            // runnable rather than directly inside prepare.
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog( INFO_DIALOG_PROGRESS );
                            Toast.makeText(Podcast_1603638026_c9521467a8.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                final AudioItem audioEntry = pendingItem;
                // A live stream is queried only when it is not the last stream that returned
                // nothing; otherwise its info shows at once with empty metadata.
                if (audioEntry.type.isLiveStream()) {
                    if (isNewHtml(audioEntry.uri)) {
                        pendingItem = audioEntry;
                        InfoCallback callback = new InfoCallback() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                // Remember streams that returned no usable metadata.
                                if (metadata == null)
                                    lastBadHtml = audioEntry.uri;
                                // A null result is remembered in lastBadHtml, and showTrackInfo
                                // treats it like empty metadata.
                                showTrackInfo(audioEntry, metadata);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioEntry.uri});
                    } else {
                        showTrackInfo( audioEntry, StreamMetadata.empty() );
                    }
                } else {
                    pendingItem = audioEntry;
                    InfoCallback callback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null result is replaced by an empty TrackInfo, so the title falls
                            // back to the item's title below.
                            TrackInfo tags = info != null ? info : new TrackInfo();
                            onTrackInfo(tags.title, tags.artist, tags.album, tags.year);
                        }
                        public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(INFO_DIALOG_PROGRESS);
                                        // An empty tag title falls back to the playlist item's
                                        // title.
                                        infoTitle = title != null && title.length() > 0 ? title : audioEntry.title;
                                        infoArtist = artist;
                                        infoAlbum = album;
                                        infoYear = year;
                                        infoShoutcast = "";
                                        infoDescription = audioEntry.description;
                                        infoScrollY = 0;
                                        showingInfo = true;
                                        showDialog(INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read from the APK assets, other files by uri.
                    if (audioEntry.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask( callback );
                        infoTask = assetTask;
                        try {
                            String filename = audioEntry.uri;

                            // The playlist folder prefixes the asset name when non-empty; an
                            // example folder "f" with uri "ep1.mp3" opens "f/ep1.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && "".equals(folder) == false)
                                filename = folder + "/" + filename;
                            assetTask.execute(new android.content.res.AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // title and description, through showTrackInfo with null metadata.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioEntry, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote or file tracks are read by uri in UrlInfoTask.
                        UrlInfoTask urlTask = new UrlInfoTask( callback );
                        infoTask = urlTask;
                        urlTask.execute(new String[]{audioEntry.uri});
                    }
                }
            }
            break;
        }
    }

}
