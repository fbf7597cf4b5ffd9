/*
 * Shows one podcast episode taken from a shared playlist and drives its playback, streaming,
 * download and cache controls. On start it takes the loaded playlist, loads the track chosen by
 * index, binds to AudioService and AudioCacheService and registers three local broadcast
 * receivers; onStop undoes each of these steps. The bound service references, the playlist and
 * trackIndex are shared state read by nearly every helper, and the helpers allow either service to
 * be null because binding completes asynchronously. User actions go out as direct calls on a bound
 * service or as intents to it, and the views are refreshed from the broadcasts those services send
 * back.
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
 * Detail screen built on AndromoActivity; the protected overrides further down supply the layout,
 * toolbar, parent check and analytics titles that the base class asks for.
 */
public class Podcast_1602956835_8731766f46_Episode extends AndromoActivity {

    /**
     * Shared by every instance; when false, the download entries in the context menu and options
     * menu stay hidden.
     */
    private static boolean downloadEnabled = true;

    // Aware of parent activity
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Filled in onCreateOptionsMenu and null until the menu has been inflated, which is why every
     * method that touches them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * View references looked up lazily on first use; onStop clears statusText and seekBar so the
     * next lookup finds the views again.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Stays -1 until onCreate resolves it; loadTrack only uses it to build an analytics category
     * string.
     */
    int podcastCategoryId = -1;

    /**
     * Obtained in onCreate, which runs before onStart, where all three receivers are registered
     * through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onStop, so
     * every reader checks it first.
     */
    private AudioService audioService;

    /**
     * serviceBindingPending is set as soon as bindService is called, so onStart does not issue a
     * second bind while the first connection is still in flight; onStop resets both flags.
     */
    private boolean audioBound;
    private boolean serviceBindingPending;
    private AudioServiceReceiver audioReceiver;

    /**
     * Same lifetime rules as audioService, set by cacheServiceConnection and cleared in onStop.
     */
    private AudioCacheService cacheService;

    private boolean cacheServiceBound;
    /**
     * Prevents onStart from starting and binding the cache service again while an earlier bind has
     * not yet connected.
     */
    private boolean cacheServiceStarted;
    private AudioCacheServiceReceiver cacheReceiver;

    private FileDownloaderReceiver downloadReceiver;

    /**
     * When false, onCreateOptionsMenu removes the share entry from the menu.
     */
    private boolean shareEnabled = true;

    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, or -1 when none is loaded; only loadTrack
     * changes it, and only after the item lookup succeeds.
     */
    private int trackIndex = -1;

    /**
     * Flipped on every blinker tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn;
    /**
     * Menu id of the share action, used both as a switch case and to find or remove the menu
     * entry.
     */
    private static final int RESID_SHARE = R.id.share;

    /**
     * Background colour from the toolbar swatch, applied to the controls and the episode header.
     */
    private int toolbarColor;

    /**
     * Playback mode used by the play button; onStart replaces the STREAM default with the user's
     * preference.
     */
    private PlayerType playerSource = PlayerType.STREAM;

    /**
     * Created while the activity is being constructed, so it posts to the main thread; used to
     * refresh the status line a few seconds after a delete.
     */
    private final Handler handler = new Handler();

    /**
     * Default tint kept when applyTintColor cannot resolve a colour from the toolbar theme.
     */
    private int tintColor = -536870913;

    /**
     * Looks the seek bar up only when the cached field is empty; callers test the return value and
     * then use the field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache service's status wins unless it is NONE. For example, a file that is DOWNLOADED
     * while playing shows DOWNLOADED rather than the PLAYING default; with no cache service bound
     * the default is always returned.
     */
    private CacheStatus resolveCacheStatus(String filePath, CacheStatus defaultStatus) {
        CacheStatus status = cacheService != null ? cacheService.getStatus(filePath) : CacheStatus.NONE;
        return (status != CacheStatus.NONE) ? status : defaultStatus;
    }

