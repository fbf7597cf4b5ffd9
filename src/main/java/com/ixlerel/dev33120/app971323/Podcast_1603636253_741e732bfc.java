/*
 * An Android activity that lists a podcast's episodes in a RecyclerView, plays them through a
 * bound AudioService and downloads them through a bound AudioCacheService. On create it either
 * builds the playlist straight from four resource arrays or asks the playlist manager service to
 * load a saved JSON file; if nothing loads, it asks the manager to expand the playlist from the
 * arrays. Results come back as local broadcasts to PlaylistManagerReceiver, which adopts the new
 * playlist, syncs it into the audio service and rebuilds the adapter. onStart binds both services
 * and registers the local receivers; onStop saves the playlist, cancels the sync task, unbinds the
 * services and unregisters the receivers. The service connections, the receivers and CacheSyncTask
 * all share the playlist field and push changes into the adapter. Context menus and the options
 * menu turn user actions into service intents, permission flows for setting sounds, share intents
 * and track-info dialogs.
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

import com.ixlerel.dev33120.app971323.CacheItem.CacheStatus;
import com.ixlerel.dev33120.app971323.Playlist.RepeatMode;
import com.ixlerel.dev33120.app971323.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast_1603636253_741e732bfc extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Id of the managed dialog that shows track details; onCreateDialog inflates its view and
     * onPrepareDialog fills it from the trackInfo fields each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate progress dialog shown while metadata is fetched; onPrepareDialog for
     * this id is where the fetch actually starts.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending set-as-sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance shares it; it gates the download entries of the item context menu.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * -1 means not looked up yet; onCreate fills it from AppUtils, and share text falls back to
     * the app name for this category.
     */
    int podcastCategoryId = -1;

    /**
     * One static checker shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Assigned by audioServiceConnection and set to null only in onDestroy, so after onStop it can
     * still point at an unbound service; callers null-check it before use.
     */
    private AudioService audioService;

    /**
     * Created and registered in onStart only when null, and unregistered and nulled in onStop, so
     * each start registers exactly one instance.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Same lifecycle as audioReceiver; listens for the cache service's broadcasts.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Registered in onStart for the ringtone service's result actions and unregistered in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the playlist manager's load, expand, save and error broadcasts between onStart and
     * onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all four receivers are registered through it, so only in-process local
     * broadcasts reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Sound type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none; it has to
     * survive the round trip through dialogs, the settings screen and the permission prompt.
     */
    private int pendingPermType = -1;
    /**
     * Playlist index waiting with pendingPermType; both return to -1 whenever the flow ends,
     * succeeds or is cancelled.
     */
    private int pendingItemPosition = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart; the intents built here put player type 2
     * regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set to true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean configChanging;

    /**
     * Current playlist; the loaded or expanded playlist replaces it, and so does the service's own
     * instance when the service already holds the same playlist.
     */
    private Playlist playlist;

    /**
     * Single Toast reused by setRepeatMode and setShuffleMode so that quick repeated taps replace
     * the text rather than queue new toasts.
     */
    private Toast toast = null;
    private int statusFlags = -1 ^ (1 << 29);
    private int statusMask = -1 ^ (1 << 29);
    /**
     * True between onServiceConnected and the unbind in onStop or onServiceDisconnected; with
     * audioBindPending it prevents a second bindService call.
     */
    private boolean audioBound = false;
    /**
     * This flag, notificationEnabled and alarmEnabled gate context groups 1, 2 and 3 in
     * onContextItemSelected; while false, choosing those groups does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls both the share entry of the item context menu and the handling of group 4.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays as an always-shown icon or is
     * removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Whether the options menu keeps the refresh item; saved and restored across recreation as
     * NeedRefreshAction.
     */
    private boolean refreshPending;
    /**
     * Remembers a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressActive;

    /**
     * Alternates on each blinker run to show or hide the current-time text.
     */
    private boolean blinkVisible = false;

    /**
     * True only on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected and setupAdapter runs first with a bound service consumes it.
     */
    private boolean autoPlay;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Screen rotation captured at the end of onCreate; stays -1 if no display is available.
     */
    private int displayRotation = -1;

    /**
     * A request code of 0 and flags of 0 mean a PendingIntent matching an existing one is reused
     * with the old extras, so callers pass distinct request codes to keep different tracks apart.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the explicit PLAY intent for AudioService with the track index and player type 2. It
     * also carries the playlist id, the manager's action prefix and a PendingIntent that starts
     * the manager's load action on this activity's playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
        // With no playlist, the intent goes out without a playlist id.
        if (playlist != null)
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1603636253_741e732bfc_PlaylistManager.getActionPrefix());
        // An empty or null title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty())
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", title);
        Intent loadIntent = Podcast_1603636253_741e732bfc_PlaylistManager.createLoadIntent(context,
                "Podcast_1603636253_741e732bfc_playlist.json");
        // Each call takes a new request code from RequestCodes.next(), so one play intent's load
        // PendingIntent is not matched to another's.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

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
     * Routes the manager's broadcasts: LOADED adopts the saved playlist and writes it back,
     * NOT_LOADED starts an expansion from resources, EXPANDED adopts the result and ends the
     * refresh progress, and an ERROR whose status is ERROR_EXPANDING also ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because isSamePlaylist must compare the
                // service's playlist with the old one; a service holding no playlist also counts
                // as true.
                boolean serviceWasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist always starts with repeat OFF; only the shuffle mode carries
                // over from the playlist being replaced.
                RepeatMode repeat = RepeatMode.OFF;
                // Read before the field changes, so it takes the old playlist's shuffle mode, then
                // the service's, then SEQUENTIAL.
                ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1603636253_741e732bfc_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Runs before setupAdapter so the new playlist already carries the service's
                    // current index and playback state when the rows are drawn.
                    applyPlaylistToService(playlist);
                    setupAdapter();
                    // Writes the loaded playlist back through the manager; savePlaylistToFile also
                    // publishes it as the manager's current playlist.
                    savePlaylistToFile();
                    // When the service was on this playlist or had none, it is handed the new
                    // instance so later index and state changes reach the rows shown here.
                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file came back, so the playlist is rebuilt from the resource
                // arrays; expandPlaylist also turns on the refresh progress.
                expandPlaylist();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as the LOADED branch, again taken before the field is replaced.
                boolean serviceWasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1603636253_741e732bfc_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    setupAdapter();
                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress ends whether or not the manager returned a playlist.
                hideRefreshProgress();
            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException when the string names no
                    // PlaylistStatus constant; any status other than ERROR_EXPANDING is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * The SAVE intent names only the file; the playlist itself goes through the manager's static
     * current-playlist slot, which is filled before the service starts.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc.PlaylistManager.action.SAVE", null,
                this, Podcast_1603636253_741e732bfc_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1603636253_741e732bfc_playlist.json");
        Podcast_1603636253_741e732bfc_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to expand the playlist from the four resource arrays into a builder-made
     * playlist with the same folder, modes and episode activity as onCreate's direct path.
     * SAVE_AFTER_EXPANDING makes the manager write the result to the same JSON file, and the
     * refresh progress runs until EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1603636253_741e732bfc_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Podcast_1603636253_741e732bfc/podcast_playlist_28";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = RepeatMode.OFF;
        playlistBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc_Episode";
        // The expanded playlist is handed to the manager; the current one stays until the expansion is broadcast.
        Podcast_1603636253_741e732bfc_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // Only resource ids travel in the intent; the manager reads the arrays itself.
        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1603636253_741e732bfc_track_files);
        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1603636253_741e732bfc_track_titles);
        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1603636253_741e732bfc_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1603636253_741e732bfc_track_types);
        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                "Podcast_1603636253_741e732bfc_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Starts a fresh CacheSyncTask on each call and keeps only the newest one in cacheSyncTask,
     * which is the one onStop cancels; both service connections and the cache LOADED broadcast
     * call it.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Connects the activity to AudioService and decides who owns the playlist: if the service
     * already holds the same non-empty playlist, its instance is adopted; if it holds none or an
     * empty one, it is given ours.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A null result from the binder's reference leaves audioService null, and the block
            // below then skips all playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            // Nothing is synced until a playlist exists; once it does, PlaylistManagerReceiver or
            // setupAdapter handle the hand-over instead.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A different non-empty playlist in the service is left in place, so playback of
                // another playlist is not replaced by merely opening this screen.
                if (playlist != null && playlist.size() != 0) {
                    // Adopting the service's instance makes the rows show the index and state that
                    // the service is actually playing.
                    if (Podcast_1603636253_741e732bfc.this.playlist.isSamePlaylist(playlist)) {
                        Podcast_1603636253_741e732bfc.this.playlist = playlist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                } else {
                    audioService.setPlaylist(Podcast_1603636253_741e732bfc.this.playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Runs now that both playback state and, if bound, cache state can be reconciled.
                startCacheSync();
                // An explicit track from the launching intent wins over plain autoplay. Both are
                // cleared so playback starts only once per launch. As in setupAdapter, autoplay
                // never interrupts playback.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
            // Redraws the menu so goto_current_track is shown or hidden according to the now-bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioBound = false;
        }
    };
    /**
     * Set just before bindService in onStart or playTrack and cleared in onStop, so a bind still
     * in flight is not issued a second time.
     */
    private boolean audioBindPending = false;
    /**
     * Like audioBindPending, but for the cache service; set on the first start and cleared when
     * onStop unbinds it.
     */
    private boolean cacheStarted;

    /**
     * Created on the main thread with the activity, so posting to it moves dialog work from
     * info-task callbacks onto the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Found in onCreate with fixed size and a LinearLayoutManager; its adapter is the
     * PlaylistAdapter that setupAdapter creates.
     */
    protected RecyclerView recyclerView;

    /**
     * Used to restore and save the first visible row through the activity's preferences.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item found in onCreateOptionsMenu; null when the menu has not been built or
     * refresh was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Newest sync task; onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;

    private TextView titleText;
    /**
     * Last status or error text shown in the title view; saved as StatusText and shown again after
     * recreation.
     */
    private String statusMessage;

    /**
     * Inflated once per creation of the track-info dialog; onPrepareDialog and onSaveInstanceState
     * look up its child views.
     */
    private View trackInfoView;
    /**
     * These fields hold the track-info dialog's content and open state; onSaveInstanceState stores
     * them and onCreate restores them, so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description; read from the live view on save and reapplied with a
     * posted scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; a non-null value restored in onCreate means a fetch
     * was running when the activity was recreated.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares an item uri with it; being volatile, a write on one thread is seen by
     * reads on another.
     */
    volatile String lastHtml;
    /**
     * True when the resource arrays need the manager to expand them; it picks the load path in
     * onCreate, triggers a save in onStop and an ad call in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * On connect the cache service is pointed at the shared audio_cache.dat as active file and
     * preloads this activity's own cache file, the adapter gets the service as its cache, and a
     * sync starts.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Repeated in onStart when the service is already bound, so the active file is set
            // again after each restart.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1603636253_741e732bfc_cache.dat");
            // Marks the audio service active only when it is playing this activity's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The snapshot and the adapter's cache are dropped so rows stop reading from a
            // disconnected service.
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Each run flips the current-time text between visible and invisible; it does nothing until
     * that text view has been found.
     */
    private Blinker currentTimeBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private TextView currentTimeText;

    private SeekBar seekBar;

    private int swatchColor;

    /**
     * Updates the seek bar and time text from the service, then schedules itself one second later
     * only while the service is playing, so the loop ends on its own once playback pauses or
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (null != seekBar) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 is passed to the bar unchanged while the label is forced to
                    // 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603636253_741e732bfc_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Parent reachability is decided by the shared static checker with the string material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Yields podcast_event.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds share text as the title, then album, artist and formatted date in parentheses as
     * present, then the uri, all passed into the listening_to string. Example: title Intro, album
     * Season, artist Host and a parsable year give Intro (Season, Host, date) followed by a space
     * and the uri. With no title the uri alone is used, and with no item or no title and no uri
     * the format gets an empty argument.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty; the comma separators depend on which earlier parts were added.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The year string goes through DateParser and is shown as an
                            // abbreviated date in the device's locale by DateUtils.
                            Date when = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, when.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date when = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, when.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date when = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, when.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0)
                    title += " ";
                title += item.uri;
                shareText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        String result = getString(R.string.listening_to, shareText);
        return result;
    }

    /**
     * Ignores every broadcast unless the bound service is playing this activity's playlist, so
     * another playlist's position and errors never touch this screen.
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
                // A state change redraws all rows, since any row's play, pause or stop indicator
                // may have changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // Looked up lazily because onStop sets the field to null; the next position update
                // finds the view again.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    // The maximum is reset from the service's duration on each update, so
                    // switching to a track of different length rescales the bar.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // Errors are shown in the track title view and kept for instance state by
                // setStatusText.
                String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the list, LOADED for either of this
     * activity's two cache files starts a sync, a deleted file that belongs to this playlist gets
     * a toast, and errors with text are toasted.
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
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    // A deletion for a uri not in this playlist, where indexOfUri gives -1, passes
                    // without a toast.
                    int trackIndex = playlist.indexOfUri(uri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast_1603636253_741e732bfc.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (filename != null) {
                    // Loads of other cache files are ignored; only the shared file and this
                    // activity's own file trigger a resync.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast_1603636253_741e732bfc_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1603636253_741e732bfc.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback state off the main thread, and
     * returns whether anything changed so onPostExecute redraws only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // Copied to a local because onStop can set the field to null while the task is
            // running.
            final AudioCacheService audioCacheService = Podcast_1603636253_741e732bfc.this.audioCacheService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // When allowed is false, every file counts as missing, so downloaded items lose
                // their flag and DOWNLOADED items revert to NONE.
                boolean allowed = StorageUtils.isAvailable();
                boolean onWiFi = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    // If the service is on another playlist, the empty item stands in so that no
                    // row is treated as the playing one.
                    AudioItem currentItem = (isSame) ? audioService.getCurrentItem() : AudioItem.empty();
                    int len = playlist.size();
                    // isCancelled is checked before each item, so a cancel in onStop stops the
                    // loop between items.
                    for (int i = 0; (i < len) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(currentItem);
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A record flagged as downloaded whose file is gone gets its flag
                                // cleared.
                                if (cacheItem.downloaded) {
                                    boolean cached = allowed && isCachedFile(audioCacheService, cacheItem.fileName);
                                    if (!cached) {
                                        audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    boolean cached = allowed && isCachedFile(audioCacheService, cacheItem.fileName);
                                    if (cached) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheStatus status = cacheItem.status;
                                // When onWiFi is true, QUEUED remote items that are not live
                                // streams start downloading. In both branches a stale PLAYING or
                                // STREAMING status on a row that is not currently playing becomes
                                // STOPPED.
                                if (onWiFi) {
                                    if (status == CacheStatus.QUEUED) {
                                        if (item.isRemote() && !item.type.isLiveStream()) {
                                            audioCacheService.download(item.uri, false);
                                        }
                                    } else if (status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) {
                                        if (!isSame || !isPlaying) {
                                            audioCacheService.setStatus(uri, CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    if (status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) {
                                        if (!isSame || !isPlaying) {
                                            audioCacheService.setStatus(uri, CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The playing row's status is taken from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; it counts as a change on
                            // every pass even when the value is the same.
                            if (isSame && isPlaying) {
                                if (audioService.isPlaying()) {
                                    CacheStatus status = (audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                                    audioCacheService.setStatus(uri, status);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    CacheStatus status = CacheStatus.PAUSED;
                                    audioCacheService.setStatus(uri, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int len = playlist.size();
                    for (int i = 0; (i < len) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cached = allowed && isCachedFile(audioCacheService, cacheItem.fileName);
                                    if (!cached) {
                                        audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    boolean cached = allowed && isCachedFile(audioCacheService, cacheItem.fileName);
                                    if (cached) {
                                        audioCacheService.setFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object i) {
            // doInBackground returns a boxed boolean on every path, so this cast matches.
            Boolean changed = (Boolean) i;
            // A cancelled task never redraws, even when it made changes before stopping.
            if (!isCancelled() && changed) {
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1603636253_741e732bfc_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once; a later recreation creates a new instance that looks it up again.
        if (podcastCategoryId == -1) {
            podcastCategoryId = AppUtils.getCategoryId(this);
        }
        // A saved state is treated as recreation, which changes how the loading branch below sets
        // the refresh flags.
        boolean isScreenRotation = (savedInstanceState != null);
        boolean gettingTrackInfo = false;
        // Restores the track-info dialog contents, status text and refresh-menu flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null restored item means a metadata fetch was interrupted, which also stops
            // the saved playlist from being limited by age below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            statusMessage = savedInstanceState.getString("StatusText");
            if (statusMessage != null) {
                setStatusText(statusMessage);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A launch from a notification never sets autoPlay, but an explicit AutoPlayTrack
            // still plays once the service connects.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlay = savedInstanceState == null && !fromNotification;
        // If the manager is already loading, no second load starts; the result arrives as a
        // broadcast to the receiver registered in onStart.
        if (!Podcast_1603636253_741e732bfc_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603636253_741e732bfc_track_types, R.array.Podcast_1603636253_741e732bfc_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // Normally a maximum age of 86,400,000 ms (24 hours) goes to the manager; while
                // the track-info dialog is showing or being fetched it passes 0 instead.
                long maxAge = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                Intent loadIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc.PlaylistManager.action.LOAD", null,
                        this, Podcast_1603636253_741e732bfc_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME",
                        "Podcast_1603636253_741e732bfc_playlist.json");
                loadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Podcast_1603636253_741e732bfc/podcast_playlist_28";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Podcast_1603636253_741e732bfc_track_files,
                        R.array.Podcast_1603636253_741e732bfc_track_titles,
                        R.array.Podcast_1603636253_741e732bfc_track_descriptions,
                        R.array.Podcast_1603636253_741e732bfc_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = RepeatMode.OFF;
                playlistBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc_Episode";

                playlist = playlistBuilder.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the expandable and refresh flags are computed again; on recreation
            // the restored values are kept.
            if (!isScreenRotation) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1603636253_741e732bfc_track_types, R.array.Podcast_1603636253_741e732bfc_track_files);
                refreshPending = playlistExpandable;
            }
            // An expansion still running from before keeps the refresh progress visible.
            if (Podcast_1603636253_741e732bfc_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The view lookup result is discarded; the content ad is requested through AdManager.
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Records the current rotation when a default display is available.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything but NONE.
     * For example a device without a radio reports PHONE_TYPE_NONE, so setAsSound refuses a
     * ringtone there but still allows notification and alarm sounds.
     */
    private boolean isPhoneActive() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean active = (telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE);
        return active;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The first call creates the PlaylistAdapter with this activity as both click and context-menu
     * listener; later calls swap in the current playlist and cache. It then restores the scroll
     * position and, if the service is bound, consumes any autoplay request.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Podcast_1603636253_741e732bfc.this, Podcast_1603636253_741e732bfc.this,
                    this.playlist, audioCacheService, R.layout.podcast_list_row_podcast_1603636253_741e732bfc));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Since && binds tighter than ||, this reads stopped, or paused on a different
                // playlist. Example: with AutoPlayTrack 3 and a stopped service, track 3 plays;
                // paused on this same playlist, nothing plays, yet the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // No autoplay request is pending, so autoPlay is left as it is.
                return;
            }
            autoPlay = false;
        }
    }

    /**
     * Takes the shuffle mode from the playlist, else from the bound service, else SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex, written by saveScrollPosition, from the activity's private preferences; 0,
     * the top, when absent.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int scrollState = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollState);
            }
        }
    }

    /**
     * The view is looked up on first use and then cached.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play gives the service this playlist and starts at its current
     * index, or 0 without a playlist. Previous and next go through the service when it plays this
     * playlist, and otherwise only move the local index and redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With no service on this playlist, the move only changes the highlighted row and
                // nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fills the track-info view, showing the title or a no-title string, and shows the artist,
     * album, year, stream and description sections with their headings and divider lines only when
     * their text is non-empty. For the progress dialog it starts the metadata fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTxt = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTxt != null) {
                        titleTxt.setText((trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTxt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTxt != null) {
                            artistTxt.setText(trackInfoArtist);
                            artistTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTxt != null)
                            artistTxt.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTxt = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTxt != null) {
                            albumTxt.setText(trackInfoAlbum);
                            albumTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTxt != null)
                            albumTxt.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTxt = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTxt != null) {
                            yearTxt.setText(trackInfoYear);
                            yearTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTxt != null)
                            yearTxt.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTxt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTxt != null) {
                            shoutcastTxt.setText(trackInfoShoutcast);
                            shoutcastTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTxt != null)
                            shoutcastTxt.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTxt = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTxt != null) {
                            descriptionTxt.setText(trackInfoDescription);
                            descriptionTxt.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text is laid out;
                            // otherwise the restored offset would be clamped against an empty
                            // view.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTxt != null)
                            descriptionTxt.setVisibility(View.GONE);
                    }
                }
                break;
            // Live streams fetch stream metadata only when the uri differs from lastHtml and
            // otherwise show at once with empty metadata. Other items read track info from an
            // asset or from the URL, and every failure posts removal of the progress dialog.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            InfoCallback trackInfoCallback = new InfoCallback() {

                                @Override
                                public void onError(String html, int code) {
                                    infoTask = null;
                                    pendingItem = null;
                                    // Error callbacks can arrive off the main thread, so removing
                                    // the dialog goes through the handler.
                                    Handler handler = Podcast_1603636253_741e732bfc.this.handler;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onMetadata(StreamMetadata resultInfo) {
                                    showTrackInfo(item, resultInfo);
                                }
                            };
                            this.pendingItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        InfoCallback trackInfoCallback = new InfoCallback() {

                            @Override
                            public void onError(String html, int code) {
                                infoTask = null;
                                pendingItem = null;
                                Handler h = Podcast_1603636253_741e732bfc.this.handler;
                                if (h != null) {
                                    h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTrackInfo(TrackInfo resultInfo) {
                                // Handling of the result is handed to a separate callback object
                                // built for this activity and item.
                                new Podcast_1603636253_741e732bfc_TrackInfoCallback(Podcast_1603636253_741e732bfc.this, item).onTrackInfo(resultInfo);
                            }
                        };
                        pendingItem = item;
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                            infoTask = assetInfoTask;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder
                                // Podcast_1603636253_741e732bfc/podcast_playlist_28 and asset
                                // ep.mp3 give that folder, a slash and ep.mp3; a null or empty
                                // folder leaves the asset path alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed, which lands in the catch below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(trackInfoCallback);
                            infoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows the message in the track title view and remembers it for instance state.
     */
    private void setStatusText(String message) {
        statusMessage = message;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(message);
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * filled track-info dialog, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata, the song title goes after a blank line below the item title, and the
     * stream section lists status, current, peak and maximum listeners and bitrate on separate
     * lines. Example: item Live and song Tune give Live, two line separators, then Tune. Artist,
     * album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String nl = System.getProperty("line.separator");
        // The comparison with StreamMetadata.empty() is by reference.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + nl + nl + metadata.getSongTitle() : item.title;
            trackInfoShoutcast =
                    getString(metadata.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.currentListeners) + nl +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Negative positions such as RecyclerView's -1 for no position are ignored. The episode screen
     * receives only TRACK_INDEX, while the playlist is shared through the manager's
     * current-playlist slot, and the start waits on AdManager.runAfterAd.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast_1603636253_741e732bfc_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1603636253_741e732bfc_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAfterAd(this, new IntentRunnable(this, intent));
    }

    /**
     * Group ids encode the action and item ids the row position, which onContextItemSelected
     * decodes. Remote items without a cached file offer download, download-and-play, cancel,
     * stream, pause, stop and rewind by cache status; other items offer play, pause, stop, rewind
     * and delete by playback state.
     */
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
                boolean isCurrent = true;
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasCachedFile(item.uri)) {
                    if (downloadMenuEnabled) {
                        CacheStatus status;
                        // The status is assigned inside the condition so that the checks that
                        // follow test the same value.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(item.uri)) != CacheStatus.QUEUED
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING;
                        if (canDownload) {
                            // Download-and-play is hidden while the item is streaming; plain
                            // download stays available.
                            if (audioCacheService.getStatus(item.uri) != CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheStatus streamStatus;
                    boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(item.uri)) != CacheStatus.STREAMING
                            && streamStatus != CacheStatus.DOWNLOADING
                            && streamStatus != CacheStatus.DOWNLOADED
                            && streamStatus != CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is current only when the service holds this playlist and the position
                    // is its current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    // isCurrent can only be true with a bound service, so these calls never reach
                    // a null audioService.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    // The playlist's state is the one applyPlaylistToService copied from the
                    // service.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when a cached file exists for the item.
                    if (item != null && audioCacheService.hasCachedFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets the playlist's current index, reads the item through the adapter and, if both the item
     * and service exist, starts playback there. Saved cache progress of 0 or more is passed as
     * SEEK_TO so the track resumes. Without an adapter nothing plays.
     */
    public void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Cleared so the next status text looks the title view up again.
            titleText = null;
            // Binding with the play intent covers the case where playback is requested before
            // onStart's bind has connected.
            if (!audioBound) {
                audioBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Type 1, 2 or 3 selects ringtone, notification or alarm, and the type doubles as the
     * permission request code that onRequestPermissionsResult switches on. With storage permission
     * already granted the sound is set at once; otherwise a rationale dialog or the system prompt
     * comes first.
     */
    private void requestSoundPermission(final int type, int position) {
        pendingPermType = type;
        pendingItemPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Positive asks the system; negative or any other button drops the
                                // pending request.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1603636253_741e732bfc.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    default:
                                        pendingPermType = -1;
                                        pendingItemPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermType = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Records the pending request and, after confirmation, opens the system write-settings screen
     * for this package; onActivityResult continues the flow on return.
     */
    private void requestWriteSettingsPermission(final int type, int position) {
        pendingPermType = type;
        pendingItemPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermType = -1;
                                pendingItemPosition = -1;
                                break;
                            default:
                                pendingPermType = -1;
                                pendingItemPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermType = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // On return, write access is checked again; if now granted, the storage-permission
                // step runs for the remembered type and position.
                if (canWriteSettings()) {
                    if (pendingPermType != -1 && pendingItemPosition != -1)
                        requestSoundPermission(pendingPermType, pendingItemPosition);
                } else {
                    pendingPermType = -1;
                    pendingItemPosition = -1;
                }
                break;
        }
        // Runs for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M write-settings access needs no grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Checks in order mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones only, telephony, toasting the first failure; it then passes item, folder and
     * type to SetRingtoneService.
     */
    private void setAsSound(final int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isPhoneActive() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setAsSound receives from its callers and
     * throws IllegalArgumentException for any other value.
     */
    private String soundTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * For the row currently playing, the service seeks to 0 and saved progress is cleared; for any
     * other row only the cached progress resets, which needs a bound cache. The list redraws when
     * either happened.
     */
    private void rewindTrack(int position) {
        boolean isPlayingPlaylist = false;
        boolean sync = false;
        if (audioService != null && playlist != null) {
            isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (isPlayingPlaylist) {
                audioService.playerType = 2;
                audioService.setActive(true);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                }
                sync = true;
            } else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(position), 0);
                sync = true;
            }
            if (sync) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Item ids carry the row position. Groups 16 and 17 build a pause or stop intent only for the
     * current row; groups 12 and 19 fall back to intents for the cache service when it is not
     * bound; whatever intent results starts once at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem sender = playlist.getItem(index);
                            if (sender != null) {
                                String shareText = buildShareText(sender);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, podcastCategoryId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                int stringId = R.string.error_could_not_get_selected_item;
                                Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            int stringId = R.string.error_no_playlist;
                            Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem dialogItem = playlist.getItem(index);
                        if (dialogItem != null) {
                            pendingItem = dialogItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isRemote()
                                && !downloadItem.type.isLiveStream()) {
                            // A fresh request code per click keeps each download-and-play
                            // PendingIntent with its own track index.
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, playlist, index, downloadItem.title, requestCode);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService
                                            .download(downloadItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isRemote()
                                && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false);
                            } else {
                                intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Streaming and playing share playTrack; stream only differs in which menu
                    // shows it.
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                        }
                    }
                    break;
                case 18:
                    rewindTrack(index);
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", deleteItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass and skip the shared startService below.
                    return super.onContextItemSelected(item);
            }
            if (intent != null) {
                startService(intent);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True for a non-null uri that differs from lastHtml; a null uri counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * True only with a bound service and a non-empty name whose resolved path exists. Example: a
     * cache record named episode.mp3 whose file was removed from storage gives false.
     */
    private boolean isCachedFile(AudioCacheService audioCacheService, String url) {
        return audioCacheService != null && url != null
                && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and drops the dialog instance
                // so the next show rebuilds it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    // Both OK and cancel clear the flag so saved state no longer
                                    // reports the dialog as open.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface arg0) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is forced into the toolbar as an always-visible icon; otherwise it is
        // removed.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while a refresh is possible, and a progress request that
        // arrived before the menu existed is replayed here.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callbacks find no pending item.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each menu case either handles the action directly or sets an activity intent started at the
     * end; unhandled ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    setShuffleMode(ShuffleMode.SHUFFLE, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Opening the current track needs the service on this playlist and a valid current
                // index; otherwise a toast says there is none.
                if (playlist != null && audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isPlayingPlaylist && trackIndex != -1) {
                        intent = new Intent(this, Podcast_1603636253_741e732bfc_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast_1603636253_741e732bfc_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                // Preferences only sets the intent; the shared check below starts it and marks the
                // item handled.
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can return to the same
                // row.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // An active service supplies its now-playing text, unless it is empty or equals
                // the no-track string, followed by its current item's uri; otherwise the
                // playlist's current item is used, and the app name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    shareText = buildShareText(item2);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, podcastCategoryId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
     * private preferences file; commit writes synchronously. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
    }

    /**
     * Applies the mode to the service and playlist; unlike repeat mode it is not stored in
     * preferences.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (audioService != null)
            audioService.setShuffleMode(shuffleMode);
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        // The same Toast as setRepeatMode's is reused.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(toastMessage);
            toast.show();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * returns -1, together with the playlist's state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int scrollState = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollState == -1) {
                scrollState = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollState);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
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
     * With the refresh item present its action view expands at once; otherwise the request is kept
     * in progressActive for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Also cancels any remembered request, so a later menu build shows no progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The restart hook runs only for expandable playlists.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // -1 is taken to mean no colour and leaves the previous value.
        if (toolbarColor != -1)
            swatchColor = toolbarColor;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so restoreScrollPosition finds it in the next setupAdapter.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows goto_current_track only when the service plays this playlist and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isPlayingPlaylist && trackIndex != -1) {
                    enabled = true;
                }
            }
            menuItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 mirror the types used by requestSoundPermission; on a grant the remembered
     * position is set as that sound. The pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClick)
                .setNegativeButton(android.R.string.cancel, onButtonClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * The scroll offset is read from the live dialog view, because the field is only updated here
     * and on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusMessage);
    }

    /**
     * Binds AudioService with a START intent unless bound or binding. The cache service is started
     * as well as bound, so it keeps running after onStop unbinds it; BIND_WAIVE_PRIORITY keeps the
     * binding from raising its priority. Each receiver is registered only if not yet present.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent;
            intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1603636253_741e732bfc_cache.dat");
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast_1603636253_741e732bfc.AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast_1603636253_741e732bfc.AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down in order: save an expandable playlist unless a save is running, cancel the sync,
     * unbind audio, detach the cache from the adapter before the cache unbinds, ask the cache
     * service to save, unbind it, unregister receivers and drop cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast_1603636253_741e732bfc_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            // Reset together with audioBound so the next onStart binds again.
            audioBindPending = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            // Reset so the next onStart starts and binds the cache service again.
            cacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleText = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Aligns a new playlist with the service before handing it over. If the service holds a
     * different playlist, the method returns and leaves the service alone. For the same playlist
     * as another instance, the current index is found by the service's current item, first by
     * identity and then by uri. Example: the playing uri sits at index 5 of the new list, so 5
     * becomes current.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();

                // When the service already holds this very instance, the index lookup is skipped
                // and only the state is copied.
                if (!currentPlaylist.equals((Object) this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = playlist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 from both lookups leaves the new playlist's own current index
                    // in place.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only with a bound service, a playlist, and both being the same playlist by
     * isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
}
