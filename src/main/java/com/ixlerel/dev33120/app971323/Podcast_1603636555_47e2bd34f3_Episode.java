/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel a download or delete the cached file. The activity binds to an audio
 * playback service and an audio cache service in onStart and unbinds in onStop. In the same window
 * it registers three local broadcast receivers, which turn service events into seek bar,
 * play/pause button, status text, download progress and menu updates. The shared state is the
 * playlist, the shown trackIndex and the two service references. Most checks compare this playlist
 * and index with the service's playlist and currentTrackIndex to decide whether the shown episode
 * is the one being played. Commands reach the services as direct calls when bound, or as
 * started-service intents when not.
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

import com.ixlerel.dev33120.app971323.AudioService.PlaybackState;
import com.ixlerel.dev33120.app971323.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for a single playlist item. Everything it shows is keyed by trackIndex, and
 * getCurrentUri turns that index into the URI that all broadcasts are matched against.
 */
public class Podcast_1603636555_47e2bd34f3_Episode extends AndromoActivity {

    /**
     * A value of -1 means the category id has not been resolved yet. onCreate looks it up once
     * through AppUtils.getCategoryId, and showTrack later passes it to AppUtils.getAppName.
     */
    int contentId = -1;

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it with this activity and a fixed key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Set just before bindService and cleared only in onStop when the connection had completed.
     * Together with audioBound it stops onStart from issuing a second bind while the first
     * connection is still on its way.
     */
    private boolean audioBindPending;
    private boolean audioBound;
    /**
     * Same role as audioBindPending, but for the cache service connection handled by
     * cacheConnection.
     */
    private boolean cacheBindPending;

    /**
     * Static, so it applies to every instance. When false, onPrepareOptionsMenu hides download,
     * cancel and delete, and the context menu never offers the two download choices.
     */
    private static boolean showDownloadOption = true;

    // Index of the track shown by this activity
    private int trackIndex = -1;

    // Playlist
    private Playlist playlist;

