/*
 * Shows one podcast episode from a shared playlist and controls its playback and download through
 * two bound services: an audio player service and an audio cache service. onStart loads the
 * playlist, shows the selected track, binds both services and registers three local broadcast
 * receivers. onStop saves the cache, unbinds, unregisters and drops cached view references. The
 * service connections reconcile this screen's playlist with the player's own. The receivers act
 * only on broadcasts about the shown track, matched by its URI or its index. They then update the
 * status text, seek bar, play/pause buttons and menu visibility.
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
 * Screen for a single episode, plugged into AndromoActivity through its hooks for toolbar colours,
 * analytics titles, parent reachability and ads. All mutable state lives in fields shared by the
 * lifecycle methods, the two service connections and the three receivers, all of which run on the
 * main thread.
 */
public class Podcast_1603634466_4dce25ce14_Episode extends AndromoActivity {

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so onCreate must run before either.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Only read when the options menu is built; nothing here changes it, so the share item is kept
     * and pinned to the toolbar.
     */
    private boolean shareEnabled = true;
    /**
     * Used only to post the delayed status revert after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced from PodcastPreferences in each onStart. The play button and the plain "Play"
     * context item pass it to startPlayer, where STREAM plays an uncached remote file over the
     * network and any other mode starts a download instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Gates the download, cancel and delete options menu items and the two download entries of the
     * context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by every instance of this screen, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Looks the seek bar up lazily because onStop clears the field. Callers check the returned
     * value and then use the field directly, which is safe because a non-null return means the
     * field was just assigned.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }


    /**
     * Prefers the status stored by the cache service and falls back to the given state only when
     * that status is NONE, which is also what getCacheState returns while the cache is unbound.
     * For example, a file marked DOWNLOADED shows DOWNLOADED rather than PLAYING when playback
     * starts.
     */
    private CacheStatus resolveCacheState(String filename, CacheStatus state) {
        CacheStatus saved = getCacheState(filename);

        if (saved != CacheStatus.NONE) {
            return saved;
        }

        return state;
    }


    /**
     * The view references below are looked up lazily and kept until onStop, which clears
     * statusText and seekBar so they are looked up again after a restart.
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
     * Captured in onCreateOptionsMenu and null until the menu exists, so every method that touches
     * them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The playlist shown here. It comes from the playlist manager, or it is replaced by the player
     * service's own instance when both describe the same list, so that index and state are shared.
     */
    private Playlist playlist;
    /**
     * Flipped by the blinker on each tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean titleVisible;
    private int toolbarColor;
    private int accentColor;
    /**
     * -1 until onCreate looks up the category id; it is read only when showTrack builds the
     * app-name text.
     */
    int podcastId;
    /**
     * Index of the episode shown in the playlist, or -1 when none is shown. It is saved under
     * "Track" and restored in onCreate.
     */
    private int trackIndex;
    /**
     * serviceBound is true only between a successful connection and onStop or a disconnect.
     * bindRequested stops onStart and startAndBind from binding again while a connection is
     * pending. Both are reset in onStop.
     */
    private boolean serviceBound;
    private AudioService audioService;
    /**
     * Null whenever the cache service is unbound. The helpers that read it then fall back to NONE,
     * false or empty results instead of failing.
     */
    private AudioCacheService audioCache;
    private boolean cacheBound;
    private boolean bindRequested;
    private boolean cacheBindRequested;
    /**
     * The three receivers are non-null only between onStart and onStop, which lets onStart
     * register each one exactly once.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Sets -1 as the "none" marker for the podcast id and track index, and gives the accent a
     * fixed default colour that applyToolbarColor may replace.
     */
    public Podcast_1603634466_4dce25ce14_Episode() {
        super();
        podcastId = -1;
        trackIndex = -1;
        accentColor = 0xDFFFFFFF;
    }

