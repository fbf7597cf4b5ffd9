/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services: an audio player service and an audio cache service. onStart binds
 * both services and registers three local broadcast receivers, and onStop saves the cache, unbinds
 * and unregisters them, so every service reference here may be null at any moment. trackIndex
 * picks the episode shown. playlist comes from the shared playlist manager, or from the player
 * service when that service's playlist belongs to this activity. Play, pause and menu actions call
 * the services directly when they are bound, and send start intents otherwise. Service events flow
 * back through the receivers into the seek bar, time labels, status text, download progress bar
 * and menus.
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
 * Detail screen for a single episode. The protected overrides near the end answer questions from
 * the base activity, such as analytics names, parent class names, toolbar use and which layout to
 * inflate.
 */
public class Podcast_1602978880_73add6c19b_Episode extends AndromoActivity {
    /**
     * Static and never changed in this class. It gates the download entries in onCreateContextMenu
     * and the download, cancel and delete entries in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by every instance. isParentReachable asks it with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Context menu item ids
    private static final int CONTEXT_PRIMARY = 11;
    /**
     * Ids 11 to 19 are matched in onContextItemSelected. PRIMARY downloads and then auto-plays
     * through a PendingIntent, while SECONDARY only downloads. They must stay distinct from ids
     * handled by the superclass, which receives every other id.
     */
    private static final int CONTEXT_SECONDARY = 12;
    /**
     * Cancels a queued or running download of the shown episode's URL.
     */
    private static final int CONTEXT_CACHE_CLEAR_KEY = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_START = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * -1 means not resolved yet. onCreate looks it up once from the podcast category name, and
     * showTrack passes it to AppUtils.getAppName.
     */
    int styleId = -1;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. Code that uses
     * audioService also null-checks it, because the reference is cleared separately.
     */
    private boolean serviceBound;
    /**
     * Set just before bindService and cleared in onStop. onStart binds only when both flags are
     * false, so a bind that is still pending is not requested twice.
     */
    private boolean serviceBindPending;
    private AudioService audioService;
    /**
     * Same pair of flags as for the player service, applied to the cache service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;
    private AudioCacheService audioCacheService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Either the shared playlist from the playlist manager or the service's own Playlist instance.
     * onServiceConnected swaps in the service's instance when both describe the same list, so the
     * current index the service advances is the one read here.
     */
    private Playlist playlist;

    // Menu item references
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Playback-specific
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item. Nothing in this class sets it to
     * false.
     */
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences in every onStart. The play
     * button and CONTEXT_START pass it to startPlayback, where STREAM chooses streaming over
     * downloading first.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Bound to the thread that creates the activity, so runnables posted here, such as the status
     * restore after a delete, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private TextView statusView;

    /**
     * Flipped by the blinker runnable on each tick. Its value decides whether the current-time
     * label is shown or hidden on that tick.
     */
    private boolean statusBlinkVisible;
    private View buttonsView;
    /**
     * The color used for the play and pause icons and the time, status, track and date labels.
     * applyTintColor replaces it, either from the toolbar theme or from the color it is given.
     */
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Drives the blinking of the current-time label. stopPositionUpdates starts it and
     * startPositionUpdates stops it.
     */
    private Blinker statusBlinker;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    /**
     * Links this screen to the player service. On connect it reconciles the activity's playlist
     * with the service's playlist. On disconnect it only clears the flag and the reference.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }

        // Runs after the bind requested in onStart or startAndBindService completes. It decides
        // which playlist wins: the activity's list, the service's list, or neither.
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes out of the binder's serviceRef. If that yields null, the method
            // returns early and serviceBound stays false.
            audioService = (AudioService) binder.serviceRef.get();

            if (audioService == null) {
                // no AudioService
                return;
            }

            // indicate that we're now bound to AudioService
            serviceBound = true;

            // query for internal player state
            bindSeekBarState();

            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                // The service has nothing loaded, so the activity's list is pushed into it, tagged
                // with player type 2.
                if (serviceList == null || serviceList.size() == 0) {
                    // Service's playlist is empty: restore current list in service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // Adopting the service's instance makes the current index and playback state
                    // that the service updates visible here, without copying them.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    } else {
                        // A different list is replaced only while the service is idle. A list that
                        // another screen is preparing, playing or paused on is left running.
                        if (!(serviceList.state == PlaybackState.Preparing || serviceList.state == PlaybackState.Playing || serviceList.state == PlaybackState.Paused)) {
                            // service is idle, restore current list in service
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // update options menu
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track, the current-time label starts
                // blinking. Despite its name, stopPositionUpdates starts the blinker.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == PlaybackState.Paused) {
                    // check that current item is the same
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        // Index equality alone is not enough, because the same index can refer to
                        // another episode when the lists differ. isSameAs confirms the item itself
                        // matches.
                        if (item.isSameAs(audioService.getCurrentItem())) {
                            stopPositionUpdates();
                        }
                    }
                }
            } else {
                // shared playlist is null, try to get the service's one
                Playlist serviceList = audioService.getPlaylist();
                // With no playlist of its own, the activity takes the service's list only if it is
                // non-empty, of player type 2, and was built for this activity. That is checked by
                // the full class name or by a contained activity name.
                if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                    // check if service playlist matches Activity one
                    String className = getClass().getName();
                    if (className.equals(serviceList.activityClassName) || className.contains(serviceList.activityName)) {
                        playlist = serviceList;
                        // Shows whichever track the service is on, so reopening this screen
                        // returns to the episode being played.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
    };

    /**
     * Links this screen to the cache service. Once connected, it reloads the cache files and
     * refreshes status, saved position and menus for the shown episode.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            // indicate that we're now bound to AudioCacheService
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // restore serialized caches
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1602978880_73add6c19b_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        // The saved seek position is restored only when the player service is not
                        // on this track. Otherwise bindSeekBarState and positionUpdater already
                        // show the live position, and the saved value would overwrite it.
                        refreshCacheStatus(item.uri);
                        boolean isPlaying = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        if (!isPlaying) {
                            restoreSeekProgress(item.uri);
                        }
                    }

                    // Menu visibility depends on cache state, which was unknown until this
                    // connection.
                    updateMenuItems();
                }
            }
        }
    };
    /**
     * Polls the player service once a second while it is playing. It is a field so the runnable
     * can post itself again.
     */
    private Runnable positionUpdater;

