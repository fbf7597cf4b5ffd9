/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart binds an audio player service and an audio cache service and
 * registers three local broadcast receivers. onStop saves the cache, unbinds and unregisters, so
 * service references and bind flags are only valid between those two calls. Play, pause,
 * context-menu and options-menu actions become direct service calls when a service is bound, and
 * start-service intents otherwise. Broadcasts from the player, the file downloader and the cache
 * feed back into the seek bar, time labels, status line, download bar and menu visibility.
 * trackIndex names the shown episode and is checked against the service's current track before a
 * seek or pause acts on it.
 */
package com.ixlerel.dev33120.app971323;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast_1603637155_5392032338_Episode extends AndromoActivity {
    /**
     * Resolved once in onCreate from the category key; -1 means not yet resolved. showTrack passes
     * it to AppUtils.getAppName.
     */
    int episodeId = -1;

	/**
	 * Index into playlist of the episode on screen, or -1 until showTrack accepts an index. It is
	 * saved under "Track" in onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
    /**
     * Playlist the episode belongs to, taken from the playlist manager. On bind it is replaced by
     * the service's own instance when both describe the same list, so the current index and state
     * are read from one shared object.
     */
    private Playlist playlist;

    /**
     * Static, so every instance of this screen sees the same value. When false, the download
     * entries are left out of the context menu and hidden in the options menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Read in onCreateOptionsMenu to decide whether the share entry is kept and pinned to the
     * toolbar or removed.
     */
    private boolean shareEnabled = true;

    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop; every use in this class
     * first checks it, directly or through isPlaylistPlaying or isPlayingThisTrack.
     */
    private AudioService playerService;
    /**
     * playerBound is set only once onServiceConnected receives a usable service.
     * playerBindRequested is set as soon as bindService is called, so onStart and
     * startAndBindPlayer do not issue a second bind while the first is still pending. onStop
     * clears both.
     */
    private boolean playerBound;
    private boolean playerBindRequested;
    
    /**
     * Set when the cache connection comes up and cleared on disconnect and in onStop; while it is
     * null, download and delete fall back to start-service intents.
     */
    private AudioCacheService cacheService;
    /**
     * Same pair of flags as for the player, guarding the cache service bind in onStart.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Each receiver is created and registered in onStart and set back to null in onStop; the null
     * check in onStart keeps each one registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Static checker shared by all instances of this screen and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the play and pause buttons; updatePlayPauseButtons gives it the listener
     * for whichever action is visible.
     */
    private View buttonsView;

    /**
     * Mode used by the play button and context item 15, reloaded from preferences on each onStart.
     * With STREAM a remote, uncached file is played from the network; any other mode starts a
     * download first (see playCurrentTrack).
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu exists,
     * which is why every update checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private final Handler handler = new Handler();

    /**
     * View references looked up lazily by their setters and getters. onStop clears statusTextView
     * and seekBar so they are found again after the activity restarts.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusTextView;

    /**
     * Tint for the control icons and text labels; applyAccentColor replaces it with the toolbar
     * theme's text color or with a swatch color.
     */
    private int accentColor = Color.argb(0xDF, 0xFF, 0xFF, 0xFF);
    /**
     * Last swatch color from onToolbarSwatchReady, painted behind the controls and the episode
     * header.
     */
    private int toolbarColor;

    /**
     * Lazy lookup that returns null when the layout has no seek bar; callers check the result
     * before touching the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's status for uri unless that status is NONE or the service is
     * unbound, in which case fallback is returned. Example: a cached status of DOWNLOADED is shown
     * as is, while NONE gives way to the fallback PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback) {
        final CacheItem.CacheStatus cs = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        if (cs != CacheItem.CacheStatus.NONE) {
            return cs;
        } else {
            return fallback;
        }
    }

    /**
     * Stores the chosen tint and applies it to the play and pause icons and to the five text
     * labels present in the layout. If the toolbar theme attribute resolves to 0, nothing is read
     * from the theme and the previous accentColor is applied again.
     */
    private void applyAccentColor(int color) {
        // -1 means: take the color from the toolbar theme
        if (color == -1) {
            final int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeAttr));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps the icon's shape, taken from its alpha, and paints it entirely in the
            // accent color.
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        final TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(accentColor);
        }
    }

    /**
     * Starting the service before binding keeps it running after this activity unbinds in onStop.
     * When already bound, no connection callback will follow, so the seek bar is set up here
     * directly.
     */
    private void startAndBindPlayer(Intent intent) {
        startService(intent);
        if (!playerBound) {
            playerBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Prevents duplicate entries when an id could be added by more than one branch of
     * onCreateContextMenu.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
        }
    }

    /**
     * STOPPED and READY clear the status line rather than showing a label; every other status
     * shows its own label text.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }
    
    /**
     * Connection for the player service: marks it bound, prepares the seek bar, and reconciles
     * this screen's playlist with the one the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If the binder's reference yields no service, the method returns without marking the
            // connection bound.
            playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (playerService == null) return;
            
            playerBound = true;

            setupSeekBar();

            if (playlist != null) {
                final Playlist servicePlaylist = playerService.getPlaylist();
                // Three cases: an empty service takes this playlist; the same playlist in the
                // service replaces the local instance so both share one object; a different
                // playlist is replaced only when it is not preparing, playing or paused, so
                // ongoing playback of another list is not cut off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    // Player type 2 is the value this screen also sends in its intents and checks
                    // in STATE_CHANGED and when adopting the service playlist below.
                    playerService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if (!(servicePlaylist.state == AudioService.PlaybackState.Preparing ||
                        servicePlaylist.state == AudioService.PlaybackState.Playing ||
                        servicePlaylist.state == AudioService.PlaybackState.Paused)) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 2;
                }
                
                // Rebuilds the options menu so the go-to-current-track item reflects the
                // reconciled playlist.
                supportInvalidateOptionsMenu();

                // When the playlist's current index is the shown track and the service is paused
                // on that same item, blinking is stopped.
                if (playerService != null && 
                        playlist.getCurrentIndex() == trackIndex &&
                        playerService.playbackState == AudioService.PlaybackState.Paused) {
                    final AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(playerService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // No local playlist yet: the service's list is adopted only if it has items, uses
                // player type 2, and was started from this activity class, matched by full class
                // name or by containing the stored activityName.
                final Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && playerService.getPlayerType() == 2) {
                    final String activityName = Podcast_1603637155_5392032338_Episode.this.getClass().getName();
                    if (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            playerBound = false;
            playerService = null;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // The active file is set before the preload; the same two calls are repeated in
                // onStart when the service is already bound.
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast_1603637155_5392032338_cache.dat");
                // Restore cached progress and status display immediately
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Show current cache status (e.g. Downloading, Downloaded, Playing)
                        updateStatusFor(currentItem.uri);
                        // Restore saved position on seek bar
                        final boolean playingThisTrack = playerService != null &&
                                playlist.isSamePlaylist(playerService.getPlaylist()) &&
                                playerService.currentTrackIndex == trackIndex;
                        // While the player is on this track the seek bar follows the live
                        // position, so the saved position is restored only when another track is
                        // playing or none is.
                        if (!playingThisTrack) {
                            restoreCachedProgress(currentItem.uri);
                        }
                    }
                    // Menu visibility depends on cache status, which can only be read now that the
                    // service is available.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };
    
    /**
     * Each run of the Blinker's task flips the current-time label between visible and hidden; the
     * timing itself comes from Blinker.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    
    private void stopBlinking() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }
    
    private void startBlinking() {
        // Needs the time label to exist; the label is made visible at once so each blink cycle
        // starts from a shown state.
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Visibility the blink task applies on its next run; flipped after every run.
     */
    private boolean blinkOn;

    /**
     * Polls the player once per second while it plays. The seek bar and time label follow the
     * service only when it is on this playlist and this track, and the repost happens only while
     * playing, so pausing or stopping ends the loop until setupSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && playerService != null &&
                    (playerService.isPlaying() || playerService.isPaused())) {
                final boolean playingThisTrack = playlist != null &&
                        playlist.isSamePlaylist(playerService.getPlaylist()) &&
                        playerService.currentTrackIndex == trackIndex;
                if (playingThisTrack) {
                    final int currentPosition = playerService.getCurrentPosition();

                    // A position of 0 or less is shown as 0:00 with the bar at the start.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (playerService.isPlaying()) {
                    // Reposts itself one second later, keeping the loop running while the service
                    // plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603637155_5392032338_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Checks whether a parent screen can be reached, passing the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Handles context ids 11 to 19 for the track shown here. Where the cache service is unbound,
     * download and delete fall back to starting AudioCacheService with an intent carrying the uri.
     * Ids 14 and 15 break out of the switch to the common ending; every handled id results in
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: { // download and play
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // A fresh request code per PendingIntent keeps it from matching and
                        // replacing an earlier one built from the same intent.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent autoplayIntent = Podcast_1603637155_5392032338.createPendingIntent(
                                this, playlist, trackIndex, trackItem.title, requestCode);
                        if (cacheService != null) {
                            // The PendingIntent passed here matches the AUTOPLAY and
                            // AUTOPLAY_INTENT extras of the fallback intent below.
                            cacheService.download(getCurrentUri(), false, true, autoplayIntent);
                        } else {
                            final Intent getInfoIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            getInfoIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                            getInfoIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            getInfoIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(getInfoIntent);
                        }
                        // Leaves the switch and reaches the final return true; without a track
                        // item the case returns true directly.
                        break;
                    }
                }
                return true;
            }
            case 12: // download
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    final Intent getInfoIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    getInfoIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                    getInfoIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(getInfoIntent);
                }
                return true;
            // Cancel has no intent fallback; without a bound cache service it does nothing.
            case 13: // cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14: // stream
                playCurrentTrack(PlayerType.STREAM);
                break;
            case 15: // play
                playCurrentTrack(playerMode);
                break;
            case 16: // pause
                if (isPlayingThisTrack()) {
                    // Pause is sent only when the service is on this very track, so pausing from
                    // here never stops a different episode.
                    pausePlayback();
                }
                return true;
            case 17: // stop
                // Stop and rewind need only the same playlist, not the same track.
                if (isPlaylistPlaying()) {
                    final Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null,
                            this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18: // rewind
                if (isPlaylistPlaying()) {
                    // Rewind resets the service position, the cache's saved position for the
                    // playlist's current item, and, if this screen shows that track, the seek bar
                    // and time label.
                    playerService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    final Intent deleteIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the episode controls, wires the play, pause and buttons views to click listeners
     * and the context menu, resolves episodeId, and applies the theme tint. The playlist itself is
     * picked up in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603637155_5392032338_activity_title);
		
    	// Configure the audio controls
    	final ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            // The stub gets the episode layout before inflating, and setInflatedId(NO_ID) leaves
            // the inflated root's own id unchanged.
            audioControls.setLayoutResource(R.layout.episode_controls);
            audioControls.setInflatedId(ViewStub.NO_ID);
            final View inflated = audioControls.inflate();
            if (inflated == null) {
                audioControls.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the button means a long press opens the menu built in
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
		
		if (episodeId == -1) {
            episodeId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1603637155_5392032338");
        }
        
        // Initialize from Bundle and set text values
        if (savedInstanceState != null) {
            // Restore from saved data
            // trackIndex and playlist is restored after the activity is started
            this.trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && this.trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Process intent data sent from another activity
        if (playlist == null || trackIndex != -1) {
            // Do nothing 
        } else {
            final Intent intent = getIntent();
            if (intent != null) {
                final int trackIndexExtra = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1603637155_5392032338_PlaylistManager.getCurrentPlaylist(); 
                showTrack(trackIndexExtra);
            }
        }

        // Show ads
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyAccentColor(-1);
    }

    /**
     * Builds the entries for the shown track from cache and player state. With no cache service or
     * playlist only the header is set. A remote track that is not cached gets download, cancel,
     * stream, pause and stop as their conditions hold; any other track gets play, pause and stop.
     * Rewind and delete are then added from seek position and cache contents.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        
		menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService == null || playlist == null) return;
        
        final AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem != null && currentItem.isRemote() && !cacheService.hasCachedFile(getCurrentUri())) {
            if (downloadsEnabled && canDownload(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            final CacheItem.CacheStatus status = cacheService.getStatus(getCurrentUri());
            // Streaming is offered only when the track is not already streaming, downloading,
            // downloaded, playing or paused; QUEUED, NONE and other statuses still show it.
            if (status != CacheItem.CacheStatus.STREAMING &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING &&
                    status != CacheItem.CacheStatus.PAUSED) {
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            }        	
            if (isPlayingThisTrack() && playerService.isPlaying()) {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingThisTrack() && (playerService.isPlaying() || playerService.isPaused())) {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
        	// Item that is not cacheable or already cached
            if (playerService == null) {
                // isPlayingThisTrack is false without a service, so play is offered here and the
                // playerService calls are never reached.
                if (!isPlayingThisTrack() || !playerService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingThisTrack() || !playerService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && playerService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (playerService.isPlaying() || playerService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Add rewind option if the seek position is past the start
        if (seekBar != null && seekBar.getProgress() > 0) {
            // A progress above 0 comes either from a live position or from a restored saved
            // position.
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }
        // cacheService is non-null here because of the early return above.
        if (cacheService.hasCachedFile(getCurrentUri())) {
        	addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Inflates the episode menu and keeps references to the items whose visibility changes later;
     * share is kept and pinned to the toolbar only when shareEnabled is set.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // Passes the inflater and true to the base class's three-argument overload, whose result
        // is returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show ads
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
	public void onDestroy()	{
		super.onDestroy();
	}

    /**
     * For a reused instance the new intent is stored so later getIntent calls see it, the
     * manager's current playlist replaces the local one if present, and a TRACK_INDEX other than
     * -1 is shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            final Playlist currPlaylist = Podcast_1603637155_5392032338_PlaylistManager.getCurrentPlaylist();
            if (currPlaylist != null) {
                playlist = currPlaylist;
            }
            final int trackIndexExtra = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndexExtra != -1) {
                showTrack(trackIndexExtra);
            }
        }
    }

    /**
     * Cases that launch another screen set intent and break to the shared startActivity at the
     * end; all other cases return directly.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Intent intent;
		switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    final int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Builds title, then a bracket with artist, album and date for whichever are present,
            // then a space and the uri. Example: title Ep 5, artist A, no album and a parsable
            // date give "Ep 5 (A, short date) " followed by the uri; with none of the three the
            // text is "Ep 5 " plus the uri.
            case R.id.share: {
                // Stays empty when the playlist has no item at trackIndex, so the shared text then
                // holds only the listening_to wording.
                String musicToShare = "";
                final String appName = this.getTitle().toString();
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        String track = item2.title;
                        final String artist = item2.artist;
                        final String album = item2.album;
                        final String dateString = item2.date;
                        final boolean artistExists = artist != null && artist.length() > 0;
                        final boolean albumExists = album != null && album.length() > 0;
                        final boolean dateExists = dateString != null && dateString.length() > 0;
                        if (artistExists || albumExists || dateExists) {
                            track += " (";
                            if (artistExists) {
                                track += artist;
                                if (albumExists) {
                                    track += ", " + album;
                                }
                                if (dateExists) {
                                    final Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        track += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (albumExists) {
                                track += album;
                                if (dateExists) {
                                    final Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        track += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (dateExists) {
                                final Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    track += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            track += ")";
                        }
                        track += " ";
                        musicToShare = track + item2.uri;
                    }
                } else {
                    // No playlist: share the app title
                    musicToShare = appName;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // listening_to is formatted with the built text as its single argument.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, musicToShare));
                break;
            }
            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    playerService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    final Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null,
                            this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    final Intent getInfoIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    getInfoIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                    getInfoIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(getInfoIntent);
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
                    final Intent deleteIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
		}
        // Reached only from share and preferences, the two cases that assign intent.
        startActivity(intent);
        return true;
	}
    
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets visibility before the menu shows. Go-to-current-track appears when the service holds
     * this playlist, the playlist has a current index, and that index differs from trackIndex,
     * e.g. service on index 3 while index 1 is shown. Download, cancel and delete appear only with
     * downloads enabled, a bound cache and a playlist; cancel here covers QUEUED as well as
     * DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && playerService != null) {
                final boolean playlistPlaying = playlist.isSamePlaylist(playerService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playlistPlaying && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && cacheService != null && playlist != null) {
            final String uri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean isCacheable = item != null && item.isRemote() && !cacheService.hasCachedFile(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(isCacheable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasCachedFile(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        // Stores the shown index under "Track", which onCreate reads back.
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Picks up the playlist, shows the stored or requested track, reloads the player mode, binds
     * both services, registers the receivers and primes the seek bar. It runs on every return to
     * the foreground after onStop has released the bindings.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Do not need to retrieve the playlist from the service here
        // Already done in playerConnection.onServiceConnected()

        // Use data from the local playlist and update the views
        if (playlist == null) {
            // Try to get the current playlist then; it may come in a later service/activity lifecycle call
            this.playlist = Podcast_1603637155_5392032338_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A trackIndex already set, from saved state or an earlier showTrack, wins over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                final int trackIndexExtra = trackIndex;
                showTrack(trackIndexExtra);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int trackIndexExtra = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndexExtra != -1) {
                        showTrack(trackIndexExtra);
                    }
                }
            }
        }

        // Load player mode preferences
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            final Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null,
                    this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            // The player service is only bound here, not started; it is started when playback
            // begins through startAndBindPlayer.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound so it keeps running after unbind;
            // BIND_IMPORTANT lets it be raised to the foreground priority level of this client.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // Still bound: the same file setup as in onServiceConnected is repeated.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1603637155_5392032338_cache.dat");
        }

        // Player broadcasts: state, now-playing text, position, track change and error.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (fileDownloaderReceiver == null) {
            // Downloader broadcasts for a uri: finished, progress, cancelled and error.
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        
        if (cacheReceiver == null) {
            // Cache broadcasts handled by AudioCacheServiceReceiver.
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Does nothing more than the lookup until the player service is bound; onServiceConnected
        // calls it again.
        setupSeekBar();
    }

    /**
     * Asks the cache to save while cacheService is still set, then unbinds both services, resets
     * their flags so onStart binds again, and unregisters and drops all three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        // Must come before the unbind below, which sets cacheService to null.
        AudioCacheService.requestSave(this, cacheService);

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
            playerService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        // Cached views are dropped so the next lookup finds the views of the current layout.
        statusTextView = null;
        seekBar = null;
    }
    
    /**
     * A color of -1 leaves the backgrounds alone. The accent value is always passed on, where -1
     * again means the tint comes from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            this.toolbarColor = color;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
            
            final LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }

        applyAccentColor(accentColor);
    }
    
    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    private ProgressBar getDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        return downloadProgress;
    }

    /**
     * Null or empty uris never match. getCurrentUri returns an empty string when no track is
     * shown, so broadcasts cannot match before showTrack succeeds.
     */
    private boolean isCurrentFile(String uri) {
        return !(uri == null || uri.length() <= 0) && uri.equals(getCurrentUri());
    }

    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return playerService != null && playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistPlaying, since the service's track index must also equal trackIndex.
     * Example: same playlist with the service on 2 and the screen on 4 gives false.
     */
    private boolean isPlayingThisTrack() {
        return playerService != null && playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist()) &&
                playerService.currentTrackIndex == trackIndex;
    }

    /**
     * Compares the playlist's own current index, not the service's track index, with the shown
     * track.
     */
    private boolean isOnCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * NONE while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri) {
        return cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    private boolean isDownloading(String uri) {
        return cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * False without a cache service; true only for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) return false;
        final CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Refuses while queued, downloading, already downloaded or playing, and whenever the cache
     * service is unbound; NONE, STREAMING, PAUSED and other statuses allow a download.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) return false;
        final CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Plays the shown track. Local files and assets play directly; live streams and non-remote
     * items stop here; remote items need the cache service, then play from the cache if a file
     * exists, stream when playerType is STREAM, or start a download otherwise. Each play path
     * sends the seek bar position as SEEK_TO and saves it in the cache first.
     */
    private void playCurrentTrack(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        // Hands the service this playlist before playing so TRACK_INDEX in the intent refers to
        // it.
        if (playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.playerType = 2;
            playerService.setActive(true);
        }
        final AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        if (item.isLocalFile() || item.isAsset()) {
            final Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
                    this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            final int seekTo = getSeekPosition();
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekTo);
            }
            showCacheStatus(CacheItem.CacheStatus.PLAYING);
            startAndBindPlayer(intent);
            return;
        }

        // Live streams, and items that are neither local, asset nor remote, return without
        // playing.
        if (item.isLiveStream() || !item.isRemote()) return;
        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (cacheService.hasCachedFile(item.uri)) {
            // Local file is available
            final Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
                    this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            // Pass seek position to start at the saved position
            final int seekTo = getSeekPosition();
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
            cacheService.setProgress(item.uri, seekTo);
            // Update status to actual playback state
            CacheItem.CacheStatus playStatus = CacheItem.CacheStatus.PLAYING;
            // The status is refined only when the service's current item is this track: streaming
            // there shows STREAMING, anything else PLAYING.
            if (playerService != null && isCurrentFile(playerService.getCurrentItem().uri)) {
                playStatus = playerService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
            }
            showCacheStatus(playStatus);
            startAndBindPlayer(intent);
        } else {
            if (playerType == PlayerType.STREAM) {
                // Start the audio service and stream the file online
                final Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
                        this.getApplicationContext(), AudioService.class);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                // Pass seek position to start at the saved position
                final int seekTo = getSeekPosition();
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                cacheService.setProgress(item.uri, seekTo);
                // Update status to actual playback state
                CacheItem.CacheStatus streamStatus = CacheItem.CacheStatus.STREAMING;
                // The default STREAMING becomes PLAYING when the service is already on this uri
                // and playing a local file.
                if (playerService != null && isCurrentFile(playerService.getCurrentItem().uri) && playerService.isPlayingLocalFile()) {
                    streamStatus = CacheItem.CacheStatus.PLAYING;
                }
                showCacheStatus(streamStatus);
                startAndBindPlayer(intent);
            } else {
                // Not streaming: download the file first
                if (canDownload(item.uri)) {
                    // Reached only when canDownload allows it; otherwise pressing play does
                    // nothing for this mode.
                    final String uri = item.uri;
                    if (uri != null && uri.length() > 0) {
                        if (StorageUtils.isAvailable()) {
                            // The seek position is stored before the download starts so it can be
                            // restored from the cache later.
                            cacheService.setProgress(item.uri, getSeekPosition());
                            // A false return from download is reported as unable to start.
                            if (!cacheService.download(uri, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty string rather than null when there is no playlist or no item at trackIndex.
     */
    private String getCurrentUri() {
        String uri = "";
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    /**
     * Does nothing while the cache service is unbound.
     */
    private void updateStatusFor(String uri) {
        if (cacheService != null) {
            final CacheItem.CacheStatus status = cacheService.getStatus(uri);
            showCacheStatus(status);
        }
    }

    private void hideDownloadProgress() {
        final ProgressBar progressBar = getDownloadProgress();
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    /**
     * A positive saved position is applied; otherwise the bar moves back to the start.
     */
    private void restoreCachedProgress(String uri) {
        // Without a cache service the seek bar and time label are left untouched.
        if (cacheService != null) {
            final int savedPosition = cacheService.getProgress(uri);
            if (savedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedPosition);
                setCurrentTime(TimeFormatter.formatMillis(savedPosition));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Shows go-to-current-track when the service plays this playlist but the playlist's current
     * index differs from the shown one. The menu is invalidated only when visibility actually
     * changes, so repeated calls do not rebuild it.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            final boolean visible = gotoCurrentTrackItem.isVisible();
            final boolean show = playerService != null && trackIndex != -1 &&
                    isPlaylistPlaying() && !isOnCurrentTrack();
            if (visible != show) {
                gotoCurrentTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Switches the screen to the item at index: sets trackIndex, fills title, position, date and
     * description and hides the artist views, then refreshes cache status, download bar, saved
     * seek position, duration, menu items and play state. An index with no item changes nothing,
     * trackIndex included.
     */
    private void showTrack(int index) {
        if (playlist == null) return;
        final AudioItem item = playlist.getItem(index);
        if (item == null) return;

        this.trackIndex = index;
        final String title = item.title;
        final String artist = "";
        final String description = item.description;
        String relativeDate = "";
        final String dateString = item.date;
        final boolean dateExists = dateString != null && dateString.length() > 0;
        if (dateExists) {
            final Date date = DateParser.parse(dateString);
            final Date now = new Date();
            if (date != null) {
                // Relative to now with minute resolution and abbreviated units; a date the parser
                // rejects is shown as the raw string instead.
                relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                relativeDate = dateString;
            }
        }

        final TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        final TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Position is shown one-based: index 0 of 12 items passes 1 and 12 to x_of_y.
            final String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else if (trackTextView != null) {
            trackTextView.setVisibility(View.GONE);
        }

        final TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (relativeDate == null || relativeDate.length() <= 0) {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setText(relativeDate);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        final TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A null description shows the no_description text instead.
            descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
        }

        final TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
        final View artistLineView = findViewById(R.id.artist_line);
        final TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        // artist is the empty constant set above, so the else branch runs and hides the heading,
        // divider and text.
        if (artist.length() > 0) {
            if (artistHeadingTextView != null) { artistHeadingTextView.setVisibility(View.VISIBLE); }
            if (artistLineView != null) { artistLineView.setVisibility(View.VISIBLE); }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) { artistHeadingTextView.setVisibility(View.GONE); }
            if (artistLineView != null) { artistLineView.setVisibility(View.GONE); }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Refresh cache status display for the new track
        updateStatusFor(item.uri);
        // Hide download progress bar if this track isn't downloading
        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            // Only an active download keeps the progress bar; any other status hides it.
            hideDownloadProgress();
        }
        // Restore saved progress position for this track
        restoreCachedProgress(item.uri);

        // The item's duration is in seconds while the bar works in milliseconds, e.g. 125 becomes
        // a max of 125000. A duration of 0 or less leaves total time and max as they were.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoTrackItem();
        updateMenuItems();
        // Reapplies buttons, blinking and status from the service when bound, and may set the seek
        // bar again through setupSeekBar.
        syncPlaybackState();
        getActivityTitleForAnalytics();
        final StringBuilder sb = new StringBuilder("Podcast (");
        sb.append(AppUtils.getAppName(this, this.episodeId)).append(")");
    }

    /**
     * Seek bar progress in milliseconds, or 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        int seekPos = 0;
        if (getSeekBar() != null) {
            seekPos = seekBar.getProgress();
        }
        return seekPos;
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Writes free text into the status line, bypassing the status-to-label mapping of
     * showCacheStatus.
     */
    private void setStatusMessage(String text) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * Applies menu visibility outside menu preparation: each item changes only when its visibility
     * differs, and the menu is invalidated once if anything changed. Cancel is shown here only
     * while DOWNLOADING.
     */
    private void updateMenuItems() {
        boolean menuNeedsRefresh = false;
        if (cacheService != null && playlist != null) {
            final String uri = getCurrentUri();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean isCacheable = item != null && item.isRemote() && !cacheService.hasCachedFile(uri);
            if (downloadItem != null) {
                final boolean visible = downloadItem.isVisible();
                final boolean show = isCacheable && canDownload(uri);
                if (visible != show) {
                    downloadItem.setVisible(show);
                    menuNeedsRefresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean visible = cancelDownloadItem.isVisible();
                final boolean show = isCacheable && isDownloading(uri);
                if (visible != show) {
                    cancelDownloadItem.setVisible(show);
                    menuNeedsRefresh = true;
                }
            }
            if (deleteItem != null) {
                final boolean visible = deleteItem.isVisible();
                final boolean show = item != null && item.isRemote() && cacheService.hasCachedFile(getCurrentUri());
                if (visible != show) {
                    deleteItem.setVisible(show);
                    menuNeedsRefresh = true;
                }
            }
        } else {
            // Without a cache service or playlist all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuNeedsRefresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuNeedsRefresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuNeedsRefresh = true;
            }
        }

        if (menuNeedsRefresh) supportInvalidateOptionsMenu();
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Mirrors the service's state for the shown track. Another track shows play, the saved seek
     * position and a blinking time. For this track: Playing blinks and shows the cache status or
     * PLAYING; Paused stops blinking and shows PAUSED; Stopped resets to 0:00, blinks and shows
     * the cache status or STOPPED, which clears the line; Preparing blinks and shows buffering for
     * remote items not yet cached.
     */
    private void syncPlaybackState() {
        if (playerService == null) return;
        if (!isPlayingThisTrack()) {
            updatePlayPauseButtons(false);
            setupSeekBar();
            startBlinking();
            return;
        }

        updatePlayPauseButtons(playerService.isPlaying());

        final AudioService.PlaybackState playerState = playerService.getPlaybackState();
        if (playerState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlinking();
            showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
        } else if (playerState == AudioService.PlaybackState.Paused) {
            stopBlinking();
            showCacheStatus(CacheItem.CacheStatus.PAUSED);
        } else if (playerState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
        } else if (playerState == AudioService.PlaybackState.Preparing) {
            startBlinking();
            // Show buffering status for cacheable items that are not cached yet
            if (playlist != null) {
                final AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isRemote() &&
                        (cacheService == null || !cacheService.hasCachedFile(currentItem.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Also looks up the seek bar if needed, and always writes 0:00 to the time label.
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
     * Exactly one of play or pause is visible, and the surrounding buttons view takes the listener
     * for the action of the visible button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
        	playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
        	pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Always looks the seek bar up again and does nothing more without a bound player. On the
     * playing track the max and position come from the service in milliseconds and the one-second
     * updater is posted while playing; otherwise the saved cache position is shown. A new change
     * listener is installed on every call.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || playerService == null) return;

        final boolean playlistPlaying = playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist());
        final boolean playingThisTrack = playlistPlaying &&
                playerService.currentTrackIndex == trackIndex;

        if (playerService.isPrepared() && playingThisTrack) {
            seekBar.setMax(playerService.getDuration());

            final int currentPosition = playerService.getCurrentPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            final int totalTime = playerService.getDuration();
            setTotalTime(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");

            if (playerService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Not playing this track — try to restore position from cache service
            final AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && currentItem != null) {
                final int savedPosition = cacheService.getProgress(currentItem.uri);
                if (savedPosition > 0) {
                    seekBar.setProgress(savedPosition);
                    setCurrentTime(TimeFormatter.formatMillis(savedPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // No cache service or item: only the bar is zeroed and the time label keeps its
                // text.
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled, so setProgress calls from the updater and
                // broadcasts neither seek the player nor overwrite the saved progress.
                if (fromUser && playerService != null) {
                    final boolean playlistPlaying = playlist != null &&
                            playlist.isSamePlaylist(playerService.getPlaylist());
                    final boolean playingThisTrack = playlistPlaying &&
                            playerService.currentTrackIndex == trackIndex;
                    if (playingThisTrack) {
                        // Dragging on another track only moves the bar and saves the position,
                        // which becomes SEEK_TO when play is pressed.
                        playerService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    // Save position for later restoration from cache
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentUri(), progress);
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

        // Pause shows only when the service is playing this very track.
        updatePlayPauseButtons(playerService.isPlaying() && playingThisTrack);
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Marks the cache entry PAUSED first, then asks the service to pause through an intent; does
     * nothing unless the service is on this playlist and track.
     */
    private void pausePlayback() {
        if (playerService != null && playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist()) &&
                playerService.currentTrackIndex == trackIndex) {
            if (cacheService != null) cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            // Ask the service to pause
            final Intent pauseIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null,
                    this.getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Click handler for the pause button and, while playing, the buttons view.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }
    
    /**
     * Click handler for the play button and, while not playing, the buttons view; uses the mode
     * loaded in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playCurrentTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Handles player broadcasts. STATE_CHANGED is applied only when it comes from player type 2,
     * the local playlist's current index is the shown track, and the broadcast item matches that
     * current item; any other state change resets the seek bar, shows play and starts blinking.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                final int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws on any other value, null included.
                    final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
                    if (newState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            final AudioItem chgItem = playlist.getItem(trackIndex);
                            if (chgItem != null && chgItem.isRemote() &&
                                    (cacheService == null || !cacheService.hasCachedFile(chgItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Only update GotoTrack when playing
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                final String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                // Positions for uris other than the shown track are ignored, so another episode's
                // playback never moves this bar.
                if (isCurrentFile(uri)) {
                    final int position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    // Periodically save position for cache UI restoration
                    if (cacheService != null) {
                        cacheService.setProgress(uri, position);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                final int broadcastTrackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it plays this playlist and the
                // track differs from the shown one.
                if (broadcastTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(broadcastTrackIndex);
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // Errors are shown only while a player service is bound.
                if (playerService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }
    
    /**
     * Handles downloader broadcasts; each branch ignores uris other than the shown track's.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0) && fromUri.equals(getCurrentUri())) {
                    final long progressBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0L);
                    // With a known total the status shows x of y and the bar tracks bytes through
                    // toProgressValue, hiding once progress reaches max: 50 of 100 stays visible,
                    // 100 of 100 hides. A total of 0 shows only the byte count and leaves the bar
                    // as it was.
                    if (totalBytes > 0) {
                        final String formatted = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(formatted);
                        final int currentProgress = TimeFormatter.toProgressValue(progressBytes);
                        final int maxProgress = TimeFormatter.toProgressValue(totalBytes);
                        final ProgressBar progressBar = getDownloadProgress();
                        if (progressBar != null) {
                            progressBar.setMax(maxProgress);
                            progressBar.setProgress(currentProgress);
                            progressBar.setVisibility(currentProgress < maxProgress ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        final String formatted = TimeFormatter.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(formatted);
                    }
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0) && fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0) && fromUri.equals(getCurrentUri())) {
                    final String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty message is shown inside error_message; otherwise the generic
                        // ERROR label appears.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
    
    /**
     * Handles cache broadcasts for the shown uri, updating status and menu items; LOADED instead
     * matches the two cache file names set up on bind.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast_1603637155_5392032338_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0) && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0) && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    // DOWNLOADED and ALREADY_IN_CACHE are handled alike: progress bar hidden, menu
                    // refreshed, DOWNLOADED shown.
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                    // Persist cached status and keep current saved position
                    if (cacheService != null && playlist != null) {
                        // -1 marks "player not on this track". In that case only the DOWNLOADED
                        // status is written and the position saved earlier is left alone.
                        final int currentPosition = isPlayingThisTrack()
                                ? playerService.getCurrentPosition() : -1;
                        if (currentPosition != -1) {
                            cacheService.setProgress(fromUri, currentPosition,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0) && fromUri.equals(getCurrentUri())) {
                    // The deletion message stays for 4.5 seconds; then the runnable shows the
                    // player's playing or paused state, or else the cache status, and refreshes
                    // the menu.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Restore status after 4.5 seconds
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (playerService != null) {
                                    if (playerService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (playerService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, independent of the delayed status restore.
                    Toast.makeText(Podcast_1603637155_5392032338_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0) && fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0) && fromUri.equals(getCurrentUri())) {
                    final String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (!(file == null || file.length() <= 0) && file.equals(getCurrentUri())) {
                    final String statusStr = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                    if (statusStr != null) {
                        // The STATUS extra must name a CacheStatus constant exactly, or valueOf
                        // throws.
                        final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

}