    // Service connections
    private AudioService audioService;
    /**
     * Null until cacheConnection connects, and null again after a disconnect or onStop. Every use
     * below is guarded, and download and delete fall back to started-service intents when it is
     * null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Created and registered in onStart, then unregistered and nulled in onStop. A null value
     * therefore means "not registered", and onStart relies on that to avoid registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Handles playback broadcasts from the audio service: state changes, position ticks, track
     * changes and errors. It only touches the screen when the broadcast concerns the episode shown
     * here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                final String stringState = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                final int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", PLAYER_TYPE_NONE);
                final AudioItem broadcastItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
                // A state change counts for this screen only when all of these hold: the media
                // player type is active, a playlist is held, the broadcast carries an item, the
                // playlist's current index equals the shown track, and that item matches the
                // playlist's current item. Any other state change falls to the else branch, which
                // shows the idle play button and a zero position.
                if ((playerType == PLAYER_TYPE_MEDIA_PLAYER)
                        && (playlist != null)
                        && (broadcastItem != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && broadcastItem.isSameAs(playlist.getCurrentItem())) {
                    // The state extra must hold the exact name of a PlaybackState constant,
                    // because Enum.valueOf throws for any other string.
                    PlaybackState state = PlaybackState.valueOf(stringState);
                    setPlayingControls(state == PlaybackState.Playing);
                    CacheStatus status;
                    if (state == PlaybackState.Playing) {
                        // Configure the seek bar
                        setupSeekBar();
                        startBlink();
                        // mergeCacheStatus prefers the cache service's stored status for the URI.
                        // For example, a downloaded file that starts playing keeps showing
                        // DOWNLOADED, while a file whose status is NONE shows PLAYING.
                        status = mergeCacheStatus(getCurrentUri(), CacheStatus.PLAYING);
                    } else if (state == PlaybackState.Paused) {
                        // Paused stops the blinker and shows PAUSED directly, without asking the
                        // cache service for a stored status.
                        stopBlink();
                        // And update the status text
                        status = CacheStatus.PAUSED;
                    } else if (state == PlaybackState.Stopped) {
                        // Reset seek bar and current time text view
                        resetProgress();
                        // Stopped resets the seek bar and time text to zero but keeps a cache
                        // status such as DOWNLOADED if one is stored, otherwise it shows STOPPED.
                        startBlink();
                        // And update the status text
                        status = mergeCacheStatus(getCurrentUri(), CacheStatus.STOPPED);
                    } else if (state == PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            // Show a Buffering message to indicate loading new file
                            AudioItem item = playlist.getItem(trackIndex);
                            // The buffering text is only for remote items that are not already
                            // cached, because a cached copy plays from local storage. The return
                            // below skips showCacheStatus so this text is not overwritten.
                            if ((item != null) && item.isRemote()
                                    && ((cacheService == null) || !cacheService.hasCachedFile(item.uri)))
                                setStatusText(getString(R.string.buffering));
                        }
                        return;
                    } else {
                        // Any other playback state leaves the screen as it is.
                        return;
                    }
                    showCacheStatus(status);
                    // The goto-current item is refreshed only on Playing, so the toolbar shortcut
                    // follows the track the service has just started.
                    PlaybackState playbackState = PlaybackState.valueOf(stringState);
                    if (playbackState == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // Reset seek bar and current time label
                    resetProgress();
                    // Show the play button
                    setPlayingControls(false);
                    startBlink();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // Position ticks are matched by file URI rather than by index. isCurrentFile
                // rejects null or empty values, so a tick is applied only when it names the shown
                // episode.
                final String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    // Seek position
                    if (getSeekBar() != null) {
                        // The value is used as milliseconds, matching formatMillis and the seek
                        // bar maximum that setupSeekBar sets from the service duration.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    // Storing each tick in the cache service is what lets restoreProgress and
                    // setupSeekBar put the thumb back at this position on a later visit.
                    if (cacheService != null)
                        cacheService.setProgress(file, seekPosition);
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                // Show the new track if it differs from the one shown
                int trackId = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while the service plays this
                // activity's playlist. A track change in some other playlist therefore never
                // replaces the episode the user is looking at.
                if (trackId != trackIndex && isPlaylistActive()) {
                    showTrack(trackId);
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // Audio service error, reset status to error
                if (audioService != null)
                    showCacheStatus(CacheStatus.ERROR);
            }
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Handles per-file download broadcasts. Each branch ignores a URI that is null, empty or not
     * the shown episode's URI, so downloads of other episodes never change this screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null)
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentUri())) {
                            // Both byte counts default to 0 when the extra is missing.
                            long progressBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0L);
                            long totalBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0L);
                            // With a known total, for example 2,500,000 of 10,000,000 bytes, the
                            // text shows both sizes and the progress bar is set from the two
                            // converted values. With a total of 0 (unknown), only the downloaded
                            // size is shown and the bar is left as it was.
                            if (totalBytes > 0L) {
                                setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                        context.getString(R.string.downloading_x_of_y_bytesize)));
                                showDownloadProgress(TimeFormatter.toProgressValue(progressBytes),
                                        TimeFormatter.toProgressValue(totalBytes));
                            } else {
                                setStatusText(TimeFormatter.formatBytes(context, progressBytes,
                                        context.getString(R.string.downloading_x_bytesize)));
                            }
                            // Update menu item state
                            updateMenuItems();
                        }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null)
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentUri())) {
                            showCacheStatus(CacheStatus.CANCELLED);
                            hideDownloadProgress();
                            // Update menu item state
                            updateMenuItems();
                        }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null)
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentUri())) {
                            String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                            // A non-empty message is shown inside the error_message string.
                            // Otherwise the generic ERROR label from CacheStatus is used.
                            if ((errorMessage != null) && (errorMessage.length() > 0)) {
                                setStatusText(context.getString(R.string.error_message, errorMessage));
                            } else {
                                showCacheStatus(CacheStatus.ERROR);
                            }
                            hideDownloadProgress();
                            // Update menu item state
                            updateMenuItems();
                        }
            }
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop, following the same rule as
     * audioReceiver.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Handles cache service broadcasts about loading, downloading, deletion, cancellation, errors
     * and status changes. Except for LOADED, every branch first checks that the broadcast names
     * the shown episode's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache file was loaded or reloaded, update menu items state
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                // The filename is compared with the two cache files that cacheConnection passes to
                // setActiveFile and preloadFile, so loading any other cache file does not touch
                // the menus.
                if ((filename != null) && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast_1603636555_47e2bd34f3_cache.dat")))
                    updateMenuItems();
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download dispatched, update menu items state
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null)
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentUri())) {
                            updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download done, check if current or not
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null)
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentUri())) {
                            // Make the progress control disappear
                            hideDownloadProgress();
                            // A finished download changes which menu items apply: download and
                            // cancel hide and delete appears. The menus are therefore refreshed
                            // before the status text changes.
                            updateMenuItems();
                            // Current, set cache status to downloaded rather than streaming
                            showCacheStatus(CacheStatus.DOWNLOADED);
                            // Save that file is downloaded
                            if (cacheService != null && playlist != null) {
                                // A position of -1 marks "not being played here". When this track
                                // is the one the service is on, its live position is stored
                                // together with DOWNLOADED so the resume point survives. Otherwise
                                // only the status is written.
                                int position = -1;
                                // isCurrentPlaying returns true only when audioService is
                                // non-null, so the getCurrentPosition call runs on a bound
                                // service.
                                if (isCurrentPlaying())
                                    position = audioService.getCurrentPosition();
                                if (position != -1)
                                    cacheService.setProgress(uri, position, CacheStatus.DOWNLOADED);
                                else
                                    cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                            }
                        }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                // File(s) deleted from cache, check if current
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null)
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentUri())) {
                            // Current file was deleted, set status accordingly
                            setStatusText(context.getString(R.string.status_deleted));
                            // Hide the status after a while
                            if (handler != null) {
                                // After 4500 ms the "deleted" text is replaced by the live state.
                                // That is PLAYING or PAUSED if the service is playing or paused,
                                // otherwise the cache service's stored status for the URI. The
                                // menus are refreshed in every case. The handler was created with
                                // the activity, so this runs on the UI thread.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reset status
                                        if (audioService != null) {
                                            // Service references are read when the runnable runs,
                                            // not when it is posted, because either service may
                                            // have been unbound during the delay.
                                            if (audioService.isPlaying())
                                                showCacheStatus(CacheStatus.PLAYING);
                                            else if (audioService.isPaused())
                                                showCacheStatus(CacheStatus.PAUSED);
                                            else if (cacheService != null)
                                                showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                        } else if (cacheService != null)
                                            showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                        // Update menu item state
                                        updateMenuItems();
                                    }
                                }, 4500);
                            }
                            // The toast uses the activity as its context while its text comes from
                            // the receiver's context.
                            Toast.makeText(Podcast_1603636555_47e2bd34f3_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                        }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null)
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentUri())) {
                            // Current, update status accordingly
                            showCacheStatus(CacheStatus.CANCELLED);
                            // Update menu item state
                            updateMenuItems();
                        }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (uri != null)
                    if (uri.length() > 0)
                        if (uri.equals(getCurrentUri())) {
                            // Current, update status accordingly
                            String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                            if ((errorMessage != null) && (errorMessage.length() > 0)) {
                                setStatusText(context.getString(R.string.error_message, errorMessage));
                            } else {
                                showCacheStatus(CacheStatus.ERROR);
                            }
                            // Update menu item state
                            updateMenuItems();
                        }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other cache broadcasts, STATUS_CHANGE names its file in the FILE
                // extra rather than FROM_URI.
                String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                // Check if current
                if (uri != null && (uri.length() > 0) && uri.equals(getCurrentUri())) {
                    String statusString = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                    if (statusString != null) {
                        // The status extra must be the exact name of a CacheStatus constant,
                        // because valueOf throws for anything else.
                        CacheStatus status = CacheStatus.valueOf(statusString);
                        showCacheStatus(status);
                        // Update menu item state
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Container around the play and pause buttons. setPlayingControls gives it the pause listener
     * while playing and the play listener otherwise, and onCreate registers it for the context
     * menu.
     */
    private View buttonsView;