    /**
     * Brings the seek bar, time labels and play/pause buttons in line with the audio service. It
     * does nothing until the service is bound, which is why it is called again from
     * onServiceConnected and from startAndBindAudioService.
     */
    private void setupSeekBar() {
        boolean doProgressUpdate;
        boolean showPause;
        // Unlike getSeekBar this always looks the view up again, replacing any cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // At this point doProgressUpdate only means the service holds the same playlist; it is
            // narrowed further after the listener is installed.
            doProgressUpdate = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            showPause = doProgressUpdate && audioService.currentTrackIndex == trackIndex;
            // Live values are used only when the player is prepared and on this very track.
            // Duration and position are both in milliseconds, so a 90000 ms episode gets a max of
            // 90000 and a position of 30000 sits one third along the bar.
            if (audioService.isPrepared() && showPause) {
                int media_max_secs = audioService.getDuration();
                seekBar.setMax(media_max_secs);
                int position_msecs = audioService.getCurrentPosition();
                String timeString = "";
                if (position_msecs > 0) {
                    seekBar.setProgress(position_msecs);
                    timeString = TimeFormatter.formatMillis(position_msecs);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);

                int duration_msecs = audioService.getDuration();
                if (duration_msecs > 0) {
                    timeString = TimeFormatter.formatMillis(duration_msecs);
                } else {
                    timeString = "0:00";
                }
                setTotalTime(timeString);

                if (audioService.isPlaying()) {
                    // Starts the once-per-second updater only while audio is playing; the updater
                    // re-posts itself for as long as playback continues.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // When the service is on another track or not prepared, the last position saved by
                // the cache service for this item is shown instead.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    int position_msecs = cacheService.getProgress(item.uri);
                    String timeString = "";
                    if (position_msecs > 0) {
                        seekBar.setProgress(position_msecs);
                        timeString = TimeFormatter.formatMillis(position_msecs);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Reacts only to user drags. The service is told to seek only when it is on this
            // track, but the label and the saved cache position are always updated, so a later
            // startPlayback resumes from where the user dragged to through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        if (samePlaylist && audioService.currentTrackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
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

            // The pause button is shown only if the service is actually playing, holds this
            // playlist and is on this track; otherwise the play button is shown.
            showPause = audioService.isPlaying();
            doProgressUpdate = (showPause && doProgressUpdate && audioService.currentTrackIndex == trackIndex) ? true : false;
            updatePlayButtons(doProgressUpdate);
        }
    }

    /**
     * A colour of -1 means the tint is read from the text colour of the toolbar theme attribute;
     * if that attribute resolves to 0, the previous tintColor is kept. Any other value is used as
     * given.
     */
    private void applyTintColor(int colorPrimary) {
        if (colorPrimary == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            tintColor = colorPrimary;
        }

        // SRC_IN replaces the icon's own colours with the tint while keeping its shape.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Starts the service so it keeps running after this activity unbinds, then binds once. When
     * already bound, the service state can be read straight away, so the seek bar is refreshed
     * here; otherwise onServiceConnected does that refresh.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        // Bind to audio player service
        if (!audioBound) {
            serviceBindingPending = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * STOPPED and READY show an empty status line; every other status shows its own label.
     */
    private void showCacheStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            CharSequence text;
            // These two states leave nothing worth reporting, so the line is cleared instead of
            // showing a label.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                text = "";
            } else {
                text = status.getLabel(this);
            }
            statusText.setText(text);
        }
    }

    /**
     * Chooses how to play the shown track. Local files and assets play at once; live streams and
     * items that are neither local nor remote start nothing. A remote item needs the cache
     * service: a cached file plays, STREAM mode plays from the network, and any other mode queues
     * a download. Without the cache service only a toast is shown.
     */
    private void startPlayback(PlayerType mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist is handed to the service before the PLAY intent goes out, so the
        // TRACK_INDEX extra refers to entries of this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        Intent serviceIntent = null;
        String filePath = null;

        if (item.isLocalFile() || item.isAsset()) {
            serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

            // The start position comes from the seek bar, which may hold a restored or
            // user-dragged position; it is also saved in the cache service so it survives this
            // screen.
            int seekToPos = getSeekPosition();
            serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekToPos);
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekToPos);
            }
            showCacheStatus(CacheStatus.PLAYING);
            startAndBindAudioService(serviceIntent);

        } else if (item.isLiveStream() || !item.isRemote()) {
            // Nothing to start for this item
        } else if (cacheService != null) {
            if (cacheService.hasCachedFile(item.uri)) {// Already in cache
                serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

                int seekToPos = getSeekPosition();
                serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekToPos);
                cacheService.setProgress(item.uri, seekToPos);
                // Shows STREAMING only when the service is already streaming this very file; a
                // cached file otherwise reports PLAYING.
                CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                showCacheStatus(status);
                startAndBindAudioService(serviceIntent);

            } else if (mode == PlayerType.STREAM) {// Stream audio file
                serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

                int seekToPos = getSeekPosition();
                serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekToPos);
                cacheService.setProgress(item.uri, seekToPos);
                // The mirror image of the cached case: PLAYING only when the service is already
                // playing this file from local storage, otherwise STREAMING.
                CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                showCacheStatus(status);
                startAndBindAudioService(serviceIntent);

            } else { // Download
                // canDownload refuses files already queued, downloading, downloaded or playing, so
                // repeated taps do not queue the same file twice.
                if (canDownload(item.uri)) {
                    filePath = item.uri;

                    if (filePath != null && filePath.length() > 0) {
                        if (StorageUtils.isAvailable()) {
                            int seekToPos = getSeekPosition();
                            cacheService.setProgress(item.uri, seekToPos);
                            // A false return means the cache service did not accept the download,
                            // which the user sees as a toast.
                            if (!cacheService.download(filePath, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } else {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the surrounding container's click
     * at the matching action, so tapping anywhere on the controls does the same thing as the
     * visible button.
     */
    private void updatePlayButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(!playing ? View.VISIBLE : View.GONE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false without a cache service, so downloads are never offered before it is bound.
     */
    private boolean canDownload(String filePath) {
        if (cacheService == null) {
            return false;
        }
        CacheStatus status = cacheService.getStatus(filePath);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
                && status != CacheStatus.PLAYING;
    }

    /**
     * Puts the item at index on screen and makes it the current track. It returns without changing
     * anything when there is no playlist or no item at that index. trackIndex is set first because
     * getCurrentFile and the later helpers all read it.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String dateOrDuration = "";
        // A parseable date is shown as a span relative to now with minute resolution and
        // abbreviated units; an unparseable one is shown as the raw string.
        if (item.date != null && item.date.length() > 0) {
            Date d = DateParser.parse(item.date);
            Date today = new Date();
            if (d != null) {
                dateOrDuration = DateUtils.getRelativeTimeSpanString(d.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateOrDuration = item.date;
            }
        }

        // Playback Toolbar
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }
        textView = (TextView) findViewById(R.id.track_text);
        String trackText;
        if (trackIndex != -1 && playlist != null) {
            // The position shown counts from 1, so trackIndex 0 in a 12-item playlist is passed to
            // the format as 1 and 12.
            trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Date Toolbar
        textView = (TextView) findViewById(R.id.date_text);
        if (dateOrDuration != null && dateOrDuration.length() > 0) {
            if (textView != null) {
                textView.setText(dateOrDuration);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Episode description
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // Only a null description gets the placeholder text; an empty string is shown as it
            // is.
            String desc = (description == null) ? getString(R.string.no_description) : description;
            textView.setText(desc);
        }

        // Artist
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        textView = (TextView) findViewById(R.id.artist_text);
        String artist = "";

        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(artist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        // Cache status
        updateCacheStatus(item.uri);
        // The download bar stays visible only while downloading; the next PROGRESS broadcast
        // brings it back if it is hidden.
        CacheStatus status = getCacheStatus(item.uri);
        if (status != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Despite its name, this restores the playback position saved in the cache service, not
        // download progress.
        restoreDownloadProgress(item.uri);

        // Seekbar
        if (item.duration > 0) {
            String total = TimeFormatter.formatSeconds(item.duration);
            setTotalTime(total);
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Goto track menu item
        updateGotoItem();
        // Refreshes the menu before syncPlaybackState, which may then replace the restored seek
        // position with the live position from the service.
        updateCacheMenuItems();
        syncPlaybackState();

        String title_analytics = getActivityTitleForAnalytics();

        String category_analytics = "Podcast (" + AppUtils.getAppName(this, podcastCategoryId) + ")";
    }

    /**
     * True when the service holds this playlist, whether or not anything is currently playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String filePath) {
        if (cacheService == null) {
            return false;
        }
        CacheStatus status = cacheService.getStatus(filePath);
        return status == CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, the track the service is on, with the track shown
     * here.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String filePath) {
        if (cacheService == null) {
            return false;
        }
        CacheStatus status = cacheService.getStatus(filePath);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Means the service is positioned on this track of this playlist; it does not check whether
     * audio is actually playing.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A null or empty path never counts as current, so broadcasts without a file name are ignored.
     */
    private boolean isCurrentFile(String filePath) {
        String currentFile = getCurrentFile();
        return (filePath != null && filePath.length() > 0 && filePath.equals(currentFile));
    }

    /**
     * Reports NONE while the cache service is unbound.
     */
    private CacheStatus getCacheStatus(String filePath) {
        CacheStatus status;
        if (cacheService != null) {
            status = cacheService.getStatus(filePath);
        } else {
            status = CacheStatus.NONE;
        }
        return status;
    }

    /**
     * Acts only when the service is on this track. The file is marked PAUSED in the cache before
     * the PAUSE intent is sent, so the stored status already matches when the state broadcast
     * arrives.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
        if (sameTrack) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }
            Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int seekToPos = 0;
        if (getSeekBar() != null) {
            seekToPos = seekBar.getProgress();
        }
        return seekToPos;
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
     * Returns the uri of the shown item, or an empty string when there is no playlist or no item
     * at trackIndex.
     */
    private String getCurrentFile() {
        String filePath = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                filePath = item.uri;
            }
        }
        return filePath;
    }

    /**
     * Leaves the status line unchanged while the cache service is unbound.
     */
    private void updateCacheStatus(String filePath) {
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(filePath);
            showCacheStatus(status);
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
     * Only a positive saved position is applied; 0 leaves the bar and label as they are.
     */
    private void restoreDownloadProgress(String filePath) {
        if (cacheService != null) {
            int seekToPos = cacheService.getProgress(filePath);
            if (seekToPos > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekToPos);
                String timeString = TimeFormatter.formatMillis(seekToPos);
                setCurrentTime(timeString);
            }
        }
    }

    /**
     * The item is visible when the service is playing this playlist but on a different track; the
     * menu is invalidated only when visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean visiblePending = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (visible != visiblePending) {
                gotoTrackItem.setVisible(visiblePending);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Works out the download, cancel and delete visibility and invalidates the menu once, only if
     * at least one item changed. A file counts as downloadable when it is remote and not yet
     * cached; delete is offered only for a cached remote file. Without the cache service or
     * playlist all three are hidden.
     */
    private void updateCacheMenuItems() {
        boolean invalidate = false;
        if (cacheService != null && playlist != null) {
            String filePath = getCurrentFile();
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isRemote() && !cacheService.hasCachedFile(filePath)) {
                    downloadable = true;
                }
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                // canDownload further excludes files already queued, downloading, downloaded or
                // playing.
                boolean visiblePending = (downloadable && canDownload(filePath));
                if (visible != visiblePending) {
                    downloadItem.setVisible(visiblePending);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here cancel is tied to an active download only, while onPrepareOptionsMenu also
                // shows it for a queued file.
                boolean visiblePending = (downloadable && isDownloading(filePath));
                if (visible != visiblePending) {
                    cancelDownloadItem.setVisible(visiblePending);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean visiblePending = (item != null && item.isRemote() && cacheService.hasCachedFile(getCurrentFile()));
                if (visible != visiblePending) {
                    deleteItem.setVisible(visiblePending);
                    invalidate = true;
                }
            }

        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Reads the player state straight from the bound service, using the same per-state handling as
     * a STATE_CHANGED broadcast, so the screen is correct even when no broadcast arrives after
     * binding or after a track load. When the service is not on this track the screen falls back
     * to the idle play state.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlayButtons(false);
                setupSeekBar();
                stopBlinking();
                return;
            }
            updatePlayButtons(audioService.isPlaying());
            PlaybackState state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();
                String filePath = getCurrentFile();
                // Playing falls back to PLAYING unless the cache reports a more specific status.
                CacheStatus status = resolveCacheStatus(filePath, CacheStatus.PLAYING);
                showCacheStatus(status);
            } else if (state == PlaybackState.Paused) {
                startBlinking();
                showCacheStatus(CacheStatus.PAUSED);

            } else if (state == PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                String filePath = getCurrentFile();
                // After a stop the cache status is preferred, so a downloaded file still reads
                // DOWNLOADED.
                CacheStatus status = resolveCacheStatus(filePath, CacheStatus.STOPPED);
                showCacheStatus(status);

            } else if (state == PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Buffering is reported only for a remote file that is not in the cache;
                        // cached and local files start without it.
                        if (item.isRemote()) {
                            if (cacheService == null || !cacheService.hasCachedFile(item.uri)) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the bar at 0 and the label back to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        String initTime = "0:00";
        setCurrentTime(initTime);
    }

    // Blink the current time while paused
    private void startBlinking() {
        // Starts the blinker, whose task toggles the current-time label to show that playback is
        // paused.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * After stopping, the label is forced back to visible so it is not left hidden in the middle
     * of a blink; nothing happens while the label has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this activity and the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from a string array resource and handed to the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Layout inflated by the base class; the controls stub inside it is filled in onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Runs on the UI thread through seekBar.postDelayed. It keeps going while the service is
     * playing or paused, moves the bar only when the service is on this track, and re-posts itself
     * only while playing, so a pause ends the loop after one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
                if (sameTrack) {
                    int position_msecs = audioService.getCurrentPosition();
                    if (position_msecs > 0) {
                        seekBar.setProgress(position_msecs);
                        String timeString = TimeFormatter.formatMillis(position_msecs);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);
                        String timeString = "0:00";
                        setCurrentTime(timeString);
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Receives cache service broadcasts and acts only on those about the file shown on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                // The two names are the cache data files that this screen activates and preloads
                // when it connects to the cache service.
                if (filePath != null && (filePath.equals("audio_cache.dat") || filePath.equals("Podcast_1602956835_8731766f46_cache.dat"))) {
                    updateCacheMenuItems();
                }

            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled the same way:
                // the bar is hidden, the menu is refreshed and the status shows DOWNLOADED.
                String filePath = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    showCacheStatus(CacheStatus.DOWNLOADED);

                    if (cacheService != null && playlist != null) {
                        // -1 marks that the audio service is not on this track. In that case only
                        // the status is stored and the saved position is left as it was.
                        int seekToPos = -1;
                        if (isPlayingCurrentTrack()) {
                            seekToPos = audioService.getCurrentPosition();
                        }
                        if (seekToPos != -1) {
                            cacheService.setProgress(filePath, seekToPos, CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(filePath, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    // The deleted message stays for 4.5 seconds before the delayed task below
                    // replaces it with the real current status.
                    setStatusText(context.getString(R.string.status_deleted));

                    // Update status after message is shown
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Playback state wins over cache status, so a file deleted while
                                // playing still reads PLAYING.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheStatus.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast_1602956835_8731766f46_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {

                    String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A non-empty message from the service is shown in the formatted error
                        // text; otherwise the generic ERROR label is used.
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                    if (statusName != null) {
                        // Enum.valueOf throws IllegalArgumentException for a name that is not a
                        // CacheStatus constant.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        showCacheStatus(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives audio service broadcasts about state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
                // The state applies to this screen only when it comes from player type 2, the
                // playlist's current index equals the shown track and the broadcast item matches
                // that entry; any other broadcast resets the controls to the idle state below.
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {

                    // Enum.valueOf throws for a null name or one that is not a PlaybackState
                    // constant.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    updatePlayButtons((state == PlaybackState.Playing));
                    if (state == PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        String filePath = getCurrentFile();
                        CacheStatus status = resolveCacheStatus(filePath, CacheStatus.PLAYING);
                        showCacheStatus(status);
                    } else if (state == PlaybackState.Paused) {
                        startBlinking();
                        showCacheStatus(CacheStatus.PAUSED);

                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        String filePath = getCurrentFile();
                        CacheStatus status = resolveCacheStatus(filePath, CacheStatus.STOPPED);
                        showCacheStatus(status);

                    } else if (state == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioItem.isRemote()) {
                                    if (cacheService == null || !cacheService.hasCachedFile(audioItem.uri)) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    // Only the Playing state refreshes the goto-current-track menu entry.
                    PlaybackState volatileState = PlaybackState.valueOf(stateName);
                    if (volatileState == PlaybackState.Playing) {
                        updateGotoItem();
                    }

                } else {
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                }

            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                // Moves the bar and label to the position reported by the service and stores it,
                // so the same position comes back through restoreDownloadProgress later.
                if (isCurrentFile(filePath)) {
                    int seekToPos = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekToPos);
                        String timeString = TimeFormatter.formatMillis(seekToPos);
                        setCurrentTime(timeString);
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(filePath, seekToPos);
                    }
                }

            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);

                // Follows the service to a new track only when it is playing this playlist and the
                // index really changed.
                if (newIndex != trackIndex && isPlaylistPlaying()) {
                    loadTrack(newIndex);
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives byte-level download progress for the file shown on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    long byteProgress = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);
                    // With a known total the status shows both sizes and the bar; when the total
                    // is 0 only the bytes received so far are shown.
                    if (totalBytes > 0) {
                        String text = TimeFormatter.formatProgress(context, byteProgress, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(text);
                        // Both byte counts go through the same conversion so that progress and max
                        // stay in the same units on the int-based ProgressBar.
                        int progress = TimeFormatter.toProgressValue(byteProgress);
                        int max = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches max.
                            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String text = TimeFormatter.formatBytes(context, byteProgress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusText(text);
                    }
                    updateCacheMenuItems();
                }

            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Connection to the audio service; it reconciles the screen's playlist with the one held by
     * the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            // If the binder no longer yields a service, the screen stays unbound.
            if (audioService == null) {
                return;
            }

            audioBound = true;

            setupSeekBar();

            // An empty service gets this playlist. A different playlist replaces the running one
            // only when the service is not preparing, playing or paused, so active playback from
            // elsewhere is not interrupted. The same playlist is adopted from the service so both
            // share one current index and state.
            if (playlist != null) {
                Playlist runningPlaylist = audioService.getPlaylist();
                if (runningPlaylist == null || runningPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (!playlist.isSamePlaylist(runningPlaylist)) {
                        PlaybackState state = runningPlaylist.state;
                        if (!(state == PlaybackState.Preparing || state == PlaybackState.Playing || state == PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        playlist = runningPlaylist;
                    }
                }
                // Lets onPrepareOptionsMenu recompute the goto item now that the service is known.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Restarts blinking when the service was already paused on this track before
                    // the screen bound to it.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null && ai.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist only for
                // player type 2 and when that playlist was started from this activity class, then
                // shows its current track.
                Playlist runningPlaylist = audioService.getPlaylist();
                if (runningPlaylist != null && runningPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityName = Podcast_1602956835_8731766f46_Episode.this.getClass().getName();
                    if (activityName.equals(runningPlaylist.activityClassName) || activityName.contains(runningPlaylist.activityName)) {
                        playlist = runningPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service; the bound flag is set even if the binder yields no service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheServiceBound = true;
            if (cacheService != null) {
                // Makes the shared cache file active and preloads this podcast's own file; onStart
                // repeats the same pair when the service is already bound.
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast_1602956835_8731766f46_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex ? true : false;
                        // The saved position is restored only when the audio service is not on
                        // this track, so it does not overwrite the live position.
                        if (!isPlaying) {
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Each tick applies blinkOn to the label's visibility and then flips it; the timing comes from
     * Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Starts playback using the player type read from preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playerSource);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Created during construction, so both listeners exist by the time onCreate and
     * updatePlayButtons attach them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * When user pressed the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent nextIntent; // Activity to be started

        // Handle menu actions
        switch (item.getItemId()) {
            case R.id.preferences:
                nextIntent = new Intent(this, PodcastPreferences.class);
                startActivity(nextIntent);
                return true;

            // Shares a line built as title, then an optional parenthesised part, then a space and
            // the uri. For example, title "Ep 5" with artist "Host", no album and a parseable date
            // gives "Ep 5 (Host, formatted date) uri"; with only a date there is no comma inside
            // the parentheses, and an unparseable date is left out.
            case RESID_SHARE:
                String target = "";
                String content = getTitle().toString();
                if (playlist != null) {
                    AudioItem playedItem = playlist.getItem(trackIndex);
                    if (playedItem != null) {
                        String title = playedItem.title;
                        String artist = playedItem.artist;
                        String album = playedItem.album;
                        String date = playedItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += (", " + album);
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += (", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else {
                                if (hasAlbum) {
                                    title += album;
                                    if (hasDate) {
                                        Date d = DateParser.parse(date);
                                        if (d != null) {
                                            title += (", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                        }
                                    }
                                } else if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += playedItem.uri;
                        target = title;
                    }
                    content = target;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, content));
                startActivity(shareIntent);
                return true;

            // Jumps to the track the service's playlist is on; a toast explains when there is no
            // current track or no playlist.
            case R.id.goto_current_track:
                CharSequence text = null;
                int duration = Toast.LENGTH_LONG;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                        return true;
                    } else {
                        text = getText(R.string.no_current_track);
                    }
                } else {
                    text = getText(R.string.error_no_playlist);
                }
                Toast toast = Toast.makeText(this, text, duration);
                toast.show();
                return true;

            // Calls the bound cache service directly, or sends the same request as an intent when
            // it is not bound.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    Intent i = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent i = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;

            // Seeks the service to 0 and clears the saved position of the playlist's current item,
            // which may differ from the shown track; the bar is reset only when the service is on
            // the shown track.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        String initTime = "0:00";
                        setCurrentTime(initTime);
                    }
                }
                return true;

            // Sends STOP only when the service holds this playlist.
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }// switch
    }

    /**
     * Adds the entry only if its id is not already present, so the same id never appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringRes) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, stringRes);
        }
    }

    /**
     * Builds the long-press menu from plain integer ids 11 to 19, which onContextItemSelected
     * dispatches. Nothing beyond the header is added until both the cache service and the playlist
     * are available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Validations
        if (menu == null) {
            return;
        }

        // Menu title
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Audio menu items
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Remote files that are not yet cached get the download and stream choices; local or
            // cached files get plain play controls in the else branch.
            if (item != null && item.isRemote() && !cacheService.hasCachedFile(getCurrentFile())) {
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean showStream;
                String filePath = getCurrentFile();
                CacheStatus status = getCacheStatus(filePath);
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED) {
                    showStream = true;
                } else {
                    showStream = false;
                }
                if (showStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isPlayingCurrentTrack is false, so the short-circuit adds Play
                // without touching audioService.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered once the bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.hasCachedFile(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the ids added in onCreateContextMenu; any other id goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 15:// Play the audio
                startPlayback(playerSource);
                getActivityTitleForAnalytics();
                return true;

            case 16:// Pause the audio
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case 17:// Stop the audio
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;

            case 18:// Rewind the audio
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem current_item = playlist.getCurrentItem();
                        if (current_item != null) {
                            cacheService.setProgress(current_item.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        String initTime = "0:00";
                        setCurrentTime(initTime);
                    }
                }
                return true;

            case 12:// Download
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    Intent i = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            case 11:// Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, since PendingIntents that differ only in extras are otherwise
                        // treated as the same.
                        int uniqueCode = RequestCodes.next();
                        PendingIntent pendingPlayIntent = Podcast_1602956835_8731766f46.pendingPlayIntent(this, playlist, trackIndex, selectedItem.title, uniqueCode);
                        if (cacheService != null) {
                            cacheService.download(getCurrentFile(), false, true, pendingPlayIntent);
                        } else {
                            Intent i = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                            i.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            i.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(i);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 13:// Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 19:// Delete
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent i = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;

            // Always streams, whatever player type the preferences select.
            case 14:// Stream
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;

            default:
                return super.onContextItemSelected(item);
        }// switch
    }

    /**
     * Keeps references to the menu items whose visibility changes later, and shows share as an
     * always-visible action with its icon, or removes it when sharing is disabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(RESID_SHARE);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(RESID_SHARE);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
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
     * Takes the new intent, picks up the playlist manager's loaded playlist if there is one, and
     * shows the TRACK_INDEX track when present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast_1602956835_8731766f46_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Recomputes all visibility from scratch each time the menu is prepared. The goto item appears
     * only when the service holds this playlist and its current index is set and differs from the
     * shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrack = playlist.getCurrentIndex();
                boolean visible = (playing && playlistTrack != -1 && playlistTrack != trackIndex);
                gotoTrackItem.setVisible(visible);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Same downloadable rule as updateCacheMenuItems, here also gated by downloadEnabled, with
        // cancel shown for queued as well as downloading files.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String filePath = getCurrentFile();
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isRemote() && !cacheService.hasCachedFile(filePath)) {
                    downloadable = true;
                }
            }
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(filePath));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(filePath));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((item != null && item.isRemote() && cacheService.hasCachedFile(getCurrentFile())));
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

    /**
     * Saves the shown track under "Track"; onCreate reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs on each return to the foreground, in this order: take the playlist, show the track,
     * read the player preference, bind both services, register receivers, then refresh the seek
     * bar, which stays a no-op until the audio service has connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1602956835_8731766f46_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            int index = -1;
            // A track kept from before the stop is reloaded; otherwise the index comes from the
            // launching intent.
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playerSource = PodcastPreferences.getPlayerType(this);

        // Bind to audio player service
        if (!audioBound && !serviceBindingPending) {
            serviceBindingPending = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Bind to audio cache service
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            if (cacheServiceBound && cacheService != null) {
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast_1602956835_8731766f46_cache.dat");
            }
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so every start registers exactly once.
        if (audioReceiver == null) {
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

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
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

        setupSeekBar();
    }

    /**
     * Undoes onStart: asks the cache service to save its state, unbinds both services, resets the
     * binding flags so the next onStart binds again, unregisters the receivers and drops the
     * cached views that are looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Runs before cacheService is cleared below, so a bound service is still passed in.
        AudioCacheService.requestSave(this, cacheService);

        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            serviceBindingPending = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * A colour of -1 means no swatch colour, so the backgrounds are left alone; the tint is
     * applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorPrimary) {
        if (color != -1) {
            toolbarColor = color;
            // Background color of media controls
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            // Background color of text container
            LinearLayout textLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (textLayout != null) {
                textLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(colorPrimary);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1602956835_8731766f46_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Sets up everything that lives for the whole activity: broadcast manager, toolbar title, the
     * inflated controls, click and context-menu wiring, category id, restored track and audio
     * stream.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the Local Broadcast Manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1602956835_8731766f46_activity_title);

        // Fills the controls stub with the episode controls layout; NO_ID keeps the id already
        // defined in that layout, and the stub is hidden if nothing is inflated.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the surrounding container all open the same context menu on long press.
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

        // Category id for analytics
        if (podcastCategoryId == -1) {
            // Looked up only once, while the field still holds -1.
            podcastCategoryId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1602956835_8731766f46");
        }

        // Load current audio when restoring activity
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing; onStart then loads this track
            // because trackIndex is no longer -1.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Load audio from intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1602956835_8731766f46_PlaylistManager.getLoadedPlaylist();
                loadTrack(index);
            }
        }

        // Looks up the ad container and asks AdManager to load the content ad, as onDelayedAdLoad
        // does.
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Adjust the volume controls to the played stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tint text
        applyTintColor(-1);
    }
}
