/*
 * Shows one podcast episode from a loaded playlist, plays it through a bound audio service, and
 * downloads, cancels or deletes its cached copy through a bound cache service. onStart loads the
 * playlist, shows the episode at trackIndex, binds both services and registers three local
 * broadcast receivers; onStop saves the cache state, unbinds and unregisters them. The service
 * connections and receivers call back into shared helpers (showTrack, updateSeekBar,
 * refreshPlaybackState, updateMenuItems, setStatusFromCache) that read the shared playlist,
 * trackIndex, audioService and audioCacheService fields. Those helpers keep the play/pause
 * buttons, seek bar, time labels, status line and menus in step with the services.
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

public class Podcast_1603634635_e1537ff324_Episode extends AndromoActivity {

    /**
     * Name of a second cache file that is preloaded next to "audio_cache.dat" each time the cache
     * service is bound or the activity restarts. The cache receiver refreshes the menus when a
     * LOADED broadcast names either file.
     */
    private static final String CACHED_CACHE_FILE = "Podcast_1603634635_e1537ff324_cache.dat";
    /**
     * Static switch for the download entries: onCreateContextMenu and onPrepareOptionsMenu offer
     * download items only while it is true.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set as soon as bindService is called, so a second onStart before the connection arrives does
     * not bind again. onStop clears it only when the service had actually connected.
     */
    private boolean audioBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Flag that the blinker runnable flips on each run to choose whether the current-time text is
     * shown or hidden on its next tick.
     */
    private boolean statusTextVisible;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean audioBound;
    /**
     * Stays -1 until onCreate looks up the category id. It is only used to build the app name in
     * showTrack.
     */
    int sourceId;
    /**
     * Index of the shown episode in playlist; -1 means none. Only showTrack and the restore in
     * onCreate change it, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex;
    private boolean showShareOption;
    /**
     * Defaults to STREAM and is replaced from PodcastPreferences in every onStart. Playing through
     * the play button uses it, while the context menu's stream entry always forces STREAM.
     */
    private PlayerType playerMode;
    /**
     * Created on the UI thread in the constructor. The DELETED branch of the cache receiver uses
     * it to restore the normal status text after a delay.
     */
    private final Handler handler;
    /**
     * Default tint for the controls until applyTintColor replaces it with the toolbar text color
     * or the swatch color.
     */
    private int tintColor;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private Blinker blinker;
    private Runnable progressUpdater;

    public Podcast_1603634635_e1537ff324_Episode() {
        sourceId = -1;
        trackIndex = -1;
        showShareOption = true;
        playerMode = PlayerType.STREAM;
        handler = new Handler();
        tintColor = 0xdfffffff;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        // Matches the activity's playlist with the playback service's playlist once binding
        // completes, then updates the controls to suit.
        audioConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name,
                    IBinder service) {
                // The binder only holds a reference to the service. If that reference comes back
                // null, the activity stays unbound and nothing else runs.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                if (audioService == null)
                    return;
                audioBound = true;
                updateSeekBar();
                if (playlist != null) {
                    Playlist localPlaylist = audioService.getPlaylist();
                    // When the service has no playlist or an empty one, this episode list is
                    // handed over. Player type 2 is the same value the state receiver checks
                    // before it reacts.
                    if (localPlaylist == null || localPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(localPlaylist)) {
                        playlist = localPlaylist;
                    } else if (localPlaylist.state != AudioService.PlaybackState.Preparing
                            && localPlaylist.state != AudioService.PlaybackState.Playing
                            && localPlaylist.state != AudioService.PlaybackState.Paused) {
                        // Another playlist is loaded but idle, so this one takes its place.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                    // If the service is paused on this very episode, stopProgressTimer starts the
                    // blinker, so the current time flashes to show the pause.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex
                            && audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem localAudioItem = playlist.getCurrentItem();
                        if (localAudioItem != null && localAudioItem.isSameAs(audioService.getCurrentItem()))
                            stopProgressTimer();
                    }
                } else {
                    // Without a playlist of its own, the activity takes over the service's
                    // playlist only if it is non-empty, of player type 2, and recorded for this
                    // activity class. It then shows the service's current track.
                    Playlist localPlaylist = audioService.getPlaylist();
                    if (localPlaylist != null && localPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String className = Podcast_1603634635_e1537ff324_Episode.this.getClass().getName();
                        if (className.equals(localPlaylist.activityClassName) || className.contains(localPlaylist.activityName)) {
                            playlist = localPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            // After an unexpected disconnect, every later check sees a null audioService and falls
            // back to the idle look.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                audioBound = false;
                audioService = null;
            }
        };
        // Makes the cache service load its data files, then refreshes the shown episode's status,
        // saved position and menu items.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name,
                    IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                if (audioCacheService != null) {
                    audioCacheService.setActiveFile("audio_cache.dat");
                    audioCacheService.preloadFile(CACHED_CACHE_FILE);
                    if (playlist != null) {
                        AudioItem localAudioItem = playlist.getItem(trackIndex);
                        if (localAudioItem != null) {
                            refreshCacheStatus(localAudioItem.uri);
                            // The saved position is restored only when the service is not already
                            // on this episode. For the service's own track, updateSeekBar shows
                            // the live position instead.
                            boolean isCurrent = audioService != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex;
                            if (!isCurrent)
                                restoreSavedProgress(localAudioItem.uri);
                        }
                        updateMenuItems();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                audioCacheService = null;
            }
        };
        // The blinker's runnable toggles the current-time text between visible and invisible.
        // stopProgressTimer starts it during a pause and startProgressTimer stops it and leaves
        // the text visible.
        blinker = new Blinker(new Runnable() {

            @Override
            public final void run() {
                if (timeCurrentText != null) {
                    if (statusTextVisible) {
                        timeCurrentText.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentText.setVisibility(View.INVISIBLE);
                    }
                    statusTextVisible = (!statusTextVisible);
                }
            }
        });
        // Self-rescheduling seek bar update: each run copies the service position onto the bar and
        // posts itself again after 1000 ms.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if ((seekBar != null) && (audioService != null)
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    // The bar moves only for the service's own track. For any other episode the
                    // bar keeps its saved position, yet the loop continues while the service
                    // plays.
                    boolean isCurrent = playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex;
                    if (isCurrent) {
                        int position = audioService.getCurrentPosition();
                        // A zero or negative position is shown as 0:00 rather than formatted.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setTimeCurrent(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                        }
                    }
                    // Re-posting only while playing means a pause or stop ends the loop.
                    // updateSeekBar or onPlaybackStateChanged restarts it later.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Looks the bar up lazily. onStop clears the field, so the next call finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = ((SeekBar) findViewById(R.id.seekbar));
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's own status and uses the fallback only when that status is NONE
     * or the service is unbound. For example, a DOWNLOADING episode that starts playing still
     * shows DOWNLOADING, while an uncached one shows the PLAYING fallback.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String url,
            CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus localCacheStatus;
        if (audioCacheService != null) {
            localCacheStatus = audioCacheService.getStatus(url);
        } else {
            localCacheStatus = CacheItem.CacheStatus.NONE;
        }
        if (localCacheStatus != CacheItem.CacheStatus.NONE) {
            return localCacheStatus;
        }
        return fallback;
    }

    /**
     * A color of -1 means "use the toolbar theme's text color". If the theme attribute resolves to
     * 0, tintColor keeps its earlier value. The color is then applied as an SRC_IN filter on the
     * play and pause images and as the text color of five labels; any view missing from the layout
     * is skipped.
     */
    private void applyTintColor(int color) {

        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            tintColor = color;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null)
            timeCurrentTextView.setTextColor(tintColor);

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setTextColor(tintColor);

        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null)
            timeTotalTextView.setTextColor(tintColor);

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null)
            trackTextView.setTextColor(tintColor);

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null)
            dateTextView.setTextColor(tintColor);
    }

    /**
     * Starts the service first so playback continues after the activity unbinds. If not yet bound,
     * it binds and leaves the seek bar refresh to onServiceConnected; if already bound, it
     * refreshes the seek bar at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Several branches of onCreateContextMenu can offer the same id, so an item is added only if
     * the menu does not already contain it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its label. The view is
     * looked up lazily because onStop clears the field.
     */
    private void setStatusFromCache(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheItem.CacheStatus.STOPPED) ||
                    (status == CacheItem.CacheStatus.READY))
                statusText.setText("");
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Turns a service state for this episode into UI changes. Playing shows the pause button,
     * syncs the bar, keeps the time steady and shows the cache status or PLAYING. Paused starts
     * the blinker and shows PAUSED. Stopped resets to 0:00 and shows the cache status or STOPPED.
     * Preparing shows "buffering" only for a remote episode with no cached file. Any other state
     * only updates the buttons.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        CacheItem.CacheStatus localCacheStatus;
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startProgressTimer();
            localCacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopProgressTimer();
            localCacheStatus = CacheItem.CacheStatus.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startProgressTimer();
            localCacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
        } else {
            if (state == AudioService.PlaybackState.Preparing) {
                startProgressTimer();
                if (playlist != null) {
                    AudioItem localAudioItem = playlist.getItem(trackIndex);
                    if (localAudioItem != null && localAudioItem.isRemote()
                            && (audioCacheService == null || !audioCacheService.hasCachedFile(localAudioItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        setStatusFromCache(localCacheStatus);
    }

    /**
     * playerMode only matters for remote, uncached, non-live items: STREAM plays over the
     * network; any other mode downloads first.
     */
    private void playWithMode(PlayerType playerMode) {
        Intent localIntent;
        // Without a playlist or with an index outside it, nothing happens.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Gives the service this playlist and marks it active before the PLAY intent goes out,
            // so the track index in that intent is resolved against this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem localAudioItem = playlist.getItem(trackIndex);
            if (localAudioItem != null) {
                // Local files and assets always play directly from the bar's position. That
                // position is also saved in the cache service so the episode resumes there later.
                if (localAudioItem.isLocalFile() || localAudioItem.isAsset()) {
                    localIntent = new Intent(
                            "com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    localIntent.putExtra(
                            "com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",
                            trackIndex);
                    localIntent.putExtra(
                            "com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    localIntent.putExtra(
                            "com.ixlerel.dev33120.app971323.extra.SEEK_TO",
                            seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(localAudioItem.uri, seekPosition);
                    }
                    setStatusFromCache(CacheItem.CacheStatus.PLAYING);
                    startAudioService(localIntent);
                    return;
                }
                // Live streams and items that are neither local, asset nor remote fall through
                // here and nothing is played.
                if (!localAudioItem.isLiveStream() && localAudioItem.isRemote()) {
                    if (audioCacheService != null) {
                        // A remote episode that is already cached plays the same way. The status
                        // reads STREAMING only if the service is streaming this same URL at that
                        // moment, and PLAYING otherwise.
                        if (audioCacheService.hasCachedFile(localAudioItem.uri)) {
                            localIntent = new Intent(
                                    "com.ixlerel.dev33120.app971323.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            localIntent.putExtra(
                                    "com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",
                                    trackIndex);
                            localIntent.putExtra(
                                    "com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE",
                                    2);
                            int seekPosition = getSeekPosition();
                            localIntent.putExtra(
                                    "com.ixlerel.dev33120.app971323.extra.SEEK_TO",
                                    seekPosition);
                            audioCacheService.setProgress(localAudioItem.uri, seekPosition);
                            setStatusFromCache(audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()
                                    ? CacheItem.CacheStatus.STREAMING
                                    : CacheItem.CacheStatus.PLAYING);
                            startAudioService(localIntent);
                            return;
                        }
                        // In STREAM mode an uncached remote episode plays over the network. The
                        // status reads PLAYING only if the service is already playing a local file
                        // for this URL, and STREAMING otherwise.
                        if (playerMode == PlayerType.STREAM) {
                            localIntent = new Intent(
                                    "com.ixlerel.dev33120.app971323.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            localIntent.putExtra(
                                    "com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",
                                    trackIndex);
                            localIntent.putExtra(
                                    "com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE",
                                    2);
                            int seekPosition = getSeekPosition();
                            localIntent.putExtra(
                                    "com.ixlerel.dev33120.app971323.extra.SEEK_TO",
                                    seekPosition);
                            audioCacheService.setProgress(localAudioItem.uri, seekPosition);
                            setStatusFromCache(audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingLocalFile()
                                    ? CacheItem.CacheStatus.PLAYING
                                    : CacheItem.CacheStatus.STREAMING);
                            startAudioService(localIntent);
                            return;
                        }
                        // Any other mode downloads first, and only if the episode is not already
                        // queued, downloading, downloaded or playing. A false return from download
                        // is reported with a toast.
                        if (canStartDownload(localAudioItem.uri)) {
                            String url = localAudioItem.uri;
                            if (url != null && url.length() > 0) {
                                // Saves the bar position before downloading so playback after the
                                // download resumes at it. Without storage only a toast is shown,
                                // and an empty URL does nothing.
                                if (StorageUtils.isAvailable()) {
                                    audioCacheService.setProgress(localAudioItem.uri, getSeekPosition());
                                    if (!audioCacheService.download(url, true)) {
                                        Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                Toast.makeText(
                                        this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. The surrounding buttons view gets the
     * matching listener, so a tap on it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (buttonsView == null) {
            buttonsView = (findViewById(R.id.buttons));
        }
        if (buttonsView != null) {
            if (isPlaying)
                buttonsView.setOnClickListener(pauseClickListener);
            else
                buttonsView.setOnClickListener(playClickListener);
        }
        if (playButton != null) {
            View pb = playButton;
            int visibility = isPlaying ? View.GONE : View.VISIBLE;
            pb.setVisibility(visibility);
        }
        if (pauseButton != null) {
            View pb = pauseButton;
            int visibility = isPlaying ? View.VISIBLE : View.GONE;
            pb.setVisibility(visibility);
        }
    }

    /**
     * Refuses when the cache service is unbound or the episode is QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. Statuses such as NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canStartDownload(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus localCacheStatus = audioCacheService.getStatus(url);
        return localCacheStatus != CacheItem.CacheStatus.QUEUED
                && localCacheStatus != CacheItem.CacheStatus.DOWNLOADING
                && localCacheStatus != CacheItem.CacheStatus.DOWNLOADED
                && localCacheStatus != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * If the playlist has no item at index, nothing changes, including trackIndex.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem localAudioItem = playlist.getItem(index);
            if (localAudioItem != null) {
                trackIndex = index;
                String title = localAudioItem.title;
                String description = localAudioItem.description;
                String dateString = "";
                // A date that DateParser reads becomes a relative span from now at one-minute
                // resolution. An unreadable date is shown as written, and a missing or empty one
                // hides the date view.
                if (localAudioItem.date != null && localAudioItem.date.length() > 0) {
                    Date localDate = DateParser.parse(localAudioItem.date);
                    Date now = new Date();
                    if (localDate != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(localDate.getTime(), now.getTime(),
                                60000L, 327680).toString();
                    } else {
                        dateString = localAudioItem.date;
                    }
                }
                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                // The track label is 1-based: index 2 in a 10-item playlist fills the "x of y"
                // string with 3 and 10.
                if (trackIndex != -1 && playlist != null) {
                    String trackString = getString(R.string.x_of_y,
                            Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
                    if (trackTextView != null) {
                        trackTextView.setText(trackString);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description shows the no_description placeholder, while an empty one
                    // is shown as empty.
                    descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                // The artist text is empty, so the artist views end up hidden.
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText("");
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // The status line is refreshed from the cache first. The download bar stays up
                // only while the cache reports DOWNLOADING for this URL.
                refreshCacheStatus(localAudioItem.uri);
                if (getCacheStatus(localAudioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreSavedProgress(localAudioItem.uri);
                // The item's duration is in seconds, while the bar counts milliseconds: 125 s
                // gives a maximum of 125000. A duration of 0 or less leaves the previous total and
                // maximum as they were.
                if (localAudioItem.duration > 0) {
                    setTimeTotal(TimeFormatter.formatSeconds(localAudioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(localAudioItem.duration * 1000);
                    }
                }
                // Menus and buttons depend on trackIndex, so they are refreshed only after it has
                // changed.
                updateGotoItemVisibility();
                updateMenuItems();
                refreshPlaybackState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getAppName(this, sourceId)).append(")");
            }
        }
    }

    /**
     * True whenever the bound service holds an equal playlist, whether or not anything is playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares only the playlist's own current index with the shown one; the service is not
     * consulted.
     */
    private boolean isShowingCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Counts QUEUED as well as DOWNLOADING. The context menu and onPrepareOptionsMenu use it for
     * their cancel entries.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus localCacheStatus = audioCacheService.getStatus(url);
        return localCacheStatus == CacheItem.CacheStatus.QUEUED
                || localCacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist and its current track is the shown episode, in any
     * playback state.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null or empty URLs never match, so the "" returned when no episode is shown matches no
     * broadcast.
     */
    private boolean isCurrentFile(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentFileUrl());
    }

    private CacheItem.CacheStatus getCacheStatus(String url) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(url);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Does nothing unless the service is on this episode. The cache status is set to PAUSED before
     * the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (isCurrentTrackPlaying()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns milliseconds, the same unit as the bar maximum and the PLAY intent's seek extra; 0
     * when the bar is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns "" rather than null when no playlist or no item at trackIndex exists, so callers can
     * call string methods on the result.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem localAudioItem = playlist.getItem(trackIndex);
            if (localAudioItem != null) {
                return localAudioItem.uri;
            }
        }
        return "";
    }

    private void refreshCacheStatus(String url) {
        if (audioCacheService != null) {
            setStatusFromCache(audioCacheService.getStatus(url));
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
     * A saved position of 0 or less leaves the bar and time label untouched.
     */
    private void restoreSavedProgress(String url) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(url);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * The "go to current track" item is visible when the service holds this playlist and its
     * current index differs from the shown episode. The menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGotoItemVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying()
                    && !isShowingCurrentTrack();
            if (visible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * Download shows for a remote, uncached episode that canStartDownload allows. Cancel shows for
     * a remote, uncached one in DOWNLOADING. Delete shows for a remote one with a cached file.
     * With no cache service or playlist all three are hidden. The menu is invalidated only if one
     * of them changed.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String url = getCurrentFileUrl();
            AudioItem localAudioItem = playlist.getItem(trackIndex);
            boolean isRemoteNotCached = localAudioItem != null && localAudioItem.isRemote() && !audioCacheService.hasCachedFile(url);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = isRemoteNotCached && canStartDownload(url);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isRemoteNotCached && isDownloading(url);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = localAudioItem != null && localAudioItem.isRemote()
                        && audioCacheService.hasCachedFile(getCurrentFileUrl());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * When the service is on another episode, this one shows the play button, its saved position
     * and a steady time label. For its own episode it follows the service's state with the same
     * mapping as onPlaybackStateChanged.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            if (!isCurrentTrackPlaying()) {
                updatePlayPauseButtons(false);
                updateSeekBar();
                startProgressTimer();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState localPlaybackState = audioService.getPlaybackState();
            CacheItem.CacheStatus localCacheStatus;
            if (localPlaybackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startProgressTimer();
                localCacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
            } else if (localPlaybackState == AudioService.PlaybackState.Paused) {
                stopProgressTimer();
                localCacheStatus = CacheItem.CacheStatus.PAUSED;
            } else if (localPlaybackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startProgressTimer();
                localCacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
            } else {
                if (localPlaybackState == AudioService.PlaybackState.Preparing) {
                    startProgressTimer();
                    if (playlist != null) {
                        AudioItem localAudioItem = playlist.getItem(trackIndex);
                        if (localAudioItem != null && localAudioItem.isRemote()
                                && (audioCacheService == null || !audioCacheService.hasCachedFile(localAudioItem.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            setStatusFromCache(localCacheStatus);
        }
    }

    /**
     * Resets to the start without touching the bar maximum or the total time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * The bar is always looked up again here, because onStop clears the field and the layout can
     * have changed.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            final boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex;
            // Live values are used only when the service is prepared and on this episode. The
            // maximum then comes from the service's duration instead of the item's duration.
            if (audioService.isPrepared() && isCurrent) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int duration = audioService.getDuration();
                setTimeTotal(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Otherwise the bar shows the cache's saved position for this episode, or 0 if
                // none is saved. Without a cache service or item only the bar is reset and the
                // time label keeps its text.
                AudioItem localAudioItem;
                if (playlist != null) {
                    localAudioItem = playlist.getItem(trackIndex);
                } else {
                    localAudioItem = null;
                }
                if (audioCacheService != null && localAudioItem != null) {
                    int savedPosition = audioCacheService.getProgress(localAudioItem.uri);
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        setTimeCurrent(TimeFormatter.formatMillis(savedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call. User drags seek the service only for its own
            // episode but always save the position, so dragging an idle episode to 90000 ms makes
            // the next play send 90000 as SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });
            // The pause button shows only when the service plays this episode.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
        }
    }

    /**
     * Starts the blinker, so the current-time text flashes; onPlaybackStateChanged and
     * refreshPlaybackState call it for the Paused state.
     */
    private void stopProgressTimer() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker and makes the time visible again. Before the time label has been looked up
     * once, the call does nothing.
     */
    private void startProgressTimer() {
        if (blinker != null && timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603634635_e1537ff324_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The activity finishes before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        // Ids 11 to 19 are the context items added in onCreateContextMenu: download and play,
        // download, cancel, stream, play, pause, stop, rewind and delete.
        switch (menuItem.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem localAudioItem = playlist.getItem(trackIndex);
                    if (localAudioItem != null) {
                        // A fresh request code gives each play pending intent its own identity.
                        // The cache service can then use it to start playback when the download
                        // ends.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast_1603634635_e1537ff324.createPlayPendingIntent(this, playlist,
                                trackIndex, localAudioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentFileUrl(), false, true, playIntent);
                            break;
                        }
                        // When the cache service is unbound, the same download request goes out as
                        // a started-service intent carrying the URL, the autoplay flag and the
                        // pending intent.
                        Intent downloadIntent = new Intent(
                                "com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
                                getCurrentFileUrl());
                        downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT",
                                playIntent);
                        startService(downloadIntent);
                        break;
                    }
                }
                // Reached when no playlist or item exists, so the selection is taken as handled
                // without doing anything.
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                    return true;
                }
                intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case 14:
                // Stream ignores the preferred player mode, so an uncached remote episode plays
                // over the network instead of downloading.
                playWithMode(PlayerType.STREAM);
                break;
            case 15:
                playWithMode(playerMode);
                break;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistPlaying()) {
                    // Rewinds the service even if it is on another track of this playlist. The
                    // saved position is cleared for the service's current item, and the bar resets
                    // only when that item is the shown one.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem localAudioItem = playlist.getCurrentItem();
                        if (localAudioItem != null) {
                            audioCacheService.setProgress(localAudioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUrl());
                    return true;
                }
                intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUrl());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached only through a break, after a download-and-play request, a stream or a play.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1603634635_e1537ff324_activity_title);
        // Fills the music_controls stub with the episode controls. setInflatedId(NO_ID) leaves the
        // inflated layout's own id in place, so later lookups such as onToolbarSwatchReady find it
        // by that id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View localView = viewStub.inflate();
            if (localView == null)
                viewStub.setVisibility(View.GONE);
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            // Play and pause buttons and their container also open the context menu on long press.
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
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
        if (sourceId == -1) {
            sourceId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1603634635_e1537ff324");
        }
        if (savedInstanceState != null) {
            // The restored index is kept so onStart can show it once the playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent localIntent = getIntent();
            int index;
            if (localIntent != null) {
                index = localIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1603634635_e1537ff324_PlaylistManager
                        .getLoadedPlaylist();
                showTrack(index);
            }
        }
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the toolbar theme's text color until onToolbarSwatchReady supplies a swatch
        // color.
        applyTintColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The context menu gets items only when the cache service is bound and a playlist exists;
        // otherwise only the header title is set.
        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem localAudioItem = playlist.getItem(trackIndex);
            boolean canStream = true;
            // Local, asset or already cached episodes get playback controls only. Remote uncached
            // ones get download, cancel and stream choices in the other branch.
            if ((localAudioItem == null) || (!localAudioItem.isRemote()) ||
                    (audioCacheService.hasCachedFile(getCurrentFileUrl()))) {
                // With no service, isCurrentTrackPlaying is false, so the condition short-circuits
                // before touching the service and only Play is added.
                if (audioService == null) {
                    if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying()))
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying()))
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    if ((isCurrentTrackPlaying()) && (audioService.isPlaying()))
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if ((isCurrentTrackPlaying()) && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (downloadsEnabled && canStartDownload(getCurrentFileUrl())) {
                    addMenuItem(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String url = getCurrentFileUrl();
                CacheItem.CacheStatus localCacheStatus = audioCacheService.getStatus(url);
                // Stream is offered unless the cache already reports STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED for the episode.
                if ((localCacheStatus == CacheItem.CacheStatus.STREAMING) ||
                        (localCacheStatus == CacheItem.CacheStatus.DOWNLOADING) ||
                        (localCacheStatus == CacheItem.CacheStatus.DOWNLOADED) ||
                        (localCacheStatus == CacheItem.CacheStatus.PLAYING) ||
                        (localCacheStatus == CacheItem.CacheStatus.PAUSED))
                    canStream = false;
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind shows once the bar is past 0, whatever the service is doing.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            String currentUrl = getCurrentFileUrl();
            if (audioCacheService.hasCachedFile(currentUrl)) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The item references are kept so updateMenuItems and updateGotoItemVisibility can toggle
        // them later without rebuilding the menu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled the share item is pinned to the toolbar with a share icon;
        // otherwise it is removed from the menu.
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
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

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the stored one so later reads of TRACK_INDEX see it.
            setIntent(intent);
            int index = -1;
            Playlist localPlaylist;
            localPlaylist = Podcast_1603634635_e1537ff324_PlaylistManager.getLoadedPlaylist();
            // The loaded playlist replaces the current one only when it exists, and an index of -1
            // leaves the shown episode unchanged.
            if (localPlaylist != null)
                playlist = localPlaylist;
            index = intent.getIntExtra("TRACK_INDEX", index);
            if (index != -1)
                showTrack(index);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        int j;
        switch (menuItem.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    String currFile = getCurrentFileUrl();
                    audioCacheService.cancelDownload(currFile);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    String currFile = getCurrentFileUrl();
                    audioCacheService.deleteCachedFile(currFile);
                } else {
                    Intent deleteIntent = new Intent(
                            "com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    String currFile = getCurrentFileUrl();
                    deleteIntent.putExtra(
                            "com.ixlerel.dev33120.app971323.extra.FROM_URI", currFile);
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    String currFile = getCurrentFileUrl();
                    audioCacheService.download(currFile, false);
                } else {
                    Intent downloadIntent = new Intent(
                            "com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    String currFile = getCurrentFileUrl();
                    downloadIntent.putExtra(
                            "com.ixlerel.dev33120.app971323.extra.FROM_URI", currFile);
                    downloadIntent.putExtra(
                            "com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current item. A -1 index or a missing playlist shows
                    // a toast with the reason instead.
                    j = playlist.getCurrentIndex();
                    if (j != -1) {
                        showTrack(j);
                        return true;
                    }
                    j = R.string.no_current_track;
                } else {
                    j = R.string.error_no_playlist;
                }
                Toast.makeText(this, j, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem localAudioItem = playlist.getCurrentItem();
                        if (localAudioItem != null) {
                            audioCacheService.setProgress(localAudioItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;
            case R.id.share: {
                // The share text defaults to the activity title, but if a playlist exists and the
                // item is missing it becomes empty. A title "T" with artist "A", no album and a
                // parsed date gives "T (A, <short date>) <uri>"; with no artist, album or date it
                // is just "T <uri>".
                String itemText = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String title = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String date = item.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        details = details + ", "
                                                + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        details = details + ", "
                                                + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        itemText = title + " " + item.uri;
                    }
                    shareText = itemText;
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, shareText));
                break;
            }
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent(
                            "com.ixlerel.dev33120.app971323.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        // Only preferences and share break out of the switch to launch their intent.
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean samePlaylist = false;
        boolean isVisible = false;
        boolean isCurrent = false;
        // The "go to current track" item shows only when the service holds this playlist and its
        // current index is neither -1 nor the shown episode.
        if (gotoCurrentTrackItem != null) {
            if ((playlist == null) || (audioService == null)) {
                gotoCurrentTrackItem.setVisible(isCurrent);
            } else {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                isCurrent = false;
                if (samePlaylist) {
                    int i = -1;
                    if (currentIndex == i)
                        isCurrent = false;
                    else if (currentIndex != trackIndex)
                        isCurrent = true;
                }
                gotoCurrentTrackItem.setVisible(isCurrent);
            }
        }
        // Recomputes the download items on every menu preparation; unlike updateMenuItems, the
        // cancel item here also shows for a QUEUED episode.
        if ((downloadsEnabled) && (audioCacheService != null) && (playlist != null)) {
            String url = getCurrentFileUrl();
            AudioItem localAudioItem = playlist.getItem(trackIndex);
            boolean isRemoteNotCached = true;
            if ((localAudioItem == null) || (!localAudioItem.isRemote()) ||
                    (audioCacheService.hasCachedFile(url))) {
                isRemoteNotCached = false;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(isRemoteNotCached && canStartDownload(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isRemoteNotCached && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(localAudioItem != null && localAudioItem.isRemote()
                        && audioCacheService.hasCachedFile(getCurrentFileUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(isVisible);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isVisible);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(isVisible);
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
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity shows the same episode after onCreate restores it.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps an existing playlist and loads one only when none is held. A known trackIndex
        // takes priority over the intent's TRACK_INDEX extra.
        if (playlist == null) {
            playlist = Podcast_1603634635_e1537ff324_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            int trackIndexToShow = -1;
            if (trackIndex != -1) {
                trackIndexToShow = trackIndex;
                showTrack(trackIndexToShow);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndexToShow = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndexToShow != -1) {
                        showTrack(trackIndexToShow);
                    }
                }
            }
        }
        // Read on every start so a change made in the preferences screen applies when returning.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binding here, without starting the service, lets onServiceConnected match the playlists.
        // The service is started only when something is played.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Already bound from an earlier start: the data files are only reloaded. Otherwise the
        // cache service is started first so it keeps running after onStop unbinds it.
        if ((cacheBound) || (cacheBindRequested)) {
            if ((cacheBound) && (audioCacheService != null)) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile(CACHED_CACHE_FILE);
            }
        } else {
            cacheBindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field, so there is never more than one registration per receiver.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            intentFilter
                    .addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(
                    "com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction(
                    "com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction(
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction(
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction(
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            intentFilter.addAction(
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        // Run last so the bar reflects whatever the services report once bound; before then it
        // uses only the views.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService service = audioCacheService;

        // Called before unbinding, so the cache service reference is still set when the save is
        // requested.
        AudioCacheService.requestSave(this, service);
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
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
        // The cached views are cleared, so the lazy lookups find them again after the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // A background of -1 leaves the control and header backgrounds unchanged. The text color
        // is still passed on, where -1 means the toolbar theme's color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(bodyTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Reacts to cache broadcasts only for the shown episode, comparing each broadcast's URL with
     * getCurrentFileUrl.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url;
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (filename != null) {
                    if ((filename.equals("audio_cache.dat")) ||
                            (filename.equals(CACHED_CACHE_FILE))) {
                        updateMenuItems();
                    }
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING"
                    .equals(action)) {
                url = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (url
                        .equals(getCurrentFileUrl()))) {
                    updateMenuItems();
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)) {
                url = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (url
                        .equals(getCurrentFileUrl()))) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusFromCache(CacheItem.CacheStatus.DOWNLOADED);
                    // Stores the download as DOWNLOADED, together with the service position when
                    // the service is on this episode. A service position of 150000 ms is saved
                    // with the status; otherwise only the status changes.
                    if ((audioCacheService != null) &&
                            (playlist != null)) {
                        // -1 means no service on this track. The status is then stored without a position.
                        int position = -1;
                        if (isCurrentTrackPlaying())
                            position = audioService.getCurrentPosition();
                        if (position != -1) {
                            audioCacheService.setProgress(url, position,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(url,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
                return;
            }
            // A file already in the cache is treated exactly like a finished download.
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                url = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (url
                        .equals(getCurrentFileUrl()))) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusFromCache(CacheItem.CacheStatus.DOWNLOADED);
                    if ((audioCacheService != null) &&
                            (playlist != null)) {
                        int position = -1;
                        if (isCurrentTrackPlaying())
                            position = audioService.getCurrentPosition();
                        if (position != -1) {
                            audioCacheService.setProgress(url, position,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(url,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                url = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (url
                        .equals(getCurrentFileUrl()))) {
                    setStatusMessage(context
                            .getString(R.string.status_deleted));
                    // "Deleted" stays on screen for 4.5 seconds. After that the status follows the
                    // service (PLAYING or PAUSED) or falls back to the cache's status, and the
                    // menu items are refreshed.
                    if (handler != null) {
                        // Shows the "deleted" message for a while before restoring the regular status.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusFromCache(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusFromCache(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusFromCache(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    String currentUrl = getCurrentFileUrl();
                                    CacheItem.CacheStatus localCacheStatus = audioCacheService
                                            .getStatus(currentUrl);
                                    setStatusFromCache(localCacheStatus);
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(
                            Podcast_1603634635_e1537ff324_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
                url = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (url
                        .equals(getCurrentFileUrl()))) {
                    setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                url = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (url
                        .equals(getCurrentFileUrl()))) {
                    // A non-empty error message from the broadcast is shown in the status line;
                    // otherwise the generic ERROR label is used.
                    String errorMessage = intent
                            .getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(
                                R.string.error_message, errorMessage));
                    } else {
                        setStatusFromCache(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                String file = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if ((file != null) && (file.length() > 0) && (file
                        .equals(getCurrentFileUrl()))) {
                    String statusName = intent
                            .getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                    if (statusName != null) {
                        // The status name must exactly match a CacheStatus constant, because
                        // Enum.valueOf throws IllegalArgumentException for any other name.
                        CacheItem.CacheStatus localCacheStatus = CacheItem.CacheStatus
                                .valueOf(statusName);
                        setStatusFromCache(localCacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        /**
         * Pausing only has an effect when the service is on the shown episode.
         */
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Mirrors the playback service's broadcasts for the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent
                        .getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent
                        .getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
                // The state applies only for player type 2, when the playlist's current index is
                // the shown episode and the broadcast item matches it. Any other state makes this
                // screen look idle: 0:00, the play button and a steady time.
                if ((playerType == 2) && (playlist != null) && (currentItem != null)
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    // After a switch to Playing the go-to item is refreshed as well, because the
                    // service's current track may now differ from the shown one.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItemVisibility();
                        return;
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startProgressTimer();
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                // Position updates for the shown episode move the bar and are saved to the cache,
                // so the episode resumes there later.
                if (isCurrentFile(file)) {
                    int position = intent
                            .getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                return;
            }
            if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent
                        .getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only if it holds this playlist and the
                // index differs. A -1 index finds no item, so showTrack leaves the screen
                // unchanged.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // A playback error shows the ERROR status only while the service is bound.
                if (audioService != null) {
                    CacheItem.CacheStatus localCacheStatus = CacheItem.CacheStatus.ERROR;
                    setStatusFromCache(localCacheStatus);
                }
            }
        }
    }

    /**
     * Shows download progress and ends for the shown episode, comparing each broadcast's URL with
     * getCurrentFileUrl.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) &&
                        (url.equals(getCurrentFileUrl()))) {
                    long progressBytes = intent
                            .getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent
                            .getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows done and total sizes and the progress
                    // bar is set from both. The bar hides as soon as progress reaches the maximum;
                    // with an unknown total only the downloaded size is shown.
                    if (totalBytes > 0L) {
                        String format = context.getString(R.string.downloading_x_of_y_bytesize);
                        String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, format);
                        setStatusMessage(message);
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int max = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = ((ProgressBar) findViewById(R.id.download_progress));
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            int visibility = progress < max ? View.VISIBLE : View.GONE;
                            downloadProgress.setVisibility(visibility);
                        }
                    } else {
                        String format = context
                                .getString(R.string.downloading_x_bytesize);
                        String message = TimeFormatter.formatBytes(context, progressBytes, format);
                        setStatusMessage(message);
                    }
                    updateMenuItems();
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (url
                        .equals(getCurrentFileUrl()))) {
                    // A cancelled download shows CANCELLED, hides the bar and brings the download
                    // items back.
                    setStatusFromCache(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent
                        .getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) &&
                        (url.equals(getCurrentFileUrl()))) {
                    String errorMessage = intent
                            .getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusFromCache(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            // Plays with the preferred player mode, so an uncached remote episode may be
            // downloaded first rather than streamed.
            playWithMode(playerMode);
            getActivityTitleForAnalytics();
        }
    }
}