    /**
     * With -1, resolves the toolbar theme attribute and takes the contrast colour of that theme's
     * colour. If the attribute resolves to 0, the previous accent is kept. Any other value is used
     * as the accent directly. The accent then tints the play and pause icons and five text views.
     * onCreate calls this with -1, and onToolbarSwatchReady calls it with the body colour.
     */
    private void applyToolbarColor(final int defaultColor) {
        if (defaultColor == -1) {
            int frame = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (frame != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, frame));
            }
        }
        else {
            accentColor = defaultColor;
        }

        // SRC_IN keeps the icon's own shape and alpha and replaces its colour with the accent.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView)findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView)findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView)findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Shared by the pause button and by the buttons container while the pause button is shown.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            pausePlayback();
        }
    }

    /**
     * Plays using the player type chosen in preferences, so the result can be a stream or a
     * download depending on that setting.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            startPlayer(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * One instance of each listener, so updatePlayPauseButtons can swap them on the buttons
     * container without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * When the player service connects, keeps a reference to it, refreshes the seek bar and then
     * reconciles playlists. Our list is handed over if the service has none, or if it holds a
     * different list that is not preparing, playing or paused. If both lists are the same, the
     * service's instance is adopted instead.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If the reference inside the binder yields null, the method returns and leaves
            // serviceBound false, so nothing else treats the service as available.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            if (audioService == null) {
                return;
            }

            serviceBound = true;

            updateSeekBar();

            // Case where this screen already has a playlist. An empty service playlist always gets
            // ours; a non-empty one is left alone only while it is busy with a different list.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean shouldRestartPlayer = servicePlaylist == null || servicePlaylist.size() == 0;
                if (!shouldRestartPlayer) {
                    // check to see if these 2 playlists are equal to each another
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    }
                    // check to see if the service is playing or not
                    else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                            && servicePlaylist.state != AudioService.PlaybackState.Playing
                            && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        shouldRestartPlayer = true;
                    }
                }

                if (shouldRestartPlayer) {
                    audioService.setPlaylist(playlist);
                    // Marks the service as driven by this kind of screen; the same value 2 is sent
                    // as the player type extra and checked by the receivers and the restore branch
                    // below.
                    audioService.playerType = 2;
                }

                // Asks for the options menu to be prepared again so the go-to-track item reflects
                // the newly bound service.
                supportInvalidateOptionsMenu();

                // If the service is paused on the very item this screen shows, the current-time
                // text stops blinking to match the paused state.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // No playlist of our own yet: adopt the service's playlist only if it was started
                // by this screen class. That holds when the stored class name matches exactly or
                // our class name contains the stored activity name. The service's current track is
                // then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast_1603634466_4dce25ce14_Episode.this.getClass().getName();
                    boolean isPlayable = activityClassName.equals(servicePlaylist.activityClassName)
                            || activityClassName.contains(servicePlaylist.activityName);
                    if (isPlayable) {
                        // restore the playlist
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * When the cache service connects, points it at the shared cache file and preloads this
     * podcast's cache file. It then refreshes the status and menu for the shown track. cacheBound
     * is set even if the reference is null, so onStart does not bind again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            if (audioCache != null) {
                audioCache.setActiveFile("audio_cache.dat");
                audioCache.preloadFile("Podcast_1603634466_4dce25ce14_cache.dat");

                if (playlist != null) {
                    // update cache buttons
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // The player's live position wins over the saved one. The saved progress
                        // is restored only when the player is not on this exact track.
                        boolean playerCurrentTrack = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (!playerCurrentTrack) {
                            restoreCacheProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; startBlink forces it
     * visible at the start so the first flip begins from a known state.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar from the player about once per second while it plays. It reposts
     * itself only while playing, so a pause or stop ends the loop. A null seek bar after onStop
     * also ends it. Only the track this screen shows is updated, so another track's position never
     * overwrites the bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // ensure the correct seekbar track doesn't get trampled
                boolean isCurrent = playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;
                if (isCurrent) {
                    int position = audioService.getCurrentPosition();
                    // A position of 0 or less is shown as the start, "0:00", rather than passed to
                    // the formatter.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else {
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
     * URI of the shown track, or an empty string when there is no playlist or no item. The
     * receivers compare broadcast URIs against it, and the empty result never matches because
     * their checks require a non-empty name.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }


    /**
     * NONE stands in for "unknown" while the cache service is unbound.
     */
    private CacheStatus getCacheState(final String filename) {
        if (audioCache != null) {
            return audioCache.getStatus(filename);
        }

        return CacheStatus.NONE;
    }


    /**
     * True only for a non-empty name equal to the shown track's URI; a null or empty name is
     * false.
     */
    private boolean isCurrentFile(final String filename) {
        if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
            return true;
        }

        return false;
    }


    /**
     * Only the DOWNLOADING status counts here, unlike isQueuedOrDownloading, which also accepts
     * QUEUED.
     */
    private boolean isDownloading(final String filename) {
        if (audioCache != null) {
            CacheStatus state = audioCache.getStatus(filename);
            return state == CacheStatus.DOWNLOADING;
        }

        return false;
    }


    /**
     * True when the player service holds the same playlist as this screen, whichever track it is
     * on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown track; it does not consult the
     * player service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Stricter than isPlaylistActive: the service must hold the same playlist and its current
     * track index must be the shown track.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    private boolean isQueuedOrDownloading(final String filename) {
        if (audioCache != null) {
            CacheStatus state = audioCache.getStatus(filename);
            return state == CacheStatus.QUEUED || state == CacheStatus.DOWNLOADING;
        }

        return false;
    }


    /**
     * False while the cache is unbound. Otherwise a download may start unless the file is already
     * queued, downloading, downloaded or playing; for example CANCELLED or ERROR allow a new
     * download.
     */
    private boolean canDownload(final String filename) {
        if (audioCache != null) {
            CacheStatus state = audioCache.getStatus(filename);
            return state != CacheStatus.QUEUED &&
                    state != CacheStatus.DOWNLOADING &&
                    state != CacheStatus.DOWNLOADED &&
                    state != CacheStatus.PLAYING;
        }

        return false;
    }

    /**
     * Returns the seek bar value in milliseconds, which the play paths send as the start position;
     * 0 when there is no seek bar.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Every play path hands this playlist to the bound service and sends a PLAY intent with the
     * track index, player type and seek-bar position. That position is also recorded in the cache
     * as the resume point. Local files, assets and cached copies always play. An uncached remote
     * file streams in STREAM mode and otherwise starts a download that plays on completion. Live
     * streams get only the playlist handoff.
     */
    private void startPlayer(PlayerType mode) {
        // Nothing happens without a playlist or with an out-of-range index, such as -1 before any
        // track is shown.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Local files and assets never need the cache, so they play even while the cache
            // service is unbound.
            if (item.isLocalFile() || item.isAsset()) { // play from local file
                Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekProgress();
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                if (audioCache != null) {
                    audioCache.setProgress(item.uri, seekTo);
                }

                setStatusText(CacheStatus.PLAYING);

                startAndBind(intent);
            }
            else if (!item.isLiveStream() && item.isRemote()) {  // cached copy, stream or download
                if (audioCache == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }

                if (audioCache.hasCachedFile(item.uri)) {
                    // play from local file
                    Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                    audioCache.setProgress(item.uri, seekTo);

                    // The status reads STREAMING only if the player is already on this file and
                    // streaming it; otherwise it reads PLAYING.
                    setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                            ? CacheStatus.STREAMING : CacheStatus.PLAYING);

                    startAndBind(intent);
                }
                else {
                    if (mode == PlayerType.STREAM) {
                        Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekProgress();
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                        audioCache.setProgress(item.uri, seekTo);

                        // The status reads PLAYING only if the player is already on this file and
                        // playing a local copy; otherwise it reads STREAMING.
                        setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                                ? CacheStatus.PLAYING : CacheStatus.STREAMING);

                        startAndBind(intent);
                    }
                    else {
                        // Download mode: the resume point is stored first, then a download is
                        // requested with the flag set to true. That requires external storage; a
                        // false return from download or missing storage gives a toast.
                        if (canDownload(item.uri)) {
                            String filename = item.uri;

                            if (filename != null && filename.length() > 0) {
                                if (StorageUtils.isAvailable()) {
                                    audioCache.setProgress(item.uri, getSeekProgress());
                                    if (!audioCache.download(filename, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when the service plays this screen's playlist at the shown track, so pausing from
     * an episode screen never pauses another track. The cache status is set to PAUSED before the
     * PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;
            if (isCurrent) {
                if (audioCache != null) {
                    audioCache.setStatus(getCurrentFile(), CacheStatus.PAUSED);
                }

                Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }


    /**
     * startService keeps the player running independently of this screen. The bind happens only
     * when not yet bound, because an existing connection will not call onServiceConnected again.
     * An already bound service just gets a seek-bar refresh.
     */
    private void startAndBind(Intent startIntent) {
        startService(startIntent);
        if (!serviceBound) {
            bindRequested = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Looks the view up lazily and silently does nothing if the layout lacks it.
     */
    private void setTotalTime(final String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Puts the bar and the current-time text back at the start, used when playback stops or
     * another track becomes current.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Applies the cache's saved position only when it is positive; 0 leaves the bar as it is. For
     * example, a saved 65000 sets the bar to 65000 ms and formats that as the current time.
     */
    private void restoreCacheProgress(final String filename) {
        if (audioCache != null) {
            int saved = audioCache.getProgress(filename);
            if (saved > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(saved);
                    setCurrentTime(TimeFormatter.formatMillis(saved));
                }
            }
        }
    }

    /**
     * Always looks the seek bar up again. If the player is prepared on the shown track, it uses
     * the live duration and position and starts the once-per-second updater when playing.
     * Otherwise it shows the cache's saved position. The change listener is reinstalled on every
     * call, and the play/pause buttons are updated last.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            final boolean isCurrent = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isCurrent) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                // Without a cache or item only the bar is reset; the current-time text keeps
                // whatever it showed.
                if (audioCache != null && item != null) {
                    int saved = audioCache.getProgress(item.uri);
                    if (saved > 0) {
                        seekBar.setProgress(saved);
                        setCurrentTime(TimeFormatter.formatMillis(saved));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // Reacts only to user drags, so setProgress calls from the updater or receivers never
            // feed back into a seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // With the player bound, a drag seeks the player only when it is on this
                        // track, but always stores the position in the cache. The next play then
                        // starts there through getSeekProgress. While the player is unbound, a
                        // drag changes only the bar.
                        if (audioService != null) {
                            boolean isCurrent = playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex;
                            if (isCurrent) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.formatMillis(progress));

                            if (audioCache != null) {
                                audioCache.setProgress(getCurrentFile(), progress);
                            }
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

            // The pause button shows only while the player is actually playing the shown track.
            boolean showPauseButton = audioService.isPlaying() && isCurrent;

            updatePlayPauseButtons(showPauseButton);
        }
    }

    /**
     * Shows the go-to-current-track item when the player service holds this playlist and the
     * playlist's current index is not the shown track. The menu is invalidated only when
     * visibility actually changes, to avoid needless redraws.
     */
    private void updateGotoMenu() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();

            // show the menu item when the player is not at the current track
            boolean show = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack();

            if (visible != show) {
                gotoTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items for the shown track and invalidates the
     * menu once, and only if any visibility changed. Download needs a remote uncached file that
     * canDownload allows. Cancel needs one that is downloading right now. Delete needs a remote
     * file with a cached copy. Without a cache service or playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean shouldInvalidate = false;

        if (audioCache != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // isRemoteNotCached is true only for a remote item that has no cached copy. Download and
            // cancel depend on it.
            boolean isRemoteNotCached = item != null && item.isRemote() && !audioCache.hasCachedFile(filename);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean show = isRemoteNotCached && canDownload(filename);

                if (visible != show) {
                    downloadItem.setVisible(show);
                    shouldInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean show = isRemoteNotCached && isDownloading(filename);

                if (visible != show) {
                    cancelDownloadItem.setVisible(show);
                    shouldInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean show = item != null && item.isRemote() && audioCache.hasCachedFile(getCurrentFile());

                if (visible != show) {
                    deleteItem.setVisible(show);
                    shouldInvalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                shouldInvalidate = true;
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                shouldInvalidate = true;
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                shouldInvalidate = true;
                deleteItem.setVisible(false);
            }
        }

        if (shouldInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause while playing, play otherwise. The
     * container's click target is switched to match, so a tap on it does the same as the visible
     * button.
     */
    private void updatePlayPauseButtons(final boolean showPauseButton) {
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
            buttonsView.setOnClickListener(showPauseButton ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides the download progress bar; it is shown again only by download progress broadcasts.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setStatusMessage(final String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the text instead of showing a label; every other status shows its
     * label from CacheStatus.
     */
    private void setStatusText(CacheStatus state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (state == CacheStatus.STOPPED || state == CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Does nothing while the cache is unbound, leaving the previous status text in place.
     */
    private void updateCacheStatus(final String filename) {
        if (audioCache != null) {
            setStatusText(audioCache.getStatus(filename));
        }
    }

    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    private void startBlink() {
        // Blinking needs the current-time view, which exists only after setCurrentTime or the
        // blinker has looked it up.
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the controls in line with the player's state when a track is shown, using the same
     * per-state steps as the STATE_CHANGED broadcast. A track the player is not on gets the play
     * button, its saved position and a blinking time.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            if (!isCurrentPlaying()) {
                updatePlayPauseButtons(false);
                updateSeekBar();
                startBlink();
                return;
            }
            boolean playerIsPlaying = audioService.isPlaying();
            updatePlayPauseButtons(playerIsPlaying);

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();

                setStatusText(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                setStatusText(CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                setStatusText(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCache == null || !audioCache.hasCachedFile(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Receives player broadcasts. State changes are applied only when the broadcast comes from
     * player type 2 and carries an item. That item must match the playlist's current item, and the
     * playlist's current index must be the shown track. Any other state change resets the controls
     * to "not this track".
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                final int type = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");

                boolean updateState = type == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());
                if (updateState) {
                    // valueOf needs the STATE extra to hold an exact PlaybackState name; a missing
                    // or unknown name throws.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) { // playing
                        updateSeekBar();
                        startBlink();

                        setStatusText(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));

                        updateGotoMenu();
                    }
                    else if (state == AudioService.PlaybackState.Paused) { // paused
                        stopBlink();

                        setStatusText(CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) { // stopped
                        resetSeekBar();
                        startBlink();

                        setStatusText(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCache == null || !audioCache.hasCachedFile(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                } else { // not this track
                    // The player is on another item or list, so this screen shows its track as not
                    // playing: bar at the start, play button, blinking time.
                    resetSeekBar();

                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by file URI rather than index. The position is
                // shown and also stored in the cache as the resume point.
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (isCurrentFile(filename)) {
                    int savePosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(savePosition);
                        setCurrentTime(TimeFormatter.formatMillis(savePosition));
                    }

                    if (audioCache != null) {
                        audioCache.setProgress(filename, savePosition);
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the player to its new track only while it plays this playlist and the
                // index differs from the shown one.
                final int pTrackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                if (pTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(pTrackIndex);
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the player service is bound.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives file downloader broadcasts and acts only on those whose source URI equals the shown
     * track. Progress updates the status text and the progress bar. Cancel and error hide the bar,
     * and every handled case refreshes the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0L);
                    // With a known total, the text reads as "x of y" and both byte counts go
                    // through the same conversion before feeding the int-based bar. The bar hides
                    // once the converted progress reaches the total, as at completion. With an
                    // unknown total of 0, only the received size is shown.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            int intProgress = TimeFormatter.toProgressValue(progress);
                            int intTotal = TimeFormatter.toProgressValue(total);

                            downloadProgress.setMax(intTotal);
                            downloadProgress.setProgress(intProgress);
                            downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    String errorText = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    // A non-empty error message from the downloader is shown verbatim inside the
                    // error template; otherwise the generic ERROR label is used.
                    if (errorText != null && errorText.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorText));
                    }
                    else {
                        setStatusText(CacheStatus.ERROR);
                    }

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts, again filtered by the shown track's URI. It handles
     * finished downloads, deletions, cancellations, errors and status changes, and refreshes the
     * menu items after each.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast_1603634466_4dce25ce14_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Both a fresh download and a file already present end here. The bar is hidden and
                // the status reads DOWNLOADED before the state is stored in the cache.
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheStatus.DOWNLOADED);

                    if (audioCache != null && playlist != null) {
                        // -1 marks that no bound player is on this track. Then only the status is
                        // stored and the saved position is left as is.
                        int position = isCurrentPlaying() ? audioService.getCurrentPosition() : -1;
                        if (position != -1) {
                            audioCache.setProgress(fromUri, position, CacheStatus.DOWNLOADED);
                        }
                        else {
                            audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                // The "deleted" message stays for 4500 ms, then the status reverts to PLAYING,
                // PAUSED or the cache's stored status, and the menu refreshes. If both services
                // were unbound meanwhile, only the menu refresh runs, which hides the download
                // items.
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

                    setStatusMessage(context.getString(R.string.status_deleted));

                    // revert status text back to Playing or Paused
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
                                    else if (audioCache != null) {
                                        setStatusText(audioCache.getStatus(getCurrentFile()));
                                    }
                                }
                                else if (audioCache != null) {
                                    setStatusText(audioCache.getStatus(getCurrentFile()));
                                }

                                updateMenuItems();
                            }
                        }, 4500L);
                    }

                    Toast.makeText(Podcast_1603634466_4dce25ce14_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMsg = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    }
                    else {
                        setStatusText(CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes for the shown file replace the status text with the new
                // CacheStatus and refresh the menu; valueOf requires an exact enum name in the
                // STATUS extra.
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String stateText = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                    if (stateText != null) {
                        CacheStatus cacheState = CacheStatus.valueOf(stateText);

                        setStatusText(cacheState);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * The context menu can be built repeatedly, so an id already present is not added again. Items
     * go in group 0 with order 0, keeping insertion order.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }
    }

    /**
     * Reloads the content ad once the base class decides ads may load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603634466_4dce25ce14_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Delegates to the shared checker with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent activities come from a string-array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A title colour of -1 leaves the control panel and header backgrounds as they are. The body
     * colour is always passed on, where -1 means "derive the accent from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;

            // style the control panel
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

            controls = (LinearLayout) findViewById(R.id.episode_header);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bodyColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the episode controls into their ViewStub before any control lookups, since the
     * play, pause and buttons views live in that layout. It wires the click listeners and
     * registers all three views for the long-press context menu. It restores the saved track index
     * and applies the theme accent last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603634466_4dce25ce14_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);

            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);

            View controls = stub.inflate();
            // If inflation yields nothing, the stub is hidden so no empty space remains.
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The category id is looked up only once per instance, while it still holds the -1 marker.
        if (podcastId == -1) {
            podcastId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1603634466_4dce25ce14");
        }

        // Only the index is restored here; showing it usually waits for onStart, which loads the
        // playlist first.
        if (savedInstanceState != null) {
            // Restore UI state from the savedInstanceState.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast_1603634466_4dce25ce14_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Set the hardware buttons to control the audio volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyToolbarColor(-1);
    }

    /**
     * Captures the four dynamic items so later updates can toggle them without searching the menu.
     * With sharing enabled, the share item is pinned to the toolbar with its icon; otherwise it is
     * removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes every dynamic item from scratch on each preparation. The go-to item needs the
     * player on this playlist at a valid current index other than the shown track. Download,
     * cancel and delete follow the cache rules, and cancel here also accepts a queued file. All
     * three are hidden when downloads are disabled, the cache is unbound or no playlist exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrackIndex = playlist.getCurrentIndex();
                boolean show = isCurrentPlaylist && playingTrackIndex != -1 && playingTrackIndex != trackIndex;
                gotoTrackItem.setVisible(show);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCache != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemoteNotCached = item != null && item.isRemote() && !audioCache.hasCachedFile(filename);

            if (downloadItem != null) {
                downloadItem.setVisible(isRemoteNotCached && canDownload(filename));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isRemoteNotCached && isQueuedOrDownloading(filename));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCache.hasCachedFile(getCurrentFile()));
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
     * Handles the toolbar items. Playback items act only while the player holds this playlist, and
     * cache items prefer the bound service. When it is unbound, they fall back to an intent to the
     * cache service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
                // Builds the shared text as the track title, then an optional parenthesised part,
                // then the URI. The parenthesised part holds the artist, album and formatted date
                // that exist, joined by commas. For example, title "Ep 5" with artist "A" and no
                // album becomes "Ep 5 (A, <date>) <uri>". An unparseable date is left out.
                String text = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    final AudioItem selectAudioItem = playlist.getItem(trackIndex);
                    if (selectAudioItem != null) {
                        String trackTitle = selectAudioItem.title;

                        String artist = selectAudioItem.artist;
                        String album = selectAudioItem.album;
                        String date = selectAudioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum|| hasDate) {
                            trackTitle += " (";

                            if (hasArtist) {
                                trackTitle += artist;

                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }

                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                trackTitle += album;

                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    trackTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            trackTitle += ")";
                        }
                        trackTitle += " ";

                        trackTitle += selectAudioItem.uri;

                        text = trackTitle;
                    }

                    // With a playlist present, the composed text replaces the activity title, even
                    // when it stayed empty because the item was missing.
                    title = text;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();

                    if (index != -1) {
                        showTrack(index);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Rewinds the player and zeroes the saved progress of the playlist's current item. The
            // bar is reset only if that item is the shown track, so another track's bar is not
            // touched.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem selectAudioItem = playlist.getCurrentItem();
                        if (selectAudioItem != null) {
                            audioCache.setProgress(selectAudioItem.uri, 0);
                        }
                    }

                    // if this is not the current track, it shouldn't be updated
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // The download is requested with the flag set to false, matching the AUTOPLAY false
            // extra sent when the cache service is unbound.
            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                }
                else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The numeric ids match those added by onCreateContextMenu, and ids it does not know go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 14: // Stream
                startPlayer(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15: // Play
                startPlayer(playerType);
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause
                // Pause is sent only when the player is on the shown track, as pausePlayback
                // itself also checks.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem selectAudioItem = playlist.getCurrentItem();
                        if (selectAudioItem != null) {
                            audioCache.setProgress(selectAudioItem.uri, 0);
                        }
                    }

                    // if this is not the current track, it shouldn't be updated
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Builds a pending intent that plays this track with a fresh request code from
            // RequestCodes. The cache service gets it with the download, or through the DOWNLOAD
            // intent's AUTOPLAY extras when unbound, so playback can start once the download
            // finishes.
            case 11: // DownloadAndPlay
                if (playlist != null) {
                    AudioItem selectAudioItem = playlist.getItem(trackIndex);
                    if (selectAudioItem != null) {
                        int notifyId = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast_1603634466_4dce25ce14.buildPlayPendingIntent(this, playlist, trackIndex, selectAudioItem.title, notifyId);
                        if (audioCache != null) {
                            audioCache.download(getCurrentFile(), false, true, autoPlayIntent);
                        }
                        else {
                            intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12: // Download
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // CancelDownload
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            case 19: // DeleteDownload
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                }
                else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The menu gets entries only while the cache is bound and a playlist exists. A remote uncached
     * track gets download, cancel and stream choices, plus pause and stop when it is the playing
     * track. A local or cached track gets play, pause and stop depending on whether it is playing.
     * Rewind is added when the bar is past the start, and delete when a cached copy exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCache != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemoteNotCached = item != null && item.isRemote() && !audioCache.hasCachedFile(getCurrentFile());

            if (isRemoteNotCached) {
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheStatus streamState = getCacheState(getCurrentFile());
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean showStream = audioCache != null
                        && streamState != CacheStatus.STREAMING
                        && streamState != CacheStatus.DOWNLOADING
                        && streamState != CacheStatus.DOWNLOADED
                        && streamState != CacheStatus.PLAYING
                        && streamState != CacheStatus.PAUSED;
                if (showStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // With no player service, isCurrentPlaying is false, so the short-circuit always
                // adds Play without touching the service.
                if (audioService == null) {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCache.hasCachedFile(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Saves only the track index; the playlist is reloaded from the playlist manager on restart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * A new request reuses this instance. It takes the manager's current playlist if there is one
     * and shows the requested index, while -1 keeps the track already shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist extractedList = Podcast_1603634466_4dce25ce14_PlaylistManager.getCurrentPlaylist();
            if (extractedList != null) {
                playlist = extractedList;
            }

            int position = intent.getIntExtra("TRACK_INDEX", -1);
            if (position != -1) {
                showTrack(position);
            }
        }
    }

    /**
     * Displays the item at the given index and makes it the shown track; an invalid index that
     * yields no item changes nothing. The index is stored first because getCurrentFile and all
     * status, progress and menu helpers below read it. The playback controls are synced last.
     */
    private void showTrack(int position) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                trackIndex = position;

                String title = item.title;
                String description = item.description;
                String date = "";

                if (item.date != null && item.date.length() > 0) {
                    Date eventDate= DateParser.parse(item.date);
                    Date today = new Date();

                    // A parseable date becomes an abbreviated relative span measured from now in
                    // minutes; an unparseable one is shown as the raw string.
                    if (eventDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(eventDate.getTime(),
                                today.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        date = item.date;
                    }
                }

                TextView text = (TextView) findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(title);
                }

                text = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is 1-based: index 2 in a 10-item playlist is formatted with 3
                    // and 10.
                    String ofText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (text != null) {
                        text.setText(ofText);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (text != null) {
                        text.setText(date);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView) findViewById(R.id.description_text);
                if (text != null) {
                    // Only a null description gets the "no description" text; an empty string is
                    // shown as empty.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }

                    text.setText(description);
                }

                TextView headingView = (TextView) findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);
                TextView intText = (TextView) findViewById(R.id.artist_text);

                String oText = "";

                // oText is an empty string here, so the artist heading, line and text are hidden.
                if (oText != null && oText.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (intText != null) {
                        intText.setText(oText);
                        intText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (intText != null) {
                        intText.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);

                CacheStatus cacheState = getCacheState(item.uri);
                // The progress bar stays only for a file that is downloading right now; any other
                // status hides it until the next progress broadcast.
                if (cacheState != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                restoreCacheProgress(item.uri);

                // The item's duration is in seconds while the bar works in milliseconds: a
                // 90-second episode gives a maximum of 90000. A duration of 0 or less leaves the
                // previous total and maximum.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoMenu();
                updateMenuItems();
                syncPlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getAppName(this, podcastId)).append(")");
            }
        }
    }

    /**
     * Loads the playlist if needed and shows the restored or requested track, then reads the
     * player type preference. It binds the player and cache services unless already bound or
     * pending, registers the three receivers once and refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1603634466_4dce25ce14_PlaylistManager.getCurrentPlaylist();
        }

        int selectIndex = -1;
        if (playlist != null) {
            if (trackIndex != -1) {
                selectIndex = trackIndex;
                showTrack(selectIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getPlayerType(Podcast_1603634466_4dce25ce14_Episode.this);

        // The player is only bound here, not started, so it lives while this screen is bound to it
        // unless something else started it; startAndBind starts it when playback begins.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, and BIND_IMPORTANT raises its priority
        // while bound.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            // When the cache is already bound, its connection callback will not run again, so the
            // active and preload files are set here instead.
            if (cacheBound && audioCache != null) {
                audioCache.setActiveFile("audio_cache.dat");
                audioCache.preloadFile("Podcast_1603634466_4dce25ce14_cache.dat");
            }
        }

        // Registered with the local broadcast manager, so only broadcasts sent inside this app
        // reach these receivers.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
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
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Asks the cache to save before the reference is dropped, then unbinds both services and
     * clears their flags so the next onStart binds again. It unregisters all receivers and forgets
     * the status and seek-bar views, which are looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, audioCache);

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