    /**
     * Flipped by the blinker runnable on each run, and holds the visibility that the next run
     * applies to the current-time text.
     */
    private boolean blinkVisible;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Last swatch color from onToolbarSwatchReady, applied to the controls and header backgrounds.
     */
    private int toolbarColor;

    /**
     * Values exchanged with AudioService through the PLAYER_TYPE extra and its playerType field.
     * Only the media player value makes a state broadcast count for this screen.
     */
    private static final int PLAYER_TYPE_NONE = 0;
    private static final int PLAYER_TYPE_MEDIA_PLAYER = 2;

    /**
     * Null until onCreateOptionsMenu runs. Every visibility update checks them first, so
     * broadcasts that arrive before the menu exists are harmless.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up lazily by setStatusText and showCacheStatus. onStop nulls it, so the next use
     * looks it up again.
     */
    private TextView statusText;
    private ProgressBar downloadProgress;

    /**
     * When false, onCreateOptionsMenu removes the share item entirely.
     */
    private boolean shareEnabled = true;
    /**
     * Decides how play treats a remote episode that is not cached: STREAM plays it from the
     * network, and any other mode downloads it first. It starts as STREAM until onStart reads the
     * stored preference.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * In-process broadcast manager used for all three receivers. It is obtained in onCreate,
     * before onStart registers anything with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created together with the activity on the main thread, so the delayed status reset after a
     * deletion runs on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603636555_47e2bd34f3_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Color applied to the play and pause icons and to the time, status, track and date texts.
     * applyToolbarTint replaces it from the toolbar theme or from a swatch.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Plays the shown track using the preferred playMode, the same path the context menu's Play
     * choice takes.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            play(playMode);
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Pauses only when the shown track is the one the service is on; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
    /**
     * Single instances, so setPlayingControls can swap the container's click listener without
     * allocating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Connection to the audio service. On connect it reconciles this activity's playlist with the
     * one the service holds, so the playback checks elsewhere compare the right objects.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Connected to audio service
            ServiceBinder b = (ServiceBinder) binder;
            // The binder carries a reference to the service. If that reference yields null, the
            // connection is ignored and audioBound stays false.
            audioService = (AudioService) b.serviceRef.get();
            if (audioService == null)
                return;
            audioBound = true;
            // Now that a live service exists, setupSeekBar can show its duration and position for
            // the shown track.
            setupSeekBar();
            // Get the current playlist
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // If playlist is equal then update audioService's playlist ref to our current playlist ref
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's own instance makes getCurrentIndex and the state
                        // read here follow the service from now on.
                        playlist = servicePlaylist;
                    } else {
                        // The service holds another playlist; replace it only if it is idle
                        if ((servicePlaylist.state != PlaybackState.Preparing)
                                && (servicePlaylist.state != PlaybackState.Playing)
                                && (servicePlaylist.state != PlaybackState.Paused)) {
                            // The service's other playlist is replaced only when it is not
                            // preparing, playing or paused, so an episode from another playlist
                            // keeps playing undisturbed.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                        }
                    }
                } else {
                    // If the service playlist is empty, set current playlist
                    audioService.setPlaylist(playlist);
                    // An empty or missing service playlist is always replaced, and the media
                    // player type is set so later state broadcasts count for this screen.
                    audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                }
                // Menus are rebuilt so the goto-current item reflects the reconciled playlists.
                supportInvalidateOptionsMenu();
                if ((audioService != null)) {
                    if (playlist.getCurrentIndex() == trackIndex) {
                        // When the service is paused on this same item, the blinker is stopped,
                        // which matches the Paused handling in AudioServiceReceiver.
                        if (audioService.playbackState == PlaybackState.Paused) {
                            AudioItem broadcastItem = playlist.getCurrentItem();
                            if ((broadcastItem != null) && broadcastItem.isSameAs(audioService.getCurrentItem())) {
                                stopBlink();
                            }
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the activity adopts the service's non-empty
                // media-player playlist. It does so only when that playlist was created for this
                // activity class, matched either by full class name or by containing activityName,
                // and then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null)
                    if (servicePlaylist.size() > 0)
                        if (audioService.getPlayerType() == PLAYER_TYPE_MEDIA_PLAYER) {
                            String className_ = Podcast_1603636555_47e2bd34f3_Episode.this.getClass().getName();
                            if (className_.equals(servicePlaylist.activityClassName) || className_.contains(servicePlaylist.activityName)) {
                                playlist = servicePlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this only when the service connection is lost, not after
            // unbindService. onStop therefore clears the same fields itself.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the cache files and restores the
     * shown episode's status, saved position and menu state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Connected to audio cache service
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            // Set even when the reference yields null, which keeps onStart from binding again
            // until onStop clears the flag.
            cacheServiceBound = true;
            if (cacheService != null) {
                // Makes the shared cache file active and preloads this podcast's file. These are
                // the two names that AudioCacheServiceReceiver accepts in LOADED broadcasts.
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast_1603636555_47e2bd34f3_cache.dat");
                if (playlist != null) {
                    boolean get = true;
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Restore status text
                        updateStatus(item.uri);
                        // Restore seek progress
                        if (audioService != null) {
                            // get is true when there is no audio service, when the service plays
                            // another playlist, or when it is on another track. For example, the
                            // service on track 3 of this playlist while track 5 is shown gives
                            // true, and track 5's saved position is restored. When false,
                            // setupSeekBar shows the live position instead.
                            get = !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex;
                        }
                        if (get) {
                            restoreProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete depend on the cache service, so their visibility
                    // can only be decided now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Returns the cache service's status for the URI. It returns the fallback when no cache
     * service is bound or the stored status is NONE. For example, DOWNLOADING with fallback
     * PLAYING returns DOWNLOADING, and NONE returns PLAYING.
     */
    private CacheStatus mergeCacheStatus(String currentPlayingUri, CacheStatus fallback) {
        CacheStatus result;
        if (cacheService != null) {
            result = cacheService.getStatus(currentPlayingUri);
        } else {
            result = CacheStatus.NONE;
        }
        if (result != CacheStatus.NONE) {
            return result;
        } else {
            return fallback;
        }
    }

