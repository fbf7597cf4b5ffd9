/*
 * Shows one podcast episode with play and pause controls, a seek bar, elapsed and total time, a
 * cache status line and a download progress bar, and lets the user stream, download, cancel,
 * delete, rewind, stop or share that episode. Audio is not played here: onStart binds AudioService
 * and AudioCacheService and registers three local broadcast receivers, and onStop undoes all of
 * it, so the service references are null outside the started state. User actions reach the
 * services either as direct calls on the bound objects or as start intents when no binding exists.
 * The services answer through broadcasts that refresh buttons, seek bar, status text and menu
 * items, while trackIndex and playlist are compared with the service's playlist and
 * currentTrackIndex to decide whether the shown episode is the one being played.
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

public class Podcast_1602978711_ac9b86d932_Episode extends AndromoActivity {
    /**
     * Found lazily by setCurrentTime and toggled by the blinker; startBlinking needs it to be
     * non-null before it starts blinking.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Cached seek bar; onStop sets it to null and updateSeekBar always looks it up again, so a
     * cached reference never outlives one started period.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Single listener instances shared by the play and pause buttons and by the buttons container;
     * updateControlButtons swaps which one the container uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private TextView statusText;
    /**
     * Handler of the creating thread; used only for the delayed status refresh after a cached file
     * is deleted.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * audioBound is set once the connection delivers a service object; audioBinding marks a bind
     * request already sent, so onStart and startAudioService do not send a second one while the
     * first is pending.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * Same pair of flags for the cache service; onStop clears both after unbinding, so the next
     * onStart binds again.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindingStarted;

    /**
     * Index of the shown episode in playlist; -1 means none is shown yet, and onCreate and onStart
     * use that value to decide whether to read TRACK_INDEX from the intent. It is saved under the
     * key "Track".
     */
    private int trackIndex = -1;
    /**
     * Comes from the playlist manager, or is replaced by the service's own playlist object when
     * both describe the same playlist, so that current index and state are then shared with the
     * service.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate resolves it from the parent podcast's category; showTrack passes it
     * to AppUtils.getAppName.
     */
    int themeId = -1;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar; when false the share
     * item is removed.
     */
    private boolean showShare = true;

    /**
     * Static flag that gates the download options of the context menu and the download, cancel and
     * delete items of onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Flipped on each blinker tick so the elapsed time alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * startBlinking runs this for the playing, stopped and preparing states and for episodes the
     * service is not on; stopBlinking halts it when the service is paused on this episode.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // toggle the current time text to make it blink
            if (currentTimeText != null)
            {
                // Visibility is taken from the flag before it flips; with the flag starting false,
                // the first tick hides the text and the next one shows it again.
                currentTimeText.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE
                );
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new ParentChecker();
    /**
     * Obtained in onCreate; all three receivers register through it, so they only get broadcasts
     * sent within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Defaults to STREAM until onStart reloads it from PodcastPreferences; the play button and
     * context item 15 use it, while item 14 always streams.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
     * no item at that index. Every receiver requires a non-empty broadcast URI before comparing it
     * with this value.
     */
    private String getCurrentTrackUrl()
    {
        String url = "";
        if (playlist != null)
        {
            AudioItem currentTrack = playlist.getItem(trackIndex);
            if (currentTrack != null) url = currentTrack.uri;
        }
        return url;
    }

    /**
     * Captured in onCreateOptionsMenu and null before the menu exists, so every update method
     * checks each one.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Found lazily on the first download progress broadcast or by hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    /**
     * True when the service is bound and holds the same playlist as this activity, whatever track
     * it is on; stop and rewind require this.
     */
    private boolean isPlaylistActive()
    {
        return (
            audioService != null
            &&  playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
        );
    }

    /**
     * Compares only the playlist's own current index with the shown episode and does not consult
     * the service; it is only used by updateGotoMenuItem.
     */
    private boolean isCurrentTrack()
    {
        return (
            playlist != null
            && playlist.getCurrentIndex() == trackIndex
        );
    }

    /**
     * Adds to isPlaylistActive the check that the service's track index equals trackIndex. It
     * looks at no playback state, so it is also true while the service is paused or stopped on
     * this episode.
     */
    private boolean isCurrentTrackPlaying()
    {
        return (
            audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
            && audioService.currentTrackIndex == trackIndex
        );
    }

    /**
     * Counts both waiting and running downloads; false when the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String url)
    {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(url);
        return (
            status == CacheStatus.QUEUED
            || status == CacheStatus.DOWNLOADING
        );
    }

    /**
     * True for every status other than the four listed, so NONE, CANCELLED, ERROR, STREAMING and
     * PAUSED all allow a download. Returns false when the cache service is unbound, which hides
     * the download options.
     */
    private boolean isDownloadable(String url)
    {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(url);
        return (
            status != CacheStatus.QUEUED
            && status != CacheStatus.DOWNLOADING
            && status != CacheStatus.DOWNLOADED
            && status != CacheStatus.PLAYING
        );
    }

    /**
     * Only a running download counts; updateMenuItems uses this for the cancel item, while the
     * context menu and onPrepareOptionsMenu use isQueuedOrDownloading, which also counts QUEUED.
     */
    private boolean isDownloading(String url)
    {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(url);
        return (status == CacheStatus.DOWNLOADING);
    }

    /**
     * An unbound cache service reads as NONE, which resolveCacheStatus treats as unknown.
     */
    private CacheStatus getCacheStatus(String url)
    {
        if (audioCacheService != null)
        {
            return audioCacheService.getStatus(url);
        }
        return CacheStatus.NONE;
    }

    /**
     * For example a DOWNLOADING status with fallback PLAYING returns DOWNLOADING, while NONE,
     * including the unbound case, returns PLAYING.
     */
    private CacheStatus resolveCacheStatus(String url, CacheStatus fallback)
    {
        CacheStatus status = getCacheStatus(url);
        return (status != CacheStatus.NONE) ? status : fallback;
    }

    /**
     * Connection to AudioService; on connect it reconciles this activity's playlist with the one
     * the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the reference makes every null-checking helper treat the service as absent
            // until a new connection arrives.
            audioBound = false;
            audioService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder holding a reference to the service; if
            // that reference yields null, the connection stays marked unbound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) return;
            audioBound = true;

            // Refreshes seek bar and buttons with the playlist as it stands before the
            // reconciliation below.
            updateSeekBar();

            // With a playlist of its own the activity either hands it to an empty service, adopts
            // the service's object when both are the same playlist, or takes over a service whose
            // different playlist is not preparing, playing or paused. A busy service with another
            // playlist is left alone.
            if (playlist != null)
            {
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist == null || otherPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else
                    if (playlist.isSamePlaylist(otherPlaylist))
                    {
                        // Adopting the service's object means later getCurrentIndex calls read the
                        // index that the service moves.
                        playlist = otherPlaylist;
                    }
                    else
                        // take over the service while it is not busy with another playlist
                        if (
                            otherPlaylist.state != PlaybackState.Preparing
                            && otherPlaylist.state != PlaybackState.Playing
                            && otherPlaylist.state != PlaybackState.Paused
                        )
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                // Lets onPrepareOptionsMenu recompute the go-to-current-track item now that a
                // service is bound.
                supportInvalidateOptionsMenu();
                // When the service is paused on exactly this item, the blinking stops. isSameAs
                // confirms that the playlist's current item and the service's current item match,
                // not only the indices.
                if (
                    audioService != null
                    && playlist.getCurrentIndex() == trackIndex
                    && audioService.playbackState == PlaybackState.Paused
                )
                {
                    AudioItem curItem = playlist.getCurrentItem();
                    if (curItem != null && curItem.isSameAs(audioService.getCurrentItem()))
                        stopBlinking();
                }
            }
            else
            {
                // Without a playlist of its own the activity adopts the service's playlist only if
                // it is non-empty, has player type 2 and was started from an activity whose class
                // name equals this one or contains the playlist's activity name; it then shows the
                // service's current track.
                Playlist otherPlaylist = audioService.getPlaylist();
                // attach the service's playlist to the activity; only the
                // activity with the same class name can be a target for this
                String className = getClass().getName();
                if (
                    otherPlaylist != null
                    && otherPlaylist.size() > 0
                    && audioService.getPlayerType() == 2
                    && (
                        className.equals(otherPlaylist.activityClassName)
                        || className.contains(otherPlaylist.activityName)
                )
                )
                {
                    playlist = otherPlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The bound flag is set even when the reference is null, but the cache files are only
            // set up when a service object exists.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null)
            {
                // Selects the shared cache file and preloads this podcast's cache file; onStart
                // repeats the same two calls when the service is already bound.
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile(
                    "Podcast_1602978711_ac9b86d932_cache.dat"
                );
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        // Shows the track's cache status, then restores its saved position unless
                        // the service is on this episode, in which case updateSeekBar already
                        // shows the live position.
                        updateCacheStatus(track.uri);
                        boolean playlistActive =
                        (
                            audioService != null
                            && playlist.isSamePlaylist(
                                audioService.getPlaylist()
                            )
                            && audioService.currentTrackIndex == trackIndex
                        );
                        if (!playlistActive) restoreSeekProgress(track.uri);
                    }
                    // Menu items depend on the cache status, so they are refreshed only once the
                    // cache service is available.
                    updateMenuItems();
                }
            }
        }
    };

    /**
     * Changes only items whose visibility differs and invalidates the menu once if any changed.
     * For a remote, uncached track the download item shows when the track is downloadable and the
     * cancel item while it is downloading; delete shows for a remote track that is cached. Without
     * a cache service or playlist all three are hidden.
     */
    private void updateMenuItems()
    {
        boolean menuUpdated = false;
        if (audioCacheService != null && playlist != null)
        {
            String url = getCurrentTrackUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // Here isRemote means remote and not yet cached, so cached tracks never offer download
            // or cancel.
            boolean isRemote =
                item != null
                && item.isRemote()
                && !audioCacheService.hasCachedFile(url);
            if (downloadItem != null)
            {
                boolean oldState = downloadItem.isVisible();
                boolean newState = isRemote && isDownloadable(url);
                if (oldState != newState)
                {
                    downloadItem.setVisible(newState);
                    menuUpdated = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean oldState = cancelDownloadItem.isVisible();
                boolean newState = isRemote && isDownloading(url);
                if (oldState != newState)
                {
                    cancelDownloadItem.setVisible(newState);
                    menuUpdated = true;
                }
            }
            if (deleteItem != null)
            {
                boolean oldState = deleteItem.isVisible();
                boolean newState =
                    item != null && item.isRemote()
                    && audioCacheService.hasCachedFile(getCurrentTrackUrl());
                if (oldState != newState)
                {
                    deleteItem.setVisible(newState);
                    menuUpdated = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                menuUpdated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                menuUpdated = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                menuUpdated = true;
            }
        }
        if (menuUpdated)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Tries the cases in order: a local file or asset plays directly, a live stream or non-remote
     * item does nothing, a missing cache service shows an error, a cached file plays the cache,
     * STREAM mode streams, and any other mode downloads first. Every PLAY intent carries the track
     * index, player type 2 and the seek bar position, which is also stored as the track's
     * progress; a seek bar at 90000 sends SEEK_TO 90000 and setProgress(uri, 90000).
     */
    private void playTrack(PlayerType playerType)
    {
        // An invalid index or missing playlist ends the call before the service is touched.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        if (audioService != null)
        {
            // Hands this playlist to the service and marks it active before any PLAY intent, so
            // the service resolves TRACK_INDEX against this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem track = playlist.getItem(trackIndex);
        if (track == null) return;
        if (track.isLocalFile() || track.isAsset())
        {
            // local tracks are played directly
            Intent intent = new Intent(
                "com.ixlerel.dev33120.app971323.audio.action.PLAY",
                null,
                getApplicationContext(),
                AudioService.class
            );
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", position);
            if (audioCacheService != null)
                audioCacheService.setProgress(track.uri, position);
            // The status is set before the service reports back, so the label changes at once;
            // later state broadcasts overwrite it.
            setCacheStatusText(CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }
        // Live streams and non-remote items that are neither local files nor assets are not
        // handled here, so the call returns silently.
        if (track.isLiveStream() || !track.isRemote()) return;
        // Every remaining path needs the cache service, either to check for a cached copy or to
        // store progress, so without it the user sees a toast instead.
        if (audioCacheService == null)
        {
            Toast.makeText(
                this,
                R.string.error_unable_to_access_cache,
                Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (audioCacheService.hasCachedFile(track.uri))
        {
            // play the cached copy
            Intent intent = new Intent(
                "com.ixlerel.dev33120.app971323.audio.action.PLAY",
                null,
                getApplicationContext(),
                AudioService.class
            );
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", position);
            audioCacheService.setProgress(track.uri, position);
            // Shows STREAMING only when the service is already streaming this very file; otherwise
            // PLAYING.
            setCacheStatusText(
                audioService != null
                && isCurrentFile(audioService.getCurrentItem().uri)
                && audioService.isStreaming()
                ? CacheStatus.STREAMING : CacheStatus.PLAYING
            );
            startAudioService(intent);
            return;
        }
        // In stream mode an uncached track is played from its remote URI without downloading
        // first.
        if (playerType == PlayerType.STREAM)
        {
            Intent intent = new Intent(
                "com.ixlerel.dev33120.app971323.audio.action.PLAY",
                null,
                getApplicationContext(),
                AudioService.class
            );
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", position);
            audioCacheService.setProgress(track.uri, position);
            // Shows PLAYING only when the service is already playing this very file from a local
            // copy; otherwise STREAMING.
            setCacheStatusText(
                audioService != null
                && isCurrentFile(audioService.getCurrentItem().uri)
                && audioService.isPlayingLocalFile()
                ? CacheStatus.PLAYING : CacheStatus.STREAMING
            );
            startAudioService(intent);
            return;
        }
        // otherwise download the track first and play it afterwards
        if (isDownloadable(track.uri))
        {
            String url = track.uri;
            if (url != null && url.length() > 0)
            {
                // External storage is checked first; the position is saved before downloading, and
                // a false result from download shows an error toast.
                if (StorageUtils.isAvailable())
                {
                    audioCacheService.setProgress(track.uri, getSeekPosition());
                    if (!audioCacheService.download(url, true))
                    {
                        Toast.makeText(
                            this,
                            R.string.error_unable_to_start_download,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    return;
                }
                Toast.makeText(
                    this,
                    R.string.error_external_storage_not_available,
                    Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    /**
     * Pauses only when the service is on this episode of the same playlist. The cache status is
     * set to PAUSED first, then a PAUSE intent goes through startService instead of a direct call.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            boolean playlistActive =
                (
                    playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex
                );
            if (playlistActive)
            {
                if (audioCacheService != null)
                {
                    audioCacheService.setStatus(
                        getCurrentTrackUrl(),
                        CacheStatus.PAUSED
                    );
                }
                Intent intent = new Intent(
                    "com.ixlerel.dev33120.app971323.audio.action.PAUSE",
                    null,
                    getApplicationContext(),
                    AudioService.class
                );
                startService(intent);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1602978711_ac9b86d932_activity_title);
    }

    /**
     * Fixed type label reported together with the activity title.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Looks the seek bar up only when the cached field is null.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the progress in the units set by setMax, which showTrack sets to the item duration
     * times 1000; returns 0 when no seek bar is found.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * A value of -1 means no swatch, so the text color of the toolbar theme attribute is used; if
     * the attribute is missing, tintColor keeps its earlier value. The chosen color then tints the
     * play and pause images and the current time, status, total time, track and date texts.
     */
    private void applyToolbarColor(int swatchRgb) {
        if (swatchRgb == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(
                this,
                R.attr.toolbar_theme
            );
            if (themeResId != 0) {
                swatchRgb = ThemeUtils.getTextColor(
                    ThemeUtils.createThemedContext(this, themeResId)
                );
                tintColor = swatchRgb;
            }
        } else {
            tintColor = swatchRgb;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(tintColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }
        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(tintColor);
        }
        TextView titleText = (TextView) findViewById(R.id.track_text);
        if (titleText != null) {
            titleText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Starting the service before binding keeps it running after this activity unbinds. When
     * already bound, the connection callback will not run again, so the seek bar is refreshed here
     * instead.
     */
    private void startAudioService(Intent startIntent)
    {
        startService(startIntent);
        if (!audioBound)
        {
            audioBinding = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
    }

    /**
     * Adds an item only if its id is not present yet, so no context menu option appears twice.
     */
    private static void addMenuItemIfAbsent(
        ContextMenu menu, int id, int stringId
    )
    {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, stringId);
    }

    /**
     * Exactly one of play and pause is visible; the container's click listener follows the same
     * flag, so tapping anywhere on it pauses while playing and plays otherwise.
     */
    private void updateControlButtons(boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(
                playing ? pauseClickListener : playClickListener
            );
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Like the other text setters, it looks the view up lazily and does nothing when the layout
     * lacks it.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setStatusMessage(String message)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * STOPPED and READY blank the status line; every other status shows its label.
     */
    private void setCacheStatusText(CacheStatus status)
    {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Puts seek bar and elapsed time back to zero, for instance when the service stops.
     */
    private void resetProgress()
    {
        if (getSeekBar() != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * The item is wanted when the service is bound, an episode is shown, the service holds this
     * playlist and the playlist's current index differs from the shown one; the menu is
     * invalidated only when the visibility changes.
     */
    private void updateGotoMenuItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean needVisible =
                audioService != null
                && trackIndex != -1
                && isPlaylistActive()
                && !isCurrentTrack();
            if (isVisible != needVisible)
            {
                gotoCurrentTrackItem.setVisible(needVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Background color from the last toolbar swatch other than -1.
     */
    private int toolbarColor;
    /**
     * Starting tint, kept until a swatch or the toolbar theme supplies another color.
     */
    private int tintColor = 0xDFFFFFFF;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1602978711_ac9b86d932_activity_title);

        // inflate play/pause buttons with the proper layout id
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the controls layout into the stub; with NO_ID the inflated view keeps its own
        // id. This must happen before the play and pause buttons are looked up below.
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        // The buttons get click listeners and are registered for a context menu, so a long press
        // opens onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // resolve the theme from the parent podcast activity, if not set yet
        if (themeId == -1)
        {
            themeId = AppUtils.getCategoryId(
                this,
                "com.ixlerel.dev33120.app971323.Podcast_1602978711_ac9b86d932"
            );
        }

        // Restores the shown index; it is only shown here when a playlist is already set,
        // otherwise onStart shows it once the playlist is loaded.
        if (savedInstanceState != null)
        {
            int track = savedInstanceState.getInt("Track");
            trackIndex = track;
            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
        // Reads the index from the starting intent only when a playlist exists and no index was
        // restored.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1602978711_ac9b86d932_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        findViewById(R.id.contentAdLayout);
        // Requests the content ad; onDelayedAdLoad repeats the same request.
        AdManager.loadContentAd();

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // apply appropriate toolbar color and tint
        int initialToolbarColor = -1;
        // -1 means no swatch yet, so the toolbar theme's text color is used until
        // onToolbarSwatchReady delivers one.
        applyToolbarColor(initialToolbarColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist currentPlaylist =
                Podcast_1602978711_ac9b86d932_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
                playlist = currentPlaylist;
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1)
                showTrack(track);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under "Track" and read back in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (playlist == null)
            playlist = Podcast_1602978711_ac9b86d932_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                // An index kept from before wins over the intent's index.
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1)
                        showTrack(track);
                }
            }
        }
        // Reloaded on every start so a change made in PodcastPreferences applies on return.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The audio service is only bound, not started, here; it is started by startAudioService
        // when the user plays.
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            Intent intent = new Intent(
                "com.ixlerel.dev33120.app971323.audio.action.START",
                null,
                getApplicationContext(),
                AudioService.class
            );
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        if (!cacheServiceBound && !cacheBindingStarted)
        {
            cacheBindingStarted = true;
            Intent intent = new Intent(
                "com.ixlerel.dev33120.app971323.AudioCache.action.START",
                null,
                getApplicationContext(),
                AudioCacheService.class
            );
            startService(intent);
            bindService(
                intent,
                cacheConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
            );
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
            // When the binding survived, the cache files are refreshed here because the connection
            // callback does not run again.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile(
                "Podcast_1602978711_ac9b86d932_cache.dat"
            );
        }
        // Each receiver is created and registered only once per start; onStop unregisters it and
        // sets the field back to null.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED"
            );
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED"
            );
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED"
            );
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        // Refreshes with whatever service is bound already; if the binding is still pending, the
        // connection callback refreshes again later.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The save is requested before the reference is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindingStarted = false;
            audioCacheService = null;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tintColor)
    {
        // A swatch of -1 leaves the backgrounds unchanged; the tint is applied either way.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
            LinearLayout header =
                (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(tintColor);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        // The header is always set, but no items are added without a cache service or playlist.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) return;
        AudioItem item = playlist.getItem(trackIndex);
        // remote tracks that are not cached yet get the download options
        if (
            item != null
            && item.isRemote()
            && !audioCacheService.hasCachedFile(getCurrentTrackUrl())
        )
        {
            // if download operations are enabled and track can be downloaded,
            // add "download and play" and "download" options
            if (downloadEnabled)
            {
                if (isDownloadable(getCurrentTrackUrl()))
                {
                    addMenuItemIfAbsent(menu, 11,
                        R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12,
                        R.string.audio_context_menu_download);
                }
            }

            // show cancel download option, if the download is queued or in progress
            if (isQueuedOrDownloading(getCurrentTrackUrl()))
            {
                addMenuItemIfAbsent(menu, 13,
                    R.string.audio_context_menu_cancel_download);
            }

            // add stream option, unless the file is STREAMING,
            // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED
            boolean streamable =
                getCacheStatus(getCurrentTrackUrl()) != CacheStatus.STREAMING
                && getCacheStatus(getCurrentTrackUrl()) != CacheStatus.DOWNLOADING
                && getCacheStatus(getCurrentTrackUrl()) != CacheStatus.DOWNLOADED
                && getCacheStatus(getCurrentTrackUrl()) != CacheStatus.PLAYING
                && getCacheStatus(getCurrentTrackUrl()) != CacheStatus.PAUSED;

            if (streamable)
            {
                addMenuItemIfAbsent(menu, 14,
                    R.string.audio_context_menu_stream);
            }

            // isCurrentTrackPlaying is true only with a bound service, so audioService is not null
            // when isPlaying is called here.
            if (isCurrentTrackPlaying() && audioService.isPlaying())
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            if (
                isCurrentTrackPlaying()
                && (audioService.isPlaying() || audioService.isPaused())
            )
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        }
        // play or resume
        else if (audioService == null)
        {
            // With no service bound, isCurrentTrackPlaying is false, so the condition
            // short-circuits and Play is always offered.
            if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
        }
        else
        {
            // Play is offered unless this episode is playing; pause only while it plays; stop
            // while it plays or is paused.
            if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            if (isCurrentTrackPlaying() && audioService.isPlaying())
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            if (
                isCurrentTrackPlaying()
                && (audioService.isPlaying() || audioService.isPaused())
            )
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
        }

        // Rewind is offered whenever the cached seek bar shows progress past zero.
        if (
            seekBar != null
            && seekBar.getProgress() > 0
        )
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

        // Delete is offered whenever a cached copy exists, for local tracks as well as remote
        // ones.
        if (audioCacheService.hasCachedFile(getCurrentTrackUrl()))
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The ids 11 to 19 are the ones onCreateContextMenu adds.
        switch (item.getItemId())
        {
            // Download and play: builds a play pending intent with a new request code and passes
            // it to the download; without a bound cache service, a DOWNLOAD intent with AUTOPLAY
            // true and the pending intent is sent instead.
            case 11:
                if (playlist != null)
                {
                    AudioItem curItem = playlist.getItem(trackIndex);
                    if (curItem != null)
                    {
                        int requestCode = RequestCodes.next();
                        PendingIntent intent =
                            Podcast_1602978711_ac9b86d932.buildPlayPendingIntent(
                                this,
                                playlist,
                                trackIndex,
                                curItem.title,
                                requestCode
                            );
                        if (audioCacheService != null)
                            audioCacheService.download(
                                getCurrentTrackUrl(),
                                false,
                                true, intent);
                        else
                        {
                            Intent serviceIntent = new Intent(
                                "com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            serviceIntent.putExtra(
                                "com.ixlerel.dev33120.app971323.extra.FROM_URI",
                                getCurrentTrackUrl()
                            );
                            serviceIntent.putExtra(
                                "com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true
                            );
                            serviceIntent.putExtra(
                                "com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT",
                                intent
                            );
                            startService(serviceIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only: a direct call when bound, otherwise a DOWNLOAD intent with AUTOPLAY
            // false.
            case 12:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentTrackUrl(), false);
                }
                else
                {
                    Intent intent = new Intent(
                        "com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                    );
                    intent.putExtra(
                        "com.ixlerel.dev33120.app971323.extra.FROM_URI",
                        getCurrentTrackUrl()
                    );
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancel works only through the bound cache service; with none bound nothing happens.
            case 13:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentTrackUrl());
                }
                break;
            // Item 14 always streams; item 15 uses the preferred player type.
            case 14:
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(playbackMode);
                getActivityTitleForAnalytics();
                break;
            // Pauses only when the service is on this episode.
            case 16:
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                break;
            // Stop is sent whenever the service holds this playlist, whichever track it is on.
            case 17:
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(
                        "com.ixlerel.dev33120.app971323.audio.action.STOP",
                        null,
                        getApplicationContext(),
                        AudioService.class
                    );
                    startService(intent);
                }
                break;
            // Seeks the service to 0 and clears the saved progress of the playlist's current item;
            // the seek bar is reset only when the service is on the shown episode.
            case 18:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            // Delete: a direct call when bound, otherwise a DELETE intent that starts the cache
            // service.
            case 19:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentTrackUrl());
                }
                else
                {
                    Intent serviceIntent = new Intent(
                        "com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                    );
                    serviceIntent.putExtra(
                        "com.ixlerel.dev33120.app971323.extra.FROM_URI",
                        getCurrentTrackUrl()
                    );
                    startService(serviceIntent);
                }
                break;
            default:
                // Unknown ids go to the superclass and return its result; handled ids return true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Halting the blinker does not set a visibility, so the text may stay in whatever state the
     * last tick left it.
     */
    private void stopBlinking()
    {
        if (blinker != null) blinker.stop();
    }

    private void startBlinking()
    {
        // The text is forced visible when blinking starts, so it starts from a shown state.
        if (blinker != null && currentTimeText != null)
        {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service plays and stops once it pauses, the service
     * is gone or the seek bar is cleared. The position is only applied while the service is on
     * this episode; a position of 0 or less shows 0:00.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        public void run()
        {
            if (seekBar == null || audioService == null) return;
            if (
                audioService.isPlaying()
                || audioService.isPaused()
            )
            {
                /* NOTICE
                    the playlists may be different within
                    AudioService and within this class, as well as
                    the track indices
                */
                boolean playlistActive =
                (
                    playlist != null
                    && playlist.isSamePlaylist(
                        audioService.getPlaylist()
                    )
                    && audioService.currentTrackIndex == trackIndex
                );
                if (playlistActive)
                {
                    int seconds = audioService.getCurrentPosition();
                    if (seconds > 0)
                    {
                        seekBar.setProgress(seconds);
                        setCurrentTime(
                            TimeFormatter.formatMillis(seconds)
                        );
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };

    /**
     * Always looks the seek bar up again. When the service is prepared on this episode, max and
     * progress come from it and the updater starts if it plays; otherwise the saved progress from
     * the cache is shown, and without cache or item only the progress is zeroed and the time text
     * stays.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            Playlist otherPlaylist = audioService.getPlaylist();
            /* NOTICE
                the playlists may be different within
                AudioService and within this class, as well as
                the track indices
            */
            boolean playlistActive =
            (
                playlist != null
                && playlist.isSamePlaylist(otherPlaylist)
                && audioService.currentTrackIndex == trackIndex
            );
            // Duration and position come from the service only when it is prepared and on this
            // episode; for another episode its values would not match this seek bar.
            if (audioService.isPrepared() && playlistActive)
            {
                seekBar.setMax(audioService.getDuration());
                int curPosition = audioService.getCurrentPosition();
                if (curPosition > 0)
                {
                    seekBar.setProgress(curPosition);
                    setCurrentTime(
                        TimeFormatter.formatMillis(curPosition)
                    );
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(
                    duration > 0
                    ? TimeFormatter.formatMillis(duration) : "0:00"
                );
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekBarUpdater, 1000);
            }
            else
            {
                AudioItem curItem = null;
                if (playlist != null)
                {
                    curItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && curItem != null)
                {
                    int seconds = audioCacheService.getProgress(
                        curItem.uri
                    );
                    if (seconds > 0)
                    {
                        seekBar.setProgress(seconds);
                        setCurrentTime(
                            TimeFormatter.formatMillis(seconds)
                        );
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call. Only user drags act: the service seeks only
            // when it is on this episode, and the value is always stored as this episode's
            // progress, so a drag to 30000 while another episode plays is sent later by playTrack
            // as SEEK_TO.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar,
                        int progress, boolean fromUser)
                    {
                        if (!fromUser || audioService == null) return;
                        if (
                            playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex
                        )
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null)
                            audioCacheService.setProgress(
                                getCurrentTrackUrl(),
                                    progress
                                );
                    }
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                }
            );
            // Pause is shown only while the service plays this episode.
            boolean playing =
                audioService.isPlaying() && playlistActive;
            updateControlButtons(playing);
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * An index with no item is ignored and trackIndex stays unchanged. Otherwise it fills title,
     * position, date, description and artist views, then refreshes cache status, download
     * progress, saved position, duration, menus and playback state.
     */
    private void showTrack(int track)
    {
        if (playlist != null)
        {
            AudioItem curItem = playlist.getItem(track);
            if (curItem != null)
            {
                trackIndex = track;
                String title = curItem.title;
                String info = curItem.description;
                String date = "";
                if (
                    curItem.date != null
                    && curItem.date.length() > 0
                )
                {
                    // A parsable date becomes a relative span with abbreviated units and months;
                    // an unparsable one is shown as its raw text.
                    Date published = DateParser.parse(curItem.date);
                    Date now = new Date();
                    if (published != null)
                    {
                        date = DateUtils.getRelativeTimeSpanString(
                            published.getTime(),
                            now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE
                            |
                            DateUtils.FORMAT_ABBREV_MONTH
                        ).toString();
                    }
                    else
                    {
                        date = curItem.date;
                    }
                }

                TextView textTitle = (TextView) findViewById(R.id.title_text);
                if (textTitle != null) textTitle.setText(title);

                TextView textTrack = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // The position is 1-based: trackIndex 0 in a playlist of 12 passes 1 and 12 to
                    // the x_of_y string.
                    String some_of_all = getString(
                        R.string.x_of_y,
                        trackIndex + 1, playlist.size()
                    );
                    if (textTrack != null)
                    {
                        textTrack.setText(some_of_all);
                        textTrack.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textTrack != null)
                    {
                        textTrack.setVisibility(View.GONE);
                    }
                }

                TextView textDate = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0)
                {
                    if (textDate != null)
                    {
                        textDate.setText(date);
                        textDate.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textDate != null)
                    {
                        textDate.setVisibility(View.GONE);
                    }
                }

                TextView textDescription =
                    (TextView) findViewById(R.id.description_text);
                // A null description shows a placeholder text instead.
                if (textDescription != null)
                    textDescription.setText(info != null ? info :
                        getString(R.string.no_description));

                TextView artistHeading =
                    (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView textArtist = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textArtist != null)
                    {
                        textArtist.setText(artist);
                        textArtist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textArtist != null)
                        textArtist.setVisibility(View.GONE);
                }
                updateCacheStatus(curItem.uri);

                // The progress bar stays while this track is still downloading, so a running
                // download keeps its visible progress.
                CacheStatus status = getCacheStatus(curItem.uri);
                // do not hide progress, if still downloading this track
                if (status != CacheStatus.DOWNLOADING)
                    hideDownloadProgress();
                restoreSeekProgress(curItem.uri);

                // Duration is in seconds: 125 shows the total time from formatSeconds and sets the
                // seek bar max to 125000, the units the service positions use.
                if (curItem.duration > 0)
                {
                    setTotalTime(
                        TimeFormatter.formatSeconds(curItem.duration)
                    );
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(curItem.duration * 1000);
                    }
                }
                updateGotoMenuItem();
                updateMenuItems();
                // Matches the controls to the service's state, since no broadcast announces a
                // state that existed before this episode was shown.
                syncPlaybackState();

                // analytics
                getActivityTitleForAnalytics();
                String screenName =
                    "Podcast ("
                    + AppUtils.getAppName(this, themeId) + ")";
            }
        }
    }

    /**
     * Reads the state directly from the bound service, following the same rules as the
     * STATE_CHANGED handler; without a service nothing changes. An episode the service is not on
     * gets the play button, its saved progress and blinking.
     */
    private void syncPlaybackState()
    {
        if (audioService != null)
        {
            if (!isCurrentTrackPlaying())
            {
                updateControlButtons(false);
                updateSeekBar();
                startBlinking();
                return;
            }
            updateControlButtons(audioService.isPlaying());
            PlaybackState state = audioService.getPlaybackState();
            CacheStatus statusOverride = null;
            // Playing keeps a DOWNLOADING or other known cache status visible and falls back to
            // PLAYING; Stopped falls back to STOPPED, which shows blank; Paused always shows
            // PAUSED.
            if (state == PlaybackState.Playing)
            {
                updateSeekBar();
                startBlinking();
                statusOverride = resolveCacheStatus(
                    getCurrentTrackUrl(),
                    CacheStatus.PLAYING
                );
            }
            else if (state == PlaybackState.Paused)
            {
                stopBlinking();
                statusOverride = CacheStatus.PAUSED;
            }
            else if (state == PlaybackState.Stopped)
            {
                resetProgress();
                startBlinking();
                statusOverride = resolveCacheStatus(
                    getCurrentTrackUrl(),
                    CacheStatus.STOPPED
                );
            }
            else
                if (state == PlaybackState.Preparing)
                {
                    // Buffering is shown only for a remote track without a cached copy; a local or
                    // cached one is not buffered.
                    startBlinking();
                    if (playlist != null)
                    {
                        AudioItem curItem = playlist.getItem(trackIndex);
                        if (
                            curItem != null
                            && curItem.isRemote()
                            && (
                                audioCacheService == null
                                ||
                                !audioCacheService.hasCachedFile(curItem.uri)
                            )
                        )
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            if (statusOverride != null)
            {
                setCacheStatusText(statusOverride);
            }
        }
    }

    /**
     * Null and empty strings never match, so broadcasts without a file name are ignored.
     */
    private boolean isCurrentFile(String currentFile)
    {
        return (
            currentFile != null
            && currentFile.length() > 0
            && currentFile.equals(getCurrentTrackUrl())
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
            R.menu.podcast_episode_options_menu, menu
        );
        // These references are kept so the update methods can change visibility later without the
        // menu at hand.
        gotoCurrentTrackItem =
            menu.findItem(R.id.goto_current_track);
        downloadItem =
            menu.findItem(R.id.download);
        cancelDownloadItem =
            menu.findItem(R.id.cancel_download);
        deleteItem =
            menu.findItem(R.id.delete);

        // The share item is pinned to the toolbar with its icon; when sharing is off, it is
        // removed from the menu.
        if (showShare)
        {
            MenuItem shareLinkMenuItem = menu.findItem(R.id.share);
            if (shareLinkMenuItem != null)
            {
                shareLinkMenuItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS
                );
            }
            if (shareLinkMenuItem != null)
            {
                shareLinkMenuItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS
                );
                shareLinkMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Recomputes every visibility on each preparation, unlike updateMenuItems, which only
        // changes items that differ. Go-to is shown when the service holds this playlist and its
        // current index is set and differs from the shown one.
        if (gotoCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean equal = playlist.isSamePlaylist(
                    audioService.getPlaylist()
                );
                int index = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(
                    equal && index != -1 && index != trackIndex
                );
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // The cancel item here counts queued downloads too, and all three items stay hidden while
        // downloads are switched off.
        if (
            downloadEnabled && audioCacheService != null && playlist != null
        )
        {
            String url = getCurrentTrackUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemote =
                item != null
                && item.isRemote()
                && !audioCacheService.hasCachedFile(url);
            if (downloadItem != null)
                downloadItem.setVisible(isRemote && isDownloadable(url));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(
                    isRemote && isQueuedOrDownloading(url)
                );
            if (deleteItem != null)
                deleteItem.setVisible(
                    item != null && item.isRemote()
                        && audioCacheService.hasCachedFile(getCurrentTrackUrl())
                );
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // Same rewind behavior as context menu item 18.
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null)
                            audioCacheService.setProgress(track.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Stop is sent whenever the service holds this playlist.
            case R.id.stop:
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(
                        "com.ixlerel.dev33120.app971323.audio.action.STOP",
                        null,
                        getApplicationContext(),
                        AudioService.class
                    );
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentTrackUrl(), false);
                }
                else
                {
                    Intent intent = new Intent(
                        "com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                    );
                    intent.putExtra(
                        "com.ixlerel.dev33120.app971323.extra.FROM_URI",
                        getCurrentTrackUrl()
                    );
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentTrackUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentTrackUrl());
                }
                else
                {
                    Intent intent = new Intent(
                        "com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                    );
                    intent.putExtra(
                        "com.ixlerel.dev33120.app971323.extra.FROM_URI",
                        getCurrentTrackUrl()
                    );
                    startService(intent);
                }
                return true;
            // Shows the playlist's current episode; toasts when there is no current index or no
            // playlist.
            case R.id.goto_current_track:
                int resId = 0;
                if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        showTrack(index);
                        return true;
                    }
                    else
                    {
                        resId = R.string.no_current_track;
                    }
                }
                else
                {
                    resId = R.string.error_no_playlist;
                }
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                return true;

            case R.id.preferences:
                Intent preferencesIntent =
                    new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            // The shared text has the form "<title> (<author>, <album>, <date>) <url>". Empty
            // parts are left out, and with only a date no comma precedes it.
            case R.id.share:
                String text = "";
                String title = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        String curTitle = track.title;
                        String author = track.artist;
                        String album = track.album;
                        String date = track.date;
                        boolean hasAuthor =
                            (author != null && author.length() > 0);
                        boolean hasAlbum =
                            (album != null && album.length() > 0);
                        boolean hasDate =
                            (date != null && date.length() > 0);
                        // For a title of "Ep 5" with an author "A", no album and a parsable date,
                        // the text becomes "Ep 5 (A, " plus the formatted date, ")", a space and
                        // the track URI.
                        if (hasAuthor || hasAlbum || hasDate)
                        {
                            curTitle += " (";
                            if (hasAuthor)
                            {
                                curTitle += author;
                                if (hasAlbum)
                                    curTitle += ", " + album;
                                if (hasDate)
                                {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null)
                                    {
                                        curTitle +=
                                            ", " + DateUtils.formatDateTime(
                                        this, dateObj.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                            |
                                            DateUtils.FORMAT_SHOW_DATE
                                        );
                                    }
                                }
                            }
                            else
                                if (hasAlbum)
                                {
                                    curTitle += album;
                                    if (hasDate)
                                    {
                                        Date dateObj = DateParser.parse(date);
                                        if (dateObj != null)
                                        {
                                            curTitle +=
                                                ", "
                                                + DateUtils.formatDateTime(
                                                this, dateObj.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL
                                                    |
                                                    DateUtils.FORMAT_SHOW_DATE
                                                );
                                        }
                                    }
                                }
                            else
                                if (hasDate)
                                {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null)
                                    {
                                        curTitle += DateUtils.formatDateTime(
                                            this, dateObj.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                            |
                                            DateUtils.FORMAT_SHOW_DATE
                                        );
                                    }
                                }
                            curTitle += ")";
                        }
                        curTitle += " ";
                        curTitle += track.uri;
                        text = curTitle;
                    }
                    title = text;
                }
                // The composed text is wrapped in the listening_to string and offered to any app
                // that accepts plain text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, title)
                );
                startActivity(shareIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Finishes the activity before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Applies only a positive saved progress; with zero or no saved value the seek bar keeps what
     * it shows.
     */
    private void restoreSeekProgress(String url)
    {
        // analog of updateSeekBar(), but without AudioService
        if (audioCacheService != null)
        {
            int seconds = audioCacheService.getProgress(url);
            if (seconds > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(seconds);
                setCurrentTime(TimeFormatter.formatMillis(seconds));
            }
        }
    }

    /**
     * Shows nothing when the cache service is unbound, leaving the earlier status text.
     */
    private void updateCacheStatus(String url)
    {
        if (audioCacheService != null)
        {
            setCacheStatusText(audioCacheService.getStatus(url));
        }
    }

    /**
     * Handles download broadcasts only for the URI of the shown episode. PROGRESS with a known
     * total shows text and a progress bar, without one only the byte count; CANCELLED and ERROR
     * show their status and hide the bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(
                    "com.ixlerel.dev33120.app971323.extra.FROM_URI"
                );
                if (
                    fromUri != null
                    && fromUri.length() > 0
                    && fromUri.equals(getCurrentTrackUrl())
                )
                {
                    long progress = intent.getLongExtra(
                        "com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0
                    );
                    long totalBytes = intent.getLongExtra(
                        "com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0
                    );
                    if (totalBytes > 0)
                    {
                        setStatusMessage(
                            TimeFormatter.formatProgress(
                                context,
                                progress,
                                totalBytes,
                                context.getString(
                                    R.string.downloading_x_of_y_bytesize
                                )
                            )
                        );
                        // Progress and total pass through the same conversion, so the bar compares
                        // like units; once progress reaches the total the bar hides.
                        int progressUnits =
                            TimeFormatter.toProgressValue(progress);
                        int progressMax =
                            TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress =
                                (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            boolean progressVisible = progressUnits < progressMax;
                            downloadProgress.setMax(progressMax);
                            downloadProgress.setProgress(progressUnits);
                            downloadProgress.setVisibility(
                                progressVisible ? View.VISIBLE : View.GONE
                            );
                        }
                    }
                    else
                    {
                        setStatusMessage(
                            TimeFormatter.formatBytes(
                                context,
                                progress,
                                context.getString(R.string.downloading_x_bytesize)
                            )
                        );
                    }
                    updateMenuItems();
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(
                    "com.ixlerel.dev33120.app971323.extra.FROM_URI"
                );
                if (
                    fromUri != null
                    && fromUri.length() > 0
                    && fromUri.equals(getCurrentTrackUrl())
                )
                {
                    setCacheStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(
                    "com.ixlerel.dev33120.app971323.extra.FROM_URI"
                );
                if (
                    fromUri != null
                    && fromUri.length() > 0
                    && fromUri.equals(getCurrentTrackUrl())
                )
                {
                    String errorMessage =
                        intent.getStringExtra(
                            "com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE"
                        );
                    // A non-empty error message from the broadcast is shown in full; otherwise the
                    // generic ERROR label appears.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(
                            context.getString(
                                R.string.error_message,
                                errorMessage
                            )
                        );
                    }
                    else
                    {
                        setCacheStatusText(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
        }
    }

    /**
     * Pause click handler for the pause button and the container while playing.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Play click handler; plays in the preferred player type.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Mirrors the service's broadcasts into the view. State changes apply only to this episode,
     * position updates only to its file, and a track change follows the service when it holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra(
                    "com.ixlerel.dev33120.app971323.extra.STATE"
                );
                int playerTypeValue = intent.getIntExtra(
                    "com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0
                );
                AudioItem item = intent.getParcelableExtra(
                    "com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM"
                );

                /* NOTICE
                    the playlists may be different within
                    AudioService and within this class, as well as
                    the track indices;
                    isCurrentTrackPlaying() is not suitable
                    here; both, playlist and item,
                    must be present
                 */
                boolean playlistActive =
                (
                    playerTypeValue == 2
                    && playlist != null
                    && item != null
                    && playlist.getCurrentIndex() == trackIndex
                    && item.isSameAs(playlist.getCurrentItem())
                );
                if (playlistActive)
                {
                    // The state text is turned back into the enum by name before it is compared.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    updateControlButtons(playbackState == PlaybackState.Playing);
                    CacheStatus statusOverride = null;
                    if (playbackState == PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startBlinking();
                        statusOverride = resolveCacheStatus(
                            getCurrentTrackUrl(),
                            CacheStatus.PLAYING
                        );
                    }
                    else if (playbackState == PlaybackState.Paused)
                    {
                        stopBlinking();
                        statusOverride = CacheStatus.PAUSED;
                    }
                    else if (playbackState == PlaybackState.Stopped)
                    {
                        resetProgress();
                        startBlinking();
                        statusOverride = resolveCacheStatus(
                            getCurrentTrackUrl(),
                            CacheStatus.STOPPED
                        );
                    }
                    else if (playbackState == PlaybackState.Preparing)
                    {
                        startBlinking();
                        if (playlist != null)
                        {
                            AudioItem curItem = playlist.getItem(trackIndex);
                            if (
                                curItem != null
                                && curItem.isRemote()
                                && (
                                    audioCacheService == null
                                    ||
                                    !audioCacheService.hasCachedFile(
                                        curItem.uri
                                    )
                                )
                            )
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        // Preparing and unknown states return here, so the status override and the
                        // go-to item update below run only for Playing, Paused and Stopped.
                        return;
                    }
                    else return;

                    if (statusOverride != null)
                    {
                        setCacheStatusText(statusOverride);
                    }

                    boolean play = (
                        PlaybackState.valueOf(state) == PlaybackState.Playing);
                    // Only a playing state refreshes the go-to item.
                    if (play) updateGotoMenuItem();
                }
                else
                {
                    resetProgress();
                    updateControlButtons(false);
                    startBlinking();
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action))
            {
                String currentFile =
                    intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                // Position updates for other files are ignored, so another episode's playback
                // never moves this seek bar.
                boolean fileCorresponds = isCurrentFile(currentFile);
                if (fileCorresponds)
                {
                    int position = intent.getIntExtra(
                        "com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0
                    );
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(
                            TimeFormatter.formatMillis(position)
                        );
                    }
                    if (audioCacheService != null)
                    {
                        // Storing the position lets restoreSeekProgress and updateSeekBar show it
                        // again when the episode is reopened.
                        audioCacheService.setProgress(
                            currentFile, position
                        );
                    }
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now-playing text changes are received but not shown here.
                return;
            }
            if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action))
            {
                int newTrackIndex = intent.getIntExtra(
                    "com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1
                );
                // Follows the service to its new track only when the service holds this playlist;
                // an index without an item is ignored by showTrack.
                if (newTrackIndex != trackIndex && isPlaylistActive())
                    showTrack(newTrackIndex);
                return;
            }
            if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action))
            {
                // Any service error is shown while bound, without checking which file it concerns.
                if (audioService != null)
                {
                    setCacheStatusText(CacheStatus.ERROR);
                }
                return;
            }
        }
    }

    /**
     * Reflects cache broadcasts for the shown episode's URI into status text, progress bar and
     * menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName =
                    intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                // Refreshes the menus when either the shared cache file or this podcast's cache
                // file finishes loading.
                if (
                    fileName != null
                    && (
                        fileName.equals("audio_cache.dat")
                        ||
                        fileName.equals(
                            "Podcast_1602978711_ac9b86d932_cache.dat"
                        )
                    )
                )
                {
                    updateMenuItems();
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri =
                    intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (
                    fromUri != null
                    && fromUri.length() > 0
                    && fromUri.equals(getCurrentTrackUrl())
                )
                {
                    updateMenuItems();
                }
                return;
            }
            // A finished download and an already cached file are handled alike: the bar hides, the
            // menus switch to delete and the status shows DOWNLOADED.
            if (
                "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
                ||
                "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
            )
            {
                String fromUri =
                    intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (
                    fromUri != null
                    && fromUri.length() > 0
                    && fromUri.equals(getCurrentTrackUrl())
                )
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    setCacheStatusText(CacheStatus.DOWNLOADED);
                    // When the service is on this track, its current position is stored together
                    // with DOWNLOADED. Otherwise (-1) only the status changes, so an earlier
                    // saved position is kept.
                    if (audioCacheService != null && playlist != null)
                    {
                        int position = -1;
                        if (isCurrentTrackPlaying())
                        {
                            position = audioService.getCurrentPosition();
                        }
                        if (position != -1)
                        {
                            audioCacheService.setProgress(
                                fromUri, position, CacheStatus.DOWNLOADED
                            );
                        }
                        else
                        {
                            audioCacheService.setStatus(
                                fromUri, CacheStatus.DOWNLOADED
                            );
                        }

                    }
                }
                return;
            }
            // Shows a deleted message and a toast, then after 4500 ms shows PLAYING or PAUSED from
            // the service or else the cache status. If the activity has stopped by then, both
            // references are null and only updateMenuItems runs, which hides the three items.
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri =
                    intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (
                    fromUri != null
                    && fromUri.length() > 0
                    && fromUri.equals(getCurrentTrackUrl())
                )
                {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (audioService != null)
                            {
                                if (audioService.isPlaying())
                                {
                                    setCacheStatusText(CacheStatus.PLAYING);
                                }
                                else if (audioService.isPaused())
                                {
                                    setCacheStatusText(CacheStatus.PAUSED);
                                }
                                else
                                {
                                    if (audioCacheService != null)
                                    {
                                        setCacheStatusText(
                                            audioCacheService.getStatus(
                                                getCurrentTrackUrl()
                                            )
                                        );
                                    }
                                }
                            }
                            else
                            {
                                if (audioCacheService != null)
                                {
                                    setCacheStatusText(
                                        audioCacheService.getStatus(
                                            getCurrentTrackUrl()
                                        )
                                    );
                                }
                            }
                            updateMenuItems();
                        }
                    }, 4500L);
                    Toast.makeText(
                        Podcast_1602978711_ac9b86d932_Episode.this,
                        context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG
                    )
                    .show();
                }
                return;
            }
            // The cancelled status is shown only for the shown episode; other downloads leave this
            // view unchanged.
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri =
                    intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (
                    fromUri != null
                    && fromUri.length() > 0
                    && fromUri.equals(getCurrentTrackUrl())
                )
                {
                    setCacheStatusText(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
                return;
            }
            // Same error display as the download receiver, but the download progress bar is left
            // as it is.
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri =
                    intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (
                    fromUri != null
                    && fromUri.length() > 0
                    && fromUri.equals(getCurrentTrackUrl())
                )
                {
                    String errorMessage =
                        intent.getStringExtra(
                            "com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE"
                        );
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusMessage(
                            context.getString(
                                R.string.error_message,
                                errorMessage
                            )
                        );
                    }
                    else
                    {
                        setCacheStatusText(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
                return;
            }
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (file != null && file.length() > 0)
                {
                    if (file.equals(getCurrentTrackUrl()))
                    {
                        String strStatus = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                        if (strStatus != null)
                        {
                            // The status text is turned into the enum by name, shown, and the
                            // menus are refreshed to match it.
                            CacheStatus status = CacheStatus.valueOf(strStatus);

                            setCacheStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
                return;
            }
        }
    }

}
