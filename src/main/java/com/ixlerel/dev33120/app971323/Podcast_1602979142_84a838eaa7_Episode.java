/*
 * Shows one podcast episode from the shared loaded playlist and lets the user play, pause, seek,
 * download, cancel a download, delete the cached copy and share the episode. The activity binds to
 * AudioService for playback and to AudioCacheService for cached copies. It sends most commands as
 * intents through startService and reads live state through the bound references. Three local
 * broadcast receivers feed state, position, download and cache changes back into the same
 * view-updating helpers. trackIndex is the shared key: getCurrentUrl derives the episode URL from
 * it, and every receiver and menu check compares against that URL or index. onStart loads the
 * playlist, shows the track, binds and registers; the connection callbacks refine the screen once
 * each service arrives; onStop saves the cache, unbinds, unregisters and clears the references.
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
 * Detail screen for a single episode. Service connection callbacks and local broadcasts both
 * arrive on the main thread and call the private helpers below, so every helper tolerates a
 * missing service, playlist or view.
 */
public class Podcast_1602979142_84a838eaa7_Episode extends AndromoActivity {

    /**
     * Category id used when building the app name in showTrack; -1 means not resolved yet, and
     * onCreate looks it up only while it is still -1.
     */
    int themeId = -1;
    /**
     * Index into playlist of the episode on screen, -1 while none is shown. It is saved under
     * "Track" and compared with the service's currentTrackIndex to decide whether live playback
     * belongs to this screen.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = true;
    private LocalBroadcastManager localBroadcastManager = null;
    private Playlist playlist = null;
    /**
     * Starts as STREAM and is replaced in onStart by the stored preference; the Play button and
     * context item 15 pass it to startPlayback, which only compares it against STREAM for remote
     * tracks that are not cached.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Read and flipped by the blink runnable on each tick: true means the next tick shows the
     * current time view, false means it hides it.
     */
    private boolean statusBlinkOn;
    /**
     * Static, so one checker serves every instance of this activity when isParentReachable is
     * asked.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Downloads
    private static boolean downloadEnabled = true;

    // Colors
    private int toolbarColor;
    /**
     * Colour applied by applyToolbarColor to controls and texts; if a call passes -1 and no
     * toolbar theme resolves, the colour already stored here is used unchanged.
     */
    private int tintColor = -536870913;

    // Handler
    private final Handler handler = new Handler();

    // Menu items
    private MenuItem gotoCurrentTrackItem = null;
    /**
     * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is built,
     * so every method that toggles them checks for null first.
     */
    private MenuItem downloadItem = null;
    private MenuItem cancelDownloadItem = null;
    private MenuItem deleteItem = null;

    // Gui components
    private ProgressBar downloadProgressBar = null;
    /**
     * Cached views, looked up lazily on first use. onStop clears seekBar and statusTextView so
     * they are looked up again after a restart; setupSeekBar re-finds the seek bar on every call.
     */
    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private TextView statusTextView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private View buttonsView = null;

    // Services
    private boolean serviceConnected;
    /**
     * Bind guards: the "requested" flags are set just before bindService and the "connected/bound"
     * flags in the callbacks, so onStart never binds twice while a bind is pending. onStop resets
     * all four so the next onStart binds again.
     */
    private boolean serviceStartRequested;
    /**
     * Live service references, null until the connection callbacks run and again after onStop or a
     * disconnect; every use below is null-checked or guarded by a helper that checks.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private boolean cacheServiceBound;
    private boolean cacheServiceStartRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Adds an item in group 0 with order 0 only if no item with that id exists yet, so a repeated
     * call for the same id leaves a single entry in the context menu.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int menuId, int stringResId) {
        if (menu.findItem(menuId) == null) {
            menu.add(0, menuId, 0, stringResId);
        }
    }

    /**
     * Applies the tint color to the playback controls and texts.
     * A color of -1 means the color is taken from the toolbar theme.
     */
    private void applyToolbarColor(int color) {
        // -1 asks for the toolbar theme's text colour. If the theme attribute resolves to 0,
        // tintColor keeps its previous value and the views below are painted with it.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // The text colour is read from a context wrapped in the toolbar theme, so the
                // controls match the toolbar's title text rather than the activity's own text
                // colour.
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }

        // SRC_IN keeps each icon's shape and replaces its colour with the tint. Every view is
        // null-checked because the controls come from an inflated stub and may be absent.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeTv = (TextView) findViewById(R.id.time_current);
        if (currentTimeTv != null) {
            currentTimeTv.setTextColor(tintColor);
        }

        TextView statusTextTv = (TextView) findViewById(R.id.status_text);
        if (statusTextTv != null) {
            statusTextTv.setTextColor(tintColor);
        }

