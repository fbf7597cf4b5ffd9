/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel a download or delete the cached copy of it. onStart binds to
 * AudioService for playback and starts and binds AudioCacheService for cached files, and onStop
 * unbinds both again; the two ServiceConnection callbacks settle whether the activity uses its own
 * playlist or the one the service already holds. Three local broadcast receivers turn
 * playback-state, position, track, download-progress and cache events into updates of the seek
 * bar, time texts, status line, play/pause buttons and menus. The shared state is playlist plus
 * trackIndex: showTrack sets trackIndex and redraws the episode, and most checks compare it with
 * the service's currentTrackIndex and playlist.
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

import java.util.Date;

/**
 * Screen for a single episode; most work is done by asking the two services for state and
 * redrawing, so its fields mirror what the services report rather than owning playback.
 */
public class Podcast_1602978633_0093aba680_Episode extends AndromoActivity {

    /**
     * Ids for the long-press context menu, 11 to 19; onCreateContextMenu adds them through
     * addMenuItem and onContextItemSelected dispatches on them, so a new id must be handled in
     * both places.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_STOP_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;

    /**
     * Per-feed cache index name; the cache service is pointed at "audio_cache.dat" as its active
     * file and then told to preload this one, and the LOADED branch of the cache receiver reacts
     * to either name.
     */
    private static final String CACHE_FILENAME = "Podcast_1602978633_0093aba680_cache.dat";

    /**
     * Stays -1 until onCreate resolves it through AppUtils.getCategoryId for this podcast;
     * showTrack passes it to AppUtils.getAppName.
     */
    int containerId = -1;
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Bottom player controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
            // Top header
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    /**
     * Only written when the swatch supplies a real color, so it keeps its previous value when
     * toolbarColor is -1.
     */
    private int toolbarColor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusView;
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Index of the episode shown, -1 until showTrack accepts one; showTrack only stores it after
     * playlist.getItem returns an item, and onSaveInstanceState keeps it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Either the playlist from the playlist manager or, after binding, the service's own instance
     * of the same playlist, which makes getCurrentIndex follow the service.
     */
    private Playlist playlist;

    private AudioCacheService audioCacheService;

    private AudioService audioService;
    /**
     * True only between a successful onServiceConnected and onStop or a disconnect; many checks
     * use audioService being non-null instead.
     */
    private boolean audioBound;
    /**
     * Set when bindService is called and cleared in onStop, so onStart and startAudioIntent do not
     * issue a second bind while the first is pending.
     */
    private boolean bindRequested;

    /**
     * Set in the cache connection callback even when the service reference turns out null, so
     * onStop still unbinds it.
     */
    private boolean cacheBound;
    /**
     * Guards against starting and binding the cache service twice before its connection arrives;
     * onStop resets it together with cacheBound.
     */
    private boolean cacheStartRequested;

    private boolean shareEnabled = true;

    /**
     * Static switch read by the context menu and onPrepareOptionsMenu; when false the download,
     * cancel and delete options menu items are hidden and no download entries go into the context
     * menu.
     */
    private static boolean downloadEnabled = true;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Playback preference, replaced from PodcastPreferences in each onStart; for an uncached
     * remote item startPlayback streams when it is STREAM and downloads first otherwise.
     */
    private PlayerType playSource = PlayerType.STREAM;

    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    private int accentColor = 0xDFFFFFFF;

    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Connection to the playback service; on connect it reconciles playlists, refreshes the seek
     * bar and menu, and may switch the screen to the service's current track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only carries a reference to the service; if it has been cleared there is
            // nothing to talk to, so the callback returns without marking the service bound.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            updateSeekBar();
            // With a playlist already loaded, ownership is decided in three steps: an empty
            // service takes ours, a service holding the same playlist lends us its instance, and a
            // service holding another playlist is only replaced when it is not Preparing, Playing
            // or Paused, so a different playlist that is busy is left untouched.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    // initialize service
                    audioService.setPlaylist(playlist);
                    // 2 is the player type this screen also sends in PLAYER_TYPE extras; the
                    // STATE_CHANGED receiver and the no-playlist branch below only react to that
                    // value.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // same playlist
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                            && servicePlaylist.state != AudioService.PlaybackState.Playing
                            && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        // initialize service, it is not busy with another playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The goto-current item in onPrepareOptionsMenu depends on the service, which was
                // null before this callback, so the menu is rebuilt.
                supportInvalidateOptionsMenu();
                // When the service is paused on the shown track, the blink timer is started so the
                // stopped position flashes, matching what syncWithService does for Paused.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null
                                && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // Without a playlist of our own, the service's playlist is adopted only if it is
                // non-empty, uses player type 2 and names this activity class, either exactly
                // through activityClassName or as a substring through activityName; the service's
                // current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String nameFull = getClass().getName();
                        if (nameFull.equals(servicePlaylist.activityClassName)
                                || nameFull.contains(servicePlaylist.activityName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service process goes away; clearing the reference makes the null
            // checks elsewhere skip service calls, while bindRequested stays set.
            audioBound = false;
            audioService = null;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio connection; the cache service is used for status,
            // saved positions and downloads of the shown item.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            if (audioCacheService != null) {
                // The active file is set before the per-feed file is preloaded; onStart repeats
                // both calls in this order when the service is already bound.
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile(CACHE_FILENAME);
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The status line is filled from the cache as soon as it is available,
                        // since showTrack may have run before the cache service was bound.
                        updateCacheStatus(item.uri);
                        // The cache's saved position is written into the seek bar only when the
                        // audio service is not on this track; otherwise updateSeekBar and
                        // progressUpdater show the live position and the saved one would overwrite
                        // it.
                        boolean showProgress = true;
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex) {
                                showProgress = false;
                            }
                        }
                        if (showProgress) {
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete items depend on cache state, so they are
                    // recomputed now that the cache is reachable.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }

    };


