/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services: AudioService plays audio and AudioCacheService tracks cached files,
 * saved positions and per-URL status. onStart loads the playlist, shows the track at trackIndex,
 * binds both services and registers three local broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers, so any service or receiver reference can be
 * null outside that window. Play, pause and menu actions go through playCurrentTrack,
 * pausePlayback or direct cache-service calls, and fall back to startService intents when the
 * cache service is not bound. Service broadcasts then update the seek bar, time labels, status
 * text, download progress and menu visibility, mostly only when they concern the URL or track
 * shown here.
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

public class Podcast_1603635342_fef2647a83_Episode extends AndromoActivity {
    /**
     * Static and never reassigned here; gates the download entries in onCreateContextMenu and all
     * three cache items in onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate looks it up by this podcast's class key; showTrack passes it to
     * AppUtils.getAppName.
     */
    int categoryId = -1;

    /**
     * Position of the shown episode in playlist, or -1 when none is shown yet. Most checks compare
     * it with audioService.currentTrackIndex to decide whether the service is on this episode. It
     * is saved under "Track" and read back in onCreate.
     */
    private int trackIndex = -1;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false it removes
     * that item from the menu.
     */
    private boolean showShareItem = true;

    /**
     * Read from PodcastPreferences on every onStart. The play button and context item 15 pass it
     * to playCurrentTrack, where any value other than STREAM makes an uncached remote episode
     * download instead of stream.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Used only to post the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;

    /**
     * Set before bindService so a repeated onStart does not bind a second time while a bind is
     * still pending; onStop clears it only when the connection had completed.
     */
    private boolean cacheServiceBinding;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private int toolbarColor;

    /**
     * Fallback tint used when the toolbar theme attribute cannot be resolved; applyToolbarColor
     * overwrites it with the color it actually applies.
     */
    private int tintColor = 0xdfffffff;

    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean statusBlinkOn;

    /**
     * May be swapped for the service's own Playlist object when both describe the same playlist,
     * so both sides then read one shared current index and state.
     */
    private Playlist playlist;

    /**
     * The four menu fields below are captured in onCreateOptionsMenu and stay null until the menu
     * exists, which is why the update helpers check each one before use.
     */
    private MenuItem gotoCurrentItem;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    private ProgressBar downloadProgress;

    private SeekBar seekBar;

    private TextView timeCurrent;

    private TextView timeTotal;

    private TextView statusText;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private View buttonsView;

    private AudioService audioService;

    /**
     * True only between onServiceConnected with a live service and onServiceDisconnected or
     * onStop.
     */
    private boolean serviceConnected;

    /**
     * Keeps onStart from binding again while a bind is pending; startPlaybackService also sets it
     * when it binds after starting the service.
     */
    private boolean audioServiceBinding;

