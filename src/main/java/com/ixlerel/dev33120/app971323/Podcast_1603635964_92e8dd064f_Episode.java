/*
 * Shows one podcast episode taken from a shared playlist, and drives its playback and download
 * through two bound services: an audio service that plays tracks and a cache service that
 * downloads files and keeps a status and a stored position for each URL. onStart loads the
 * playlist, shows the track, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds and unregisters, so the service and receiver fields are null
 * outside that window. showTrack fills the views for trackIndex, restores the stored position and
 * ends in syncPlaybackState. The service connections and receivers call back into it or its
 * helpers whenever playback state, position, download progress or cache status changes for the
 * shown URL.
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

public class Podcast_1603635964_92e8dd064f_Episode extends AndromoActivity {

    /**
     * Starts at -1 to mean not yet resolved; onCreate fills it from AppUtils.getCategoryId, and
     * showTrack uses it to build a screen label.
     */
    int podcastCategoryId = -1;

    /**
     * Index of the shown track within playlist, or -1 while nothing is shown. showTrack assigns it
     * only after playlist.getItem returns a track, and onSaveInstanceState stores it under the key
     * "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = true;
    /**
     * Player type that the play button hands to startPlayback. onStart overwrites it from
     * PodcastPreferences, so the STREAM default holds only until the first onStart. In
     * startPlayback, STREAM plays an uncached remote track directly and any other value downloads
     * it instead.
     */
    private PlayerType playerSource = PlayerType.STREAM;

    /**
     * Used by the cache DELETED branch to post a delayed status refresh on the thread that created
     * the activity.
     */
    private final Handler handler = new Handler();

    // track colors
    private int tintColor = 0xDF_FF_FF_FF;
    /**
     * Last primary swatch color that was not -1; onToolbarSwatchReady paints the controls and
     * header backgrounds with it.
     */
    private int toolbarColor;

    // broadcast
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in onStart
     * keep them from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // playback controls
    private Playlist playlist;
    /**
     * Cached views, looked up lazily by updatePlayPauseButtons and onCreate, since findViewById
     * may return null when the layout lacks them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Flipped by the blinker runnable to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkOn;

    // status and download progress
    private TextView statusText;
    private ProgressBar downloadProgress;

    // listeners
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // services
    private AudioService audioService;
    /**
     * Set only in onServiceConnected once the service reference is non-null. serviceBindingPending
     * keeps onStart and startAudioService from issuing a second bindService while a connection is
     * outstanding; onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindingPending;
    private AudioCacheService cacheService;
    /**
     * cacheServiceBound is set as soon as the cache connection arrives; cacheServiceStarted keeps
     * onStart from starting and binding the cache service again before that happens, and onStop
     * clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;

    // menu items
    private MenuItem gotoCurrentTrackItem;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why the update
     * methods test each one before touching it.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // static parent checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // static flag determining whether downloading may be permitted
    private static boolean downloadEnabled = true;

    /**
     * Looks the seek bar up on first use and caches it. Returns null when the layout has no
     * seekbar view; onStop clears the cache so the next call finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            final View view = findViewById(R.id.seekbar);
            seekBar = (SeekBar) view;
        }
        return seekBar;
    }

    /**
     * A color of -1 means no swatch color yet: the tint becomes the contrast color of the toolbar
     * theme's color, and if the theme attribute resolves to 0 the previous tintColor is kept. The
     * tint then goes to both buttons and to five text views, each skipped when absent.
     */
    private void applyTintColor(final int color) {
        if (color == -1) {
            // default to the toolbar theme tint until a swatch color is supplied
            final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final int textColor = ThemeUtils.getThemeColor(this, toolbarTheme);
                tintColor = ThemeUtils.getContrastColor(textColor);
            }
        } else {
            tintColor = color;
        }

        final ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape from its own alpha and replaces its pixels with
            // tintColor.
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(tintColor);
        }

        final TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        final TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(tintColor);
        }

        final TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        final TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int textColor) {
        // A primaryColor of -1 leaves both backgrounds as they are, but textColor is passed on
        // regardless, so a -1 text color falls back to the theme tint inside applyTintColor.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            final LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            final LinearLayout headerLayout = findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(textColor);
    }

    /**
     * Starting the service before binding lets it keep running after onStop unbinds. When not yet
     * bound, the seek bar is set up later by onServiceConnected; when already bound, it is
     * refreshed here at once.
     */
    private void startAudioService(final Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBindingPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Exactly one of play and pause is shown per call, and the wider buttons container gets the
     * matching listener, so a tap on that area pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // attach click listener to a broader area
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void setStatusText(final CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the label; every other status, including any reached only
            // through default, shows the status's own label text.
            switch (status) {
                case STOPPED:
                case READY:
                    statusText.setText("");
                    break;

                case PLAYING:
                case PAUSED:
                case DOWNLOADED:
                case DOWNLOADING:
                case QUEUED:
                case CANCELLED:
                case ERROR:
                case STREAMING:
                default:
                    statusText.setText(status.getLabel(this));
                    break;
            }
        }
    }

    /**
     * Free text for messages that no status label covers, such as buffering, download byte counts
     * and error messages.
     */
    private void setStatusMessage(final String msg) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    private void setCurrentTime(final String formattedTime) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(formattedTime);
        }
    }

    private void setTotalTime(final String formattedTime) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(formattedTime);
        }
    }

    /**
     * Returns the URI of the track at trackIndex, or an empty string when there is no playlist or
     * the index gives no item. Receivers compare broadcast URLs against this, and they first
     * require a non-empty URL, so nothing matches while no track is shown.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            final AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                return track.uri;
            }
        }

        return "";
    }

    /**
     * Brings the buttons, seek bar, blinking and status in line with the audio service. When the
     * service is on another playlist or track, the screen shows an idle, non-playing state.
     * Otherwise the play flag comes from isPlaying and the rest follows the service's playback
     * state, mirroring updatePlaybackState.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }
        if (!isCurrentTrackPlaying()) {
            updatePlayPauseButtons(false);
            setupSeekBar();
            stopBlinking();
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());

        final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            final String currentUrl = getCurrentUrl();
            // A known cache status wins over the plain PLAYING label, so a downloaded file that
            // plays still reads as its cache status.
            setStatusText(resolveCacheStatus(currentUrl, CacheItem.CacheStatus.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            final String currentUrl = getCurrentUrl();
            setStatusText(resolveCacheStatus(currentUrl, CacheItem.CacheStatus.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();

            if (playlist != null) {
                final AudioItem currentTrack = playlist.getItem(trackIndex);
                if (currentTrack != null) {
                    // The buffering message is shown only for remote tracks with no cached file,
                    // because local or cached files need no network wait.
                    if (currentTrack.isRemote()) {
                        if (cacheService == null || !cacheService.hasCachedFile(currentTrack.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Cache status takes priority unless it is NONE. Example: cache reports NONE and fallback is
     * PLAYING, result PLAYING; cache reports DOWNLOADED, result DOWNLOADED. With no cache service
     * the result is the fallback.
     */
    private CacheItem.CacheStatus resolveCacheStatus(final String url, final CacheItem.CacheStatus fallback) {
        final CacheItem.CacheStatus cacheStatus = cacheService != null ? cacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
        return cacheStatus != CacheItem.CacheStatus.NONE ? cacheStatus : fallback;
    }

    /**
     * Null or empty URLs never match, so an empty string from getCurrentUrl cannot be mistaken for
     * a match.
     */
    private boolean isCurrentUrl(final String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    /**
     * True when the service holds the same playlist, whether or not it is making sound; "playing"
     * here means loaded in the service.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds to isCurrentPlaylistPlaying the check that the service's current index equals
     * trackIndex, so it is false while the service is on a different episode of the same playlist.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Compares the local playlist's current index with trackIndex and does not consult the audio
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * False without a cache service. Otherwise a download is allowed for any status except the
     * four listed, so NONE, CANCELLED, ERROR, STREAMING and PAUSED all permit one.
     */
    private boolean canDownload(final String url) {
        if (cacheService == null) {
            return false;
        }

        final CacheItem.CacheStatus cacheStatus = cacheService.getStatus(url);
        return cacheStatus != CacheItem.CacheStatus.QUEUED
                && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                && cacheStatus != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Used for the cancel entries: QUEUED or DOWNLOADING counts as in progress, and no cache
     * service counts as not.
     */
    private boolean isQueuedOrDownloading(final String url) {
        if (cacheService == null) {
            return false;
        }

        final CacheItem.CacheStatus cacheStatus = cacheService.getStatus(url);
        return cacheStatus == CacheItem.CacheStatus.QUEUED
                || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued item does not count.
     */
    private boolean isDownloading(final String url) {
        if (cacheService == null) {
            return false;
        }

        final CacheItem.CacheStatus cacheStatus = cacheService.getStatus(url);
        return cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Reports NONE when no cache service is bound, so callers can compare it against statuses
     * without a null check.
     */
    private CacheItem.CacheStatus getCacheStatus(final String url) {
        return cacheService != null ? cacheService.getStatus(url) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Returns the seek bar position in milliseconds, since the bar's max is a duration in
     * milliseconds, or 0 when no seek bar exists.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * current stays -1 when the service is not on this track. Then only the status is saved and
     * the stored position is kept.
     */
    private void saveCacheProgress(final String url, final CacheItem.CacheStatus status) {
        if (url == null || cacheService == null || playlist == null) {
            return;
        }

        int current = -1;
        // The live position is read only when the service is on this track; otherwise
        // getCurrentPosition would belong to another episode.
        if (isCurrentTrackPlaying()) {
            current = audioService.getCurrentPosition();
        }
        if (current != -1) {
            cacheService.setProgress(url, current, status);
        } else {
            cacheService.setStatus(url, status);
        }
    }

    /**
     * Does nothing for a missing playlist or an index that gives no item, leaving trackIndex
     * unchanged. Otherwise fills the text views, then status, progress bar and stored position,
     * then the metadata duration, then the menus, and finally syncPlaybackState so live service
     * values override the restored ones.
     */
    private void showTrack(final int trackIndex) {
        if (playlist == null) {
            return;
        }

        final AudioItem currentTrack = playlist.getItem(trackIndex);
        if (currentTrack == null) {
            return;
        }

        this.trackIndex = trackIndex;

        final String mediaTitle = currentTrack.title;
        final String mediaDescription = currentTrack.description;
        // Fixed as an empty string, so the artist block further down always takes its hidden
        // branch.
        final String mediaArtist = "";
        String mediaDateAdded = "";

        // A parseable date becomes a relative span, with spans below a minute not told apart; an
        // unparseable date string is shown as it stands.
        if (currentTrack.date != null && currentTrack.date.length() > 0) {
            final Date currentDate = new Date();
            final Date dateAdded = DateParser.parse(currentTrack.date);
            if (dateAdded != null) {
                mediaDateAdded = android.text.format.DateUtils.getRelativeTimeSpanString(dateAdded.getTime(), currentDate.getTime(),
                        android.text.format.DateUtils.MINUTE_IN_MILLIS,
                        android.text.format.DateUtils.FORMAT_ABBREV_MONTH | android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else {
                mediaDateAdded = currentTrack.date;
            }
        }

        final TextView titleText = findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(mediaTitle);
        }

        final TextView trackText = findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // Converts to a one-based label: trackIndex 0 in a 12-track playlist gives the
            // arguments 1 and 12.
            final String xOfYLabel = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(xOfYLabel);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        final TextView dateAddedText = findViewById(R.id.date_text);
        if (mediaDateAdded != null && mediaDateAdded.length() > 0) {
            if (dateAddedText != null) {
                dateAddedText.setText(mediaDateAdded);
                dateAddedText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateAddedText != null) {
                dateAddedText.setVisibility(View.GONE);
            }
        }

        final TextView descriptionText = findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description falls back to the no_description string; an empty one is shown as
            // empty.
            descriptionText.setText(mediaDescription != null ? mediaDescription : getString(R.string.no_description));
        }

        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);
        if (mediaArtist != null && mediaArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(mediaArtist);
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

        final String currentUrl = currentTrack.uri;
        updateCacheStatus(currentUrl);

        // Hides the bar unless this track is downloading, so moving between tracks does not leave
        // another track's progress visible.
        if (getCacheStatus(currentUrl) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreProgress(currentUrl);

        final int trackDuration = currentTrack.duration;
        // Metadata duration is in seconds and the seek bar works in milliseconds: 90 seconds sets
        // a max of 90000. A zero or negative duration leaves the total time and max as they were.
        if (trackDuration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(trackDuration));

            if (getSeekBar() != null) {
                seekBar.setMax(trackDuration * 1000);
            }
        }

        updateGotoItem();
        updateCacheMenuItems();

        // Runs last so that a live position and play state from the service replace the stored
        // position just restored.
        syncPlaybackState();

        final String activityTitle = getActivityTitleForAnalytics();
        final String screenLabel = "Podcast (" + AppUtils.getAppName(this, podcastCategoryId) + ")";
    }

    /**
     * Shows the go-to item when the service is bound, a track is shown, the service holds this
     * playlist, and the playlist's current index differs from trackIndex. The menu is invalidated
     * only when visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            final boolean visible = gotoCurrentTrackItem.isVisible();
            final boolean gotoTrackAccessible = audioService != null
                    && trackIndex != -1
                    && isCurrentPlaylistPlaying()
                    && !isCurrentTrack();
            if (visible != gotoTrackAccessible) {
                gotoCurrentTrackItem.setVisible(gotoTrackAccessible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets the download, cancel and delete items from cache state and invalidates the menu only
     * when at least one changed. Invalidation makes the framework call onPrepareOptionsMenu again,
     * whose rules then set the final visibility.
     */
    private void updateCacheMenuItems() {
        boolean dirty = false;
        if (cacheService != null && playlist != null) {
            final String currentUrl = getCurrentUrl();
            final AudioItem currentTrack = playlist.getItem(trackIndex);
            // A track can be cached only when it is remote and has no cached file yet.
            final boolean canCacheTrack = currentTrack != null
                    && currentTrack.isRemote()
                    && !cacheService.hasCachedFile(currentUrl);

            if (downloadItem != null) {
                final boolean visible = downloadItem.isVisible();
                final boolean showDownload = canCacheTrack && canDownload(currentUrl);
                if (visible != showDownload) {
                    downloadItem.setVisible(showDownload);
                    dirty = true;
                }
            }

            if (cancelDownloadItem != null) {
                final boolean visible = cancelDownloadItem.isVisible();
                final boolean showCancelDownload = canCacheTrack && isDownloading(currentUrl);
                if (visible != showCancelDownload) {
                    cancelDownloadItem.setVisible(showCancelDownload);
                    dirty = true;
                }
            }

            if (deleteItem != null) {
                final boolean visible = deleteItem.isVisible();
                // Delete applies only to remote tracks that already have a cached file.
                final boolean showDelete = currentTrack != null && currentTrack.isRemote() && cacheService.hasCachedFile(getCurrentUrl());
                if (visible != showDelete) {
                    deleteItem.setVisible(showDelete);
                    dirty = true;
                }
            }
        } else {
            // Without a cache service or playlist, no cache action can run, so all three items are
            // hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                dirty = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                dirty = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                dirty = true;
            }
        }

        if (dirty) {
            supportInvalidateOptionsMenu();
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The bar stays visible only while progress is below total: 500 of 1000 shows it, 1000 of 1000
     * hides it.
     */
    private void showDownloadProgress(final int progressBytes, final int totalBytes) {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(totalBytes);
            downloadProgress.setProgress(progressBytes);
            downloadProgress.setVisibility(progressBytes < totalBytes ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Leaves the status untouched when no cache service is bound.
     */
    private void updateCacheStatus(final String currentUrl) {
        if (cacheService != null) {
            setStatusText(cacheService.getStatus(currentUrl));
        }
    }

    /**
     * Looks the seek bar up again when onStop has cleared it, then shows position 0 and "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            final View view = findViewById(R.id.seekbar);
            seekBar = (SeekBar) view;
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The stored position is in milliseconds; a value of 0 or less leaves the seek bar and time
     * text untouched.
     */
    private void restoreProgress(final String currentUrl) {
        if (cacheService != null) {
            final int lastPos = cacheService.getProgress(currentUrl);
            if (lastPos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(lastPos);
                    setCurrentTime(TimeFormatter.formatMillis(lastPos));
                }
            }
        }
    }

    /**
     * Always looks up the seek bar afresh and returns early until the audio service is bound. With
     * the service prepared and on this track, the bar shows the service's duration and position
     * and the one-second updater starts; otherwise it shows the stored cache position. A new
     * change listener replaces the old one on each call.
     */
    private void setupSeekBar() {
        final View view = findViewById(R.id.seekbar);
        seekBar = (SeekBar) view;
        if (seekBar == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        final boolean isCurrentPlaylistPlaying = playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        final boolean isCurrentTrackPlaying = isCurrentPlaylistPlaying
                && audioService.currentTrackIndex == trackIndex;

        if (audioService.isPrepared() && isCurrentTrackPlaying) {
            // The service duration in milliseconds replaces the estimate that showTrack derived
            // from the metadata seconds.
            seekBar.setMax(audioService.getDuration());

            final int currentPosition = audioService.getCurrentPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            final int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

            if (audioService.isPlaying()) {
                // Starts the polling loop; progressUpdater posts itself again after each run while
                // the service keeps playing.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            final AudioItem currentTrack = playlist != null ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && currentTrack != null) {
                final int lastPos = cacheService.getProgress(currentTrack.uri);
                if (lastPos > 0) {
                    seekBar.setProgress(lastPos);
                    setCurrentTime(TimeFormatter.formatMillis(lastPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // With no cache service or no track, only the bar is reset and the time text keeps
                // its value.
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // The fromUser check skips the calls that setProgress makes from the updater and
                // broadcasts, so those do not seek the service back onto itself. On another track,
                // the drag only stores the position, which the next play sends as SEEK_TO.
                if (fromUser && audioService != null) {
                    final boolean isCurrentPlaylistPlaying = playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    final boolean isCurrentTrackPlaying = isCurrentPlaylistPlaying
                            && audioService.currentTrackIndex == trackIndex;

                    if (isCurrentTrackPlaying) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentUrl(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        // Uses the flag computed above, so the pause button shows only when the service is playing
        // this very track.
        final boolean isPlaying = audioService.isPlaying() && isCurrentTrackPlaying;
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Acts only when the service is on this track. The cache status is set to PAUSED first, then a
     * PAUSE intent is sent through startService; the button and blink changes follow when the
     * service broadcasts STATE_CHANGED.
     */
    private void pausePlayback() {
        final boolean isCurrentPlaylistPlaying = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        final boolean isCurrentTrackPlaying = isCurrentPlaylistPlaying
                && audioService.currentTrackIndex == trackIndex;

        if (isCurrentTrackPlaying) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
            }

            final Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns at once for no playlist or an invalid trackIndex. Local files and assets play
     * directly; a remote non-live track plays when cached, streams when uncached with STREAM, and
     * downloads when uncached with another player type. A live stream and any other kind of track
     * get no play intent here.
     */
    private void startPlayback(final PlayerType playerMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            // Handing the playlist over before the play intent makes the TRACK_INDEX extra refer
            // to this playlist in the service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        final AudioItem currentTrack = playlist.getItem(trackIndex);
        if (currentTrack == null) {
            return;
        }

        if (currentTrack.isLocalFile() || currentTrack.isAsset()) {
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            // The seek bar position becomes the start offset and is also stored in the cache, so
            // the same point is restored if playback is reopened.
            final int seekTo = getSeekProgress();
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
            if (cacheService != null) {
                cacheService.setProgress(currentTrack.uri, seekTo);
            }
            setStatusText(CacheItem.CacheStatus.PLAYING);
            startAudioService(intent);
        } else if (!currentTrack.isLiveStream()) {
            // cache it if possible
            if (currentTrack.isRemote()) {
                if (cacheService != null) {
                    if (cacheService.hasCachedFile(currentTrack.uri)) {
                        final Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                        final int seekTo = getSeekProgress();
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                        cacheService.setProgress(currentTrack.uri, seekTo);
                        // Reads STREAMING when the service is already on this URL and streaming
                        // it, and PLAYING otherwise.
                        setStatusText(audioService != null && isCurrentUrl(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                        startAudioService(intent);
                    } else {
                        if (playerMode == PlayerType.STREAM) {
                            final Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                            final int seekTo = getSeekProgress();
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(currentTrack.uri, seekTo);
                            // The opposite test of the cached branch: PLAYING when the service is
                            // already on this URL from a local file, STREAMING otherwise.
                            setStatusText(audioService != null && isCurrentUrl(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                                    ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                            startAudioService(intent);
                        } else {
                            // Download path: needs canDownload, a non-empty URL and available
                            // storage. The current position is stored first; a failed start or
                            // missing storage shows a toast, while a refused canDownload does
                            // nothing visible.
                            if (canDownload(currentTrack.uri)) {
                                final String trackUrl = currentTrack.uri;
                                if (trackUrl != null && trackUrl.length() > 0) {
                                    if (StorageUtils.isAvailable()) {
                                        cacheService.setProgress(currentTrack.uri, getSeekProgress());
                                        final boolean result = cacheService.download(trackUrl, true);
                                        if (!result) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Reached when a remote track is chosen before the cache service is bound,
                    // since every remote route needs it.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Called from the STATE_CHANGED receiver once the item is known to be this track, so the play
     * flag comes straight from the state and Paused shows the pause state with blinking time.
     */
    private void updatePlaybackState(final AudioService.PlaybackState playbackState) {
        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

        if (playbackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();

            if (playlist != null) {
                final AudioItem currentTrack = playlist.getItem(trackIndex);
                if (currentTrack != null) {
                    if (currentTrack.isRemote()) {
                        if (cacheService == null || !cacheService.hasCachedFile(currentTrack.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays with the player type from preferences; the context menu's stream entry is the one that
     * forces STREAM.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playerSource);

            final String activityTitle = getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Reconciles the service's playlist with this screen's one when the audio service connects,
     * then refreshes the seek bar, menus and blinking.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // A null service reference returns before serviceBound is set, so the screen keeps
            // acting as unbound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            setupSeekBar();

            if (playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: an empty service takes our playlist; an equal playlist replaces
                // ours with the service's object, so its current index and state are used; a
                // different playlist is replaced only when the service is idle.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // simply set the playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // playlists match, take over list
                    playlist = servicePlaylist;
                } else {
                    // The state is read from the service playlist object, not from
                    // audioService.playbackState. Any of Preparing, Playing or Paused keeps the
                    // other list in place.
                    final AudioService.PlaybackState playbackState = servicePlaylist.state;
                    if (playbackState != AudioService.PlaybackState.Preparing && playbackState != AudioService.PlaybackState.Playing
                            && playbackState != AudioService.PlaybackState.Paused) {
                        // playlists don't match and the service is idle, replace with ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Goto visibility in onPrepareOptionsMenu depends on audioService, which has just
                // become available.
                supportInvalidateOptionsMenu();

                // make sure proper state
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // Reopening the screen while this track is paused resumes the blinking time
                    // that signals the paused state.
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // With no playlist of our own, the service's playlist is adopted only when it is
                // non-empty, has player type 2, and its recorded activity class or name matches
                // this activity; the service's current track is then shown.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    final String activityName = Podcast_1603635964_92e8dd064f_Episode.this.getClass().getName();
                    final boolean sameGroup = activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.activityName);
                    if (sameGroup) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Clearing the reference makes every service helper fall back to its not-bound
            // behaviour.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * When the cache service connects, it gets the two cache files, and the shown track's status,
     * stored position and menu items are refreshed.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // The same pair of file names is set again in onStart when already bound, and the
                // LOADED branch of the cache receiver matches these names.
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast_1603635964_92e8dd064f_cache.dat");

                if (playlist != null) {
                    final AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        updateCacheStatus(currentTrack.uri);

                        final boolean isCurrentPlaylistPlaying = playlist != null
                                && audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean isCurrentTrackPlaying = isCurrentPlaylistPlaying
                                && audioService.currentTrackIndex == trackIndex;
                        // The stored position is restored only when the service is not on this
                        // track, because setupSeekBar has already shown the live position
                        // otherwise.
                        if (!isCurrentTrackPlaying) {
                            restoreProgress(currentTrack.uri);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    // scrolls seek bar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                final boolean isCurrentPlaylistPlaying = playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean isCurrentTrackPlaying = isCurrentPlaylistPlaying
                        && audioService.currentTrackIndex == trackIndex;

                if (isCurrentTrackPlaying) {
                    final int currentPosition = audioService.getCurrentPosition();
                    // A position of 0 or less is shown as "0:00" instead of a formatted value.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each run flips the current-time text between visible and INVISIBLE, which keeps its layout
     * space so the row does not shift.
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

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // stops blinking and leaves the current time visible
    private void stopBlinking() {
        // Stopping and the visibility reset both need currentTimeText, which setCurrentTime caches
        // on first use.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the item only when its id is absent, so a branch that adds an id already present leaves
     * a single entry.
     */
    private static void addMenuItem(final ContextMenu menu, final int itemId, final int titleResId) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The "Track" key written here is read back by onCreate.
        super.onSaveInstanceState(outState);

        // save track index
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Inflates the controls stub, wires the play and pause buttons for taps and long-press
        // menus, resolves the category id, restores trackIndex, loads the content ad, binds volume
        // keys to music and applies the theme tint.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603635964_92e8dd064f_activity_title);

        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated view keeps the id of the layout's root instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            // When inflation gives no view, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // The container gets the context menu too, so a long press anywhere on the button area
            // opens it.
            registerForContextMenu(buttonsView);
        }

        if (podcastCategoryId == -1) {
            podcastCategoryId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1603635964_92e8dd064f");
        }

        // check instance state values
        if (savedInstanceState != null) {
            // onStart shows the restored index, because it prefers trackIndex over the intent
            // extra.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // check intents
        if (playlist != null && trackIndex == -1) {
            final Intent intent = this.getIntent();
            if (intent != null) {
                final int trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1603635964_92e8dd064f_PlaylistManager.getCurrentPlaylist();
                showTrack(trackToShow);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // While this screen is in front, the volume keys adjust the music stream rather than the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts from the theme tint; onToolbarSwatchReady replaces it once swatch colors are
        // known.
        applyTintColor(-1);
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_episode_main);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);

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

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Local ids for the long-press menu, added through addMenuItem and matched in
     * onContextItemSelected; they must stay distinct from one another.
     */
    private static final int PLAY_ID = 14;
    private static final int RESUME_ID = 15;
    private static final int PAUSE_ID = 16;
    private static final int STOP_ID = 17;
    private static final int REWIND_ID = 18;
    private static final int DELETE_ID = 19;

    private static final int DOWNLOAD_PLAY_ID = 11;
    private static final int DOWNLOAD_ID = 12;
    private static final int CANCEL_DOWNLOAD_ID = 13;

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            final AudioItem currentTrack = playlist.getItem(trackIndex);
            final boolean canCacheTrack = currentTrack != null
                    && currentTrack.isRemote();

            if (canCacheTrack && !cacheService.hasCachedFile(getCurrentUrl())) {
                // cache it if possible
                if (downloadEnabled) {
                    if (canDownload(getCurrentUrl())) {
                        addMenuItem(menu, DOWNLOAD_PLAY_ID, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, DOWNLOAD_ID, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
                }
                final String currentUrl = getCurrentUrl();
                final CacheItem.CacheStatus cacheStatus = getCacheStatus(currentUrl);
                // Example: NONE, CANCELLED or ERROR allow the stream entry, while PAUSED or
                // DOWNLOADED do not.
                final boolean canStreamTrack = cacheStatus != CacheItem.CacheStatus.STREAMING
                        && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                        && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                        && cacheStatus != CacheItem.CacheStatus.PLAYING
                        && cacheStatus != CacheItem.CacheStatus.PAUSED;
                if (canStreamTrack) {
                    addMenuItem(menu, PLAY_ID, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
                }
            } else {
                // With no audio service, isCurrentTrackPlaying is false, so the negated test is
                // true and play is added without touching audioService.
                if (audioService ==null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, RESUME_ID, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, RESUME_ID, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Uses the cached seek bar field, which is null after onStop until something looks the
            // view up again.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, REWIND_ID, R.string.audio_context_menu_rewind);
            }

            if (cacheService.hasCachedFile(getCurrentUrl())) {
                addMenuItem(menu, DELETE_ID, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case DOWNLOAD_PLAY_ID:
                if (playlist != null) {
                    final AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        final int requestCode = RequestCodes.next();
                        // The play PendingIntent travels with the download request, and the
                        // fallback intent carries it as the AUTOPLAY_INTENT extra next to AUTOPLAY
                        // true.
                        final PendingIntent playIntent = Podcast_1603635964_92e8dd064f.createPlayPendingIntent(this, playlist, trackIndex, currentTrack.title, requestCode);

                        if (cacheService != null) {
                            cacheService.download(getCurrentUrl(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case DOWNLOAD_ID:
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CANCEL_DOWNLOAD_ID:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case PLAY_ID:
                // Forces STREAM regardless of preference, while RESUME_ID below uses the preferred
                // player type.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case RESUME_ID:
                startPlayback(playerSource);
                getActivityTitleForAnalytics();
                return true;
            case PAUSE_ID:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case STOP_ID:
                // Stop acts when the service holds this playlist, even when it is on another
                // track.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case REWIND_ID:
                if (isCurrentPlaylistPlaying()) {
                    // Seeks the service's current track, which may differ from trackIndex, resets
                    // the stored position of the playlist's current item, and resets the seek bar
                    // only when the service is on this track.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        final AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            cacheService.setProgress(currentTrack.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case DELETE_ID:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        Intent intent;

        switch (itemId) {
            case R.id.goto_current_track:
                // Jumps to the local playlist's current index; -1 shows the no_current_track toast
                // and a missing playlist shows error_no_playlist.
                int resId = R.string.no_current_track;

                if (playlist != null) {
                    final int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                        return true;
                    } else {
                        resId = R.string.no_current_track;
                    }
                } else {
                    resId = R.string.error_no_playlist;
                }

                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();

                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.stop:
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        final AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            cacheService.setProgress(currentTrack.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri" from whatever is present. Example:
                // artist "A", no album and a parseable date gives "Title (A, <date>) uri". Without
                // a playlist the activity title is shared with no URL; a missing track shares an
                // empty title.
                String mediaTitle = getTitle().toString();
                if (playlist != null) {
                    final AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        mediaTitle = currentTrack.title;

                        String metaInfo = null;
                        final String authorText = currentTrack.artist;
                        final String radioText = currentTrack.album;
                        final String dateAdded = currentTrack.date;
                        final boolean authorAvailable = authorText != null && authorText.length() > 0;
                        final boolean radioAvailable = radioText != null && radioText.length() > 0;
                        final boolean dateAvailable = dateAdded != null && dateAdded.length() > 0;
                        // An unparseable date adds nothing, so a track whose only metadata is such
                        // a date yields "Title () uri".
                        if (authorAvailable || radioAvailable || dateAvailable) {
                            metaInfo = mediaTitle + " (";

                            if (authorAvailable) {
                                metaInfo += authorText;
                                if (radioAvailable) {
                                    metaInfo += ", " + radioText;
                                }
                                if (dateAvailable) {
                                    final Date date = DateParser.parse(dateAdded);
                                    if (date != null) {
                                        final String dateString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        metaInfo += ", " + dateString;
                                    }
                                }
                            } else if (radioAvailable) {
                                metaInfo += radioText;
                                if (dateAvailable) {
                                    final Date date = DateParser.parse(dateAdded);
                                    if (date != null) {
                                        final String dateString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        metaInfo += ", " + dateString;
                                    }
                                }
                            } else if (dateAvailable) {
                                final Date date = DateParser.parse(dateAdded);
                                if (date != null) {
                                    final String dateString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    metaInfo += dateString;
                                }
                            }

                            metaInfo += ")";
                        }

                        final String mediaUrl = currentTrack.uri;

                        if (metaInfo != null && metaInfo.length() > 0) {
                            mediaTitle = metaInfo + " " + mediaUrl;
                        } else {
                            mediaTitle += " " + mediaUrl;
                        }
                    } else {
                        mediaTitle = "";
                    }
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The assembled text is wrapped in the listening_to string before it goes to the
                // share chooser.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, mediaTitle));
                startActivity(intent);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();
                // Example: the service holds this playlist, the playlist's current index is 3 and
                // the screen shows index 5, so the item is shown to jump back to track 3.
                gotoCurrentTrackItem.setVisible(playlistPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && cacheService != null && playlist != null) {
            final String currentUrl = getCurrentUrl();
            final AudioItem currentTrack = playlist.getItem(trackIndex);
            final boolean canCacheTrack = currentTrack != null
                    && currentTrack.isRemote()
                    && !cacheService.hasCachedFile(currentUrl);

            if (downloadItem != null) {
                downloadItem.setVisible(canCacheTrack && canDownload(currentUrl));
            }
            if (cancelDownloadItem != null) {
                // Here cancel is offered for queued downloads as well as running ones.
                cancelDownloadItem.setVisible(canCacheTrack && isQueuedOrDownloading(currentUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentTrack != null && currentTrack.isRemote() && cacheService.hasCachedFile(getCurrentUrl()));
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
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1603635964_92e8dd064f_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // Keeps trackIndex when one is already set; otherwise the intent's TRACK_INDEX extra
            // decides, and -1 there shows nothing.
            int trackToShow = this.trackIndex != -1
                    ? this.trackIndex
                    : -1;
            if (trackToShow != -1) {
                showTrack(trackToShow);
            } else {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackToShow != -1) {
                        showTrack(trackToShow);
                    }
                }
            }
        }

        playerSource = PodcastPreferences.getPlayerType(this);

        // Binds without startService, so BIND_AUTO_CREATE creates the service if needed;
        // startAudioService starts it separately when playback begins.
        if (!serviceBound && !serviceBindingPending) {
            serviceBindingPending = true;
            final Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound; when it is already bound, only its two
        // cache files are set again.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent cacheIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1603635964_92e8dd064f_cache.dat");
        }

        // Each filter lists the actions its receiver handles, and registration goes through the
        // local broadcast manager, so only broadcasts sent within this app arrive.
        if (audioReceiver == null) {
            final IntentFilter playerFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, playerFilter);
            }
        }

        if (downloadReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, downloaderFilter);
            }
        }

        if (cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Returns early until the audio service is bound; onServiceConnected calls it again once
        // the service is available.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        // Saves cache state while cacheService still refers to the live instance, then unbinds
        // both services and resets their flags so the next onStart binds again.
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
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

        // Clearing these cached views makes the next use look them up afresh.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        final String activityTitle = getString(R.string.Podcast_1603635964_92e8dd064f_activity_title);
        return activityTitle;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        final String[] params = this.getResources().getStringArray(R.array.activity_000_classes);
        return params;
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
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            final Playlist servicePlaylist = Podcast_1603635964_92e8dd064f_PlaylistManager.getCurrentPlaylist();
            if (servicePlaylist != null) {
                playlist = servicePlaylist;
            }
            final int trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackToShow != -1) {
                showTrack(trackToShow);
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
     * Turns audio service broadcasts into screen updates. STATE_CHANGED applies only for player
     * type 2 when the playlist's current index is trackIndex and the broadcast item matches it;
     * otherwise the screen resets to an idle, non-playing look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                final String stateId = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                final int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
                if (playerType == 2 && Podcast_1603635964_92e8dd064f_Episode.this.playlist != null && currentItem != null
                        && Podcast_1603635964_92e8dd064f_Episode.this.playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(Podcast_1603635964_92e8dd064f_Episode.this.playlist.getCurrentItem())) {
                    // The state extra must name a PlaybackState constant, since Enum.valueOf
                    // throws for a null or unknown name.
                    updatePlaybackState(AudioService.PlaybackState.valueOf(stateId));

                    if (AudioService.PlaybackState.valueOf(stateId) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for this URL move the seek bar and time text and are also
                // stored in the cache.
                final String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                final boolean isCurrentUrl = isCurrentUrl(fileUrl);
                if (isCurrentUrl) {
                    final int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(fileUrl, seekPosition);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // no update needed for this broadcast
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                // The local index shadows the field; the screen follows the service to the new
                // track only when the service holds this playlist.
                final int trackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1603635964_92e8dd064f_Episode.this.trackIndex && isCurrentPlaylistPlaying()) {
                    showTrack(trackIndex);
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action) && audioService != null) {
                setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the current URL from downloader
     * broadcasts and refreshes the cache menu items after each.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    final long progressBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0L);
                    // With a known total, the message reads like "x of y" and the bar moves;
                    // values are converted by TimeFormatter.toProgressValue for the int-based
                    // ProgressBar. A total of 0 shows only bytes so far and leaves the bar as it
                    // is.
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        showDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    final String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown inside the error_message string;
                    // otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts for the current URL: file loads, download results,
     * deletion, cancellation, errors and status changes, each refreshing the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                // Reacts only to the two cache files this screen registers with the cache service.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1603635964_92e8dd064f_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    // Runs after the label so DOWNLOADED is stored together with the live position
                    // when the service is on this track, or with the status alone otherwise.
                    saveCacheProgress(fromUrl, CacheItem.CacheStatus.DOWNLOADED);
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms, then gives way to a status taken from
                    // the audio service or cache service, and the menu items are refreshed.
                    if (handler != null) handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                } else if (audioService.isPaused()) {
                                    setStatusText(CacheItem.CacheStatus.PAUSED);
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentUrl()));
                                }
                            } else if (cacheService != null) {
                                setStatusText(cacheService.getStatus(getCurrentUrl()));
                            }
                            updateCacheMenuItems();
                        }
                    }, 4500L);
                    Toast.makeText(Podcast_1603635964_92e8dd064f_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    final String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    final String statusId = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                    if (statusId != null) {
                        // The status extra must name a CacheStatus constant, since Enum.valueOf
                        // throws for any other name.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusId);
                        setStatusText(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

}