        TextView totalTimeTv = (TextView) findViewById(R.id.time_total);
        if (totalTimeTv != null) {
            totalTimeTv.setTextColor(tintColor);
        }

        TextView trackTextTv = (TextView) findViewById(R.id.track_text);
        if (trackTextTv != null) {
            trackTextTv.setTextColor(tintColor);
        }

        TextView dateTextTv = (TextView) findViewById(R.id.date_text);
        if (dateTextTv != null) {
            dateTextTv.setTextColor(tintColor);
        }
    }

    /**
     * A download may be offered unless the cache service is unbound or the URL is already queued,
     * downloading, downloaded or playing. Any other status, such as CANCELLED or ERROR, returns
     * true, so a failed or cancelled download can be started again.
     */
    private boolean canDownload(String currentUrl) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(currentUrl);
        return (cacheStatus != CacheItem.CacheStatus.QUEUED
                && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                && cacheStatus != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Lazy lookup. Callers check the return value and then use the seekBar field directly, which
     * holds the same view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Looks the bar up once and caches it; FileDownloaderReceiver uses the same field to show
     * progress.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the playlist's own current index with the shown index; it does not ask the service,
     * so it can be true while nothing is bound.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Null or empty names never match, so a broadcast without a file name is ignored even when
     * getCurrentUrl returns "" because no track is shown.
     */
    private boolean isCurrentItem(String file) {
        return file != null && file.length() > 0 && file.equals(this.getCurrentUrl());
    }

    /**
     * Used for the context menu's cancel item and onPrepareOptionsMenu, where a queued download
     * also counts as cancellable.
     */
    private boolean isQueuedOrDownloading(String currentUrl) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(currentUrl);
        return (cacheStatus == CacheItem.CacheStatus.QUEUED
                || cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Unlike isQueuedOrDownloading this ignores QUEUED; updateMenuItems uses it for the cancel
     * item.
     */
    private boolean isDownloading(String currentUrl) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(currentUrl);
        return (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * True when the bound service holds the same playlist, whatever track it is on. Stop and
     * rewind use this looser test; isPlayingCurrentTrack adds the index match.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Playback is considered to belong to this screen only when the service holds the same
     * playlist and its current index equals the shown trackIndex.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Repeats the isPlayingCurrentTrack test inline, so a pause is never sent for another episode.
     * The cache entry is marked PAUSED before the intent so the stored status already matches when
     * broadcasts arrive.
     */
    private void pausePlayback() {
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex) {

            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
            }

            // The pause goes to the service as a startService intent with an action string rather
            // than as a direct method call.
            Intent pauseIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * The seek bar's progress doubles as the resume position in milliseconds, because showTrack
     * and setupSeekBar set its maximum in milliseconds; with no seek bar the position is 0.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Lazily finds and caches the current time view; stopBlinking and the blink runnable rely on
     * this cached field being set.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Free text that bypasses the status label mapping; used for buffering, deletion and error
     * messages.
     */
    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Receivers compare incoming
     * URIs with this value, and empty URIs are filtered out before that comparison.
     */
    private String getCurrentUrl() {
        String currentUrl = "";
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                currentUrl = track.uri;
            }
        }
        return currentUrl;
    }

    /**
     * Shows exactly one of the two buttons and points the surrounding container's click at the
     * matching action; for example, with isPlaying true the pause button is visible and a tap
     * anywhere on the container pauses.
     */
    private void updateButtons(boolean isPlaying) {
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
     * The cache status wins unless it is NONE, which is also what an unbound cache service yields.
     * For example, a Playing state with cache status DOWNLOADED shows DOWNLOADED, while with NONE
     * it shows the fallback PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String url, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = audioCacheService != null
                ? audioCacheService.getStatus(url)
                : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Restores visibility because the blink may have left the view INVISIBLE. Nothing happens
     * until the current time view has been cached by setCurrentTime.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses how to start the shown track. Local files and assets are played directly. A remote
     * track plays from the cache when a cached file exists, is streamed when the mode is STREAM,
     * and otherwise is queued for download when canDownload allows it. Without a cache service a
     * remote track only produces an error toast.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets this playlist and is marked active before the intent is sent, so
            // the TRACK_INDEX extra refers to this playlist's items.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                if (!track.isLocalFile() && !track.isAsset()) {
                    if (!track.isLiveStream() && track.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.hasCachedFile(track.uri)) {
                                // Play from the cache
                                Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                // Every play intent carries the track index, player type 2 and the
                                // resume position from the seek bar.
                                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
                                // Storing the position in the cache keeps the resume point for
                                // this URL in step with the position the service is told to seek
                                // to.
                                audioCacheService.setProgress(track.uri, seekPosition);
                                // Normally PLAYING; it shows STREAMING only when the service is
                                // already on this URL and reports that it is streaming.
                                updateStatusText(audioService != null
                                        && isCurrentItem(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING
                                        : CacheItem.CacheStatus.PLAYING);
                                startPlaybackService(playIntent);
                                return;
                            }
                            // No cached copy and the mode is STREAM, so the service plays from the
                            // network; the status is STREAMING unless the service is already on
                            // this URL playing a local file.
                            if (playerType == PlayerType.STREAM) {
                                // Stream from the network
                                Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(track.uri, seekPosition);
                                updateStatusText(audioService != null
                                        && isCurrentItem(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocalFile()
                                        ? CacheItem.CacheStatus.PLAYING
                                        : CacheItem.CacheStatus.STREAMING);
                                startPlaybackService(playIntent);
                                return;
                            }
                            // Download-first mode. When canDownload is false because the URL is
                            // already queued, downloading, downloaded or playing, the method ends
                            // without any action.
                            if (canDownload(track.uri)) {
                                // Download first, then play
                                String url = track.uri;
                                // An empty or null URI ends the method silently; otherwise the
                                // saved position is stored before the download is queued.
                                if (url != null && url.length() > 0) {
                                    // When external storage is unavailable, nothing is queued and
                                    // a toast reports it.
                                    if (StorageUtils.isAvailable()) {
                                        audioCacheService.setProgress(track.uri, getSeekPosition());
                                        // A false result means the cache service could not start
                                        // the download, which is reported by toast.
                                        if (!audioCacheService.download(url, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets skip every cache check; the stored position is
                    // updated only when the cache service is bound, and the status is always
                    // PLAYING.
                    Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(track.uri, seekPosition);
                    }
                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                    startPlaybackService(playIntent);
                }
            }
        }
    }

    /**
     * startService keeps the service running after this activity unbinds. If the service is not
     * connected yet it is bound, and onServiceConnected then calls setupSeekBar; if it is
     * connected, the seek bar is refreshed right away.
     */
    private void startPlaybackService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceConnected) {
            serviceStartRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Only a positive stored position moves the seek bar; 0 or no entry leaves the bar and time
     * text as they are.
     */
    private void restoreDownloadProgress(String fromUri) {
        if (audioCacheService != null) {
            final int downloadProgress = audioCacheService.getProgress(fromUri);
            if (downloadProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(downloadProgress);
                    setCurrentTime(TimeFormatter.formatMillis(downloadProgress));
                }
            }
        }
    }

    /**
     * Clears the position to 0 and "0:00" but leaves the total time and the bar's maximum alone.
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
     * Does nothing without the bound audio service. When the service is prepared and on this
     * track, range and position come from the service, and the periodic updater starts if it is
     * playing. Otherwise the position stored in the cache is shown.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playingList = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean currentTrack = (playingList && audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && currentTrack) {
                // Duration and position from the service are in milliseconds, the same unit
                // TimeFormatter.formatMillis receives.
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();
                String totalTimeStr = totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00";
                setTotalTime(totalTimeStr);

                // The first update runs one second later; progressUpdater reschedules itself from
                // there while playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not the live track, so the bar shows the last stored position for this URL, for
                // example 90000 shows the time for 90 seconds; a stored 0 shows "0:00".
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && currentItem != null) {
                    final int downloadProgress = audioCacheService.getProgress(currentItem.uri);
                    if (downloadProgress > 0) {
                        seekBar.setProgress(downloadProgress);
                        setCurrentTime(TimeFormatter.formatMillis(downloadProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A fresh listener is attached on every call; a user drag is stored as the resume
            // position even when another track is playing, so the next play of this episode starts
            // there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playingList = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean currentTrack = (playingList && audioService.currentTrackIndex == trackIndex);
                        // Only the live track is actually seeked; for any other episode the drag
                        // just moves the stored position and the time text.
                        if (currentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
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

            // Shows the pause button only when the service is playing and the track is this one.
            updateButtons(audioService.isPlaying() && currentTrack);
        }
    }

    /**
     * Renders the episode at the given index; an index with no item leaves the screen and
     * trackIndex unchanged. trackIndex is assigned first because getCurrentUrl and the status,
     * menu and playback helpers called at the end all read it.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                this.trackIndex = trackIndex;
                String title = track.title;
                String description = track.description;
                String date = track.date;
                if (date == null) date = "";
                String publishedDisplayValue = date;
                String creator = "";
                // A parseable date becomes a relative span rounded to minutes with abbreviated
                // units and months; if parsing fails, the raw date string is shown as it is.
                if (date.length() > 0) {
                    Date parsedDate = DateParser.parse(date);
                    Date now = new Date();
                    if (parsedDate != null) {
                        long timeInMillis = parsedDate.getTime();
                        long nowInMillis = now.getTime();
                        CharSequence relativeTimeSpanString = DateUtils.getRelativeTimeSpanString(timeInMillis, nowInMillis,
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        publishedDisplayValue = relativeTimeSpanString.toString();
                    }
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The index is zero-based, so the first of ten episodes passes 1 and 10 to the
                    // x_of_y format.
                    String trackStr = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackStr);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                // The date row is hidden when the value is empty, for example when the item has no
                // date.
                if (publishedDisplayValue != null && publishedDisplayValue.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(publishedDisplayValue);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                // Only null is replaced by the placeholder; an empty description is shown as
                // empty.
                if (description == null) {
                    description = getString(R.string.no_description);
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(description);
                }

                TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                // creator is set to "" above and not changed, so the else branch runs and the
                // artist heading, line and text are hidden.
                if (creator.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(creator);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // The status comes from the cache service; the download bar stays visible only
                // while this URL is DOWNLOADING, and the stored position is restored before the
                // duration resets the range.
                updateStatusForUrl(track.uri);
                CacheItem.CacheStatus cacheStatus = getCacheStatus(track.uri);
                if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreDownloadProgress(track.uri);

                // The item's duration is in seconds while the seek bar works in milliseconds, so
                // 125 seconds gives a maximum of 125000. A zero duration leaves the previous total
                // time and maximum in place.
                if (track.duration > 0) {
                    String totalTimeStr = TimeFormatter.formatSeconds(track.duration);
                    setTotalTime(totalTimeStr);
                    if (getSeekBar() != null) {
                        int trackLengthMsec = track.duration * 1000;
                        seekBar.setMax(trackLengthMsec);
                    }
                }
                // Menu items and play state are refreshed last, after trackIndex and the status
                // reflect the new episode.
                updateGotoTrackItem();
                updateMenuItems();
                syncPlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getAppName(this, themeId)).append(")");
            }
        }
    }

    /**
     * Aligns buttons, seek bar, blinking and status text with the service. It does nothing while
     * unbound; for another track the screen falls back to the play button and the stored position.
     * The branches repeat the STATE_CHANGED handling in AudioServiceReceiver.
     */
    private void syncPlaybackState() {
        if (audioService == null) return;
        if (!isPlayingCurrentTrack()) {
            updateButtons(false);
            setupSeekBar();
            stopBlinking();
            return;
        }
        boolean isPlaying = audioService.isPlaying();
        updateButtons(isPlaying);
        AudioService.PlaybackState state = audioService.getPlaybackState();
        // While playing, the cache status is shown when it is not NONE, for example DOWNLOADED;
        // otherwise PLAYING.
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
            updateStatusText(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            updateStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
            updateStatusText(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem track = playlist.getItem(this.trackIndex);
                if (track != null && track.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.hasCachedFile(track.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * The item is visible only when the service holds this playlist and the playlist's current
     * index differs from the shown one; the menu is invalidated only when visibility actually
     * changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean menuChanged = false;
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean visibilityGranted = (audioService != null
                    && trackIndex != -1
                    && isServicePlayingPlaylist()
                    && !isCurrentTrack());

            if (isVisible != visibilityGranted) {
                gotoCurrentTrackItem.setVisible(visibilityGranted);
                menuChanged = true;
            }

            if (menuChanged) supportInvalidateOptionsMenu();
        }
    }

    /**
     * Recomputes the download, cancel and delete items after cache events and invalidates the menu
     * only on a change. Without the cache service or a playlist all three are hidden.
     */
    private void updateMenuItems() {
        boolean invalidateMenu = false;
        boolean visibilityGranted = false;
        boolean isVisible = false;

        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUrl();

            boolean isRemoteNotCached = false;
            AudioItem currentTrack = playlist.getItem(trackIndex);
            // Download and cancel apply only to a remote track that has no cached file yet; delete
            // applies only when a cached file exists.
            if (currentTrack != null && currentTrack.isRemote() && !audioCacheService.hasCachedFile(uri)) {
                isRemoteNotCached = true;
            }

            // Download
            if (downloadItem != null) {
                isVisible = downloadItem.isVisible();
                visibilityGranted = isRemoteNotCached && canDownload(uri);
                if (isVisible != visibilityGranted) {
                    downloadItem.setVisible(visibilityGranted);
                    invalidateMenu = true;
                }
            }

            // Cancel
            if (cancelDownloadItem != null) {
                isVisible = cancelDownloadItem.isVisible();
                // Here cancel needs the DOWNLOADING status; onPrepareOptionsMenu, which runs after
                // an invalidation, also accepts QUEUED.
                visibilityGranted = isRemoteNotCached && isDownloading(uri);
                if (isVisible != visibilityGranted) {
                    cancelDownloadItem.setVisible(visibilityGranted);
                    invalidateMenu = true;
                }
            }

            // Delete
            if (deleteItem != null) {
                isVisible = deleteItem.isVisible();
                visibilityGranted = currentTrack != null && currentTrack.isRemote() && audioCacheService.hasCachedFile(getCurrentUrl());
                if (isVisible != visibilityGranted) {
                    deleteItem.setVisible(visibilityGranted);
                    invalidateMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                // visibilityGranted is still false in this branch, so the delete item is hidden.
                deleteItem.setVisible(visibilityGranted);
                invalidateMenu = true;
            }
        }

        if (invalidateMenu) supportInvalidateOptionsMenu();
    }

    /**
     * Starts the blink on the current time view; stopBlinking reverses it.
     */
    private void startBlinking() {
        if (blinkController != null) blinkController.start();
    }

    /**
     * With the cache service unbound the previous status text stays on screen.
     */
    private void updateStatusForUrl(String url) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(url);
            updateStatusText(status);
        }
    }

    /**
     * An unbound cache service reports NONE, the same value as an unknown URL.
     */
    private CacheItem.CacheStatus getCacheStatus(String url) {
        return audioCacheService != null
                ? audioCacheService.getStatus(url)
                : CacheItem.CacheStatus.NONE;
    }

    /**
     * STOPPED and READY clear the status line; every other status is shown through its own label.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1602979142_84a838eaa7_activity_title);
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
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return classNamesArray;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the control context menu built in onCreateContextMenu; ids 11 to 19 match the items
     * added there. Each handled id returns true; other ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 11:
                // Download and Play
                if (playlist != null) {
                    // Download and play: a pending intent for this playlist, track and title is
                    // passed along so playback can follow when the download finishes.
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        int nextRequestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast_1602979142_84a838eaa7.buildPendingIntent(this,
                                playlist, trackIndex, track.title, nextRequestCode);

                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentUrl(), false, true, pendingIntent);
                        } else {
                            // Without a bound cache service the same request is sent as a DOWNLOAD
                            // intent whose extras carry the URI, the autoplay flag and the pending
                            // intent.
                            Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                // consume event
                return true;
            case 12:
                // Download
                if (audioCacheService != null) {
                    // Plain download. When unbound, the request goes through an intent with
                    // AUTOPLAY set to false.
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                // consume event
                return true;
            case 13:
                // Cancel download
                if (audioCacheService != null) {
                    // Cancelling needs the bound cache service; when unbound, nothing happens.
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                // consume event
                return true;
            case 14:
                // Stream
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                // Play
                startPlayback(playerMode);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause
                if (isPlayingCurrentTrack()) {
                    // Pause is offered and sent only for the live track.
                    pausePlayback();
                }
                // consume event
                return true;
            case 17:
                // Stop
                if (isServicePlayingPlaylist()) {
                    // Stop is sent whenever the service holds this playlist, even when another of
                    // its tracks is playing.
                    Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                // consume event
                return true;
            case 18:
                // Rewind
                if (isServicePlayingPlaylist()) {

                    // Rewinds the service. The stored position is cleared for the playlist's
                    // current item, which may differ from the shown episode, and the seek bar is
                    // reset only when the shown episode is the live one.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCacheService.setProgress(track.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // consume event
                return true;
            case 19:
                // Delete
                if (audioCacheService != null) {
                    // Deletes the cached copy directly or through a DELETE intent; the outcome
                    // arrives as a DELETED broadcast handled by AudioCacheServiceReceiver.
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                // consume event
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets up the content view and toolbar, so the views looked up below
        // already exist.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1602979142_84a838eaa7_activity_title);

        ViewStub imageStub = (ViewStub) findViewById(R.id.music_controls);
        if (imageStub != null) {
            // The controls layout is inflated into the stub; NO_ID lets the inflated root keep its
            // own id, and a null result hides the stub.
            imageStub.setLayoutResource(R.layout.episode_controls);
            imageStub.setInflatedId(View.NO_ID);
            View inflated = imageStub.inflate();
            if (inflated == null) {
                imageStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play button, the pause button and their container all open the same control
            // context menu on long press.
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

        if (themeId == -1) {
            String selectedThemeKey = "com.ixlerel.dev33120.app971323.Podcast_1602979142_84a838eaa7";
            themeId = AppUtils.getCategoryId(this, selectedThemeKey);
        }

        // Was the state restored?
        if (savedInstanceState != null) {
            // Only the index is restored here; playlist is still null at this point, so onStart
            // loads the playlist and shows this track.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1602979142_84a838eaa7_PlaylistManager.getLoadedPlaylist();
                showTrack(intentTrackIndex);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Hardware volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initial tint from the toolbar theme; onToolbarSwatchReady may later re-apply it with the
        // swatch title colour.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The menu is filled only when the cache service is bound and a playlist is loaded;
        // otherwise it shows just the header.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem currentTrack = playlist.getItem(trackIndex);
            // A remote track with no cached copy gets download, cancel and stream choices; local
            // or already cached tracks get play, pause and stop instead.
            if (currentTrack != null
                    && currentTrack.isRemote()
                    && !audioCacheService.hasCachedFile(getCurrentUrl())) {

                // Download and Play
                if (downloadEnabled) {
                    if (canDownload(getCurrentUrl())) {
                        addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                    }
                }

                // Cancel download
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream
                String uri = getCurrentUrl();
                // Streaming is offered unless the URL is already streaming, downloading,
                // downloaded, playing or paused.
                boolean streamable = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                    streamable = status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED;
                }

                if (streamable) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isPlayingCurrentTrack is false, so the negated test
                // short-circuits before audioService is used and Play is always added.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }

                    // Pause
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Stop
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind is offered whenever the seek bar shows a position past zero, for either
                // branch above.
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete
            if (audioCacheService.hasCachedFile(getCurrentUrl())) {
                // Delete is offered for any URL with a cached file.
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // References to the toggled items are kept so updateMenuItems and onPrepareOptionsMenu can
        // show or hide them later.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // The share item is always shown as a toolbar action with the share icon.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The three-argument superclass overload finishes the menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        // Reloads the content ad when the superclass signals a delayed ad load.
        AdManager.loadContentAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent replaces the stored one; the playlist is swapped only if the manager has
        // one loaded, and a missing TRACK_INDEX leaves the current episode on screen.
        if (intent != null) {
            setIntent(intent);
            Playlist thisPlaylist = Podcast_1602979142_84a838eaa7_PlaylistManager.getLoadedPlaylist();
            if (thisPlaylist != null) {
                playlist = thisPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handles the toolbar menu; download, cancel, delete, stop and rewind behave the same as
        // the matching context items.
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                // consume event
                return true;
            case R.id.share: {
                String trackText = "";
                // Without a playlist the shared text falls back to the activity title.
                String listeningTo = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String title = track.title;
                        String creator = track.artist;
                        boolean showCreator = (creator != null && creator.length() > 0);
                        String album = track.album;
                        boolean showAlbum = (album != null && album.length() > 0);
                        String publishedStr;
                        String date = track.date;
                        boolean showDate = date != null && date.length() > 0;
                        // Extra details go in parentheses after the title: artist, album and date
                        // are joined by commas, and album or date come first when earlier parts
                        // are missing. For example title T with artist A and a parseable date
                        // gives "T (A, <short date>)", followed by a space and the URI.
                        if (showCreator || showAlbum || showDate) {
                            StringBuilder sb1 = new StringBuilder();
                            sb1.append(title);
                            sb1.append(" (");
                            if (showCreator) {
                                sb1.append(creator);
                                if (showAlbum) {
                                    sb1.append(", ").append(album);
                                }
                                if (showDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        publishedStr = DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        sb1.append(", ").append(publishedStr);
                                    }
                                }
                            } else if (showAlbum) {
                                sb1.append(album);
                                if (showDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        publishedStr = DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        sb1.append(", ").append(publishedStr);
                                    }
                                }
                            } else if (showDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    publishedStr = DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    sb1.append(publishedStr);
                                }
                            }
                            sb1.append(")");
                            title = sb1.toString();
                        }
                        trackText = title + " " + track.uri;
                    }
                    listeningTo = trackText;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The listening_to string resource wraps the composed text before it is sent to a
                // share chooser as plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningTo));
                startActivity(sendIntent);
                // consume event
                return true;
            }
            case R.id.goto_current_track: {
                int messageId;
                if (playlist != null) {
                    // Jumps to the playlist's current track; with no current index or no playlist
                    // a toast explains why nothing changed.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                }
                else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                // consume event
                return true;
            }
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                // consume event
                return true;
            case R.id.cancel_download:
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                // consume event
                return true;
            case R.id.delete:
                // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                // consume event
                return true;
            case R.id.stop:
                // Stop
                if (isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                // consume event
                return true;
            case R.id.rewind:
                // Rewind
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCacheService.setProgress(track.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // consume event
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared and recomputes every toggled item from live state
        // instead of trusting earlier visibility.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean servicePlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Visible when the service holds this playlist, the playlist has a current track
                // and that track is not the one shown.
                boolean visible = (servicePlayingList && currentTrack != -1 && currentTrack != this.trackIndex);
                gotoCurrentTrackItem.setVisible(visible);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // The download, cancel and delete items also require downloadEnabled; without it, or
        // without the cache service or playlist, all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUrl();
            AudioItem track = playlist.getItem(trackIndex);
            boolean isRemoteNotCached = false;
            if (track != null && track.isRemote() && !audioCacheService.hasCachedFile(uri)) {
                isRemoteNotCached = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(isRemoteNotCached && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                // Cancel here covers both QUEUED and DOWNLOADING.
                cancelDownloadItem.setVisible(isRemoteNotCached && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                // Shown for a remote item with a cached copy.
                deleteItem.setVisible(track != null && track.isRemote() && audioCacheService.hasCachedFile(getCurrentUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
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
        // Only the index is saved; the playlist is reloaded from the playlist manager in onStart.
        super.onSaveInstanceState(outState);
        // Keep track of any state properties.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the shared playlist manager; the shown index comes from the
        // field when restored, or else from the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast_1602979142_84a838eaa7_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            if (this.trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Re-read on every start so a change made in PodcastPreferences takes effect when the user
        // returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind the audio player service
        if (!serviceConnected && !serviceStartRequested) {
            // The audio service is only bound here with BIND_AUTO_CREATE; it is started as well
            // only when playback begins in startPlaybackService.
            serviceStartRequested = true;
            Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Start the cache service
        if (!cacheServiceBound && !cacheServiceStartRequested) {
            // The cache service is started and bound so it outlives this activity's binding; if it
            // is already bound, its active and preload files are set again.
            cacheServiceStartRequested = true;
            Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1602979142_84a838eaa7_cache.dat");
        }

        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // clears the field, so registration happens once per start.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // bindService is asynchronous, so on a fresh start audioService is still null and this
        // call changes nothing; onServiceConnected calls setupSeekBar again once the service
        // arrives.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is asked to save before the reference is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind the audio player service
        if (serviceConnected) {
            // Unbinding resets both flags and the reference so the next onStart binds again.
            unbindService(audioConnection);
            serviceConnected = false;
            serviceStartRequested = false;
            audioService = null;
        }
        // Unbind the cache service
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStartRequested = false;
            audioCacheService = null;
        }

        // Unregister receiver
        if (audioReceiver != null) {
            // Receivers are unregistered so no broadcasts touch the views while the activity is
            // stopped.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister receiver
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        // Unregister receiver
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // These two cached views are dropped and looked up again after restart; the other cached
        // views are kept.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // -1 means no primary colour; then the backgrounds keep their current colour and only the
        // tint is updated.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout mainLoop = (LinearLayout) findViewById(R.id.music_controls);
            if (mainLoop != null) {
                mainLoop.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        // A titleColor of -1 makes applyToolbarColor fall back to the toolbar theme's text colour.
        applyToolbarColor(titleColor);
    }

    /**
     * Posted on the seek bar and rerun every 1000 ms while the service is playing. Paused playback
     * gets one last update, and the loop stops until setupSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                boolean isInPlayingState = audioService.isPlaying() || audioService.isPaused();
                if (isInPlayingState) {
                    boolean servicePlayingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean currentTrack = (servicePlayingPlaylist && audioService.currentTrackIndex == trackIndex);
                    // Only the live track moves the bar; for another track the loop keeps running
                    // while the service plays but leaves the bar alone.
                    if (currentTrack) {
                        int seekPosition = audioService.getCurrentPosition();
                        if (seekPosition > 0) {
                            String time = TimeFormatter.formatMillis(seekPosition);
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(time);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Schedule another progress update in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Adopts the bound audio service and reconciles playlists: an empty service receives this
     * playlist; the same playlist makes this activity use the service's instance; a different one
     * replaces the service's only when that is not preparing, playing or paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Now we have a reference to our service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // check reference validity
            if (audioService == null) {
                // A binder that yields no service leaves the connection unmarked, so the connected
                // flag stays false.
                return;
            }
            // Service is now connected
            serviceConnected = true;
            setupSeekBar();

            if (playlist != null) {
                Playlist thisPlaylist = audioService.getPlaylist();
                if (thisPlaylist == null || thisPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(thisPlaylist)) {
                        // The service's instance is used from here on, so its current index and
                        // state are the ones read by the helpers.
                        playlist = thisPlaylist;
                    } else {
                        if (thisPlaylist.state != AudioService.PlaybackState.Preparing
                                && thisPlaylist.state != AudioService.PlaybackState.Playing
                                && thisPlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // Menu visibility depends on the service, so the options menu is rebuilt.
                supportInvalidateOptionsMenu();

                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // Resumes the paused blink when the service is paused on this very item.
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else {
                // No playlist of its own: the activity follows the service's playlist, but only
                // for player type 2 and only when that playlist names this activity class or a
                // name contained in it.
                Playlist thisPlaylist = audioService.getPlaylist();
                if (thisPlaylist != null && thisPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        Class<?> activityClass = Podcast_1602979142_84a838eaa7_Episode.this.getClass();
                        String currentActivityName = activityClass.getName();
                        String listenActivityName = thisPlaylist.activityClassName;
                        String episodeActivityName = thisPlaylist.activityName;
                        if (currentActivityName.equals(listenActivityName) || currentActivityName.contains(episodeActivityName)) {
                            playlist = thisPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The reference is cleared, but serviceStartRequested stays set, so onStart does not
            // bind again until onStop resets it.
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Now we have a reference to our service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Cache service is now bound
            cacheServiceBound = true;
            // Selects and preloads the cache data files, then refreshes status, stored position
            // and menu items for the shown track.
            if (audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1602979142_84a838eaa7_cache.dat");
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        updateStatusForUrl(track.uri);

                        boolean isCurrentTrack = (audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex);

                        // The live track's position comes from the service, so the stored cache
                        // position is restored only for other tracks.
                        if (!isCurrentTrack) {
                            restoreDownloadProgress(track.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Every cache helper sees null from here on and behaves as unbound.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Starts playback in the stored mode.
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // pausePlayback itself checks that the live track is this one.
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Toggles the current time view while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        // Blink tick: each call flips the current time view between visible and invisible;
        // stopBlinking restores it to visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles broadcasts from the audio service: playback state, position, track change
            // and error.
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                AudioItem track = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");

                // The state applies to this screen only for player type 2 when the playlist's
                // current index is the shown track and the broadcast item is that same item;
                // otherwise the screen resets to a stopped look.
                if (playerType == 2 && playlist != null && track != null
                        && playlist.getCurrentIndex() == trackIndex && track.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state1 = AudioService.PlaybackState.valueOf(state);
                    boolean isPlaying = state1 == AudioService.PlaybackState.Playing;
                    updateButtons(isPlaying);
                    if (state1 == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);
                        updateStatusText(status);
                    } else if (state1 == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state1 == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);
                        updateStatusText(status);
                    } else if (state1 == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.hasCachedFile(currentItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // When playback starts, the goto-current-track item is rechecked.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updateButtons(false);
                    stopBlinking();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                // Positions for other files are ignored; for this file the bar and text move and
                // the cache stores the position as the resume point.
                if (isCurrentItem(filename)) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                // Follows the service to a new track only when it is playing this playlist and the
                // index actually changed.
                if (newTrackIndex != trackIndex && isServicePlayingPlaylist()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // The error status is shown only while the service is bound.
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles cache service broadcasts; each branch acts only when the URI in the
            // broadcast equals the shown episode's URL.
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                // Only the two cache files that this activity selects and preloads trigger a menu
                // refresh.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast_1602979142_84a838eaa7_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    // Stores the DOWNLOADED status for the URL, together with the service's
                    // current position when this track is live.
                    if (from != null && audioCacheService != null && playlist != null) {
                        // -1 marks the case where the player is not bound or not on this track.
                        // Then only the status is stored, with no position.
                        int position = isPlayingCurrentTrack()
                                ? audioService.getCurrentPosition()
                                : -1;
                        if (position != -1) {
                            audioCacheService.setProgress(from, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
                    // The deletion message stays for 4.5 seconds; then the status is rebuilt from
                    // the player state or, when there is none, from the cache.
                    final String status = context.getString(R.string.status_deleted);
                    setStatusMessage(status);
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast_1602979142_84a838eaa7_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
                    String statusstring = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                    if (statusstring != null) {
                        // STATUS carries an enum constant name that is turned back into a
                        // CacheStatus.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusstring);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles file downloader broadcasts for progress, cancellation and errors, filtered
            // by the shown URL.
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
                    long downloadProgress = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0L);
                    long fileSize = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0L);
                    // With a known size the status reads "x of y" and the bar shows progress; with
                    // size 0 only the downloaded byte count is shown and the bar is left as it is.
                    if (fileSize > 0) {
                        String statusMessage = TimeFormatter.formatProgress(context, downloadProgress,
                                fileSize, context.getString(R.string.downloading_x_of_y_bytesize));

                        setStatusMessage(statusMessage);

                        // ProgressBar takes int values, so both byte counts pass through the same
                        // TimeFormatter.toProgressValue call before use.
                        final int downloadProgress1 = TimeFormatter.toProgressValue(downloadProgress);
                        final int fileSize1 = TimeFormatter.toProgressValue(fileSize);

                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(fileSize1);
                            downloadProgressBar.setProgress(downloadProgress1);
                            // The bar hides itself once progress reaches the maximum.
                            downloadProgressBar.setVisibility(downloadProgress1 < fileSize1
                                    ? View.VISIBLE
                                    : View.GONE);
                        }
                    } else {
                        String statusMessage = TimeFormatter.formatBytes(context, downloadProgress,
                                context.getString(R.string.downloading_x_bytesize));

                        setStatusMessage(statusMessage);
                    }
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    // A cancelled or failed download hides the progress bar and refreshes the menu
                    // so a new download can be offered.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A message from the downloader is shown verbatim inside error_message;
                        // without one the generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
