/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, an audio service and a cache service. onStart fetches the playlist,
 * shows the track, binds both services and registers three local broadcast receivers; onStop asks
 * the cache to save, unbinds and unregisters them. The connection callbacks reconcile this
 * activity's playlist with the one the audio service holds. Most receivers match each broadcast
 * against the shown track's URI or index before they update the seek bar, status text, play/pause
 * buttons or menu items. Buttons, context menu and options menu call a bound service directly or
 * fall back to startService intents.
 */
package com.ixlerel.dev33120.app971323;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev33120.app971323.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Podcast Episode
 */
public class Podcast_1603634920_ab3901ec80_Episode extends AndromoActivity {
    // Enables the download items in the context menu and the options menu
    private static boolean downloadEnabled = true;

    /**
     * Player type sent with the start and play intents and written onto the audio service.
     * AudioServiceReceiver rejects state broadcasts that carry any other type. The audio
     * connection adopts the service's playlist only when the service reports this type.
     */
    private static final int PLAYER_TYPE_SPA = 2;

    /**
     * Context menu item IDs. addMenuItem skips an ID that is already in the menu, and
     * onContextItemSelected switches on these values, so each must stay distinct.
     */
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_STREAM = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY = 15;
    private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_STOP = 17;
    private static final int CONTEXT_MENU_ITEM_REWIND = 18;
    private static final int CONTEXT_MENU_ITEM_DELETE = 19;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the material key.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

    // Android theme ID
    int themeId = -1;

    /**
     * Obtained in onCreate. All three receivers are registered on it in onStart and unregistered
     * in onStop, so they receive only broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cached view lookups. seekBar and statusText are cleared in onStop, and each setter finds its
     * view again by ID when the field is null. The seek bar's range and progress are in
     * milliseconds.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by the downloader receiver and by hideDownloadProgress; it is shown only while
     * a download for the shown episode reports progress.
     */
    private ProgressBar downloadProgress;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    /**
     * Container around the play and pause buttons; updatePlayPauseButtons switches its click
     * listener between play and pause.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Captured in onCreateOptionsMenu and null until the menu is first created, so every method
     * that toggles them checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // The playlist the shown episode belongs to
    private Playlist playlist;
    // Index of the podcast episode that is associated with this controls
    private int trackIndex = -1;

    // Service connection targeting this controls. Can also be null.
    private AudioService audioService;
    // Cache service connection targeting this controls. Can also be null.
    private AudioCacheService audioCacheService;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean showShareAction = true;

    // The player mode from the podcast preferences
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Created along with the activity on the main thread, so the delayed status restore after a
     * cache deletion runs on the UI thread.
     */
    private final Handler handler = new Handler();

    // The current accent color
    private int accentColor = 0xdfffffff;

    /**
     * Shared listener instances. updatePlayPauseButtons hands one or the other to the buttons
     * container, depending on whether playback is running.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder and reconciles playlists. If the activity holds a
        // playlist, it hands it to a service that has none, or adopts the service's instance when
        // both hold the same playlist so that index and state are shared. It replaces the service
        // playlist only when nothing is preparing, playing or paused, and it leaves a different
        // playlist that is in use alone. If the activity holds no playlist, it adopts the
        // service's playlist only when the player type matches and that playlist names this
        // activity class.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder. A null referent ends the callback before the
            // connected flag is set, so nothing else here touches the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            // Set before updateSeekBar so that later calls to onStart and startAudioService skip a
            // second bind.
            audioServiceConnected = true;
            updateSeekBar();
            if (playlist != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService == null || playlistFromService.size() == 0) {
                    // the service does not have a playlist yet, let us set it
                    audioService.setPlaylist(playlist);
                    // Writing the player type onto the service lets this activity's receiver
                    // accept the state broadcasts that follow.
                    audioService.playerType = PLAYER_TYPE_SPA;
                } else if (playlist.isSamePlaylist(playlistFromService)) {
                    // we have a shared playlist
                    playlist = playlistFromService;
                } else if (!(playlistFromService.state == AudioService.PlaybackState.Preparing ||
                        playlistFromService.state == AudioService.PlaybackState.Playing ||
                        playlistFromService.state == AudioService.PlaybackState.Paused)) {
                    // the playlist from the service is not currently playing or preparing, let us set
                    // the playlist from the hosting parent activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_SPA;
                }
                // The goto item depends on whether the service plays this playlist, so the options
                // menu is rebuilt once reconciliation is done.
                supportInvalidateOptionsMenu();
                // Blinks the time when the service is paused on exactly the shown episode, as a
                // Paused broadcast would. isSameAs confirms that the service's current item is the
                // same item, not just the same index.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
                // Returns here; the code below applies only when the activity had no playlist of
                // its own.
                return;
            }

            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null && playlistFromService.size() > 0) {
                // we do not have a playlist for this episodes controls
                // and if the audio service has one and if this playlist matches
                // let us take this to avoid playing other audio content
                if (audioService.getPlayerType() == PLAYER_TYPE_SPA) {
                    // Matches either the full class name stored with the playlist or a stored
                    // activity name contained in it. For example, a stored simple class name is
                    // contained in this fully qualified name.
                    String localClassName = getClass().getName();
                    if (localClassName.equals(playlistFromService.activityClassName) ||
                            localClassName.contains(playlistFromService.activityName)) {
                        playlist = playlistFromService;
                        // show the title from the intent data
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Runs on an unexpected loss of the service. Clearing the reference makes the null checks
        // elsewhere skip calls to the service.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceConnected = false;
            audioService = null;
        }
    };
    /**
     * This pair keeps onStart from issuing a second bind while one is connected or pending. onStop
     * resets both after it unbinds.
     */
    private boolean audioServiceConnected;
    private boolean serviceBindPending;

    // Cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Marks the cache as bound, makes the shared cache file active and preloads this plugin's
        // cache. It then shows the stored status and, unless the audio service is already on this
        // track, the stored seek position, so that the cache and the live service do not both set
        // the seek bar.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // After connection to the service is established, trigger the cache service to load its
            // local cache file.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                // Make sure the cache for this plugin is loaded as well
                audioCacheService.preloadFile("Podcast_1603634920_ab3901ec80_cache.dat");
                // showTrack can run in onStart before this connection exists, and its cache
                // lookups were then skipped; this repeats them for the shown item and refreshes
                // the menu items.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        boolean stateFromAudioService =
                                audioService != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.currentTrackIndex == trackIndex);
                        if (!stateFromAudioService) {
                            restoreSeekPosition(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        // Clears the reference. Menu actions then fall back to service intents, and
        // updateMenuItems hides the cache items.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Same bind-guard pair as for the audio service. onStart also starts the cache service, so it
     * keeps running after onStop unbinds it.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;

    /**
     * Created and registered in onStart and unregistered and cleared in onStop; a non-null value
     * stops onStart from registering a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Last swatch color from onToolbarSwatchReady, applied as the background of the controls and
     * the episode header.
     */
    private int toolbarColor;

    // Toggled by the blinker; when true the next tick shows the current playback time.
    private boolean timeVisible;

    // responsible for making the current time flash on and off
    private Blinker timeBlinker = new Blinker(new Runnable() {
        // Each tick applies the current flag and then flips it, so the time text alternates
        // between visible and invisible; stopBlink forces it back to visible.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Mirrors playback broadcasts from the audio service onto this screen. A state change is
     * applied only when it comes from a service of this player type and concerns the shown track
     * of this playlist. Any other state message resets the progress, shows the play button and
     * stops the blink.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String stateAsString = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                // The item extra is compared with the playlist's current item, so a state message
                // for the same index in another playlist is rejected.
                AudioItem item = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
                // make sure the state notification is for a service of type SPA that is
                // intended to control the playback for the podcast episode with the current trackIndex
                if (playerType != PLAYER_TYPE_SPA || playlist == null || item == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !item.isSameAs(playlist.getCurrentItem())) {
                    // Either there is no playlist present or the state notification is for another
                    // AudioService instance, hence we reject the message
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    return;
                }
                // Change play and pause buttons
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
                // The state string is converted above with valueOf, which throws on null or an
                // unknown name. Only Playing shows the pause button.
                updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                // Playing restarts the seek bar updates and shows the cached status if the cache
                // has one, else PLAYING; for example, a downloaded episode keeps its downloaded
                // label while it plays.
                if (state == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlink();
                    setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
                    updateGotoItem();
                } else if (state == AudioService.PlaybackState.Stopped) {
                    // Stopped zeroes the seek bar and the time. setStatusText renders STOPPED as
                    // blank text unless the cache holds another status.
                    resetProgress();
                    stopBlink();
                    setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
                } else if (state == AudioService.PlaybackState.Paused) {
                    // Paused flashes the frozen time to show that playback is held.
                    startBlink();
                    setStatusText(CacheStatus.PAUSED);
                } else if (state == AudioService.PlaybackState.Preparing) {
                    // Buffering is shown only for a remote item with no cached file; in every
                    // other case the status text stays as it was.
                    stopBlink();
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.hasCachedFile(currentItem.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by file URI rather than by index. The position is
                // also stored in the cache, and restoreSeekPosition reads it back later.
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    // getSeekBar finds the view again if onStop cleared it.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String pos = TimeFormatter.formatMillis(seekPosition);
                        setCurrentTime(pos);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now playing text is not shown here
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                // A track change is followed only when the service plays this playlist and the
                // index differs; for example, index 3 arriving while index 2 is shown switches the
                // display to index 3.
                int index = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                if (index != trackIndex && isPlaylistPlaying()) {
                    showTrack(index);
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // Playback errors are not matched to a track; the error label is shown whenever
                // the service is bound.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors reported by the file downloader, and
     * ignores any URL other than the shown episode's.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);
                    // With a known size, the text shows bytes out of the total, and the bar is
                    // sized from the same two values. An unknown size (total 0) shows only the
                    // bytes so far and leaves the bar untouched.
                    if (totalBytes > 0) {
                        String progress = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progress);
                        int downloadedBytes = TimeFormatter.toProgressValue(progressBytes);
                        int totalLength = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalLength);
                            downloadProgress.setProgress(downloadedBytes);
                            // The bar disappears once the converted downloaded value reaches the
                            // total, as on a final broadcast where progress equals max.
                            downloadProgress.setVisibility(downloadedBytes < totalLength ?
                                    View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progress = TimeFormatter.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progress);
                    }
                    // Check whether the menu item download is still necessary
                    // and disable it if yes
                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // notify the receiver that we cancelled the download
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                // Only a cancellation for the shown episode changes the label, hides the bar and
                // re-evaluates the download items.
                if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
                    // A non-empty message from the downloader is shown inside the error template;
                    // otherwise the generic ERROR label is shown.
                    String error = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    // Check whether the menu item download is still necessary
                    // and disable it if yes
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Keeps the status text, download bar and menu items in step with the cache service. Apart
     * from the cache-file load notice, each action carries a URL that must equal the shown
     * episode's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                // Menu visibility depends on cached-file lookups, so it is recomputed once either
                // the shared cache file or this plugin's cache file finishes loading.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                         filename.equals("Podcast_1603634920_ab3901ec80_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Our current item is started downloading
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
                    // Check whether the menu item download is still necessary
                    // and disable it if yes
                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Our current item is downloaded and is now in the cache
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                // Downloaded and already-cached are handled alike: the bar is hidden, the menu is
                // refreshed and the DOWNLOADED label is shown.
                if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    // Check whether the menu item download is still necessary
                    // and disable it if yes
                    updateMenuItems();
                    setStatusText(CacheStatus.DOWNLOADED);
                    // Store the 'downloaded' status, together with the playback position if known
                    if (audioCacheService != null && playlist != null) {
                        // The position is read from the service only while it plays this track,
                        // and is then stored with the status; otherwise only the status is stored.
                        int trackPosition = -1;
                        if (isPlayingCurrentTrack()) {
                            trackPosition = audioService.getCurrentPosition();
                        }
                        if (trackPosition != -1) {
                            audioCacheService.setProgress(url, trackPosition,
                                    CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(url, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                // Our current item is deleted from the cache
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                // The deleted notice stays for 4500 ms. The status is then recomputed as PLAYING
                // or PAUSED from a bound service in that state, otherwise as whatever the cache
                // reports, and the menu is refreshed.
                if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusText(CacheStatus.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // A long toast confirms the deletion alongside the temporary status text.
                    Toast.makeText(Podcast_1603634920_ab3901ec80_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Our current download is cancelled
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
                    // Shows CANCELLED and re-evaluates the menu so the download item can return.
                    setStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();

                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
                    String error = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    // Check whether the menu item download is still necessary
                    // and disable it if yes
                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the URL in the FILE extra rather than FROM_URI. The status
                // name must match a CacheStatus constant, or valueOf throws.
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
                    String statusStr = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                    if (statusStr != null) {
                        CacheStatus status = CacheStatus.valueOf(statusStr);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Returns false to the base class hook; this activity colors its own views in
     * applyToolbarColor and onToolbarSwatchReady.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the episode controls into their stub, wires clicks and context menus on play, pause
     * and their container, resolves the theme ID and applies the theme accent. The track is
     * normally shown later in onStart, which also binds the services; a saved Track index is read
     * here so onStart can reuse it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603634920_ab3901ec80_activity_title);

        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            // NO_ID keeps the inflated layout's own ID, so the controls' child views are still
            // found by their IDs. A null inflation result hides the stub.
            controlsViewStub.setLayoutResource(R.layout.episode_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            View controlsView = controlsViewStub.inflate();
            if (controlsView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for a context menu makes a long press open onCreateContextMenu; a short
            // press goes to the click listener.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) { buttonsView = findViewById(R.id.buttons); }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Android theme ID
        if (themeId == -1) {
            // -1 means not yet resolved; the ID is looked up once and later passed to
            // AppUtils.getAppName in showTrack.
            themeId = AppUtils.getCategoryId(this, Podcast_1603634920_ab3901ec80.class.getName());
        }

        final Bundle bundle = savedInstanceState;
        if (bundle != null) {
            // Restores the index that onSaveInstanceState wrote; onStart shows it once the
            // playlist is fetched.
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Used only when a playlist exists but no index was saved. The intent's TRACK_INDEX is
        // shown, or -1 if it is absent.
        if (playlist != null && trackIndex == -1) {
            // get info from the calling activity
            Intent intent = getIntent();
            if (intent != null) {
                // try to get the track index
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast_1603634920_ab3901ec80_PlaylistManager.getCurrentPlaylist();

                showTrack(index);
            }
        }

        // Ads
        View contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to take the accent from the toolbar theme until a swatch color
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated activity, for example after rotation, shows the same episode.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // -1 means no swatch color. The backgrounds stay as they are, but the status bar color is
        // still passed on, and applyToolbarColor treats its own -1 as a request for the theme
        // color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(statusBarColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the material key.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    /**
     * An array with class names of parent activities
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603634920_ab3901ec80_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Reuses this instance for a new episode. setIntent makes later getIntent calls see the new
     * intent, and the manager's current playlist replaces the held one when present. A TRACK_INDEX
     * of -1 keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // try to get the playlist
            Playlist playlistFromIntent = Podcast_1603634920_ab3901ec80_PlaylistManager.getCurrentPlaylist();
            if (playlistFromIntent != null) {
                playlist = playlistFromIntent;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            final AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isRemote() &&
                    !audioCacheService.hasCachedFile(getCurrentUri())) {

                // Download & Play
                if (downloadEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    // Download
                    addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }

                // Cancel download
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Stream
                boolean streamable = isStreamable(getCurrentUri());
                if (streamable) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause
                if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                // Stop
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // Play
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                    // Pause
                    if (isPlayingCurrentTrack() && (audioService.isPlaying())) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    // Stop
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete
            if (audioCacheService.hasCachedFile(getCurrentUri())) {
                addMenuItem(menu, CONTEXT_MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds the menu item with the specified ID and resource ID.
     * @param menu the menu to add to
     * @param id the menu item ID
     * @param resourceId The menu item name resource ID
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
        // Skips an ID that is already present, so a choice added twice shows once. Order 0 keeps
        // the items in the order they were added.
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, resourceId);
        }
    }

    /**
     * Carries out the chosen context action. Cache actions call a bound cache service directly, or
     * otherwise send the equivalent intent, which starts the service. Stop and rewind act only
     * when the service plays this playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case CONTEXT_MENU_ITEM_PLAY:
                // Play uses the player mode read from preferences in onStart, while Stream forces
                // STREAM whatever the preference.
                playWithMode(playerMode);
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_ITEM_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case CONTEXT_MENU_ITEM_STOP:
                if (isPlaylistPlaying()) {
                    // Stop is sent as a service intent action rather than as a call on the bound
                    // service.
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_ITEM_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code keeps this PendingIntent distinct, because the
                        // system reuses a PendingIntent whose request code and intent match an
                        // existing one.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast_1603634920_ab3901ec80
                                .buildPlayPendingIntent(this,
                                playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            // When unbound, the fallback intent sends the same URI with AUTOPLAY
                            // true and the same PendingIntent.
                            audioCacheService.download(getCurrentUri(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case CONTEXT_MENU_ITEM_STREAM:
                playWithMode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_ITEM_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_ITEM_REWIND:
                // Seeks the service to 0 and stores 0 as the progress of the playlist's current
                // item; the seek bar is reset only when that item is the shown one.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            audioCacheService.setProgress(item2.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items, so updateGotoItem and
     * updateMenuItems can toggle them between menu preparations. The share item is either pinned
     * to the action bar with its icon or removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareAction) {
            // Locate the share item and always show it as an action with the share icon
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // remove the share menu item completely
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu. Download, delete and cancel mirror the context menu actions, while
     * rewind and stop act only while the service plays this playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Jumps to the playlist's current index. A toast names the reason when there is no
                // playlist or no current track (-1).
                int errorResId = 0;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    } else {
                        errorResId = R.string.no_current_track;
                    }
                } else {
                    errorResId = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            // Builds the shared text from the title, optional details in parentheses and the
            // episode URI; without a playlist, the screen title is shared instead. For example,
            // title Intro, artist Host, album Season 1 and an unparsable date give Intro (Host,
            // Season 1), a space and then the URI.
            case R.id.share:
                String what = "";
                String summary = getTitle().toString();
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        String title = item2.title;

                        String artist = item2.artist;
                        String album = item2.album;
                        String pubDate = item2.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
                        if (hasArtist || hasAlbum || hasPubDate) {
                            title += " (";

                            // Details are joined with commas after the first one that is present,
                            // and a date is added only when DateParser can parse it.
                            if (hasArtist) {
                                title += artist;

                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        title += " ";

                        what = title + item2.uri;
                    }
                    summary = what;
                }

                // Opens a plain-text share chooser, with the summary placed inside the
                // listening_to template.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String listening_to = getString(R.string.listening_to, summary);
                intent.putExtra(Intent.EXTRA_TEXT, listening_to);
                startActivity(intent);
                return true;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            audioCacheService.setProgress(item2.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            // Stop is sent as an intent action and only while the service plays this playlist.
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recomputes the visibility of the four tracked items each time the menu is prepared. The goto
     * item needs the service to play this playlist with a current index that is valid and differs
     * from the shown one. Download, cancel and delete are hidden unless downloads are enabled, the
     * cache service is bound and a playlist exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean visible = playing && currentIndex != -1 && currentIndex != trackIndex;
                gotoCurrentTrackItem.setVisible(visible);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (!downloadEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String url = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // downloadable means a downloadable item that is not cached yet; the download and
            // cancel items add their own status test on top of it.
            boolean downloadable = currentItem != null && currentItem.isRemote() &&
                    !audioCacheService.hasCachedFile(url);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(url));
            }
            if (cancelDownloadItem != null) {
                // Here cancel is shown for a QUEUED or DOWNLOADING status.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                // Delete applies only to remote items that have a cached file; local items are
                // never cached.
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.hasCachedFile(getCurrentUri()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed () {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Prepares the screen each time it becomes visible. It fetches the playlist, shows the track,
     * reads the player mode, binds the audio and cache services unless they are already bound or
     * pending, and registers the receivers. The service callbacks later refresh anything that
     * needed a service.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Fetches the manager's current playlist only when none is held, so a playlist adopted
        // from the service or from an earlier start is kept.
        if (playlist == null) {
            // fetch the current playlist
            playlist = Podcast_1603634920_ab3901ec80_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index = -1;

            // try to get the track index
            if (trackIndex != -1) {
                // A saved or previously shown index takes precedence over the intent's
                // TRACK_INDEX.
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    // try to get the track index
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on each start, so a change made in PodcastPreferences applies when the user
        // returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!audioServiceConnected && !serviceBindPending) {
            // setup this connection if not setup yet
            serviceBindPending = true;
            // START carries the player type. BIND_AUTO_CREATE creates the service if needed, and
            // the connection arrives later in audioServiceConnection.
            Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", PLAYER_TYPE_SPA);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Connect to the cache service
        if (!cacheServiceBound && !cacheServiceBindPending) {
            cacheServiceBindPending = true;
            Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it alive after onStop unbinds it, and
            // BIND_IMPORTANT raises its priority while bound.
            startService(serviceIntent);

            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        // make sure to load the cache file as soon as the cache service is available
        else if (cacheServiceBound && audioCacheService != null) {
            // When the service is already bound, no new connection callback follows, so the cache
            // files are set up here directly.
            audioCacheService.setActiveFile("audio_cache.dat");
            // Make sure the cache for this plugin is loaded as well
            audioCacheService.preloadFile("Podcast_1603634920_ab3901ec80_cache.dat");
        }

        // Registered only when not already registered. The filter lists every action that
        // AudioServiceReceiver handles.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Matching uses the action string only; the receiver then checks the URL against the shown
        // episode.
        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter;
            downloaderFilter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }

        // Same pattern for the cache service; each handled action is checked against the shown
        // episode's URI inside the receiver.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter;
            cacheFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }

        // Has an effect only if the audio service is already bound; otherwise onServiceConnected
        // calls it.
        updateSeekBar();
    }

    /**
     * Releases everything that onStart acquired. The cache save is requested while
     * audioCacheService is still set, and then the services are unbound and the receivers
     * unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        // release cache service
        AudioCacheService.requestSave(this, audioCacheService);

        // References are cleared after unbinding, so the null checks elsewhere stop calls to a
        // service that is no longer bound.
        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            serviceBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindPending = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these cached views makes the setters look them up again after a restart.
        statusText = null;

        seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * -1 takes the text color of a context themed with the toolbar theme attribute, provided the
     * attribute resolves to a non-zero ID; any other value is used directly. The color tints the
     * play and pause icons with SRC_IN, which keeps each icon's shape and replaces its color, and
     * it colors the time, status, track and date texts.
     */
    private void applyToolbarColor(int statusBarColor) {
        if (statusBarColor == -1) {
            // resolve the color from the toolbar theme
            int resId = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            accentColor = statusBarColor;
        }

        // explicitly themable views
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(accentColor);
        }

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(accentColor);
        }

        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(accentColor);
        }

        TextView track_text = (TextView) findViewById(R.id.track_text);
        if (track_text != null) {
            track_text.setTextColor(accentColor);
        }

        TextView date_text = (TextView) findViewById(R.id.date_text);
        if (date_text != null) {
            date_text.setTextColor(accentColor);
        }
    }

    /**
     * Show track with the specified index.
     * @param index the track index of the episode
     */
    private void showTrack(int index) {
        // Renders the item at index and makes it the shown track; an index with no item changes
        // nothing. After it fills in the title, position, date and description, it reads the
        // status and seek position from the cache, sets the duration and refreshes the menus. It
        // ends with syncWithService, whose live state overrides the cached values when the service
        // plays this track.
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(index);
            if (currentItem != null) {
                trackIndex = index;
                final String title = currentItem.title;
                final String description = currentItem.description;
                String pubDate = "";
                if (currentItem.date != null && currentItem.date.length() > 0) {
                    Date date = DateParser.parse(currentItem.date);
                    Date now = new Date();
                    if (date != null) {
                        // Shows a relative date at minute resolution with abbreviated units and
                        // months; a date that cannot be parsed is shown as it is.
                        CharSequence cs = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        pubDate = cs.toString();
                    } else {
                        pubDate = currentItem.date;
                    }
                }

                // title bar
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                // track number
                TextView trackText = (TextView) findViewById(R.id.track_text);
                String trackInfo;
                if (trackIndex != -1 && playlist != null) {
                    // Positions are shown 1-based: index 0 in a playlist of 12 passes 1 and 12 to
                    // the x_of_y string.
                    trackInfo = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackInfo);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(pubDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                // description
                TextView descText = (TextView) findViewById(R.id.description_text);
                if (descText != null) {
                    descText.setText(description != null ? description : getString(R.string.no_description));
                }
                // artist
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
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
                // download state
                refreshStatus(currentItem.uri);

                // The download bar stays only while the item is still downloading, so a bar left
                // over from another episode disappears.
                CacheStatus status = getCacheState(currentItem.uri);
                if (status != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // restore seek position
                restoreSeekPosition(currentItem.uri);

                // duration
                if (currentItem.duration > 0) {
                    // Duration is given in seconds while the seek bar counts milliseconds, so 95 s
                    // becomes a maximum of 95000.
                    setTotalTime(TimeFormatter.formatSeconds(currentItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(currentItem.duration * 1000);
                    }
                }

                // Update menu items to reflect current playlist
                updateGotoItem();
                updateMenuItems();
                // Update the activity content according to the current service state
                syncWithService();
                getActivityTitleForAnalytics();

                String activityHier = "Podcast (" + AppUtils.getAppName(Podcast_1603634920_ab3901ec80_Episode.this, themeId) + ")";
            }
        }
    }

    /**
     * Does nothing without the cache service; the cache connection calls it again once bound.
     */
    private void refreshStatus(String url) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(url);
            setStatusText(status);
        }
    }

    /**
     * Only a stored position above 0 moves the bar, so an episode that was never played keeps
     * whatever the bar already shows.
     */
    private void restoreSeekPosition(String url) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(url);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                String pos = TimeFormatter.formatMillis(seekPosition);
                setCurrentTime(pos);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads
        View contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Lazy lookup, so the field is filled again after onStop cleared it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Always finds the seek bar again. While bound to the audio service, it takes duration and
     * position live from the service when the service has prepared this track, and otherwise falls
     * back to the cached progress of the shown episode. It installs a listener that seeks the
     * service only when the service plays this track but always stores a dragged position, and it
     * finally sets the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && audioService != null) {
            boolean playing = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean currentTrack = (audioService.currentTrackIndex == trackIndex);
            boolean playingCurrentTrack = playing && currentTrack;
            if (audioService.isPrepared() && playingCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                String pos;
                if (position > 0) {
                    seekBar.setProgress(position);
                    pos = TimeFormatter.formatMillis(position);
                } else {
                    seekBar.setProgress(0);
                    pos = "0:00";
                }
                setCurrentTime(pos);
                position = audioService.getDuration();
                String duration = position > 0 ? TimeFormatter.formatMillis(position) : "0:00";
                setTotalTime(duration);
                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop; progressUpdater posts itself again
                    // while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem seekItem = null;
                if (playlist != null) {
                    seekItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && seekItem != null) {
                    int position = audioCacheService.getProgress(seekItem.uri);
                    String pos;
                    if (position > 0) {
                        seekBar.setProgress(position);
                        pos = TimeFormatter.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        pos = "0:00";
                    }
                    setCurrentTime(pos);
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser is false for setProgress calls made in code, so only the user's
                    // drags seek or store progress.
                    if (fromUser && audioService != null) {
                        boolean playing = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = (audioService.currentTrackIndex == trackIndex);
                        boolean playingCurrentTrack = playing && currentTrack;
                        if (playingCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        String pos = TimeFormatter.formatMillis(progress);
                        setCurrentTime(pos);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // update the overlapping pause/play-button
            boolean show = audioService.isPlaying() && playingCurrentTrack;
            updatePlayPauseButtons(show);
        }
    }

    /**
     * Runs on the seek bar's message queue. Each run copies the service position to the bar and
     * the time while the service plays this track, and posts itself again after 1000 ms only while
     * playing, so pausing or stopping ends the loop after one last update.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused()) ) {
                boolean playing = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrack = audioService.currentTrackIndex == trackIndex;
                boolean playingCurrentTrack = playing && currentTrack;
                // set current position
                if (playingCurrentTrack) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String pos = TimeFormatter.formatMillis(position);
                        setCurrentTime(pos);
                    } else {
                        seekBar.setProgress(0);
                        String pos = "0:00";
                        setCurrentTime(pos);
                    }
                }
                // keep updating while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Starts the blinker that toggles the current time's visibility.
     */
    private void startBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Leaves the time visible whatever phase the blinker stopped in; nothing happens until the
     * time view has been found.
     */
    private void stopBlink() {
        if (timeBlinker != null && currentTimeText != null) {
            timeBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the audio service's current state to the controls, the same way a STATE_CHANGED
     * broadcast does, so a newly shown track matches the service without waiting for a broadcast.
     * If the service is on another track or playlist, the controls go to the idle state.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                updateSeekBar();
                stopBlink();
                return;
            }
            // True while playing, which shows the pause button.
            boolean paused = audioService.isPlaying();
            updatePlayPauseButtons(paused);
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatusText(CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.hasCachedFile(currentItem.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when the service plays the shown track. The cache records PAUSED first, and then
     * PAUSE is sent as a service intent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Set the appropriate status text.
     * @param status the cache status to show
     */
    private void setStatusText(CacheStatus status) {
        // STOPPED and READY show no text, and any other status shows its label. The status must
        // not be null, because getLabel is called on it.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Set the status text to the specified string.
     * @param statusMessage The status message. If null status text shows ""
     */
    private void setStatusMessage(String statusMessage) {
        // Sets free text such as a download progress or error message; the next setStatusText call
        // replaces it.
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /**
     * The flag is true while playback runs: it shows the pause button and makes a tap on the
     * container pause. False shows the play button and makes the container start playback.
     */
    private void updatePlayPauseButtons(boolean paused) {
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (buttonsView == null) { buttonsView = findViewById(R.id.buttons); }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(paused ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(paused ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(paused ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set the current time display.
     * @param currentTime A string containing the text to show
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Reset the slider progress and the current time.
     */
    private void resetProgress() {
        // Returns the bar and time to zero without changing the stored cache progress.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Set total time to the specified value.
     * @param totalTime the formatted total time of the current item
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /** returns the current audioitem uri */
    private String getCurrentUri() {
        // Falls back to an empty string when there is no item at trackIndex. The receivers and
        // isCurrentFile require a non-empty URL, so broadcasts then match nothing.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /** returns whether the current uri is equals the provided one */
    private boolean isCurrentFile(String url) {
        String uri = getCurrentUri();
        return (url != null && url.length() > 0 && url.equals(uri));
    }

    /** returns the audioitem's download state relevant for this activity */
    private CacheStatus getCacheState(String url) {
        return audioCacheService != null ? audioCacheService.getStatus(url) : CacheStatus.NONE;
    }

    /** returns the cached status of the url, or the fallback if there is none */
    private CacheStatus resolveCacheState(String url, CacheStatus fallback) {
        // Prefers the cache's view. For example, if the cache reports NONE the fallback PLAYING is
        // returned, and if it reports DOWNLOADED then DOWNLOADED is returned even while playing.
        CacheStatus status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(url);
        } else {
            status = CacheStatus.NONE;
        }
        if (status != CacheStatus.NONE) {
            return status;
        }
        return fallback;
    }

    /** returns the playing state with regard to the current trackIndex */
    private boolean isPlayingCurrentTrack() {
        // Requires the service to play this very playlist and to sit at the shown index, not just
        // any playlist at the same index.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    /** returns whether the audio service plays the shown playlist */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /** returns whether the playlist's current track is the shown track */
    private boolean isCurrentTrack() {
        // Compares the playlist's own current index, not the service's, with the shown track.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String url) {
        // Without the cache service the status counts as NONE, so this returns false.
        CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(url)
                : CacheStatus.NONE;
        return status == CacheStatus.QUEUED ||
                status == CacheStatus.DOWNLOADING;
    }

    private boolean isDownloading(String url) {
        CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(url)
                : CacheStatus.NONE;
        return status == CacheStatus.DOWNLOADING;
    }

    /**
     * False without a cache service. Otherwise it is true unless the status already says
     * streaming, downloading, downloaded, playing or paused, so QUEUED or CANCELLED still allow
     * streaming.
     */
    private boolean isStreamable(String uri) {
        if (audioCacheService == null) { return false; }
        CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheStatus.STREAMING &&
                status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING &&
                status != CacheStatus.PAUSED;
    }

    /**
     * PAUSED and STREAMING still allow a download here, while QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING do not.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) { return false; }
        CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheStatus.QUEUED &&
                status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING;
    }

    /**
     * Starts the shown episode according to its source. Local and asset files play directly. A
     * cached remote file plays from the cache. An uncached remote file streams in STREAM mode and
     * is otherwise downloaded. Live streams are left untouched, and an invalid index or missing
     * playlist does nothing.
     */
    private void playWithMode(PlayerType mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // A bound service gets this playlist and player type and is marked active before
                // PLAY is sent; the PLAY intent carries the index and type in any case.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_SPA;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    // handle local/offline file
                    Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", PLAYER_TYPE_SPA);
                    // Playback starts from the bar's position in milliseconds, which is also
                    // stored as the episode's progress.
                    int seekPos = getSeekProgress();
                    serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPos);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPos);
                    }
                    setStatusText(CacheStatus.PLAYING);

                    startAudioService(serviceIntent);
                } else if (item.isLiveStream()) {
                    // live streams are not handled here
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.hasCachedFile(item.uri)) {
                            // the file is in the cache
                            Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", PLAYER_TYPE_SPA);
                            int seekPos = getSeekProgress();
                            serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPos);
                            audioCacheService.setProgress(item.uri, seekPos);
                            CacheStatus status = CacheStatus.PLAYING;
                            // A cached file the service is already streaming for this episode is
                            // labelled STREAMING rather than PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                status = CacheStatus.STREAMING;
                            }
                            setStatusText(status);

                            startAudioService(serviceIntent);
                        } else if (mode == PlayerType.STREAM) {
                            Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", PLAYER_TYPE_SPA);
                            int seekPos = getSeekProgress();
                            serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPos);
                            // set the status to playing or streaming
                            audioCacheService.setProgress(item.uri, seekPos);
                            // The label is PLAYING if the service already plays this file locally,
                            // and STREAMING otherwise.
                            setStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingLocalFile()) ? CacheStatus.PLAYING : CacheStatus.STREAMING);

                            startAudioService(serviceIntent);
                        } else if (isDownloadable(item.uri)) {
                            String url = item.uri;
                            if (url != null && url.length() > 0) {
                                // download the file and play it when done

                                boolean mounted = StorageUtils.isAvailable();
                                if (mounted) {
                                    audioCacheService.setProgress(item.uri, getSeekProgress());
                                    boolean handled = audioCacheService.download(url, true);
                                    if (!handled) {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Without the cache service a remote episode is not played here; only an
                        // error toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Starts the service so that it outlives this activity's binding. It binds only when not yet
     * connected; otherwise it syncs the seek bar at once.
     */
    private void startAudioService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioServiceConnected) {
            serviceBindPending = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Get the current seek position.
     * @return The seek position
     */
    private int getSeekProgress() {
        // Returns 0 when the seek bar cannot be found.
        int seekPos = 0;
        if (getSeekBar() != null) {
            seekPos = this.seekBar.getProgress();
        }
        return seekPos;
    }

    /**
     * Update the visibility of the goto current track item.
     */
    private void updateGotoItem() {
        // Shows the goto item only when the service plays this playlist and the playlist's current
        // track is not the shown one. The menu is rebuilt only when the visibility actually
        // changes.
        if (gotoCurrentTrackItem != null) {
            boolean oldVisibility = gotoCurrentTrackItem.isVisible();
            boolean newVisibility = audioService != null && trackIndex != -1 &&
                    isPlaylistPlaying() && !isCurrentTrack();
            if (oldVisibility != newVisibility) {
                gotoCurrentTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache without waiting for the
     * next menu preparation. The same visibility rules as onPrepareOptionsMenu apply.
     */
    private void updateMenuItems() {
        boolean callInvalidate = false;
        if (audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = currentItem != null && currentItem.isRemote() &&
                    !audioCacheService.hasCachedFile(currentUri);
            if (downloadItem != null) {
                boolean oldVisibility = downloadItem.isVisible();
                boolean newVisibility = downloadable && isDownloadable(currentUri);
                if (oldVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    callInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisibility = cancelDownloadItem.isVisible();
                // Here the cancel item is shown only while the status is DOWNLOADING.
                boolean newVisibility = downloadable && isDownloading(currentUri);
                if (oldVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    callInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisibility = deleteItem.isVisible();
                boolean newVisibility = currentItem != null && currentItem.isRemote() && audioCacheService.hasCachedFile(getCurrentUri());
                if (oldVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    callInvalidate = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                callInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                callInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                callInvalidate = true;
            }
        }
        // supportInvalidateOptionsMenu runs once, and only when some visibility changed; it
        // rebuilds the menu through onPrepareOptionsMenu.
        if (callInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Lazy lookup, then hides the bar; called when a download for the shown episode ends or is not
     * running.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Pauses only if the service is on the shown track, through pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Plays with the mode taken from preferences, the same as the context menu's Play.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playWithMode(playerMode);
            getActivityTitleForAnalytics();
        }
    }
}