    /**
     * The runnable flips the current-time text between visible and invisible each time it runs. It
     * does nothing until that text view has been looked up by setCurrentTime.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinker without restoring visibility, so the time text stays in whichever state
     * the last run left it.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Requires currentTimeText to have been looked up already. After starting the blinker, it
     * forces the text visible at once.
     */
    private void startBlink() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the episode controls into their stub, wires the buttons and context menu, resolves
     * the category id and shows a saved or requested track. Service binding and receivers are left
     * to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here so it exists before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603636555_47e2bd34f3_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // An inflated ID of View.NO_ID lets the inflated controls keep the ID from their
            // own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each control is looked up only if not cached yet, and is registered for the context menu
        // so that a long press offers the episode actions.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance. The value survives only as long as the instance and is not
        // saved in the Bundle.
        if (contentId == -1)
            contentId = AppUtils.getCategoryId(Podcast_1603636555_47e2bd34f3_Episode.this, "com.ixlerel.dev33120.app971323.Podcast_1603636555_47e2bd34f3");

        // Check if we have a saved instance
        if (savedInstanceState != null) {
            // Restores the index that onSaveInstanceState stored under "Track". It is shown here
            // only if a playlist is already held, otherwise onStart shows it.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1))
                showTrack(trackIndex);
        }
        // With a playlist but no index, the playlist is taken from the manager and the index from
        // the TRACK_INDEX extra. An extra of -1 shows nothing, because showTrack returns when the
        // item is missing.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1603636555_47e2bd34f3_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrackIndex);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarTint take the color from the toolbar theme until a swatch arrives
        // in onToolbarSwatchReady.
        applyToolbarTint(-1);
    }

    /**
     * Adds an item only when no item with that id exists. Ids that both branches below can add,
     * such as 16 and 17, therefore never appear twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(Menu.NONE, id, Menu.NONE, title);
        }
    }

    /**
     * Builds the long-press menu from the shown item's cache and playback state. Without a bound
     * cache service or a playlist, the menu has only its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null) {
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                // The first branch covers items that are missing, not remote, or remote and
                // already cached, all of which play without downloading. The second covers remote
                // episodes that are not cached yet, which get download, cancel and stream choices.
                if ((currentItem == null) || !(currentItem.isRemote() && !cacheService.hasCachedFile(getCurrentUri()))) {
                    if (audioService == null) {
                        // isCurrentPlaying is false without a service, so this test is true and
                        // Play is always offered in this branch.
                        if (!(isCurrentPlaying() && audioService.isPlaying())) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!(isCurrentPlaying() && audioService.isPlaying())) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        // Stop needs the service to be on this track and either playing or paused.
                        if ((isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                } else {
                    // Download choices need the static showDownloadOption and a status other than
                    // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                    if (showDownloadOption && canDownload(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri()))
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    // Stream is offered only when the status is none of these five. For example,
                    // NONE, STOPPED, CANCELLED or ERROR show it.
                    if (getCacheStatus(getCurrentUri()) != CacheStatus.STREAMING
                            && getCacheStatus(getCurrentUri()) != CacheStatus.DOWNLOADING
                            && getCacheStatus(getCurrentUri()) != CacheStatus.DOWNLOADED
                            && getCacheStatus(getCurrentUri()) != CacheStatus.PLAYING
                            && getCacheStatus(getCurrentUri()) != CacheStatus.PAUSED) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // In this branch audioService may be null, and isCurrentPlaying short-circuits
                    // the calls on it in that case.
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if ((isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind is offered only when the seek bar has moved past zero.
                if (seekBar != null)
                    if (seekBar.getProgress() > 0)
                        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                // Delete is offered whenever the current URI has a cached file, whichever branch
                // ran above.
                if (cacheService.hasCachedFile(getCurrentUri()))
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Ids 11 to 19 match the items added in onCreateContextMenu. Each handled case consumes the
     * selection by returning true, even when its guard lets nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 15: // play
                play(playMode);
                getActivityTitleForAnalytics();
                return true;
            case 14: // stream
                play(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                // Stop is sent whenever the service holds this playlist, even if it is playing a
                // different track of it.
                if (isPlaylistActive()) {
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // start from beginning
                if (isPlaylistActive()) {
                    // Seeks the service's current track to zero, clears the saved progress of the
                    // playlist's current item, and resets the seek bar only when the shown track
                    // is the one playing.
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem broadcastItem = playlist.getCurrentItem();
                        if (broadcastItem != null) {
                            cacheService.setProgress(broadcastItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem currentTrackItem = playlist.getItem(trackIndex);
                    if (currentTrackItem != null) {
                        // A fresh request code per call keeps this PendingIntent distinct, because
                        // the system reuses a PendingIntent whose intent and request code both
                        // match an existing one.
                        int autoplayRequestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast_1603636555_47e2bd34f3.getPlayPendingIntent(this, playlist, trackIndex, currentTrackItem.title, autoplayRequestCode);
                        if (cacheService != null) {
                            // The pending intent goes to the cache service, either directly or
                            // through the started-service extras, so the shown track can be played
                            // when its download completes.
                            cacheService.download(getCurrentUri(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12: { // download
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: { // cancel download
                // Cancelling has no started-service fallback, so it only works while the cache
                // service is bound.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case 19: // delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so onPrepareOptionsMenu and
     * updateMenuItems can toggle them later. The share item is pinned to the toolbar or removed,
     * depending on shareEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the toolbar actions. Rewind, stop, download, cancel and delete mirror the matching
     * context menu cases, and share builds a plain-text message.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share: {
                // With a playlist item, the text is its title, then optional details in
                // parentheses, then its URI. For example, title "Ep 4", artist "Host", album
                // "Talks" and a parseable date give "Ep 4 (Host, Talks, <short date>)" followed by
                // the URI. Without a playlist, the window title is used.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String itemTitle = trackItem.title;
                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String pubDate = trackItem.date;

                        boolean haveArtist = (artist != null) && (artist.length() > 0);
                        boolean haveAlbum = (album != null) && (album.length() > 0);
                        boolean havePubDate = (pubDate != null) && (pubDate.length() > 0);

                        if (haveArtist || haveAlbum || havePubDate) {
                            itemTitle += " (";
                            if (haveArtist) {
                                itemTitle += artist;
                                if (haveAlbum)
                                    itemTitle += ", " + album;
                                if (havePubDate) {
                                    // A date that DateParser cannot parse is left out. Parsed
                                    // dates are formatted with an abbreviated date and no time.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                itemTitle += album;
                                if (havePubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (havePubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        shareText = itemTitle + " " + trackItem.uri;
                    }
                    title = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent as a plain-text
                // ACTION_SEND intent.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // getCurrentIndex returns -1 when the playlist has no current track, and a
                    // toast explains this instead of navigating.
                    int curIndex = playlist.getCurrentIndex();
                    if (curIndex != -1)
                        showTrack(curIndex);
                    else
                        Toast.makeText(Podcast_1603636555_47e2bd34f3_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(Podcast_1603636555_47e2bd34f3_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
                if (cacheService != null) {
                    // The toolbar download never autoplays, unlike the context menu's
                    // download-and-play choice.
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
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
     * Sets visibility from scratch each time the menu is prepared. Goto-current is shown only when
     * the service holds this playlist and its current index is set and differs from the shown
     * track, for example while index 2 plays and index 5 is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (sameAsCurrent) {
                    int curIndex = playlist.getCurrentIndex();
                    gotoCurrentItem.setVisible((curIndex != -1) && (curIndex != trackIndex));
                } else {
                    gotoCurrentItem.setVisible(false);
                }
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        if (showDownloadOption && (cacheService != null) && (playlist != null)) {
            String currentUri = getCurrentUri();
            AudioItem currentTrackItem = playlist.getItem(trackIndex);
            // Download and cancel apply only to a remote item without a cached file. Download also
            // needs canDownload, and cancel needs QUEUED or DOWNLOADING. Delete needs a remote
            // item whose file is cached.
            boolean showDownloadItem = (currentTrackItem != null) && currentTrackItem.isRemote() && !cacheService.hasCachedFile(currentUri);
            if (downloadItem != null)
                downloadItem.setVisible(showDownloadItem && canDownload(currentUri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(showDownloadItem && isQueuedOrDownloading(currentUri));
            if (deleteItem != null)
                deleteItem.setVisible((currentTrackItem != null) && currentTrackItem.isRemote() && cacheService.hasCachedFile(getCurrentUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the shown index under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    // -------- Service binding ------------------------------------------------------------------

    @Override
    public void onStart() {
        // Runs on every return to the foreground. It shows the track, reads the play mode, binds
        // both services and registers the receivers that onStop tears down.
        super.onStart();

        // The playlist comes from the manager when none is held. The shown track is the saved
        // index if set, otherwise the TRACK_INDEX extra of the current intent.
        if (playlist == null)
            playlist = Podcast_1603636555_47e2bd34f3_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIdx != -1) {
                        showTrack(trackIdx);
                    }
                }
            }
        }

        // The preference is read on every start, so a change made in PodcastPreferences takes
        // effect when the user comes back.
        playMode = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the audio service if needed without starting it. Playback later
        // starts it explicitly through startAndBindAudio.
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA_PLAYER);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindPending) {
            cacheBindPending = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT asks the system to give the service the same importance as
            // this client while bound.
            Intent startCacheIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startCacheIntent);
            bindService(startCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            // Already bound, so only the active cache file and preload are reapplied, as
            // cacheConnection does on a fresh connect.
            if (cacheService != null) {
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast_1603636555_47e2bd34f3_cache.dat");
            }
        }

        // Setup the audio intent broadcast receiver
        if (audioReceiver == null) {
            // Each filter lists the actions its receiver handles. A receiver is created only when
            // its field is null, which onStop guarantees on each stop.
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Setup the file downloader broadcast receiver
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        // Setup the audio cache service broadcast receiver
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }

        // Sets up the seek bar with whatever services are bound so far. The connections call
        // setupSeekBar again once they arrive.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is requested before cacheService is cleared below, so it receives the bound
        // instance, or null when the service was never bound.
        AudioCacheService.requestSave(this, cacheService);

        // Only a completed binding is undone. Clearing the pending flag as well lets the next
        // onStart bind again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        // Receivers are unregistered and nulled so no broadcast updates the stopped screen and
        // onStart registers fresh ones.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clean references
        statusText = null;
        // Clearing seekBar ends the progressUpdater loop, which returns when seekBar is null.
        // getSeekBar and setupSeekBar look the view up again later.
        seekBar = null;
    }

    /**
     * Looks the seek bar up lazily. Callers use the seekBar field directly once this returns
     * non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Starts the shown track. It hands this playlist to the service first, so the TRACK_INDEX in
     * each PLAY intent refers to it, then picks a path by item kind and cache state.
     */
    private void play(PlayerType playerType) {
        if (playlist == null)
            return;
        // An invalid index, for example -1 before any track was shown, makes play do nothing.
        if (!playlist.isValidIndex(trackIndex))
            return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Local files and assets always play directly. The seek bar's position is sent as
            // SEEK_TO and also saved as progress, so playback resumes where the thumb is.
            if (item.isLocalFile() || item.isAsset()) {
                Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA_PLAYER);
                int seekProgress = getSeekProgress();
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekProgress);

                if (cacheService != null)
                    cacheService.setProgress(item.uri, seekProgress);

                showCacheStatus(CacheStatus.PLAYING);
                startAndBindAudio(intent);
                return;
            } else {
                // An item that is not local or an asset must also be remote and not a live stream
                // to go further; otherwise play does nothing.
                if (item.isLiveStream() || !item.isRemote())
                    return;
                if (cacheService != null) {
                    if (cacheService.hasCachedFile(item.uri)) {
                        // File is in cache, do not need to download
                        // Play with MediaPlayer now
                        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA_PLAYER);
                        int seekProgress = getSeekProgress();
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekProgress);

                        cacheService.setProgress(item.uri, seekProgress);

                        if (audioService != null) {
                            // STREAMING stays as the label when the service is already streaming
                            // this very file, because that playback still comes from the network
                            // rather than the cached copy.
                            if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                showCacheStatus(CacheStatus.STREAMING);
                            } else {
                                showCacheStatus(CacheStatus.PLAYING);
                            }
                        } else {
                            showCacheStatus(CacheStatus.PLAYING);
                        }
                        startAndBindAudio(intent);
                        return;
                    } else if (playerType == PlayerType.STREAM) {
                        // File is not in cache, stream it
                        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        // The streaming path mirrors the cached path. It shows PLAYING only when
                        // the service is already playing this file from local storage.
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA_PLAYER);
                        int seekProgress = getSeekProgress();
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekProgress);

                        cacheService.setProgress(item.uri, seekProgress);

                        if (audioService != null) {
                            if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                showCacheStatus(CacheStatus.PLAYING);
                            } else {
                                showCacheStatus(CacheStatus.STREAMING);
                            }
                        } else {
                            showCacheStatus(CacheStatus.STREAMING);
                        }
                        startAndBindAudio(intent);
                        return;
                    } else {
                        // Download mode. When canDownload is false (already queued, downloading,
                        // downloaded or playing), nothing happens. Otherwise the seek position is
                        // saved before the download is requested.
                        if (canDownload(item.uri)) {
                            // Start the download
                            String uri = item.uri;
                            if (uri != null)
                                if (uri.length() > 0) {
                                    if (StorageUtils.isAvailable()) {
                                        cacheService.setProgress(item.uri, getSeekProgress());
                                        // download returns false when it could not start, and a
                                        // toast tells the user.
                                        if (!cacheService.download(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                        } else {
                            return;
                        }
                    }
                } else {
                    // Without a bound cache service, a remote item cannot be checked against the
                    // cache, so play stops here with a toast.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
    }

    /**
     * Pauses only when the service plays this playlist and is on the shown track. PAUSED is
     * written to the cache service before the PAUSE intent goes out, so the stored status is
     * already paused when the state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService == null)
            return;
        boolean sameAsCurrent = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        if (sameAsCurrent && (audioService.currentTrackIndex == trackIndex)) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Starting before binding keeps the service alive after onStop unbinds. When already bound,
     * only the seek bar is refreshed, since the service connection will not fire again.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Re-queries the seek bar view every call. All work, including the change listener and the
     * play/pause state, happens only while the audio service is bound.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null)) {
            if (audioService != null) {
                boolean sameAsCurrent = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean samePlayer = (audioService.currentTrackIndex == trackIndex);
                // This branch shows live data. The maximum is the service duration and the thumb
                // is its position, so a duration of 180000 and a position of 45000 put the thumb
                // at a quarter.
                if (audioService.isPrepared() && sameAsCurrent && samePlayer) {
                    int length = audioService.getDuration();
                    seekBar.setMax(length);
                    int curPos = audioService.getCurrentPosition();
                    if (curPos > 0) {
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormatter.formatMillis(curPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    length = audioService.getDuration();
                    setTotalTime(length > 0 ? TimeFormatter.formatMillis(length) : "0:00");
                    if (audioService.isPlaying()) {
                        // The once-per-second progressUpdater starts only while the service is
                        // actually playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Otherwise the saved progress for the shown item is shown. The maximum is
                    // left as showTrack set it from the item duration.
                    AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                    if ((cacheService != null) && (item != null)) {
                        int seekProgress = cacheService.getProgress(item.uri);
                        if (seekProgress > 0) {
                            seekBar.setProgress(seekProgress);
                            setCurrentTime(TimeFormatter.formatMillis(seekProgress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                // Reacts only to user drags. The service seeks only when it is on this track, but
                // the time text and saved progress update either way, so the next play starts from
                // the dragged position through getSeekProgress.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean sameAsCurrent = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                                boolean samePlayer = (audioService.currentTrackIndex == trackIndex);
                                if (sameAsCurrent && samePlayer) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.formatMillis(progress));
                                if (cacheService != null)
                                    cacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The pause button appears only when the service is playing this very track of
                // this playlist.
                setPlayingControls(audioService.isPlaying() && sameAsCurrent && samePlayer);
            }
        }
    }

    // -------- Player logic ---------------------------------------------------------------------

    private boolean isCurrentTrack() {
        // Compares against the playlist's own current index, which follows the service once the
        // service's playlist instance has been adopted.
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * False without a cache service or when the status is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING. For example, PAUSED or NONE return true.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null)
            return false;
        CacheStatus status = cacheService.getStatus(uri);
        return (status != CacheStatus.QUEUED)
                && (status != CacheStatus.DOWNLOADING)
                && (status != CacheStatus.DOWNLOADED)
                && (status != CacheStatus.PLAYING);
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED status does not count here.
     */
    private boolean isDownloading(String uri) {
        if (cacheService != null)
            return cacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
        return false;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(uri);
            return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
        }
        return false;
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Also requires the service's currentTrackIndex to equal the shown index. It does not check
     * whether anything is actually playing.
     */
    private boolean isCurrentPlaying() {
        if (audioService == null)
            return false;
        if (playlist == null)
            return false;
        return playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * The bar hides itself once progress reaches the maximum. For example, 40 of 100 shows it and
     * 100 of 100 hides it.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * An empty or null name never matches, even though getCurrentUri returns an empty string when
     * no item is shown.
     */
    private boolean isCurrentFile(String file) {
        return (file != null) && (file.length() > 0) && file.equals(getCurrentUri());
    }

    /**
     * STOPPED and READY clear the text. Every other status shows its own label from CacheStatus.
     */
    private void showCacheStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            switch (status) {
                case STOPPED:
                case READY:
                    statusText.setText("");
                    break;
                default:
                    statusText.setText(status.getLabel(this));
                    break;
            }
        }
    }

    /**
     * Does nothing without a cache service, leaving the previous text in place.
     */
    private void updateStatus(String uri) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getStatus(uri));
        }
    }

    /**
     * Returns NONE when no cache service is bound, so callers treat an unbound cache as "nothing
     * known".
     */
    private CacheStatus getCacheStatus(String uri) {
        return cacheService != null ? cacheService.getStatus(uri) : CacheStatus.NONE;
    }

    /**
     * Only a positive saved position moves the thumb. Zero or a missing position leaves the bar as
     * it is, whereas setupSeekBar resets it to zero.
     */
    private void restoreProgress(String uri) {
        if (cacheService != null) {
            int seekProgress = cacheService.getProgress(uri);
            if (seekProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekProgress);
                    setCurrentTime(TimeFormatter.formatMillis(seekProgress));
                }
            }
        }
    }

    /**
     * Shows every detail of the item at index and then aligns the controls with the service. An
     * index with no item leaves everything unchanged, including trackIndex.
     */
    private void showTrack(int index) {
        if (playlist == null)
            return;
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null)
            return;

        trackIndex = index;

        String title = audioItem.title;
        String summary = audioItem.description;
        String pubDate = "";

        // A parseable date is shown relative to now, with minute resolution and abbreviated units.
        // A string the parser rejects is shown as stored.
        if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
            Date date = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (date != null) {
                pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                pubDate = audioItem.date;
            }
        }

        // Show title
        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null)
            titleTextView.setText(title);

        // Show track index label
        TextView trackIndexText = (TextView) this.findViewById(R.id.track_text);
        if (trackIndex != -1) {
            if (playlist != null) {
                // The label is one-based. For example, trackIndex 2 in a 10-item playlist passes 3
                // and 10 to the x_of_y string.
                String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (trackIndexText != null) {
                    trackIndexText.setText(trackLabel);
                    trackIndexText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackIndexText != null)
                    trackIndexText.setVisibility(View.GONE);
            }
        } else {
            if (trackIndexText != null)
                trackIndexText.setVisibility(View.GONE);
        }

        // Show pub date
        TextView pubDateText = (TextView) this.findViewById(R.id.date_text);
        if ((pubDate != null) && (pubDate.length() > 0)) {
            if (pubDateText != null) {
                pubDateText.setText(pubDate);
                pubDateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (pubDateText != null)
                pubDateText.setVisibility(View.GONE);
        }

        // Show summary (or "No description" if null)
        TextView summaryText = (TextView) findViewById(R.id.description_text);
        // A null description shows the no_description string instead of an empty view.
        if (summaryText != null)
            summaryText.setText(summary != null ? summary : getString(R.string.no_description));

        // Show artists or hide if none specified
        TextView creditsHeading = (TextView) this.findViewById(R.id.artist_heading);
        View creditsLine = this.findViewById(R.id.artist_line);
        TextView creditsList = (TextView) this.findViewById(R.id.artist_text);

        if ("".length() > 0) {
            if (creditsHeading != null)
                creditsHeading.setVisibility(View.VISIBLE);
            if (creditsLine != null)
                creditsLine.setVisibility(View.VISIBLE);
            if (creditsList != null) {
                creditsList.setText("");
                creditsList.setVisibility(View.VISIBLE);
            }
        } else {
            if (creditsHeading != null)
                creditsHeading.setVisibility(View.GONE);
            if (creditsLine != null)
                creditsLine.setVisibility(View.GONE);
            if (creditsList != null)
                creditsList.setVisibility(View.GONE);
        }

        // Restore the status and the seek bar
        updateStatus(audioItem.uri);
        CacheStatus status = getCacheStatus(audioItem.uri);
        // The download bar is kept only while DOWNLOADING, so switching back to a track whose
        // download is in progress keeps its bar.
        if (status != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        // The saved position is restored before the maximum is set below.
        restoreProgress(audioItem.uri);

        // Total time
        if (audioItem.duration > 0) {
            // The duration is in seconds and the seek bar works in milliseconds. For example, 95
            // seconds gives a maximum of 95000.
            setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null)
                seekBar.setMax(audioItem.duration * 1000);
        }
        updateGotoItem();
        updateMenuItems();

        // Finally, the buttons, seek bar and status are aligned with the service's live state for
        // the newly shown track.
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder().append("Podcast (").append(AppUtils.getAppName(Podcast_1603636555_47e2bd34f3_Episode.this, contentId)).append(")");
    }

    /**
     * Called from broadcast handlers. Unlike onPrepareOptionsMenu, it changes only items whose
     * visibility differs and invalidates the menu only when something changed.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        String currentUri;
        AudioItem currentTrackItem;
        if ((cacheService != null) && (playlist != null)) {
            currentUri = getCurrentUri();
            currentTrackItem = playlist.getItem(trackIndex);
            boolean isRemoteNotCached = (currentTrackItem != null) && currentTrackItem.isRemote() && !cacheService.hasCachedFile(currentUri);
            if (downloadItem != null) {
                boolean shouldBeVisible = isRemoteNotCached && canDownload(currentUri);
                if (downloadItem.isVisible() != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                // Here only DOWNLOADING shows cancel, whereas onPrepareOptionsMenu also shows it
                // for QUEUED.
                boolean shouldBeVisible = isRemoteNotCached && isDownloading(currentUri);
                if (cancelDownloadItem.isVisible() != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean canBeVisible = (currentTrackItem != null) && currentTrackItem.isRemote() && cacheService.hasCachedFile(getCurrentUri());
                if (deleteItem.isVisible() != canBeVisible) {
                    deleteItem.setVisible(canBeVisible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null)
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            if (cancelDownloadItem != null)
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            if (deleteItem != null)
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
        }
        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Returns the shown item's URI, which is the key for all cache status, progress and
            // broadcast matching.
            if (audioItem != null)
                return audioItem.uri;
        }
        return "";
    }

    /**
     * Returns 0 when no seek bar exists, so play then starts from the beginning.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            // Shown only when a track is displayed, the service holds this playlist, and the
            // playlist's current index differs from the shown one. The menu is invalidated only
            // when visibility actually changes.
            boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack();
            if (visible != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Also caches currentTimeText, which startBlink and the blinker runnable need before they do
     * anything.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Applies the same state handling as AudioServiceReceiver, but reads the service directly.
     * showTrack uses it so a newly shown track reflects current playback without waiting for a
     * broadcast.
     */
    private void syncWithService() {
        if (audioService != null) {
            // When the service is on another track or playlist, the screen shows the play button,
            // the saved position and a running blinker.
            if (!isCurrentPlaying()) {
                setPlayingControls(false);
                setupSeekBar();
                startBlink();
                return;
            }
            setPlayingControls(audioService.isPlaying());
            PlaybackState state = audioService.getPlaybackState();
            CacheStatus status;
            if (state == PlaybackState.Playing) {
                // Configure the seek bar
                setupSeekBar();
                startBlink();
                status = mergeCacheStatus(getCurrentUri(), CacheStatus.PLAYING);
            } else if (state == PlaybackState.Paused) {
                stopBlink();
                // And update the status text
                status = CacheStatus.PAUSED;
            } else if (state == PlaybackState.Stopped) {
                // Reset seek bar and current time text view
                resetProgress();
                startBlink();
                // And update the status text
                status = mergeCacheStatus(getCurrentUri(), CacheStatus.STOPPED);
            } else if (state == PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    // Show a Buffering message to indicate loading new file
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isRemote()
                            && ((cacheService == null) || !cacheService.hasCachedFile(item.uri)))
                        setStatusText(getString(R.string.buffering));
                }
                // Preparing returns before showCacheStatus, so the buffering text set above stays
                // visible.
                return;
            } else {
                return;
            }
            showCacheStatus(status);
        }
    }

    /**
     * Moves the thumb and time text to zero. It leaves the seek bar maximum and the saved progress
     * untouched.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the container does whatever the
     * visible button would do.
     */
    private void setPlayingControls(boolean playing) {
        if ((playButton == null)) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ((pauseButton == null)) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ((buttonsView == null)) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Reposts itself every 1000 ms while the service plays. A paused service gets one last update
     * and no repost, and the loop also ends when seekBar or audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null)
                return;
            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean sameAsCurrent = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean samePlayer = (audioService.currentTrackIndex == trackIndex);
                // Position is shown only for this track of this playlist, but the loop keeps
                // running while the service plays some other track.
                if (sameAsCurrent && samePlayer) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * With -1, the color comes from the text color of the toolbar_theme attribute, and a theme id
     * of 0 keeps tintColor as it is. Any other value is used directly as the tint.
     */
    private void applyToolbarTint(int swatchTitleColor) {
        if (swatchTitleColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int toolbarTitleColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                tintColor = toolbarTitleColor;
            }
        } else
            tintColor = swatchTitleColor;

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.date_text);
        if ((textView != null))
            textView.setTextColor(tintColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // -1 means no swatch color, so the backgrounds are left alone. The title tint is applied
        // in every case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(toolbarColor);
            view = (LinearLayout) findViewById(R.id.episode_header);
            if (view != null)
                view.setBackgroundColor(toolbarColor);
        }
        applyToolbarTint(swatchTitleColor);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, for example in onStart, see the new
            // TRACK_INDEX. A -1 index keeps the current track while still adopting the manager's
            // playlist.
            setIntent(intent);
            Playlist intentPlaylist = Podcast_1603636555_47e2bd34f3_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }
            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
                showTrack(intentTrackIndex);
            }
        }
    }
}