    /**
     * Creates the click listeners and runnables once, so the same instances are reused across
     * binds, menu actions and reposts.
     */
    public Podcast_1602978880_73add6c19b_Episode() {
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        // Each tick toggles the current-time label. statusBlinkVisible starts false, so the first
        // tick hides the label and sets the flag to true, and the second tick shows it again. If
        // the label has not been looked up yet, nothing happens.
        statusBlinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    statusBlinkVisible = !statusBlinkVisible;
                }
            }
        });

        // One polling step. It updates the seek bar and time label from the service's live
        // position when the service is on the shown track, then reschedules itself.
        positionUpdater = new Runnable() {
            @Override
            public void run() {
                // update seekbar position
                if (seekBar == null || audioService == null)
                    return;

                // A stopped or preparing service has no meaningful position, and returning here
                // also ends the polling loop.
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // ok to update
                } else {
                    // do not update
                    return;
                }

                // Both checks are needed. The service may be on another playlist, or on this
                // playlist but a different track, and only the shown track's position belongs on
                // this seek bar.
                boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrackPlaying = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrackPlaying) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of 0 or less is shown as 0:00 rather than formatted.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // The loop keeps going only while playing. After a pause or stop it ends here, and
                // bindSeekBarState starts it again with a new delayed post.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        };
    }

    /**
     * Looks the seek bar up lazily. onStop sets the field to null, so the first call after a
     * restart finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache status takes priority over the caller's default. Only NONE, or an unbound cache
     * service, yields the default. For example, a Playing state with cache status DOWNLOADED shows
     * DOWNLOADED rather than PLAYING.
     */
    private CacheStatus resolveStatus(String fileUrl, CacheStatus defaultValue) {
        CacheStatus appStatus = audioCacheService != null ? audioCacheService.getStatus(fileUrl) : CacheStatus.NONE;
        if (appStatus != CacheStatus.NONE) {
            return appStatus;
        }
        return defaultValue;
    }

    /**
     * -1 asks for a color derived from the toolbar theme: the theme attribute is resolved, its
     * color is read, and a contrasting color is taken. If the attribute resolves to 0, the
     * previous this.tintColor stays in use. The chosen color then tints the play and pause icons
     * and recolors five labels.
     */
    private void applyTintColor(int tintColor) {
        if (tintColor == -1) {
            int toolbarStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                tintColor = ThemeUtils.getThemeColor(this, toolbarStyle);
                tintColor = ThemeUtils.getContrastColor(tintColor);
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        TextView tview = (TextView) findViewById(R.id.time_current);
        if (tview != null)
            tview.setTextColor(this.tintColor);
        tview = (TextView) findViewById(R.id.status_text);
        if (tview != null)
            tview.setTextColor(this.tintColor);
        tview = (TextView) findViewById(R.id.time_total);
        if (tview != null)
            tview.setTextColor(this.tintColor);
        tview = (TextView) findViewById(R.id.track_text);
        if (tview != null)
            tview.setTextColor(this.tintColor);
        tview = (TextView) findViewById(R.id.date_text);
        if (tview != null)
            tview.setTextColor(this.tintColor);
    }

    /**
     * startService keeps the service started even after this activity unbinds. A new bind is
     * requested only when not bound. When already bound, onServiceConnected will not run again, so
     * the seek state is refreshed directly.
     */
    private void startAndBindService(Intent startService) {
        startService(startService);
        if (!serviceBound){
            serviceBindPending = true;
            bindService(startService, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }else{
            bindSeekBarState();
        }
    }

    /**
     * Adds the entry only if its id is not already in the menu, using group 0 and order 0, so
     * repeated calls never duplicate an entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int command, int titleId) {
        if (menu.findItem(command) == null) {
            menu.add(0, command, 0, titleId);
        }
    }

    /**
     * STOPPED and READY show an empty status line. Every other status shows its label text. The
     * status view is looked up on first use, since onStop clears it.
     */
    private void setCacheStatus(CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Decides how to play the shown track. Local files and assets are played directly. For remote
     * items that are not live streams, a cached copy is played from the cache. Otherwise the item
     * is streamed when the mode is STREAM, or a download is started. An invalid index or a missing
     * item does nothing.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            // playlist error
            return;
        }

        // The playlist is pushed and activated before any PLAY intent is sent, so the TRACK_INDEX
        // extra refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        boolean isNotLocalFile = !item.isLocalFile();
        boolean isNotAsset = !item.isAsset();
        if (isNotLocalFile && isNotAsset) {
            boolean isNotStream = !item.isLiveStream();
            boolean isRemote = item.isRemote();
            if (isNotStream && isRemote) {
                // Every remote branch uses the cache service, so without it the user only gets the
                // "unable to access cache" toast.
                if (audioCacheService != null) {
                    boolean isFileInCache = audioCacheService.hasCachedFile(item.uri);
                    if (isFileInCache) {
                        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

                        // The seek bar's position, in milliseconds, is sent as SEEK_TO and also
                        // saved as the episode's progress, so playback resumes where the bar was
                        // left.
                        int seekPosition = getSeekProgress();
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        boolean isCurrentFile = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                        // When the service is already on this file and streaming it, the status
                        // stays STREAMING. Otherwise the cached copy is reported as PLAYING.
                        CacheItem.CacheStatus status = isCurrentFile && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                        setCacheStatus(status);
                        
                        startAndBindService(intent);
                    } else if (playerType == PlayerType.STREAM) {
                        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekProgress();
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);

                        boolean isCurrentFile = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                        // This is the reverse of the cached case. PLAYING is kept only if the
                        // service is already playing this file locally, and anything else is
                        // reported as STREAMING.
                        CacheItem.CacheStatus status = isCurrentFile && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                        setCacheStatus(status);
                        
                        startAndBindService(intent);
                    } else if (canStartDownload(item.uri)) {
                        String fileUrl = item.uri;
                        if (fileUrl != null && fileUrl.length() > 0) {
                            // Downloads need external storage. Without it the user gets a toast
                            // and nothing is queued.
                            boolean hasExternalStorage = StorageUtils.isAvailable();
                            if (hasExternalStorage) {
                                int seekPosition = getSeekProgress();
                                audioCacheService.setProgress(item.uri, seekPosition);
                                boolean altAllowed = true;
                                boolean success = audioCacheService.download(fileUrl, altAllowed);
                                if (!success) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Error message about no external storage available
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Local files and assets need no cache, so the cache service is optional here and only
            // receives the saved progress when it is bound.
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekProgress();
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekPosition);
            }
            
            setCacheStatus(CacheStatus.PLAYING);

            startAndBindService(intent);
        }
    }

    /**
     * isPlaying true shows the pause button, hides play, and makes the button container pause on
     * click. false does the opposite. The views are looked up on first use.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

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
     * False when the cache service is unbound. Otherwise true for every status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING. For example, CANCELLED or NONE allows a new download,
     * and QUEUED does not.
     */
    private boolean canStartDownload(String fileUrl) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Switches the screen to the episode at index. If the playlist is null or the index has no
     * item, nothing changes, including trackIndex. Otherwise it fills the texts, restores cache
     * status and seek position, and refreshes the menus and playback controls.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                // Get title, description and date and set texts
                String title = item.title;
                String description = item.description;
                String date = "";
                // A date that parses is shown as relative time. One that does not parse is shown
                // as the raw string. A missing or empty date hides the date label.
                if (item.date != null && item.date.length() > 0) {
                    Date releaseDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (releaseDate != null) {
                        // Relative span against the current time, at minute resolution, with
                        // abbreviated relative units and month names.
                        CharSequence timeText = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = timeText.toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView tview = (TextView) findViewById(R.id.title_text);
                if (tview != null)
                    tview.setText(title);

                tview = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is 1-based. For example, trackIndex 0 in a 12-item list passes
                    // 1 and 12 to the x_of_y string.
                    String format = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tview != null) {
                        tview.setText(format);
                        tview.setVisibility(View.VISIBLE);
                    }
                } else if (tview != null) {
                    tview.setVisibility(View.GONE);
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
                tview = (TextView) findViewById(R.id.description_text);
                if (tview != null) {
                    // Only a null description gets the placeholder text. An empty string is shown
                    // as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    tview.setText(description);
                }

                // Artist details are hidden when there is no artist
                tview = (TextView) findViewById(R.id.artist_heading);
                View tview2 = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    // Set artist
                    if (tview != null)
                        tview.setVisibility(View.VISIBLE);
                    if (tview2 != null)
                        tview2.setVisibility(View.VISIBLE);

                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide artist
                    if (tview != null)
                        tview.setVisibility(View.GONE);
                    if (tview2 != null)
                        tview2.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Display cache status
                refreshCacheStatus(item.uri);
                // The progress bar stays visible only while this episode is downloading.
                // FileDownloaderReceiver shows it again on the next progress broadcast.
                CacheStatus status = getCacheStatus(item.uri);
                if (status != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Get last seek position
                restoreSeekProgress(item.uri);

                // Set total playtime
                if (item.duration > 0) {
                    // The duration is in seconds, but seek bar values are in milliseconds. For
                    // example, a duration of 90 sets the max to 90000.
                    String playtimeText = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(playtimeText);

                    SeekBar sbar = getSeekBar();
                    if (sbar != null) {
                        sbar.setMax(item.duration * 1000); // as milliseconds
                    }
                }

                // These run last, so that refreshPlaybackUi can replace the saved seek position
                // with the live one when the service is on this track.
                updateNowPlayingItem();
                updateMenuItems();
                refreshPlaybackUi();

                getActivityTitleForAnalytics();
                String screenName = "Podcast (" + AppUtils.getAppName(this, styleId) + ")";
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileUrl) {
        if (audioCacheService == null)
            return false;

        return audioCacheService.getStatus(fileUrl) == CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's current index with the shown track, without looking at the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String fileUrl) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Means the service is on the shown track, whether it is playing, paused or stopped. Callers
     * add isPlaying or isPaused where the state matters.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null and empty strings never match. Otherwise the string is compared with the shown
     * episode's URL.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl());
    }

    private CacheStatus getCacheStatus(String fileName) {
        return audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheStatus.NONE;
    }

    /**
     * Acts only when the service is on the shown track. The cache status is set to PAUSED before
     * the PAUSE intent is sent through startService.
     */
    private void pausePlayback() {
        boolean isPlaylistActive = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrackPlaying = isPlaylistActive && audioService.currentTrackIndex == trackIndex;

        if (isCurrentTrackPlaying) {
            String fileUrl = getCurrentFileUrl();
            if (audioCacheService != null) {
                audioCacheService.setStatus(fileUrl, CacheStatus.PAUSED);
            }

            Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(stopIntent);
        }
    }

    /**
     * Returns the seek bar's progress in milliseconds, or 0 when the bar cannot be found.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    private void setStatusText(String text) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);

        if (statusView != null)
            statusView.setText(text);
    }

    /**
     * The shown episode's URL, or an empty string when there is no playlist or no item at
     * trackIndex. The receivers require a non-empty URL before comparing, so the empty string
     * never matches a broadcast.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Does nothing while the cache service is unbound, so the last status text stays.
     */
    private void refreshCacheStatus(String fileUrl) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(fileUrl);
            setCacheStatus(status);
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
     * Only a positive saved position is applied. A position of 0 leaves the seek bar and time
     * label as they are.
     */
    private void restoreSeekProgress(String fileUrl) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileUrl);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);

                // Display human-readable current time
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * "Go to current track" should show when the service is on this playlist but its current index
     * differs from the shown track. The menu is invalidated only when the visibility actually
     * changes.
     */
    private void updateNowPlayingItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentVisible = gotoCurrentTrackItem.isVisible();
            boolean visible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (currentVisible != visible) {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Recomputes the download, cancel and delete items the same way onPrepareOptionsMenu does, and
     * invalidates the menu only if one of them changed. Here cancel is shown only for DOWNLOADING,
     * while onPrepareOptionsMenu also shows it for QUEUED.
     */
    private void updateMenuItems() {
        boolean invalidateOptionsMenu = false;

        if (audioCacheService == null || playlist == null) {
            // hide all!
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        } else {
            String fileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // Download-related items apply only to remote items that have no cached file yet.
            boolean canDownload = item != null && item.isRemote() && !audioCacheService.hasCachedFile(fileUrl);

            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean visible = canDownload && canStartDownload(fileUrl);
                if (currentVisible != visible) {
                    downloadItem.setVisible(visible);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean visible = canDownload && isDownloading(fileUrl);
                if (currentVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    invalidateOptionsMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                // Delete is offered only for remote items that already have a cached copy.
                boolean exists = item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentFileUrl());
                boolean visible = exists;
                if (currentVisible != visible) {
                    deleteItem.setVisible(visible);
                    invalidateOptionsMenu = true;
                }
            }
        }

        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Brings the buttons, seek bar, blinker and status text in line with the service. When the
     * service is not on the shown track, the screen shows the idle state with the saved position.
     * Otherwise it follows the playback state, in the same way AudioServiceReceiver handles
     * STATE_CHANGED.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (!isCurrentTrackPlaying()) {
                updateControlButtons(false);
                bindSeekBarState();
                startPositionUpdates();
                return;
            }
            boolean isPlaying = audioService.isPlaying();
            updateControlButtons(isPlaying);

            PlaybackState state = audioService.getPlaybackState();
            CacheStatus status;
            // Playing refreshes the seek bar, which also restarts polling, and stops the blinker.
            // The status then comes from the cache when it has one, or PLAYING otherwise.
            if (state == PlaybackState.Playing) {
                // Update seekbar too
                bindSeekBarState();
                startPositionUpdates();

                String fileUrl = getCurrentFileUrl();
                status = resolveStatus(fileUrl, CacheStatus.PLAYING);
                setCacheStatus(status);
            } else if (state == PlaybackState.Paused) {
                // Paused makes the time label blink and shows PAUSED.
                stopPositionUpdates();

                status = CacheStatus.PAUSED;
                setCacheStatus(status);
            } else if (state == PlaybackState.Stopped) {
                // Stopped resets the bar to 0:00, and the status falls back to STOPPED, which
                // shows as blank, unless the cache has its own status.
                resetSeekProgress();
                startPositionUpdates();

                String fileUrl = getCurrentFileUrl();
                status = resolveStatus(fileUrl, CacheStatus.STOPPED);
                setCacheStatus(status);
            } else if (state == PlaybackState.Preparing) {
                startPositionUpdates();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        boolean isRemote = item.isRemote();
                        // buffering is shown only for remote files that are not cached
                        boolean showBufferingStatus = isRemote && (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri));
                        if (showBufferingStatus) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the bar to 0 and the label to 0:00. The seek bar lookup is the same one getSeekBar
     * does.
     */
    private void resetSeekProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, because the view or field may have been replaced since
     * the last call. With the service prepared on the shown track, it copies the live duration and
     * position and starts polling while playing. Otherwise it shows the saved progress. It also
     * installs the drag listener and updates the buttons.
     */
    private void bindSeekBarState() {
        // Set or reset seekbar so we can see current player state and update position
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrackPlaying = isPlaylistActive && audioService.currentTrackIndex == trackIndex;

            // isPrepared is needed because the service's duration and position are read only in
            // this branch.
            if (audioService.isPrepared() && isCurrentTrackPlaying) {
                // Set max for seekbar because track is already playing
                seekBar.setMax(audioService.getDuration());

                // Restore current position
                int currentPosition = audioService.getCurrentPosition();
                // For example, a live position of 65000 ms is set on the bar and formatted for the
                // label. A position of 0 or less shows 0:00.
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);

                    // Display human-readable current time
                    String displayStr = TimeFormatter.formatMillis(currentPosition);
                    setCurrentTime(displayStr);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                String displayStr = duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00";
                setTotalTime(displayStr);

                // Start seekbar updates
                if (audioService.isPlaying()) {
                    // Starts the one-second polling loop. The loop then keeps itself going through
                    // positionUpdater.
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                // When not on the live track, the position saved in the cache for this URL is
                // shown instead, or 0:00 when there is none.
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        // Set last saved position
                        seekBar.setProgress(progress);

                        // Display human-readable current time
                        String displayStr = TimeFormatter.formatMillis(progress);
                        setCurrentTime(displayStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Register listener for changed position
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count, so programmatic setProgress calls do not feed
                    // back into the service. The service seeks only when it is on this track. The
                    // new position is always saved, so a later startPlayback sends it as SEEK_TO.
                    if (fromUser && audioService != null) {
                        boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrackPlaying = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrackPlaying) {
                            audioService.seekTo(progress);
                        }

                        // Display human-readable current time
                        String displayStr = TimeFormatter.formatMillis(progress);
                        setCurrentTime(displayStr);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
                    }
                }
            });

            // The pause button shows only when the service is playing the shown track itself.
            updateControlButtons(audioService.isPlaying() && isCurrentTrackPlaying);
        }
    }

    /**
     * Starts the blinker, which makes the current-time label blink to mark a paused track.
     */
    private void stopPositionUpdates() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Stops the blinker and makes the label visible again. It does nothing until the current-time
     * view has been looked up, because the blinker runnable would also do nothing before then.
     */
    private void startPositionUpdates() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1602978880_73add6c19b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names of the parent screens come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The answer comes from the shared static checker, using the key "material".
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
     * finish() runs before the superclass handling, so the screen closes even if the base class
     * would handle back in another way.
     */
    public void onBackPressed(){
        finish();
        super.onBackPressed();
    }

    /**
     * Actions from the long-press menu on the play, pause and button views. Entries that end in
     * break, rather than returning at once, reach the analytics title lookup at the end. Every
     * handled id returns true, and other ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_PRIMARY:
                // Enqueue download request
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        // Prepare pending intent to be executed after completion of download
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast_1602978880_73add6c19b.createPlayPendingIntent(this, playlist, trackIndex, playItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentFileUrl(), false, true, autoPlayIntent);
                        } else {
                            // Without a bound cache service, the download is handed over as a
                            // started-service intent carrying the URL, the autoplay flag and the
                            // PendingIntent.
                            Intent startService = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startService.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUrl());
                            startService.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            startService.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            // Start the download in background
                            startService(startService);
                        }
                        break;
                    }
                }
                return true;
            case CONTEXT_SECONDARY:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    Intent startService = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    startService.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUrl());
                    startService.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    // Start the download in background
                    startService(startService);
                }
                return true;
            case CONTEXT_CACHE_CLEAR_KEY:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case CONTEXT_STREAM:
                startPlayback(PlayerType.STREAM);
                break;
            case CONTEXT_START:
                startPlayback(playerMode);
                break;
            case CONTEXT_PAUSE:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case CONTEXT_STOP:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case CONTEXT_REWIND:
                if (isPlaylistActive()) {
                    // isPlaylistActive checks only the playlist, not the track, so this rewinds
                    // whatever track the service is on and clears that track's saved progress. The
                    // seek bar is reset only when that track is the one shown.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case CONTEXT_DELETE:
                if (audioCacheService != null) {
                    // Use open instance
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                } else {
                    Intent startService = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    startService.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUrl());
                    startService(startService);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1602978880_73add6c19b_activity_title);

        // Inflates the episode controls into the stub. NO_ID keeps the inflated layout's own root
        // id, which onToolbarSwatchReady later looks up as music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or their container opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up only once for each instance, from the podcast category name.
        if (styleId == -1)
            styleId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1602978880_73add6c19b");
        // The index is restored from the "Track" value written by onSaveInstanceState. It is shown
        // here only if a playlist is already set; otherwise onStart shows it.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // This branch needs a playlist to be set already, and then replaces it with the shared one
        // before showing the intent's TRACK_INDEX.
        if (playlist != null && trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1602978880_73add6c19b_PlaylistManager.getSharedPlaylist();
                showTrack(index);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tint icons using the toolbar theme
        applyTintColor(-1);
    }

    /**
     * Built on each long-press from the current state. Download entries appear for remote files
     * that are not cached. Play, pause and stop follow the service state. Rewind and delete are
     * added last. Nothing is added unless both the cache service and a playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // canDownload chooses between the "not on the device" entries and the "on the device"
            // entries.
            boolean canDownload = item != null && item.isRemote() && !audioCacheService.hasCachedFile(getCurrentFileUrl());

            if (canDownload) {
                // Audio file is not on the device
                if (downloadEnabled && canStartDownload(getCurrentFileUrl())) {
                    addMenuItemIfAbsent(menu, CONTEXT_PRIMARY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, CONTEXT_SECONDARY, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItemIfAbsent(menu, CONTEXT_CACHE_CLEAR_KEY, R.string.audio_context_menu_cancel_download);
                }
                boolean isStartable = false;
                CacheItem.CacheStatus status;
                if (audioCacheService != null) {
                    status = audioCacheService.getStatus(getCurrentFileUrl());
                    // Streaming is offered only when the status is none of STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED.
                    isStartable = status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED;
                }
                if (isStartable)
                    addMenuItemIfAbsent(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isCurrentTrackPlaying is false, so the first condition is true
                // and Play is the only entry added. The second condition is never evaluated.
                if (audioService == null) {
                    // Audio file is on the device
                    if (!isCurrentTrackPlaying() || (isCurrentTrackPlaying() && !audioService.isPlaying())) {
                        addMenuItemIfAbsent(menu, CONTEXT_START, R.string.audio_context_menu_play);
                    }
                } else {
                    // Audio file is on the device
                    if (!isCurrentTrackPlaying() || (isCurrentTrackPlaying() && !audioService.isPlaying())) {
                        addMenuItemIfAbsent(menu, CONTEXT_START, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears only when the bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.hasCachedFile(getCurrentFileUrl())) {
                addMenuItemIfAbsent(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to four items so that updateMenuItems and onPrepareOptionsMenu can later
     * toggle their visibility without searching the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is forced into the action bar and given the share icon.
        if (!shareEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(com.ixlerel.dev33120.app971323.R.drawable.ic_share_black_24dp);
            }
        }

        // Update regular options menu
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Used when the activity is brought back with a new intent. A non-null shared playlist
     * replaces the current one, and a TRACK_INDEX other than -1 is shown at once.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist list = Podcast_1602978880_73add6c19b_PlaylistManager.getSharedPlaylist();
            if (list != null) {
                playlist = list;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Jumps to the playlist's current index. An index of -1 gives a "no current track"
            // toast, and a missing playlist gives an error toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // The shared text is the title plus an optional part in parentheses, followed by the
            // URL. For example, title Ep, artist A, album B and a date that parses give "Ep (A, B,
            // <formatted date>) <url>". A date that does not parse is left out of the parentheses.
            case R.id.share:
                // create the send intent
                String shareText = "";
                String currentTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String trackTitle = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String date = item1.date;
                        boolean notEmptyArtist = artist != null && artist.length() > 0;
                        boolean notEmptyAlbum = album != null && album.length() > 0;
                        boolean notEmptyDate = date != null && date.length() > 0;
                        if (notEmptyArtist || notEmptyAlbum || notEmptyDate) {
                            trackTitle = trackTitle + " (";
                            if (notEmptyArtist) {
                                trackTitle = trackTitle + artist;
                                if (notEmptyAlbum)
                                    trackTitle = trackTitle + ", " + album;
                                if (notEmptyDate) {
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null) {
                                        trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (notEmptyAlbum) {
                                trackTitle = trackTitle + album;
                                if (notEmptyDate) {
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null) {
                                        trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (notEmptyDate) {
                                Date dateObject = DateParser.parse(date);
                                if (dateObject != null) {
                                    trackTitle = trackTitle + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle = trackTitle + ")";
                        }
                        shareText = shareText + trackTitle + " ";
                        shareText = shareText + item1.uri;
                    }
                } else {
                    // Without a playlist, the activity title is shared instead of episode details.
                    shareText = currentTitle;
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The built text is passed as the argument of the listening_to format string.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

                startActivity(shareIntent);
                return true;
            // Behaves the same as CONTEXT_REWIND in onContextItemSelected.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null) {
                            audioCacheService.setProgress(item1.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFileUrl(), false);
                else {
                    Intent startService = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    startService.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUrl());
                    startService.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    // Start the download in background
                    startService(startService);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                // Launch cache service
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                else {
                    Intent startService = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    startService.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUrl());
                    startService(startService);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets the item visibility every time the menu is prepared. "Go to current track" shows when
     * the service holds this playlist and its current index is set and differs from the shown one.
     * For example, current index 3 with shown track 5 makes it visible. The download items follow
     * the same rules as updateMenuItems, and downloadEnabled also applies here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                boolean visible = isPlaylistActive && index != -1 && index != trackIndex;
                gotoCurrentTrackItem.setVisible(visible);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (!downloadEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        } else {
            String fileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && !audioCacheService.hasCachedFile(fileUrl);

            if (downloadItem != null)
                downloadItem.setVisible(canDownload && canStartDownload(fileUrl));
            // Unlike updateMenuItems, this shows cancel for both QUEUED and DOWNLOADING.
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileUrl));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentFileUrl()));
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

    /**
     * Saves trackIndex under "Track", the key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // write important values
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * The order matters. First the playlist and track are chosen. Then the player mode is read and
     * both services are bound. The receivers are registered next, and finally the seek bar is
     * updated. The service callbacks arrive later, once the bindings complete.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1602978880_73add6c19b_PlaylistManager.getSharedPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                // A trackIndex kept from before, for example after onStop, takes priority over the
                // intent's TRACK_INDEX.
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getPlayerType(this);

        // The player service is only bound here, not started. BIND_AUTO_CREATE creates it if
        // needed, and it is started for real by the first PLAY intent through startAndBindService.
        if ((!serviceBound) && (!serviceBindPending)) {
            serviceBindPending = true;

            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound with BIND_IMPORTANT. If it is already bound,
        // only the two cache files are reloaded.
        if (!cacheServiceBound && !cacheServiceBindPending) {
            cacheServiceBindPending = true;

            Intent startService = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Start Cache service
            startService(startService);
            // and bind to it
            bindService(startService, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // Reload caches
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1602978880_73add6c19b_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field to null, so every start registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter flt = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            flt.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            flt.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            flt.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            flt.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, flt);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter flt = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            flt.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            flt.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            flt.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, flt);
        }

        if (audioCacheReceiver == null) {
            IntentFilter flt = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            flt.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            flt.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            flt.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            flt.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            flt.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, flt);
        }

        // Set or reset seekbar so we can see current player state and update position
        bindSeekBarState();

    }

    /**
     * requestSave runs first, while audioCacheService is still set, and before unbinding clears
     * it. Then both services are unbound, their flags reset, the receivers unregistered, and the
     * stored views cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from services
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindPending = false;
            audioCacheService = null;
        }

        // Unregister receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clearing these makes the next start look the views up again, instead of using references
        // from before the stop.
        statusView = null;
        seekBar = null;
    }

    /**
     * A color of -1 leaves the backgrounds alone. Otherwise the color fills the controls row and
     * the episode header. The icon color always goes to applyTintColor, where -1 means a color
     * derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int iconColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null)
                musicControlLayout.setBackgroundColor(toolbarColor);
            musicControlLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (musicControlLayout != null)
                musicControlLayout.setBackgroundColor(toolbarColor);
        }

        applyTintColor(iconColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Pausing acts only when the service is on the shown track, as checked in pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Starts playback in the mode read from the preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles state, position, track and error broadcasts from the player service. It is
     * registered with LocalBroadcastManager only between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check for action state
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
                // A broadcast applies to this screen only if it has player type 2, there is a
                // playlist, the playlist's current index is the shown track, and the item matches.
                // Anything else puts the screen into the idle state.
                if (playerType != 2
                        || playlist == null
                        || currentItem == null
                        || playlist.getCurrentIndex() != trackIndex
                        || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    // This broadcast is irrelevant
                    resetSeekProgress();
                    updateControlButtons(false);
                    startPositionUpdates();
                    return;
                }

                // stateName must be the name of a PlaybackState constant, because valueOf throws
                // for null or unknown names.
                boolean isPlaying = PlaybackState.valueOf(stateName) == PlaybackState.Playing;
                updateControlButtons(isPlaying);

                CacheStatus status;
                PlaybackState state = PlaybackState.valueOf(stateName);
                if (state == PlaybackState.Playing) {
                    // Update seekbar too
                    bindSeekBarState();
                    startPositionUpdates();

                    String fileUrl = getCurrentFileUrl();
                    status = resolveStatus(fileUrl, CacheStatus.PLAYING);
                    setCacheStatus(status);
                } else if (state == PlaybackState.Paused) {
                    stopPositionUpdates();

                    status = CacheStatus.PAUSED;
                    setCacheStatus(status);
                } else if (state == PlaybackState.Stopped) {
                    resetSeekProgress();
                    startPositionUpdates();

                    String fileUrl = getCurrentFileUrl();
                    status = resolveStatus(fileUrl, CacheStatus.STOPPED);
                    setCacheStatus(status);
                } else if (state == PlaybackState.Preparing) { // Status is Preparing
                    startPositionUpdates();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            boolean isRemote = item.isRemote();
                            // buffering is shown only for remote files that are not cached
                            boolean showBufferingStatus = isRemote && (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri));
                            if (showBufferingStatus) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }

                // Update options menu when playing
                if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                    updateNowPlayingItem();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // The FILE extra must equal the shown episode's URL. The position, in
                // milliseconds, updates the bar and label and is saved as that URL's progress.
                String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (isCurrentFile(fileUrl)) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);

                    SeekBar sbar = getSeekBar();
                    if (sbar != null) {
                        // Update seekbar to current playback position
                        seekBar.setProgress(seekPosition);

                        // Display human-readable current time
                        String timeText = TimeFormatter.formatMillis(seekPosition);
                        setCurrentTime(timeText);
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUrl, seekPosition);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown on this screen
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track, but only when the service's playlist is
                // the one shown here.
                int index = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                if (index != trackIndex && isPlaylistActive()) {
                    showTrack(index);
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // Shows the error status only while the player service is bound.
                if (audioService != null) {
                    setCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache-service broadcasts for the shown episode. Each branch first checks that the
     * URL extra equals the shown URL, and then updates the status, progress bar and menus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                // Refreshes the menus only when one of the two cache files used by this screen has
                // been loaded.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1602978880_73add6c19b_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Check that extra id is for main audio item
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Check that extra id is for main audio item
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    // Hide download progress
                    hideDownloadProgress();
                    // Update menu items
                    updateMenuItems();

                    // Shows DOWNLOADED at once, then stores it, together with the live position
                    // when there is one.
                    setCacheStatus(CacheStatus.DOWNLOADED);

                    if (audioCacheService != null && playlist != null) {
                        // -1 marks that the audio service is not on this track. Then only the
                        // status is stored and the saved position is kept.
                        int position = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
                        if (position != -1) {
                            audioCacheService.setProgress(fileName, position, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fileName, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                // Check that extra id is for main audio item
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    // Update cache status
                    String message = context.getString(R.string.status_deleted);
                    // The "deleted" text stays for 4500 ms. Then the runnable sets the status
                    // again from the live service state, or from the cache.
                    setStatusText(message);
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Fields are read again when the runnable runs. If the services
                                // have been unbound by then, the cache branch is skipped and only
                                // the menus update.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setCacheStatus(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setCacheStatus(CacheStatus.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            setCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                }

                                // Update menu items
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // Notify user
                    message = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast_1602978880_73add6c19b_Episode.this, message, Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Check that extra id is for main audio item
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    setCacheStatus(CacheStatus.CANCELLED);
                    // Update menu items
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                // Check that extra id is for main audio item
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    // Extract error message and if present just show
                    String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    // A non-empty message from the service is shown with the error_message format.
                    // Otherwise the generic ERROR label is shown.
                    if (message != null && message.length() > 0) {
                        message = context.getString(R.string.error_message, message);
                        setStatusText(message);
                    } else {
                        setCacheStatus(CacheStatus.ERROR);
                    }
                    // Update menu items
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Check that extra id is for main audio item
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl())) {
                    // Extract cache status and update player
                    String statusName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra must be the name of a CacheStatus constant, or valueOf
                        // throws.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        setCacheStatus(status);
                        // Update menu items
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles download progress, cancellation and error broadcasts for the shown episode's URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Check that extra id is for main audio item
                String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    final long progressBytesRX = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
                    final long totalBytesAX = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);
                    // A total of 0 or less means the size is unknown, so only the received byte
                    // count is shown and the progress bar is not changed.
                    if (totalBytesAX > 0) {
                        final String message = TimeFormatter.formatProgress(context, progressBytesRX, totalBytesAX,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(message);

                        // Progress and max go through the same conversion before they are set on
                        // the bar.
                        int progressValue = TimeFormatter.toProgressValue(progressBytesRX);
                        int maxValue = TimeFormatter.toProgressValue(totalBytesAX);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxValue);
                            downloadProgress.setProgress(progressValue);

                            // The bar stays visible until progress reaches max. For example,
                            // 5000000 of 5000000 bytes gives equal values and hides it.
                            int visibility = progressValue < maxValue ? View.VISIBLE : View.GONE;
                            downloadProgress.setVisibility(visibility);
                        }
                    } else {
                        String message = TimeFormatter.formatBytes(context, progressBytesRX, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(message);
                    }
                    
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Check that extra id is for main audio item
                String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                // A cancelled download clears the progress bar and updates the status and menus.
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    setCacheStatus(CacheStatus.CANCELLED);
                    // Hide download progress
                    hideDownloadProgress();
                    // Update menu items
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                // Check that extra id is for main audio item
                String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    // Extract error message and if present just show
                    String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        message = context.getString(R.string.error_message, message);
                        setStatusText(message);
                    } else {
                        setCacheStatus(CacheStatus.ERROR);
                    }
                    // Hide download progress
                    hideDownloadProgress();
                    // Update menu items
                    updateMenuItems();
                }
            }
        }
    }
    
}