    /**
     * Reconciles this screen's playlist with the one the audio service holds, as soon as the
     * binding completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            // The binder hands the service through serviceRef; if that yields null, the method
            // returns at once and the connection stays marked as not connected.
            audioService = (AudioService) ((ServiceBinder) svc).serviceRef.get();

            if (audioService == null) {
                return;
            }

            serviceConnected = true;

            // Refreshes the seek bar first so it shows the live position or the saved one.
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has nothing loaded, so it takes this screen's playlist under player
                // type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // For the same playlist the service's object is adopted. A different playlist
                    // replaces the service's only when it is not preparing, playing or paused, so
                    // playback started elsewhere keeps running.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.state != AudioService.PlaybackState.Playing &&
                            servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The goto-current item depends on the service state, so the options menu is
                // rebuilt now that the service is known.
                supportInvalidateOptionsMenu();

                // The blink started by startProgressUpdates is stopped when the service is paused
                // on exactly this episode, so the paused position stays visible.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();

                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopProgressUpdates();
                    }
                }
            } else {
                // With no playlist yet, this screen adopts the service's playlist only if it is
                // player type 2 and belongs to this screen, judged by an exact class name match or
                // by the class name containing the playlist's activityName; it then shows the
                // service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast_1603635342_fef2647a83_Episode.this.getClass().getName();

                    if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;

                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears both flags together so later helpers see a null service and skip service
            // calls.
            serviceConnected = false;
            audioService = null;
        }
    };

    private boolean cacheServiceConnected;

    /**
     * Once the cache service is bound, selects its data files and then refreshes status, saved
     * position and menu items for the shown episode.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) svc).serviceRef.get();

            // Marked connected even when serviceRef yields null, so onStart will not rebind; the
            // null check below then skips every cache call.
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                // These two file names are also the only ones the LOADED branch of
                // AudioCacheServiceReceiver accepts.
                audioCacheService.setActiveFile("audio_cache.dat");

                audioCacheService.preloadFile("Podcast_1603635342_fef2647a83_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        refreshStatusText(item.uri);

                        // The saved position is restored only when the service is not on this
                        // episode, because otherwise updateSeekBar and progressUpdater already
                        // show the live position.
                        boolean isAudioPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                        if (!isAudioPlaying) {
                            restoreSavedPosition(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }

    };

    /**
     * Each tick toggles the current-time label between visible and invisible; startProgressUpdates
     * starts it and stopProgressUpdates stops it.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent == null) {
                return;
            }

            timeCurrent.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
            statusBlinkOn = !statusBlinkOn;
        }
    });

    /**
     * Copies the service position into the seek bar and time label once a second, but only when
     * the service holds this playlist at this track. It re-posts itself only while playing, so
     * when paused it runs once and stops. A position of 0 or less shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }

            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean playlistsMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean trackIndexesMatched = playlistsMatch && audioService.currentTrackIndex == trackIndex;

                if (trackIndexesMatched) {
                    int pos = audioService.getCurrentPosition();

                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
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
     * Skips the add when the id is already present, so the same entry is never listed twice even
     * when several branches ask for it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, 0, resId);
        }
    }

    /**
     * Starts the service so it keeps running on its own, then binds if not yet connected;
     * onServiceConnected will refresh the seek bar, otherwise it is refreshed here right away.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);

        if (!serviceConnected) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Only an active download counts; updateMenuItems uses this for the cancel item, whereas
     * onPrepareOptionsMenu also counts queued downloads.
     */
    private boolean isDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(url);

        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Null or empty names never match; otherwise the name must equal the shown episode's URL
     * exactly.
     */
    private boolean isCurrentFile(String fileName) {
        String currentUrl = getCurrentUrl();

        return fileName != null && fileName.length() > 0 && fileName.equals(currentUrl);
    }

    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(url);

        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * A download is allowed for any status except the four listed, so NONE, STREAMING, PAUSED,
     * CANCELLED or ERROR all permit it; with no cache service it is always refused.
     */
    private boolean canDownload(String url) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(url);

        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * NONE doubles as the answer when the cache service is not bound.
     */
    private CacheStatus getCacheItemStatus(String url) {
        CacheStatus status = CacheItem.CacheStatus.NONE;

        if (audioCacheService != null) {
            status = audioCacheService.getStatus(url);
        }

        return status;
    }