    /**
     * Visibility to apply on the next blink tick; the runnable flips it after each use, so
     * consecutive ticks alternate visible and invisible.
     */
    private boolean blinkVisible;
    private Blinker blinkTimer = new Blinker(
        new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Polls the service once a second while it plays and moves the seek bar and current time; it
     * reschedules itself only while isPlaying is true, so pausing or stopping ends the chain until
     * updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying()
                            || audioService.isPaused()) {
                        boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        // The bar only follows the service when it holds this playlist and is on
                        // the shown track, but polling continues while the service plays something
                        // else so it resumes when the track matches.
                        if (samePlaylist) {
                            boolean currentTrack = audioService.currentTrackIndex == trackIndex;
                            if (currentTrack) {
                                int audioPosition = audioService.getCurrentPosition();
                                // A zero or negative position is shown as 0 and "0:00".
                                if (audioPosition > 0) {
                                    seekBar.setProgress(audioPosition);
                                    setCurrentTimeText(TimeFormatter.formatMillis(audioPosition));
                                } else {
                                    seekBar.setProgress(0);
                                    setCurrentTimeText("0:00");
                                }
                            }
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Static, so all instances of this screen share one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that can act as this screen's parent, read from a string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lazily finds the seek bar; onStop sets the field to null, so the next call after a restart
     * looks it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }


    /**
     * Starts the service first so it keeps running after this screen unbinds; when not bound yet
     * it also binds with the same intent and onServiceConnected refreshes the seek bar, otherwise
     * the refresh happens right away.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);
        if (!audioBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Decides how to play the shown item: local files and assets are played directly; remote
     * non-live items are played from cache when cached, streamed when the source is STREAM, and
     * downloaded with autoplay otherwise. Items that are live streams, or neither local, asset nor
     * remote, start nothing here.
     */
    private void startPlayback(PlayerType playSource) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The service is given this playlist and activated before the PLAY intent, so the
        // TRACK_INDEX extra refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            if (item.isLocalFile()
                    || item.isAsset()) {
                Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                // Playback starts where the seek bar sits, for example 90000 after the user
                // dragged to 1:30; the same value is stored as the item's progress in the cache so
                // it can be restored later.
                int seekTo = getSeekPosition();
                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekTo);
                }
                // Local items show PLAYING at once instead of waiting for the state broadcast.
                showCacheStatus(CacheItem.CacheStatus.PLAYING);
                startAudioIntent(playIntent);
                return;
            }
            // Remote episodes need the cache service to know whether a local copy exists; without
            // it the user gets a toast and nothing plays.
            if (!item.isLiveStream()
                    && item.isRemote()) {
                if (audioCacheService != null) {
                    if (audioCacheService.hasCachedFile(item.uri)) {
                        Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        // The label is STREAMING only when the service is already streaming this
                        // very item, otherwise PLAYING.
                        boolean downloading = false;
                        if (audioService != null) {
                            downloading = isCurrentItem(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming();
                        }
                        showCacheStatus(downloading
                                ? CacheItem.CacheStatus.STREAMING
                                : CacheItem.CacheStatus.PLAYING);
                        startAudioIntent(playIntent);
                        return;
                    }
                    // Uncached and set to stream: PLAY is sent with the same extras, and the label
                    // is PLAYING only when the service is already playing a local file of this
                    // item, otherwise STREAMING.
                    if (playSource == PlayerType.STREAM) {
                        Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        boolean playing = false;
                        if (audioService != null) {
                            playing = isCurrentItem(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingLocalFile();
                        }
                        showCacheStatus(playing
                                ? CacheItem.CacheStatus.PLAYING
                                : CacheItem.CacheStatus.STREAMING);
                        startAudioIntent(playIntent);
                    } else {
                        // The download path is only taken while the cache status is not QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING; in those states the call does
                        // nothing.
                        if (isDownloadable(item.uri)) {
                            String fileName = item.uri;
                            if (fileName == null
                                    || fileName.length() <= 0) {
                                return;
                            }
                            // The download needs available storage; the seek position is saved
                            // first so playback after the download can start there, and a false
                            // result from download is reported with a toast.
                            if (StorageUtils.isAvailable()) {
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                boolean success = audioCacheService.download(fileName, true);
                                if (!success) {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG)
                                            .show()
                                    ;
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                } else {
                    // Reached for remote non-live items when the cache service is not bound yet.
                    Toast.makeText(
                            this,
                            R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Starts the blink timer, whose runnable toggles the current-time view each tick; used for the
     * Paused state.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink timer and forces the current-time view visible, so a view left invisible by
     * the last tick is shown again; used for Playing, Stopped, Preparing and idle states. Nothing
     * happens while timeCurrentView has not been looked up yet.
     */
    private void startBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the uri of the shown item, or "" when no playlist or no valid trackIndex; receivers
     * compare broadcast uris against this.
     */
    private String getCurrentFile() {
        String url = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                url = item.uri;
            }
        }
        return url;
    }

    /**
     * Shows whatever status the cache records for the file; without a bound cache service the
     * status line is left as it is.
     */
    private void updateCacheStatus(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(file);
            showCacheStatus(status);
        }
    }

    /**
     * Only pauses when the service holds this playlist and is on the shown track; the cache status
     * is set to PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService == null) {
            return;
        }
        if (playlist == null) {
            return;
        }
        boolean isCurrentPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
        if (isCurrentPlaying) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Sets the accent used for the play and pause icons and the header texts. onCreate passes -1,
     * which takes the text color of the toolbar theme; if that theme attribute resolves to 0 the
     * previous accent is kept.
     */
    private void applyToolbarColor(int color) {
        // -1 means no color is known yet, take it from the toolbar theme
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the accent.
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }
        TextView remainingView = (TextView) findViewById(R.id.status_text);
        if (remainingView != null) {
            remainingView.setTextColor(accentColor);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(accentColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(accentColor);
        }
    }

    /**
     * Shows the pause button while playing and the play button otherwise, and retargets the click
     * on the surrounding buttons view to the matching listener, so a tap on it always does the
     * action of the visible button.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(
                    isPlaying
                            ? pauseClickListener
                            : playClickListener
            );
        }
        if (playButton != null) {
            playButton.setVisibility(
                    isPlaying
                            ? View.GONE
                            : View.VISIBLE
            );
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(
                    isPlaying
                            ? View.VISIBLE
                            : View.GONE
            );
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1602978633_0093aba680_activity_title);
    }

    /**
     * Looks the view up once and caches it; the blink runnable uses the same field, so blinking
     * only works after this or applyToolbarColor has run a lookup that sets it.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setStatusText(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the status line instead of showing a label; every other status shows
     * its getLabel text.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheItem.CacheStatus.STOPPED
                    || status == CacheItem.CacheStatus.READY) {
                statusView.setText("");
                return;
            }
            statusView.setText(status.getLabel(this));
        }
    }

    /**
     * Prefers the cache's view of the file: with status DOWNLOADED the line says DOWNLOADED even
     * while playing, while NONE or no cache service falls back to the given default such as
     * PLAYING.
     */
    private CacheItem.CacheStatus resolveStatus(String mediaUri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(mediaUri);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        } else {
            return defaultStatus;
        }
    }

    /**
     * Caches the progress bar lookup and hides it; the FileDownloaderReceiver shows it again on
     * progress.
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
     * Null and empty uris never match, so a broadcast without a file cannot match the "" that
     * getCurrentFile returns when nothing is shown.
     */
    private boolean isCurrentItem(String mediaUri) {
        boolean isCurrentItem = false;
        if (mediaUri != null && mediaUri.length() > 0) {
            isCurrentItem = mediaUri.equals(getCurrentFile());
        }
        return isCurrentItem;
    }

    /**
     * The goto item is visible only with a bound service, a shown track, the service holding this
     * playlist, and that playlist's current index differing from the shown track; the menu is
     * invalidated only when visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem == null) {
            return;
        }

        boolean showGotoCurrent = gotoCurrentItem.isVisible();
        boolean setGotoCurrent = true;
        if (audioService == null
                || trackIndex == -1
                || !isPlaylistPlaying()
                || isCurrentTrack()) {
            setGotoCurrent = false;
        }
        if (showGotoCurrent != setGotoCurrent) {
            gotoCurrentItem.setVisible(setGotoCurrent);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * Only positive saved positions are applied, so a file with no saved position leaves the bar
     * where it was.
     */
    private void restoreDownloadProgress(String mediaUri) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(mediaUri);
            if (seekPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            }
        }
    }

    private boolean isDownloading(String mediaUri) {
        boolean downloading = false;
        if (audioCacheService != null) {
            downloading = audioCacheService.getStatus(mediaUri) == CacheItem.CacheStatus.DOWNLOADING;
        }
        return downloading;
    }

    /**
     * True for any status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, including NONE
     * and STREAMING; false when the cache service is not bound.
     */
    private boolean isDownloadable(String mediaUri) {
        boolean downloadable = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(mediaUri);
            downloadable = status != CacheItem.CacheStatus.QUEUED
                    && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED
                    && status != CacheItem.CacheStatus.PLAYING;
        }
        return downloadable;
    }

    /**
     * Used for the cancel entries: a queued download can be cancelled as well as a running one.
     */
    private boolean isQueuedOrDownloading(String mediaUri) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(mediaUri);
            downloading = status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING;
        }
        return downloading;
    }

    /**
     * Only checks that the service holds this playlist, not that audio is running or that it is on
     * the shown track.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Same as isPlaylistPlaying plus the service being on the shown track; it says nothing about
     * playing versus paused.
     */
    private boolean isCurrentPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Compares the playlist's own current index, which follows the service once the service's
     * playlist instance was adopted.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Syncs the download, cancel and delete options items with the cache state and invalidates the
     * menu only if some visibility changed. Download needs a remote uncached item in a
     * downloadable status, cancel needs it DOWNLOADING, delete needs a remote item with a cached
     * file; without cache service or playlist all three are hidden.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null
                    && item.isRemote()
                    && !audioCacheService.hasCachedFile(file)
                    ;
            if (downloadItem != null) {
                boolean showDownload = downloadItem.isVisible();
                boolean enableDownload = isDownloadable
                        && isDownloadable(file);
                if (showDownload != enableDownload) {
                    downloadItem.setVisible(enableDownload);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean showCancel = cancelDownloadItem.isVisible();
                boolean enableCancel = isDownloadable
                        && isDownloading(file);
                if (showCancel != enableCancel) {
                    cancelDownloadItem.setVisible(enableCancel);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean showDelete = deleteItem.isVisible();
                boolean enableDelete = item != null && item.isRemote()
                        && audioCacheService.hasCachedFile(getCurrentFile());
                if (showDelete != enableDelete) {
                    deleteItem.setVisible(enableDelete);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    menuChanged = true;
                }
            }
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views and listeners; the playlist itself is fetched in onStart, which then
        // shows the track stored here.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1602978633_0093aba680_activity_title);

        // Inflate the playback controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps whatever id the inflated layout's root declares instead of giving it the
            // stub's inflated id.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons container opens the context menu built in
            // onCreateContextMenu.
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

        // Resolved once per instance; the -1 check keeps an already resolved id.
        if (containerId == -1) {
            containerId = AppUtils.getCategoryId(
                    this,
                    "com.ixlerel.dev33120.app971323.Podcast_1602978633_0093aba680"
            );
        }

        if (savedInstanceState != null) {
            // Restores the episode index; onStart sees trackIndex not equal to -1 and shows it
            // once the playlist is fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // This local shadows the field; showTrack stores it only when the playlist has
                // that index.
                int trackIndex = intent.getIntExtra(
                    "TRACK_INDEX",
                    -1
                );
                playlist = Podcast_1602978633_0093aba680_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        View adLayoutView = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // handle system music controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes the accent fall back to the toolbar theme's text color until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null) {

            setIntent(intent);

            Playlist playlist = Podcast_1602978633_0093aba680_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra(
                "TRACK_INDEX",
                -1
            );
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onStart() {
        // Order matters: the episode is shown first, then the services are bound and the receivers
        // registered; showTrack's syncWithService returns early while the service is unbound, and
        // the connection callbacks finish the update.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1602978633_0093aba680_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A stored trackIndex, from a restore or an earlier start, wins over the intent's
            // TRACK_INDEX, which is only used when trackIndex is -1.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                // from intent
                Intent intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra(
                            "TRACK_INDEX",
                            -1
                    );
                    if (intentTrackIndex != -1) {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }

        playSource = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, not started; BIND_AUTO_CREATE creates it for the
        // binding, and startAudioIntent starts it when playback is requested.
        if (!audioBound
                && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
            i.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it stays alive after onStop unbinds;
        // BIND_IMPORTANT is added to the binding flags.
        if (!cacheBound
                && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent i = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound: the active and preloaded cache files are set again in the same order
            // as in the connection callback. If a start was requested but the connection has not
            // arrived, nothing is done here.
            if (cacheBound) {
                if (audioCacheService != null) {
                    audioCacheService.setActiveFile("audio_cache.dat");
                    audioCacheService.preloadFile(CACHE_FILENAME);
                }
            }
        }

        // Receivers are created and registered only when null; onStop unregisters and nulls them,
        // so each start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter f = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            f.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            f.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            f.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, f);
            }
        }

        // Download progress, completion, cancel and error broadcasts for the shown file drive the
        // status line and the download progress bar.
        if (downloadReceiver == null) {
            IntentFilter f = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, f);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter f = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            f.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            f.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            f.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            f.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            f.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, f);
            }
        }

        // Refreshes the seek bar; with no bound service yet it returns without change, and the
        // connection callback calls it again.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the episode index is saved; the playlist is fetched again in onStart.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is asked to save while the service reference is still set, before the unbind
        // below clears it.
        AudioCacheService.requestSave(this, audioCacheService);

        // Flags are reset with the unbind so the next onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so later calls look them up again instead of keeping references
        // across the stop.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad when the base class signals a delayed load, the same call onCreate
        // makes.
        View adLayoutView = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onBackPressed() {
        // The screen is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Adds an item in group 0 with order 0 unless one with that id is already in the menu, so
     * repeated adds of the same id leave one entry.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int titleId) {
        if (contextMenu.findItem(id) == null) {
            contextMenu.add(0, id, 0, titleId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null
                || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // Same test as the options menu: a remote item that has no cached file yet.
        boolean isDownloadableCurrent = item != null
                && item.isRemote()
                && !audioCacheService.hasCachedFile(getCurrentFile())
                ;

        if (!isDownloadableCurrent) {
            if (audioService != null) {
                // Play is offered unless the service is playing the shown track; pause only while
                // it plays it; stop while it plays or pauses it.
                if (!isCurrentPlaying()
                        || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentPlaying()
                        && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying()
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isCurrentPlaying is false, so the condition is true before
                // audioService.isPlaying() would be evaluated and Play is always added.
                if (!isCurrentPlaying()
                        || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            }
        } else {
            // Download entries require downloads to be enabled and a cache status that is not
            // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
            if (downloadEnabled
                    && isDownloadable(getCurrentFile())) {
                addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, MENU_STOP_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            boolean showStreaming = false;
            if (audioCacheService != null) {
                CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFile());
                // Streaming is offered unless the file is already STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED.
                showStreaming = status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED;
            }
            if (showStreaming) {
                addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }
            // isCurrentPlaying being true implies audioService is non-null, so the following calls
            // only run with a bound service.
            if (isCurrentPlaying()
                    && audioService.isPlaying()
                    ) {
                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentPlaying() &&
                    (audioService.isPlaying() || audioService.isPaused())
                    ) {
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears once the seek bar has moved past 0; seekBar may be null after onStop
        // until something looks it up again.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
        }
        // Delete is offered whenever the shown file has a cached copy, in both menu layouts.
        if (audioCacheService.hasCachedFile(getCurrentFile())) {
            addMenuItem(menu, MENU_DELETE_FROM_CACHE, R.string.audio_context_menu_delete);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_PLAY:
                // Play follows the user's preferred source, while MENU_STREAM below forces
                // streaming.
                startPlayback(playSource);
                getActivityTitleForAnalytics();
                return true;
            case MENU_PAUSE:
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP:
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case MENU_REWIND:
                // The service is rewound whenever it holds this playlist, even on another track;
                // the saved progress is cleared for the playlist's current item, and the seek bar
                // is reset only if that is the shown track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Each pending intent gets a new request code from RequestCodes.next, so
                        // separate download-and-play requests do not collapse into one
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast_1602978633_0093aba680
                                .buildPlayPendingIntent(
                                        this,
                                        playlist,
                                        trackIndex,
                                        currentItem.title,
                                        requestCode
                                );
                        if (audioCacheService != null) {
                            // With the cache service bound the download is queued directly with
                            // autoplay; otherwise a DOWNLOAD intent carries the uri, the AUTOPLAY
                            // flag and the pending intent to the service.
                            audioCacheService.download(
                                    getCurrentFile(),
                                    false,
                                    true,
                                    playIntent
                            );
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            cacheIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                            cacheIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", playIntent);
                            startService(cacheIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    // Plain download without autoplay; falls back to a DOWNLOAD intent with
                    // AUTOPLAY false when the cache service is not bound.
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent cacheIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            case MENU_STOP_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case MENU_STREAM:
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case MENU_DELETE_FROM_CACHE:
                if (audioCacheService != null) {
                    // Deletes the cached copy directly or through a DELETE intent; the DELETED
                    // broadcast then updates the status line and menus.
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent cacheIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    startService(cacheIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.podcast_episode_options_menu,
                menu
        );

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, share is shown in the toolbar with its icon; with sharing off it is
        // removed from the menu.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null
                    && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(
                        isPlaylistPlaying
                            && currentTrackIndex != -1
                            && currentTrackIndex != trackIndex
                );
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        // With downloads disabled, no cache service or no playlist, download, cancel and delete
        // are all hidden.
        if (!downloadEnabled
                || audioCacheService == null
                || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
            return super.onPrepareOptionsMenu(menu);
        }

        String file = getCurrentFile();
        AudioItem item = playlist.getItem(trackIndex);
        // Remote and not yet cached; download then also needs a downloadable status, and cancel
        // needs QUEUED or DOWNLOADING.
        boolean isDownloadable = item != null
                && item.isRemote()
                && !audioCacheService.hasCachedFile(file)
                ;
        if (downloadItem != null) {
            downloadItem.setVisible(
                    isDownloadable
                        && isDownloadable(file)
            );
        }
        if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(
                    isDownloadable
                        && isQueuedOrDownloading(file)
            );
        }
        if (deleteItem != null) {
            deleteItem.setVisible(
                    item != null && item.isRemote()
                            && audioCacheService.hasCachedFile(getCurrentFile())
            );
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {

            // Switches this screen to the playlist's current episode, or explains with a toast
            // that there is none or that no playlist is loaded.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
                return true;

            case R.id.stop:
                // Stop is sent whenever the service holds this playlist, even if it is on another
                // track.
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.rewind:
                // Same rewind handling as the context menu entry.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent cacheIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent cacheIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    startService(cacheIntent);
                }
                return true;

            case R.id.share:
                String text = "";
                String mediaName = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        boolean hasArtist  = artist != null && artist.length() > 0;
                        boolean hasAlbum   = album  != null && album.length()  > 0;
                        boolean hasDate    = date   != null && date.length()   > 0;
                        // Any non-empty artist, album or date opens the parentheses; a date that
                        // DateParser cannot parse adds nothing, so "Ep 5 () uri" results when it
                        // is the only field.
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date audioDate = DateParser.parse(date);
                                    if (audioDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, audioDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else {
                                if (hasAlbum) {
                                    title += album;
                                    if (hasDate) {
                                        Date audioDate = DateParser.parse(date);
                                        if (audioDate != null) {
                                            title += ", " + DateUtils.formatDateTime(this, audioDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (hasDate) {
                                    Date audioDate = DateParser.parse(date);
                                    if (audioDate != null) {
                                        title += DateUtils.formatDateTime(this, audioDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += currentItem.uri;
                        text = title;
                    }
                    // With a playlist but no valid item, text is still "", so mediaName becomes
                    // empty instead of the screen title.
                    mediaName = text;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, mediaName)
                );
                startActivity(intent);
                return true;

            case R.id.preferences:
                // Opens the podcast preferences; onStart reads the player type again when the user
                // returns.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Re-finds the seek bar on every call and does nothing until the service is bound. When the
     * service is prepared and on the shown track it shows the live duration and position and
     * starts polling if playing; otherwise it shows the cache's saved position for the item, or 0.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && audioService != null) {
            boolean playlistsPlaying = false;
            boolean mediaPlaying = false;
            if (this.playlist != null) {
                playlistsPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (playlistsPlaying) {
                    mediaPlaying = audioService.currentTrackIndex == trackIndex;
                }
            }
            // The bar's scale is the service duration, matching the position values from
            // getCurrentPosition and the 1000 ms poll in progressUpdater.
            if (audioService.isPrepared() && mediaPlaying) {
                this.seekBar.setMax(audioService.getDuration());
                int audioPosition = audioService.getCurrentPosition();
                if (audioPosition > 0) {
                    this.seekBar.setProgress(audioPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(audioPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (this.playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int audioBufferProgress = audioCacheService.getProgress(item.uri);
                    if (audioBufferProgress > 0) {
                        this.seekBar.setProgress(audioBufferProgress);
                        setCurrentTimeText(TimeFormatter.formatMillis(audioBufferProgress));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }
            // A new listener replaces the previous one on each call.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    // Only user drags act: the service seeks only when it is on the shown track;
                    // otherwise the position is just shown and stored in the cache, and
                    // startPlayback later reads it from the bar.
                    if (fromUser && audioService != null) {
                        boolean playlistsPlaying = false;
                        boolean mediaPlaying = false;
                        if (playlist != null) {
                            playlistsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                            mediaPlaying = audioService.currentTrackIndex == trackIndex;
                        }
                        if (playlistsPlaying && mediaPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekbar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekbar) {
                }
            });
            // The pause button shows only when the service is playing and holds this playlist on
            // the shown track; playing another track leaves the play button.
            this.updateControlButtons(!audioService.isPlaying() ? false : playlistsPlaying && mediaPlaying);
        }
    }

    /**
     * Switches the screen to another episode; an index the playlist cannot resolve returns before
     * trackIndex changes, so the previous episode stays shown.
     */
    private void showTrack(int trackIndex) {
        if (this.playlist == null) {
            return;
        }
        AudioItem item = this.playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        this.trackIndex = trackIndex;
        String title = item.title;
        String description = item.description;
        String date = "";
        if (item.date != null && item.date.length() > 0) {
            // A parseable date is shown relative to now at minute resolution with abbreviated
            // forms; an unparseable one is shown as stored, and a missing one hides the date view.
            Date releaseDate = DateParser.parse(item.date);
            Date currentDate = new Date();
            if (releaseDate != null) {
                date = DateUtils.getRelativeTimeSpanString(
                    releaseDate.getTime(), currentDate.getTime(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                ).toString();
            } else {
                date = item.date;
            }
        }
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The counter is one-based: index 0 in a 12-item playlist gives 1 of 12.
            String text = getString(R.string.x_of_y,
                this.trackIndex + 1,
                playlist.size()
            );
            if (trackView != null) {
                trackView.setText(text);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }
        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            descriptionView.setText(
                description == null
                    ? getString(R.string.no_description)
                    : description
            );
        }
        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistSeparatorView = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        // The artist string is empty here, so the heading, separator and artist text are hidden.
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistSeparatorView != null) {
                artistSeparatorView.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistSeparatorView != null) {
                artistSeparatorView.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        // The download progress bar stays only while the cache reports DOWNLOADING, and the saved
        // position of the new episode is put into the seek bar.
        updateCacheStatus(item.uri);
        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreDownloadProgress(item.uri);
        // item.duration is in seconds while the bar uses the player's scale, so 1800 seconds
        // becomes a max of 1800000; a duration of 0 or less leaves the total time and max
        // unchanged.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Menus and controls depend on trackIndex, so they are refreshed after it changed;
        // syncWithService then matches the controls to the service.
        updateGotoItem();
        updateMenuItems();
        syncWithService();

        getActivityTitleForAnalytics();
        String screenName = "Podcast ("
                + AppUtils.getAppName(this, containerId)
                + ")"
        ;
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheStatus(String file) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(file);
        }
        return status;
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Puts the bar and the current-time text back to 0 and "0:00", used when playback stops on the
     * shown track.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Brings buttons, seek bar, blink and status line in line with the service. When the service
     * is not on the shown track the screen shows play with a steady time; otherwise Playing shows
     * live progress, Paused flashes the time, Stopped resets to 0, and Preparing shows buffering
     * for remote uncached items.
     */
    private void syncWithService() {

        if (audioService == null) {
            return;
        }
        if (!isCurrentPlaying()) {
            updateControlButtons(false);
            updateSeekBar();
            startBlink();
            return;
        }
        boolean isPlaying = audioService.isPlaying();

        updateControlButtons(isPlaying);

        AudioService.PlaybackState state = audioService.getPlaybackState();

        if (state == AudioService.PlaybackState.Playing) {

            updateSeekBar();
            startBlink();

            // The status comes from the cache and falls back to PLAYING only when the cache has
            // none.
            CacheItem.CacheStatus status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            showCacheStatus(status);

        } else if (state == AudioService.PlaybackState.Paused) {

            stopBlink();

            CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
            showCacheStatus(status);

        } else if (state == AudioService.PlaybackState.Stopped) {

            resetProgress();
            startBlink();

            // STOPPED is the fallback, which showCacheStatus turns into an empty status line.
            CacheItem.CacheStatus status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            showCacheStatus(status);

        } else if (state == AudioService.PlaybackState.Preparing) {

            startBlink();

            if (playlist == null) {
                return;
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isRemote()) {
                    // Buffering text is only shown for remote files that have no cached copy.
                    boolean isCached = audioCacheService != null && audioCacheService.hasCachedFile(item.uri);
                    if (!isCached) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Starts playback with the preferred source, the same path as the context-menu Play entry.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startPlayback(playSource);
            getActivityTitleForAnalytics();
        }

    }

    /**
     * Pauses only if the service is on the shown track, as pausePlayback checks.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }

    }

    /**
     * Reacts to playback service broadcasts; the state branch mirrors syncWithService but reads
     * the state from the broadcast.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");

                // The broadcast counts as ours only with player type 2, a current item in the
                // extras, the playlist's current index equal to the shown track, and that item
                // being the same as the broadcast item.
                boolean samePlaylist = playerType == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())
                        ;

                if (samePlaylist) {
                    // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                    // throws for any other value or null.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

                    updateControlButtons(playerState == AudioService.PlaybackState.Playing);

                    if (playerState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();

                        CacheItem.CacheStatus status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                        showCacheStatus(status);

                    } else if (playerState == AudioService.PlaybackState.Paused) {

                        stopBlink();
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                        showCacheStatus(status);

                    } else if (playerState == AudioService.PlaybackState.Stopped) {

                        resetProgress();
                        startBlink();
                        CacheItem.CacheStatus status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                        showCacheStatus(status);


                    } else if (playerState == AudioService.PlaybackState.Preparing) {

                        startBlink();

                        if (playlist == null) {
                            return;
                        }

                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isRemote()) {
                                boolean isCached = audioCacheService != null && audioCacheService.hasCachedFile(item.uri);
                                if (!isCached) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The goto item is only re-evaluated when playback starts.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // A state change for another track or player resets this screen to idle: 0:00,
                    // play button, steady time.
                    resetProgress();
                    updateControlButtons(false);
                    startBlink();
                }

            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for the now playing text
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {

                // Only position updates for the shown file move the bar; the position is also
                // stored in the cache so it can be restored after leaving.
                String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (isCurrentItem(file)) {
                    int position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }

            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {

                int newTrackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it holds this playlist; an index
                // the playlist lacks is ignored by showTrack.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }

            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {

                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }

            }
        }
    }


    /**
     * Reports download progress, cancellation and errors for the shown file; broadcasts for other
     * files or without a FROM_URI are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCurrent = fromUri.equals(getCurrentFile());
                    if (isCurrent) {
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);
                        // With a known total the text shows done of total and the bar shows
                        // progress; both byte counts go through the same toProgressValue
                        // conversion so they share a scale, and the bar hides once progress
                        // reaches the total.
                        if (totalBytes > 0) {
                            String statusMessage = TimeFormatter.formatProgress(
                                    context,
                                    progressBytes,
                                    totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)
                            );
                            setStatusText(statusMessage);
                            int progressSecs = TimeFormatter.toProgressValue(progressBytes);
                            int totalSecs = TimeFormatter.toProgressValue(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalSecs);
                                downloadProgress.setProgress(progressSecs);
                                downloadProgress.setVisibility(
                                        progressSecs < totalSecs
                                            ? View.VISIBLE
                                            : View.GONE
                                );
                            }
                        } else {
                            // An unknown total, sent as 0, shows only the bytes received and
                            // leaves the bar untouched.
                            String statusMessage = TimeFormatter.formatBytes(
                                    context,
                                    progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)
                            );
                            setStatusText(statusMessage);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCurrent = fromUri.equals(getCurrentFile());
                    if (isCurrent) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCurrent = fromUri.equals(getCurrentFile());
                    if (isCurrent) {
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                        // A non-empty error message is shown in the error_message text; otherwise
                        // the generic ERROR label.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts about the shown file, keeping the status line, download
     * bar and menus in step; LOADED matches either cache file name set up in the connection
     * callback.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (cacheFileName != null) {
                    if (cacheFileName.equals("audio_cache.dat")
                            || cacheFileName.equals(CACHE_FILENAME)) {
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCurrent = fromUri.equals(getCurrentFile());
                    if (isCurrent) {
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCurrent = fromUri.equals(getCurrentFile());
                    if (isCurrent) {
                        // On DOWNLOADED or ALREADY_IN_CACHE the download bar is hidden and the
                        // menus now offer delete instead of download.
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                        if (audioCacheService == null || playlist == null) {
                            return;
                        }

                        // -1 means the audio service is not on this track; the file is then marked
                        // DOWNLOADED without a position.
                        int seekPosition = -1;
                        if (isCurrentPlaying()) {
                            seekPosition = audioService.getCurrentPosition();
                        }
                        // When the service is on the shown track its live position is stored with
                        // the DOWNLOADED status, so playback from the file can resume there.
                        if (seekPosition != -1) {
                            audioCacheService.setProgress(
                                    fromUri,
                                    seekPosition,
                                    CacheItem.CacheStatus.DOWNLOADED
                            );
                        } else {
                            audioCacheService.setStatus(
                                    fromUri,
                                    CacheItem.CacheStatus.DOWNLOADED
                            );
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCurrent = fromUri.equals(getCurrentFile());
                    if (isCurrent) {
                        // The deleted message stays for 4500 ms, then the line goes back to
                        // PLAYING or PAUSED when the service reports either, or else to the
                        // cache's status, and the menus are refreshed.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (audioService != null) {
                                            if (audioService.isPlaying()) {
                                                showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                            } else {
                                                if (audioService.isPaused()) {
                                                    showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                                } else {
                                                    if (audioCacheService != null) {
                                                        CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFile());
                                                        showCacheStatus(status);
                                                    }
                                                }
                                            }
                                        } else {
                                            if (audioCacheService != null) {
                                                CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFile());
                                                showCacheStatus(status);
                                            }
                                        }
                                        updateMenuItems();
                                    }
                                },
                                4500
                            );
                        }
                        Toast.makeText(
                                Podcast_1602978633_0093aba680_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCurrent = fromUri.equals(getCurrentFile());
                    if (isCurrent) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCurrent = fromUri.equals(getCurrentFile());
                    if (isCurrent) {
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCurrent = fromUri.equals(getCurrentFile());
                    if (isCurrent) {
                        String statusString = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                        if (statusString != null) {
                            // The STATUS extra must name a CacheStatus constant; Enum.valueOf
                            // throws for any other string.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                            showCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

}