    /**
     * Example: an unknown URL gives NONE, so with fallback PLAYING the result is PLAYING; a URL
     * marked DOWNLOADED returns DOWNLOADED whatever the fallback.
     */
    private CacheStatus resolveCacheStatus(String url, CacheStatus fallback) {
        CacheStatus status = getCacheItemStatus(url);

        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; the receivers require a
     * non-empty URL before comparing, so an empty result never matches a broadcast.
     */
    private String getCurrentUrl() {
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
     * Despite the name, this checks only that the service holds this playlist at this track;
     * paused and stopped states also return true.
     */
    private boolean isTrackPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * True whenever the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the goto item when the service holds this playlist but the playlist's current index is
     * another track, and invalidates the menu only when the visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentItem == null) {
            return;
        }

        boolean showCurrentItem = gotoCurrentItem.isVisible();
        boolean shouldShowCurrentItem = audioService != null && trackIndex != -1 && isPlaylistActive() && !isPlaylistAtTrack();

        if (showCurrentItem != shouldShowCurrentItem) {
            gotoCurrentItem.setVisible(shouldShowCurrentItem);

            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu but touches only items whose state
     * differs and invalidates the menu at most once; without a cache service or playlist all three
     * items are hidden.
     */
    private void updateMenuItems() {
        if (audioCacheService == null || playlist == null) {
            boolean downloadItemChanged = false;
            boolean cancelDownloadItemChanged = false;
            boolean deleteItemChanged = false;

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                downloadItemChanged = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                cancelDownloadItemChanged = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                deleteItemChanged = true;
            }

            if (downloadItemChanged || cancelDownloadItemChanged || deleteItemChanged) {
                supportInvalidateOptionsMenu();
            }

            return;
        }

        boolean hasChanged = false;

        String url = getCurrentUrl();
        AudioItem item = playlist.getItem(trackIndex);
        // Computed once and shared by the download and cancel rules; a local or already cached
        // episode never offers either.
        boolean isRemoteNotCached = item != null && item.isRemote() && !audioCacheService.hasCachedFile(url);
        boolean showItem;

        if (downloadItem != null) {
            showItem = downloadItem.isVisible();

            boolean shouldShowItem = isRemoteNotCached && canDownload(url);

            if (showItem != shouldShowItem) {
                downloadItem.setVisible(shouldShowItem);
                hasChanged = true;
            }
        }

        if (cancelDownloadItem != null) {
            showItem = cancelDownloadItem.isVisible();

            boolean shouldShowItem = isRemoteNotCached && isDownloading(url);

            if (showItem != shouldShowItem) {
                cancelDownloadItem.setVisible(shouldShowItem);
                hasChanged = true;
            }
        }

        if (deleteItem != null) {
            showItem = deleteItem.isVisible();

            // Delete is offered only for remote episodes that already have a cached copy.
            boolean shouldShowItem = item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentUrl());

            if (showItem != shouldShowItem) {
                deleteItem.setVisible(shouldShowItem);
                hasChanged = true;
            }
        }

        if (hasChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isPlaylistAtTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Chooses how to play the shown episode: local files and assets play directly, remote non-live
     * episodes play from cache, stream, or only download depending on cache state and playerType.
     * Live streams fall through both branches and nothing is done for them.
     */
    private void playCurrentTrack(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service gets this playlist first so the TRACK_INDEX extra in the intent refers to
        // this playlist's order.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            Intent intent;

            CacheStatus status;

            if (item.isLocalFile() || item.isAsset()) {
                intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

                // Playback starts where the seek bar stands, and the same position is stored in
                // the cache, so a user seek made before playing is honored.
                int pos = getSeekProgress();

                intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", pos);

                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, pos);
                }

                setStatusText(CacheItem.CacheStatus.PLAYING);
                startPlaybackService(intent);
            } else if (!item.isLiveStream() && item.isRemote()) {
                // Every remote path needs the cache service to check for a cached copy; without it
                // only an error toast appears.
                if (audioCacheService != null) {
                    // item is downloadable but not cached.
                    if (audioCacheService.hasCachedFile(item.uri)) {
                        // if it's cached play it
                        intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

                        int pos = getSeekProgress();

                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", pos);

                        audioCacheService.setProgress(item.uri, pos);

                        // Shows STREAMING when the service is already streaming this same URL,
                        // otherwise PLAYING, because the cached copy will be used.
                        status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                                CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;

                        setStatusText(status);
                        startPlaybackService(intent);
                    } else {
                        // not cached
                        if (playerType == PlayerType.STREAM) {
                            // stream it
                            intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

                            int pos = getSeekProgress();

                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", pos);

                            audioCacheService.setProgress(item.uri, pos);

                            // The inverse choice: PLAYING only when the service is already on this
                            // URL from a local file, otherwise STREAMING.
                            status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
                                    CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;

                            setStatusText(status);
                            startPlaybackService(intent);
                        } else {
                            // download only
                            if (canDownload(item.uri)) {
                                String downloadUrl = item.uri;

                                if (downloadUrl != null && downloadUrl.length() > 0) {
                                    if (StorageUtils.isAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekProgress());

                                        if (!audioCacheService.download(downloadUrl, true)) {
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
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns 0 when no seek bar exists, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int progress = 0;

        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }

        return progress;
    }

    /**
     * The view lookup is retried on each call until found, since the controls are inflated from a
     * stub and the field is not set in onCreate.
     */
    private void setTotalTime(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotal == null) {
            return;
        }

        timeTotal.setText(text);
    }

    private void setCurrentTime(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent == null) {
            return;
        }

        timeCurrent.setText(text);
    }

    /**
     * Swaps the shared click target between the play and pause listeners and shows exactly one of
     * the two buttons: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress == null) {
            return;
        }

        downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Only positive saved positions are applied; a saved 0 leaves the bar as it was.
     */
    private void restoreSavedPosition(String url) {
        if (audioCacheService != null) {
            int pos = audioCacheService.getProgress(url);

            if (pos > 0 && getSeekBar() != null) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatMillis(pos));
            }
        }
    }

    private void refreshStatusText(String url) {
        if (audioCacheService != null) {
            setStatusText(getCacheItemStatus(url));
        }
    }

    /**
     * STOPPED and READY clear the label; every other status shows its own label text.
     */
    private void setStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText == null) {
            return;
        }

        if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
            statusText.setText("");
        } else {
            statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Used for free text such as buffering, download progress and error messages that no status
     * label covers.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Makes track the shown episode and refreshes every view for it. An index with no item returns
     * early and keeps the previous trackIndex. trackIndex is set before any helper runs, because
     * they all read it.
     */
    private void showTrack(int track) {
        if (playlist == null) {
            return;
        }

        String trackName, date, artistName;

        AudioItem item = playlist.getItem(track);

        if (item == null) {
            return;
        }

        trackIndex = track;
        trackName = item.title;
        artistName = "";

        String description = item.description;

        date = "";

        // A parseable date becomes a span relative to now with minute resolution and abbreviated
        // units; an unparseable date is shown as the raw string.
        if (item.date != null && item.date.length() > 0) {
            Date d = DateParser.parse(item.date);
            Date now = new Date();

            if (d != null) {
                date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView title = (TextView) findViewById(R.id.title_text);

        if (title != null) {
            title.setText(trackName);
        }

        TextView track_text = (TextView) findViewById(R.id.track_text);

        if (trackIndex != -1 && playlist != null) {
            // The position is 1-based for display: trackIndex 0 in a 12-item playlist passes 1 and
            // 12 to the x_of_y string.
            String str = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (track_text != null) {
                track_text.setText(str);
                track_text.setVisibility(View.VISIBLE);
            }
        } else {
            if (track_text != null) {
                track_text.setVisibility(View.GONE);
            }
        }

        TextView date_text = (TextView) findViewById(R.id.date_text);

        if (date != null && date.length() > 0) {
            if (date_text != null) {
                date_text.setText(date);
                date_text.setVisibility(View.VISIBLE);
            }
        } else {
            if (date_text != null) {
                date_text.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);

        if (descriptionText != null) {
            // A null description shows the no_description string instead of an empty label.
            descriptionText.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artist = (TextView) findViewById(R.id.artist_text);

        // artistName is always "" here, so the artist heading, line and text are hidden for every
        // episode.
        if (artistName.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artist != null) {
                artist.setText(artistName);
                artist.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }

            if (artist != null) {
                artist.setVisibility(View.GONE);
            }
        }

        refreshStatusText(item.uri);
        // The download bar is hidden unless this URL is downloading right now, so a bar left from
        // an earlier episode does not stay on screen.
        CacheStatus status = getCacheItemStatus(item.uri);

        if (status != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Restored after the status so that updatePlaybackState below can still override it with
        // the live position.
        restoreSavedPosition(item.uri);

        if (item.duration > 0) {
            // Item durations are in seconds while seek positions are in milliseconds: a duration
            // of 90 gives the label from 90 seconds and a seek bar max of 90000.
            setTotalTime(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Menus and playback controls are refreshed last, after trackIndex and the views describe
        // the new episode.
        updateGotoMenuItem();
        updateMenuItems();
        updatePlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppUtils.getAppName(this, categoryId)).append(")");
    }

    /**
     * Matches the controls to the service state for the shown episode; it returns early until the
     * audio service is bound.
     */
    private void updatePlaybackState() {
        if (audioService == null) {
            return;
        }
        // When the service is on another track or playlist, this episode shows a play button and a
        // blinking time label.
        if (!isTrackPlaying()) {
            updatePlayPauseButtons(false);
            updateSeekBar();
            startProgressUpdates();
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getPlaybackState();

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();

            startProgressUpdates();

            // While playing, a cache status such as DOWNLOADED wins over the PLAYING fallback.
            setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopProgressUpdates();

            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            // Stopped rewinds the display to 0:00 and blinks it; the status again prefers the
            // cached status, with STOPPED (a blank label) as the fallback.
            resetProgress();
            startProgressUpdates();

            setStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startProgressUpdates();

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null && audioItem.isRemote()) {
                    // Buffering is shown only for a remote episode without a cached copy, because
                    // a cached file needs no buffering.
                    if (audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Needs the current-time label to exist; it starts the blink and makes the label visible so
     * the blink begins from a shown state.
     */
    private void startProgressUpdates() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.start();

            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void stopProgressUpdates() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Looks up the seek bar if needed and resets both it and the time label to zero.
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
     * Lazily finds the seek bar; callers check the result but then use the field, which this call
     * has just filled.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Always looks the seek bar up again, since onStop clears the field. It shows the live
     * position when the service is prepared on this track, and the cache's saved position
     * otherwise. It installs the change listener and sets the play/pause buttons on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null) {
            boolean playlistsMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean trackIndexesMatch = playlistsMatch && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && trackIndexesMatch) {
                // The service duration is in milliseconds, matching the positions used for
                // progress.
                seekBar.setMax(audioService.getDuration());

                int pos = audioService.getCurrentPosition();

                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int dur = audioService.getDuration();

                setTotalTime(dur > 0 ? TimeFormatter.formatMillis(dur) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts progressUpdater, which keeps re-posting itself for as long as the
                    // service plays.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // this player is not playing this track, show the saved position instead
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

                if (audioCacheService != null && item != null) {
                    int pos = audioCacheService.getProgress(item.uri);

                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no cache service or item, only the bar is zeroed and the time label is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                    // Changes that progressUpdater or a broadcast make in code are ignored here,
                    // so they never send a seek back to the service.
                    if (!fromUser || audioService == null) {
                        return;
                    }

                    // only seek if this track is active
                    boolean playlistsMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean trackIndexesMatch = playlistsMatch && audioService.currentTrackIndex == trackIndex;

                    // The service seeks only when it is on this track; otherwise the position is
                    // just remembered, and getSeekProgress passes it on when playback starts.
                    if (trackIndexesMatch) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUrl(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seek) { // ignoring
                }

                @Override
                public void onStopTrackingTouch(SeekBar seek) { // ignoring
                }
            });

            // Pause shows only when the service is playing this exact track.
            boolean isPlaying = audioService.isPlaying() && trackIndexesMatch;

            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Acts only when the service is on this track; the cache is marked PAUSED before the PAUSE
     * intent is sent, so status lookups agree with the service.
     */
    private void pausePlayback() {
        if (audioService != null) {
            // only pause if this track is active
            boolean playlistsMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean trackIndexesMatch = playlistsMatch && audioService.currentTrackIndex == trackIndex;

            if (trackIndexesMatch) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
                }

                startService(new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Inflates the controls, wires the buttons and picks the initial track from saved state or
     * from the launching intent; service binding waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603635342_fef2647a83_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);

            // With NO_ID the inflated layout keeps the id it was given in its own layout file.
            controlsStub.setInflatedId(View.NO_ID);

            View controlsView = controlsStub.inflate();

            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Both buttons and their container are registered for long-press, which opens the menu
        // built in onCreateContextMenu.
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

        if (categoryId == -1) {
            categoryId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1603635342_fef2647a83");
        }

        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState under "Track"; onStart shows it once
            // the playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                // The launching intent may carry TRACK_INDEX; showTrack ignores -1 or any index
                // without an item.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1603635342_fef2647a83_PlaylistManager.getLoadedPlaylist();

                showTrack(index);
            }
        }

        findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd();

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyToolbarColor resolve the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Resolves the tint, taking it from the theme attribute when the caller passes -1 and falling
     * back to the current tintColor if that attribute is missing, then applies it to the play and
     * pause icons and to the time, status, track and date labels.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            toolbarTextColor = attr != 0 ? ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr)) : tintColor;

            tintColor = toolbarTextColor;
        } else {
            tintColor = toolbarTextColor;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);

        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);

        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Builds the long-press menu from the shown episode's cache state and the service state. Ids
     * 11 to 19 are handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the menu gets only its header title.
        if (audioCacheService == null || playlist == null) {
            return;
        }

        CacheStatus status;
        AudioItem item = playlist.getItem(trackIndex);

        // Remote episodes without a cached copy offer download, cancel and stream entries
        // according to their status.
        if (item != null && item.isRemote() && !audioCacheService.hasCachedFile(getCurrentUrl())) {
            if (downloadsEnabled && canDownload(getCurrentUrl())) {
                // only show if it hasn't been downloaded
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUrl())) {
                // only show if it's currently downloading or queued
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            status = getCacheItemStatus(getCurrentUrl());

            // Streaming is offered only when the episode is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean canStream = status != CacheItem.CacheStatus.STREAMING &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING &&
                    status != CacheItem.CacheStatus.PAUSED;

            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isTrackPlaying() && audioService.isPlaying()) {
                // only show if it's currently playing this track
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // player only
            if (audioService == null) {
                // With no service bound isTrackPlaying() is false, so the condition short-circuits
                // and Play is always offered.
                if (!isTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears only once the seek bar has moved past zero.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete is offered whenever a cached copy exists, in either branch above.
        if (audioCacheService.hasCachedFile(getCurrentUrl())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Handles the context ids added in onCreateContextMenu; ids it does not know go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case 11:
                if (playlist == null) {
                    return true;
                }

                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // Builds a PendingIntent that plays this track once the download finishes,
                        // under a fresh request code.
                        int reqCode = RequestCodes.next();

                        PendingIntent autoplay = Podcast_1603635342_fef2647a83.buildPendingPlay(this, playlist, trackIndex, audioItem.title, reqCode);

                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentUrl(), false, true, autoplay);
                        } else {
                            // Without a bound cache service the same request goes through an
                            // intent whose AUTOPLAY extras carry the pending play intent.
                            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());

                            // tells the service to download and then send an intent to start the activity
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", autoplay);

                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }

                handled = true;
                break;

            case 12:
                // Plain download with no autoplay, through the bound service when available,
                // otherwise through a DOWNLOAD intent.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);

                    handled = true;
                } else {
                    Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);

                    startService(intent);

                    handled = true;
                }
                break;

            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }

                handled = true;
                break;

            case 14:
                // This entry always streams, whatever the player-type preference is.
                playCurrentTrack(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                handled = true;
                break;

            case 15:
                // Play follows the preference stored in playMode.
                playCurrentTrack(playMode);

                getActivityTitleForAnalytics();
                handled = true;
                break;

            case 16:
                if (isTrackPlaying()) {
                    pausePlayback();
                }

                handled = true;
                break;

            case 17:
                // Stop is sent whenever the service holds this playlist, even if it is on another
                // track.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                handled = true;
                break;

            case 18:
                // Rewinds the service's current track and clears the saved position of the
                // playlist's current item, which can differ from the shown episode; the bar is
                // reset only when the service is on the shown episode.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem i = playlist.getCurrentItem();

                        if (i != null) {
                            audioCacheService.setProgress(i.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                handled = true;
                break;

            case 19:
                if (audioCacheService != null) {
                    // Deletes the cached copy through the bound service, or else through a DELETE
                    // intent; DELETED broadcasts then refresh the status.
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());

                    startService(intent);
                }
                handled = true;

                break;
        }

        if (handled) {

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the menu and keeps references to the goto, download, cancel and delete items for
     * the update helpers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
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
     * Recomputes every dynamic item whenever the menu is shown. Goto appears when the service
     * holds this playlist and its current index is set and is not the shown episode. Cancel here
     * also covers queued downloads, and all three cache items hide when downloads are off or the
     * cache or playlist is missing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isThisPlaylistTheCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();

                gotoCurrentItem.setVisible(isThisPlaylistTheCurrentPlaylist && current != -1 && current != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemoteNotCached = item != null && item.isRemote() && !audioCacheService.hasCachedFile(url);

            if (downloadItem != null) {
                downloadItem.setVisible(isRemoteNotCached && canDownload(url));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isRemoteNotCached && isQueuedOrDownloading(url));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentUrl()));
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
     * Handles toolbar and overflow actions; rewind, stop, download, cancel and delete mirror the
     * matching context-menu entries.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem i = playlist.getCurrentItem();

                        if (i != null) {
                            audioCacheService.setProgress(i.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                handled = true;
                break;

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                handled = true;
                break;

            case R.id.goto_current_track:
                // Jumps to the track the playlist currently points at; a toast explains when there
                // is no current track or no playlist.
                int index;

                if (playlist != null) {
                    index = playlist.getCurrentIndex();

                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            case R.id.share:
                // Builds share text such as "Ep 5 (Host, <date>) <uri>": artist, album and a
                // parseable date go in parentheses, comma-separated, with the URI appended. If the
                // playlist exists but has no item at trackIndex, the shared title becomes empty.
                String description = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String text = audioItem.title;
                        String artistName = audioItem.artist;
                        String albumName = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = artistName != null && artistName.length() > 0;
                        boolean hasAlbum = albumName != null && albumName.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            text += " (";

                            if (hasArtist) {
                                text += artistName;

                                if (hasAlbum) {
                                    text += ", " + albumName;
                                }

                                if (hasDate) {
                                    Date d = DateParser.parse(date);

                                    if (d != null) {
                                        text += ", " + DateUtils.formatDateTime(this,
                                                d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                text += albumName;

                                if (hasDate) {
                                    Date d = DateParser.parse(date);

                                    if (d != null) {
                                        text += ", " + DateUtils.formatDateTime(this,
                                                d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);

                                if (d != null) {
                                    text += DateUtils.formatDateTime(this,
                                            d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            text += ")";
                        }

                        text += " ";
                        text += audioItem.uri;

                        description = text;
                    }

                    title = description;
                }

                intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                // The title or built description is wrapped by the listening_to string and offered
                // to any app that accepts plain text.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(intent);

                handled = true;
                break;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);

                    startService(intent);
                }

                handled = true;
                break;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }

                handled = true;
                break;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());

                    startService(intent);
                }

                handled = true;
                break;

            case R.id.preferences:
                // Opens PodcastPreferences; the player type chosen there is read again in onStart
                // on return.
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Reloads the content ad the same way onCreate does once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603635342_fef2647a83_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the stored intent so later onStart calls read the new TRACK_INDEX, switches to the
     * currently loaded playlist when one exists, and shows the new track only when an index is
     * given.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist pl = Podcast_1603635342_fef2647a83_PlaylistManager.getLoadedPlaylist();

            if (pl != null) {
                playlist = pl;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back as trackIndex in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Loads the playlist and shows the remembered or requested track, then binds both services and
     * registers the receivers that onStop removes, and finally syncs the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1603635342_fef2647a83_PlaylistManager.getLoadedPlaylist();
        }

        int index;

        if (playlist != null) {
            // A remembered trackIndex wins over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                index = trackIndex;

                showTrack(index);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on every start so a change made in the preferences screen applies on return.
        playMode = PodcastPreferences.getPlayerType(this);

        Intent intent;

        // The audio service is only bound here, which creates it through BIND_AUTO_CREATE;
        // startPlaybackService calls startService once the user plays.
        if (!serviceConnected && !audioServiceBinding) {
            audioServiceBinding = true;

            intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. If it is already connected, only its active
        // and preloaded files are selected again.
        if (!cacheServiceConnected && !cacheServiceBinding) {
            cacheServiceBinding = true;

            intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && audioCacheService != null) {
            audioCacheService.setActiveFile("audio_cache.dat");

            audioCacheService.preloadFile("Podcast_1603635342_fef2647a83_cache.dat");
        }

        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field, so the next onStart registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");

            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Runs even before any service connects; it then only finds the seek bar view.
        updateSeekBar();
    }

    /**
     * Saves cache state while the service is still referenced, then releases both bindings and all
     * receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Called before the service field is cleared below, so a bound service can be handed over.
        AudioCacheService.requestSave(this, audioCacheService);

        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceConnected) {
            unbindService(cacheServiceConnection);
            cacheServiceConnected = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next lookups find the views again; updateSeekBar re-finds the seek bar in
        // any case.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 leaves the control and header backgrounds untouched, while the text color
     * is still applied, with -1 there meaning resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int toolbarTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);

            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(toolbarTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reacts to cache-service broadcasts about the shown episode's URL by updating the status
     * text, download progress and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");

                // Only loads of the two files selected in onServiceConnected affect this screen.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1603635342_fef2647a83_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    // Records DOWNLOADED in the cache along with the live position when the
                    // service is on this episode.
                    CacheStatus defaultStatus = CacheItem.CacheStatus.DOWNLOADED;

                    if (url != null && audioCacheService != null && playlist != null) {
                        int position = -1;

                        if (isTrackPlaying()) {
                            position = audioService.getCurrentPosition();
                        }

                        // A position of -1 means the audio service is not on this track. Then only
                        // the DOWNLOADED status is recorded and the stored position is left as it was.
                        if (position != -1) {
                            // Stores the service's live position together with the status, so the
                            // cache keeps where playback is.
                            audioCacheService.setProgress(url, position, defaultStatus);
                        } else {
                            audioCacheService.setStatus(url, defaultStatus);
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // The "deleted" message stays for 4.5 seconds (4500 ms); then the label goes
                    // back to the service state, or to the cache status when the service is idle
                    // or not bound, and the menus are refreshed.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        CacheStatus status = audioCacheService.getStatus(getCurrentUrl());

                                        setStatusText(status);
                                    }
                                } else if (audioCacheService != null) {
                                    CacheStatus status = audioCacheService.getStatus(getCurrentUrl());

                                    setStatusText(status);
                                }

                                updateMenuItems();
                            }
                        }, 4500L);
                    }

                    // A toast reports the deletion in addition to the temporary status message.
                    Toast.makeText(Podcast_1603635342_fef2647a83_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (url != null &&
                        url.length() > 0 &&
                        url.equals(getCurrentUrl())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (url != null &&
                        url.length() > 0 &&
                        url.equals(getCurrentUrl())) {
                    String error = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");

                    if (error != null && error.length() > 0) {
                        // A non-empty error message from the service is shown in full; otherwise
                        // the generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");

                if (url != null &&
                        url.length() > 0 &&
                        url.equals(getCurrentUrl())) {
                    String statusText = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");

                    if (statusText != null) {
                        // The extra carries an enum constant name, turned back into a CacheStatus
                        // by name.
                        CacheStatus status = CacheStatus.valueOf(statusText);

                        setStatusText(status);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows player state, position and track changes sent by the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");

                int type = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");

                // State changes apply to this episode only for player type 2, when the playlist's
                // current index is the shown track and the broadcast item is that same item.
                boolean isAudioPlaying = type == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem());

                if (isAudioPlaying) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    boolean playing = state == AudioService.PlaybackState.Playing;

                    updatePlayPauseButtons(playing);

                    CacheStatus status;

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();

                        startProgressUpdates();

                        status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);

                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopProgressUpdates();

                        status = CacheItem.CacheStatus.PAUSED;

                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startProgressUpdates();

                        status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);

                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startProgressUpdates();

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null && audioItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Only a switch to Playing can change whether the goto item should show, so
                    // only that state refreshes it.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // A state change for any other item resets this episode's display to 0:00 with
                    // a play button and a blinking label.
                    resetProgress();

                    updatePlayPauseButtons(false);

                    startProgressUpdates();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");

                // Positions for other URLs are ignored; for this episode the bar, the label and
                // the cache's saved progress all take the new position.
                if (isCurrentFile(fileName)) {
                    int pos = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, pos);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // ignored
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);

                // Follows the service to its new track only while it plays this playlist and the
                // track differs from the one shown.
                if (index != trackIndex && isPlaylistActive()) {
                    showTrack(index);
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // An audio error is shown whenever a service is bound, without checking which
                    // episode it concerns.
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows byte-level download progress, cancellation and errors for the shown episode's URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (url != null &&
                        url.length() > 0 &&
                        url.equals(getCurrentUrl())) {
                    long bytesDownloaded = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);

                    // With a known total the status shows downloaded of total bytes plus a
                    // progress bar; with an unknown total (0) only the downloaded amount is shown.
                    if (totalBytes > 0) {
                        String text = TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));

                        setStatusMessage(text);

                        // Both byte counts go through the same converter, so the bar compares
                        // progress and max in the same units.
                        int downloadedKb = TimeFormatter.toProgressValue(bytesDownloaded);
                        int totalKb = TimeFormatter.toProgressValue(totalBytes);

                        int progress = downloadedKb;
                        int max = totalKb;

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar hides by itself once progress reaches max.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String text = TimeFormatter.formatBytes(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize));

                        setStatusMessage(text);
                    }

                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (url != null &&
                        url.length() > 0 &&
                        url.equals(getCurrentUrl())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (url != null &&
                        url.length() > 0 &&
                        url.equals(getCurrentUrl())) {
                    String error = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");

                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    // An error also hides the progress bar and refreshes the menus, so a new
                    // download can be offered.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Installed on the pause button, and on the shared button container while playing; it pauses
     * only when the service is on this episode.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Installed on the play button, and on the shared button container when not playing; it plays
     * using the current player-type preference.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playCurrentTrack(playMode);

            getActivityTitleForAnalytics();
        }
    }
}
