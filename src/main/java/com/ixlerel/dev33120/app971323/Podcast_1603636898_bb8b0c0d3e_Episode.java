/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services: an audio service and an audio cache service. On each start, the
 * activity reloads the playlist, shows the chosen track, binds both services and registers three
 * local broadcast receivers. On stop, it saves the cache, unbinds the services and unregisters the
 * receivers. User actions from buttons, the options menu and the context menu go out as calls on a
 * bound service, or as start-service intents when no binding exists. Results come back through the
 * connection callbacks and broadcasts, which are matched against trackIndex and the current item's
 * uri before the status text, seek bar, buttons or menus are updated.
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
 * trackIndex and playlist together pick the episode on screen. Nearly every helper reads both and
 * returns early or falls back to an empty uri when either is unset.
 */
public class Podcast_1603636898_bb8b0c0d3e_Episode extends AndromoActivity {

    /**
     * Shared by every instance of the activity. isParentReachable is the only place that uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Gates the download entries in both the context menu and the options menu. The shown code
     * never changes it, so those entries depend only on the cache state.
     */
    private static boolean downloadEnabled = true;

    /**
     * -1 means the category has not been looked up yet. onCreate fills it once from the podcast
     * module's class name.
     */
    int podcastCategoryId = -1;
    /**
     * -1 means no track is shown. Only showTrack sets it, and only after the playlist returns an
     * item for the index. onSaveInstanceState stores it under "Track" so onCreate and onStart can
     * show the same episode again.
     */
    private int trackIndex = -1;
    /**
     * May stay null until onStart asks the playlist manager or the audio service connects. When
     * the service holds an equal playlist, the service's instance replaces this one so both share
     * the same current index and state.
     */
    private Playlist playlist;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = true;

    /**
     * Read from PodcastPreferences on every onStart. The play button and context item 15 pass it
     * to startPlayback, which uses it to choose between streaming and download-then-play for
     * uncached remote items.
     */
    private PlayerType playerSource = PlayerType.STREAM;

    /**
     * These four references are taken from the inflated options menu. They stay null until
     * onCreateOptionsMenu runs, so every helper that touches them checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Views are looked up lazily with findViewById and kept afterwards. onStop clears statusText
     * and seekBar so that the next start looks them up again.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;

    /**
     * Colour applied to the play and pause icons and the panel texts. applyTintColor replaces it,
     * either from the toolbar theme or from a palette swatch.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Runs the delayed status restore that follows a cache deletion broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Current phase of the blink toggle. Each blinker tick shows or hides the current time text
     * and then flips this flag.
     */
    private boolean blinkOn;

    /**
     * Last swatch colour applied to the controls panel and the episode header.
     */
    private int toolbarColor;

    /**
     * Both listeners are created once and reused. updatePlayPauseButtons decides which of the two
     * the whole buttons area forwards clicks to.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    // region Audio Playback Related Methods
    private AudioService audioService;
    /**
     * True only from a successful connection until a disconnect or onStop. It makes
     * startAndBindAudioService skip a second bindService call.
     */
    private boolean audioServiceBound;
    /**
     * Set just before bindService so onStart does not bind a second time while the first
     * connection is still pending. Connecting does not clear it; only onStop resets it together
     * with the bound flag.
     */
    private boolean serviceBindingPending;
    /**
     * Reconciles this activity's playlist with the one the audio service already holds. It then
     * refreshes the seek bar, the menus and the blink state to match.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder holds a reference that can yield null. Every step below therefore waits
            // on the null check, and the bound flag is set only when a service instance was
            // actually obtained.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            if (audioService != null) {
                audioServiceBound = true;
                bindSeekBar();
                // This activity already has a playlist, from the manager or from saved state, so
                // the question is whose playlist the service should keep.
                if (playlist != null) { // try to show track now playing
                    Playlist newPlaylist = audioService.getPlaylist();
                    if (newPlaylist != null && newPlaylist.size() != 0) {
                        // For an equal playlist, the activity adopts the service's instance. The
                        // current index and playback state read later by isCurrentTrack and the
                        // goto item then reflect what is really playing.
                        if (playlist.isSamePlaylist(newPlaylist)) {
                            playlist = newPlaylist;
                        } else {
                            // try playing new playlist if the audio service is not already
                            // preparing/playing/paused this playlist
                            if (newPlaylist.state != PlaybackState.Preparing &&
                                    newPlaylist.state != PlaybackState.Playing &&
                                    newPlaylist.state != PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    } else { // no playlist has yet to be loaded, so pass play list to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Goto and download visibility depend on audioService, which has just become
                    // non-null, so the options menu is rebuilt.
                    supportInvalidateOptionsMenu();
                    if (audioService != null) {
                        // When the service is paused on exactly the shown item, blinking stops so
                        // the paused position stays steady on screen. In every other case the
                        // blink state is left as it was.
                        if (playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                                stopBlink();
                            }
                        }
                    }
                } else { // check if the audio service is busy with another podcast episode
                    // Without a playlist of its own, the activity adopts the service's playlist
                    // only when that playlist came from this same activity. It must use player
                    // type 2 and match either the full class name or contain the recorded activity
                    // name; then the service's current track is shown.
                    Playlist newPlaylist = audioService.getPlaylist();
                    if (newPlaylist != null && newPlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            String className = Podcast_1603636898_bb8b0c0d3e_Episode.this.getClass().getName();
                            if (className.equals(newPlaylist.activityClassName) ||
                                    className.contains(newPlaylist.activityName)) {
                                playlist = newPlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every helper treat playback as idle. Menu actions then
            // fall back to intents or do nothing.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Always calls startService so the intent's command is delivered even when already bound. The
     * connection callback will not fire again for an existing binding, so in that case the seek
     * bar is refreshed directly here.
     */
    private void startAndBindAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            serviceBindingPending = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            bindSeekBar();
        }
    }

    /**
     * Loads the item at index into every text view and then brings the cache status, download bar,
     * seek bar, menus and playback state in line with it. Returns without changing trackIndex when
     * there is no playlist or no item at that index.
     */
    private void showTrack(int index) {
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
        String dateText = "";
        String trackText = "";

        // A parsable date is shown relative to now with minute resolution and abbreviated units. A
        // date that cannot be parsed is shown as its raw string, and an empty one hides the date
        // view further below.
        if (item.date != null && item.date.length() > 0) {
            Date pubDate = DateParser.parse(item.date);
            Date currentDate =new Date();
            if (pubDate != null) {
                CharSequence dateSpan =
                        DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
                                currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                dateText = dateSpan.toString();
            } else {
                dateText = item.date;
            }
        }
        TextView text = (TextView)findViewById(R.id.title_text);
        if (text != null) {
            text.setText(title);
        }
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        // The track position is one-based for display. With trackIndex 2 in a playlist of 10, the
        // x_of_y string receives 3 and 10.
        if (trackIndex != -1 && playlist != null) {
            trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else if (trackTextView != null) {
            trackTextView.setVisibility(View.GONE);
        }
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
        }
        text = (TextView)findViewById(R.id.description_text);
        if (text != null) {
            // A missing description is replaced by the no_description string rather than leaving
            // the previous episode's text in place.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            text.setText(description);
        }

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistFooter = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);

        String artist = "";
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistFooter != null) {
                artistFooter.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistFooter != null) {
                artistFooter.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // The order matters here. The status is shown first, then the download bar is hidden
        // unless this uri is still downloading, and finally the saved position for this uri is put
        // on the seek bar.
        updateCacheStatus(item.uri);
        // keep the download progress bar visible while the file is downloading
        if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreDownloadProgress(item.uri);

        // Item durations are in seconds, while seek bar positions are in milliseconds. A 95-second
        // episode therefore gives a maximum of 95000, matching positions from the service and the
        // cache. A zero duration leaves the previous maximum in place.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // track index has changed so update the goto button
        updateGotoItemVisibility();
        // update cache menu items
        updateCacheMenuItems();
        // update playback status
        syncPlaybackState();

        String pageTitle = getActivityTitleForAnalytics ();
        String pageType = "Podcast (" +
                AppUtils.getAppName(this, podcastCategoryId) + ")";
    }

    /**
     * Chooses among four routes for the shown track: direct play of a local file or asset, play
     * from the cache, streaming, or download-then-play. Each route that plays sends the saved seek
     * bar position so playback resumes where the user left off.
     */
    private void startPlayback(PlayerType playerType) {
        // Nothing happens without a playlist or with a trackIndex the playlist rejects, so the
        // intents below never carry an invalid index.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The playlist is handed to a bound service before the intent is sent, so the TRACK_INDEX
        // extra refers to this playlist and not to one the service held before.
        if (audioService != null) {
            // store the playlist in the audio service before playing
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        Intent intent;
        int seekPos;
        // Local files and assets need no cache, so they play directly. The seek bar position in
        // milliseconds is sent as SEEK_TO and is also stored as the item's progress.
        if (item.isLocalFile() || item.isAsset()) {
            intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, this.getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            // resume playback from cached progress
            seekPos = getSeekPosition();
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPos);
            // update playback status first so that when playing the correct update is sent
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seekPos);
            }
            showCacheStatus(CacheStatus.PLAYING);
            startAndBindAudioService(intent);
        } else if (item.isLiveStream() || !item.isRemote()) {
            // nothing to do for this item
        } else { // downloadable item
            if (cacheService != null) {
                // A cached copy is always preferred over the network. The status reads STREAMING
                // only if the service is currently streaming this same uri; otherwise it reads
                // PLAYING.
                if (cacheService.hasCachedFile(item.uri)) { // in the cache, play from there
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, this.getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    // resume playback from cached progress
                    seekPos = getSeekPosition();
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPos);

                    // update playback status first so that when playing the correct update is sent
                    cacheService.setProgress(item.uri, seekPos);
                    boolean isCurrentlyDownloading =
                            (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) ?
                                    audioService.isStreaming() : false;
                    if (isCurrentlyDownloading) {
                        showCacheStatus(CacheStatus.STREAMING);
                    } else {
                        showCacheStatus(CacheStatus.PLAYING);
                    }
                    startAndBindAudioService(intent);
                } else if (playerType == PlayerType.STREAM) { // use streaming
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, this.getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    // resume streaming from cached progress
                    seekPos = getSeekPosition();
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPos);
                    // update playback status first so that when playing the correct update is sent
                    cacheService.setProgress(item.uri, seekPos);
                    boolean isCurrentlyPlaying =
                            (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) ?
                                    audioService.isPlayingLocalFile() : false;
                    if (isCurrentlyPlaying) {
                        showCacheStatus(CacheStatus.PLAYING);
                    } else {
                        showCacheStatus(CacheStatus.STREAMING);
                    }
                    startAndBindAudioService(intent);
                } else {
                    // Download-then-play starts only when the uri is not queued, downloading,
                    // downloaded or playing. Repeated taps during a download therefore do not
                    // queue it twice.
                    if (canStartDownload(item.uri)) { // download the file and then play it
                        String fileUrl = item.uri;
                        if (fileUrl == null || fileUrl.length() <= 0) {
                            return;
                        }
                        // Check to see whether we can download the file
                        if (StorageUtils.isAvailable()) {
                            // store progress first before downloading so that when downloading
                            // the correct position is displayed
                            cacheService.setProgress(item.uri, getSeekPosition());
                            // start the download and then play it
                            if (!cacheService.download(fileUrl, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                // Without a bound cache service, a remote item can be neither checked nor fetched,
                // so the user only sees an error toast.
                Toast.makeText(this, R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Pauses only when the service holds this playlist and is on this track, so the pause button
     * never stops a different episode. The cache status is marked PAUSED before the PAUSE intent
     * is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isPlayingCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex);
            if (isPlayingCurrentTrack) {
                // mark the current file as paused
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null,
                        this.getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Stops whenever the service holds this playlist, even if it is playing a different track from
     * the one on screen.
     */
    private void stopPlayback() {
        if (isPlayingPlaylist()) {
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null,
                    this.getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Seeks the service to 0 and clears the saved progress of the playlist's current item, which
     * may differ from the shown track. The seek bar and time text are reset only when the shown
     * track is the one playing.
     */
    private void rewindPlayback() {
        if (isPlayingPlaylist()) {
            audioService.seekTo(0);
            if (cacheService != null) {
                if (playlist != null) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        cacheService.setProgress(item.uri, 0);
                    }
                }
            }
            if (getSeekBar() != null && isPlayingCurrentTrack()) {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
        }
    }

    /**
     * Looks the seek bar up on first use. onStop clears the field, so the view is found again
     * after a restart.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Returns the seek bar position in milliseconds, or 0 when there is no seek bar. startPlayback
     * sends this value as the resume point.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Always looks the seek bar up again and does nothing while audioService is null.
     * onServiceConnected and startAndBindAudioService call it again once the service is available.
     */
    private void bindSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null) {
                // bind the seek bar only if audio service is running this playlist
                boolean isPlayingPlaylist = (playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));
                // check if current track is playing
                boolean isPlayingCurrentTrack = isPlayingPlaylist ?
                        audioService.currentTrackIndex == trackIndex : false;

                // When the service is prepared on this track, the bar takes live values. A
                // duration of 180000 and a position of 65000 set the maximum to 180000 and the
                // progress to 65000, and the time texts are formatted from those milliseconds.
                if (audioService.isPrepared() && isPlayingCurrentTrack) {
                    this.seekBar.setMax(audioService.getDuration());
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos > 0) {
                        this.seekBar.setProgress(seekPos);
                        String progressText = TimeFormatter.formatMillis(seekPos);
                        setCurrentTimeText(progressText);
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTotalTimeText(TimeFormatter.formatMillis(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // check to see if the playback is currently paused
                    boolean isPlaying = audioService.isPlaying();
                    // Polling through progressUpdater starts only while audio is playing. A paused
                    // track keeps the position read just above.
                    if (isPlaying) {
                        // update progress if playing
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // check for saved progress
                    AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                    if (cacheService != null && item != null) {
                        int seekPos = cacheService.getProgress(item.uri);
                        if (seekPos > 0) {
                            this.seekBar.setProgress(seekPos);
                            String progressText = TimeFormatter.formatMillis(seekPos);
                            setCurrentTimeText(progressText);
                        } else {
                            this.seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    } else {
                        this.seekBar.setProgress(0);
                    }
                }
                // The listener is replaced on every bind, so it always reads the current
                // trackIndex and playlist rather than values captured earlier.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. The progress set by the poller, broadcasts and
                        // restores must not be sent back to the service as a seek.
                        if (fromUser && audioService != null) {
                            // allow seeking only if audio service is running this playlist
                            // and this particular item
                            boolean isPlayingPlaylist = (playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()));
                            // check if current track is playing
                            boolean isPlayingCurrentTrack = isPlayingPlaylist ?
                                    audioService.currentTrackIndex == trackIndex : false;
                            // A drag on a track that is not playing does not seek. It still
                            // updates the time text and the saved progress, so the next
                            // startPlayback resumes from the dragged position.
                            if (isPlayingCurrentTrack) {
                                audioService.seekTo(progress);
                            }
                            // update current time text so it is always up to date when the user
                            // decides to seek to other position!
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }
                });
                // Play button
                if (!audioService.isPlaying() || !isPlayingCurrentTrack) {
                    updatePlayPauseButtons(false);
                } else {
                    updatePlayPauseButtons(true);
                }
            }
        }
    }

    /**
     * Returns the uri of the shown track and serves as the key for all cache calls and broadcast
     * matching. It returns an empty string when there is no playlist or item; isCurrentFile and
     * the receivers reject empty strings, so an empty key never matches a broadcast.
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
     * Only DOWNLOADING counts as downloading here; a QUEUED uri returns false. Without a cache
     * service it returns false.
     */
    private boolean isDownloading(String fileUrl) {
        if (cacheService == null) {
            return false;
        }

        CacheStatus status = cacheService.getStatus(fileUrl);
        return status == CacheStatus.DOWNLOADING;
    }

    /**
     * Used for the cancel entries, where a queued download can also be cancelled.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        if (cacheService == null) {
            return false;
        }

        CacheStatus status = cacheService.getStatus(fileUrl);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Returns false without a cache service. Otherwise it allows a download for any status except
     * queued, downloading, downloaded or playing, so NONE, CANCELLED and ERROR all allow a new
     * attempt.
     */
    private boolean canStartDownload(String fileUrl) {
        if (cacheService == null) {
            return false;
        }

        CacheStatus status = cacheService.getStatus(fileUrl);
        return (status != CacheStatus.QUEUED &&
                status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING);
    }

    /**
     * Null or empty uris never match, even while no track is shown and getCurrentFile returns an
     * empty string.
     */
    private boolean isCurrentFile(String fileUrl) {
        return (fileUrl != null && fileUrl.length() > 0) ?
                fileUrl.equals(getCurrentFile()) : false;
    }

    /**
     * NONE stands in for "no cache service", so callers treat an unbound cache like an unknown
     * file.
     */
    private CacheStatus getCacheStatus(String fileUrl) {
        return cacheService != null ?
                cacheService.getStatus(fileUrl) : CacheStatus.NONE;
    }

    /**
     * A specific cache status takes priority over the playback default. DOWNLOADING with default
     * PLAYING yields DOWNLOADING, while NONE with default PLAYING yields PLAYING.
     */
    private CacheStatus resolveCacheStatus(String filePath, CacheStatus defaultStatus) {
        CacheStatus status = cacheService != null ?
                cacheService.getStatus(filePath) : CacheStatus.NONE;
        return status != CacheStatus.NONE ? status : defaultStatus;
    }

    /**
     * Compares against the playlist's own current index, which follows the service once the
     * playlist instance is shared. It does not query the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True only when the service holds an equal playlist and its current track index equals the
     * shown track. Seeking, pausing and live seek bar updates are all gated on this.
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;
        }
        return false;
    }

    /**
     * Weaker than isPlayingCurrentTrack: any track of this playlist counts. Stop, rewind and
     * track-change following use it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible at a time. The surrounding buttons view forwards
     * clicks to whichever action matches, so tapping anywhere in it toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Free-form text such as buffering, download byte counts or error messages. Later status
     * updates overwrite it.
     */
    private void showStatusMessage(String msg) {
        if (statusText == null) {
            statusText = (TextView)findViewById (R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    /**
     * STOPPED and READY clear the text. Every other status shows its label.
     */
    private void showCacheStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Leaves the current text unchanged when no cache service is bound.
     */
    private void updateCacheStatus(String fileUrl) {
        if (cacheService != null) {
            CacheStatus cacheStatus = cacheService.getStatus(fileUrl);
            showCacheStatus(cacheStatus);
        }
    }

    /**
     * Only a positive saved position is applied. Zero leaves the seek bar as it is, so a live
     * position already shown is not reset.
     */
    private void restoreDownloadProgress(String fileUrl) {
        if (cacheService != null) {
            int seekPos = cacheService.getProgress(fileUrl);
            if (seekPos > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(seekPos);
                String progressText = TimeFormatter.formatMillis(seekPos);
                setCurrentTimeText(progressText);
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Hides the progress bar without resetting its values. The next PROGRESS broadcast sets the
     * maximum and progress again.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The goto item shows only when the service holds this playlist and its current index differs
     * from the shown track. The menu is rebuilt only when visibility actually changes.
     */
    private void updateGotoItemVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean isCurrentlyVisible = gotoCurrentTrackItem.isVisible();
            boolean isPlayingPlaylist = audioService != null && trackIndex != -1 &&
                    isPlayingPlaylist();
            boolean isVisibleShouldBe = isPlayingPlaylist ? !isCurrentTrack() : false;
            if (isCurrentlyVisible != isVisibleShouldBe) {
                gotoCurrentTrackItem.setVisible(isVisibleShouldBe);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and rebuilds the menu at most once, even
     * if all three change. Without a cache service or playlist, all three are hidden.
     */
    private void updateCacheMenuItems() {
        boolean invalidate = false;
        if (cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Only remote items without a cached copy can be downloaded or cancelled. Delete,
            // below, requires the opposite: a cached copy.
            boolean isDownloadable = (item != null && item.isRemote() &&
                    !cacheService.hasCachedFile(file));
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean isVisibleShouldBe = isDownloadable &&
                        canStartDownload(file);
                if (isVisible != isVisibleShouldBe) {
                    downloadItem.setVisible(isVisibleShouldBe);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, this check uses isDownloading, so a queued uri does
                // not show cancel through this path.
                boolean isVisibleShouldBe = isDownloadable &&
                        isDownloading(file);
                if (isVisible != isVisibleShouldBe) {
                    cancelDownloadItem.setVisible(isVisibleShouldBe);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean isVisibleShouldBe = item != null && item.isRemote() &&
                        cacheService.hasCachedFile(getCurrentFile());
                if (isVisible != isVisibleShouldBe) {
                    deleteItem.setVisible(isVisibleShouldBe);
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

    // Time polling
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // update progress if playing OR paused and is the same podcast
                boolean isPlayingPlaylist = (playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()));
                // check if current track is playing
                boolean isPlayingCurrentTrack = isPlayingPlaylist ?
                        audioService.currentTrackIndex == trackIndex : false;

                if (isPlayingCurrentTrack) {
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        String progressText = TimeFormatter.formatMillis(seekPos);
                        setCurrentTimeText(progressText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // keep polling while playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Resets only the visual position. The saved progress in the cache is left unchanged.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Applies the service's current playback state to the screen. It mirrors the handling of
     * STATE_CHANGED broadcasts and is called by showTrack because changing tracks can change
     * whether the shown track is playing.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            // For any track the service is not on, the screen shows the play button and the saved
            // progress, and the time text blinks.
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                bindSeekBar();
                startBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            // Each state sets its own status. The Playing and Stopped cases let a more specific
            // cache status, such as DOWNLOADING, take priority over the default.
            PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == PlaybackState.Playing) {
                bindSeekBar();
                startBlink();
                String fileUrl = getCurrentFile();
                // check the cache service for any other statuses first before defaulting to PLAYING
                CacheStatus status = resolveCacheStatus(fileUrl, CacheStatus.PLAYING);
                showCacheStatus(status);
            } else if (playbackState == PlaybackState.Paused) {
                stopBlink();
                CacheStatus status = CacheStatus.PAUSED;
                showCacheStatus(status);
            } else if (playbackState == PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();
                String fileUrl = getCurrentFile();
                // check the cache service for any other statuses first before defaulting to STOPPED
                CacheStatus status = resolveCacheStatus(fileUrl, CacheStatus.STOPPED);
                showCacheStatus(status);
            } else if (playbackState == PlaybackState.Preparing) {
                // The buffering message appears only for a remote item without a cached copy. It
                // also appears when no cache service is bound, because then nothing is known to be
                // cached.
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        boolean needsLoading = (cacheService != null) ?
                                !cacheService.hasCachedFile(item.uri) : true;
                        if (needsLoading) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }
    // endregion

    // region Play and Pause button click listeners
    final class PlayClickListener implements View.OnClickListener {

        /**
         * Uses the preferred player type from onStart, so the play button can either stream or
         * download first.
         */
        @Override
        public void onClick(View btn) {
            startPlayback(playerSource);
            String pageTitle = getActivityTitleForAnalytics ();
        }

    }

    /**
     * Delegates to pausePlayback, which ignores the tap unless the service is on the shown track.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View btn) {
            pausePlayback();
        }

    }
    // endregion

    // region Custom Audio Service Broadcast Receiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Turns audio service broadcasts into screen updates for the shown track. Broadcasts about
         * other players or other items reset the controls to an idle look.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
                // A broadcast from another player type means this episode is not the one playing,
                // so the seek bar resets, the play button shows and the time text blinks.
                if (playerType != 2) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                    return;
                }
                // The same reset applies when the playlist's current item is not the shown track
                // or differs from the item the broadcast reports.
                if (playlist == null || currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                    return;
                }
                // The state name comes from the broadcast. Enum valueOf throws on a name that
                // matches no constant or on a null name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                // update playback buttons state (play/pause)
                updatePlayPauseButtons(state == PlaybackState.Playing);
                if (state == PlaybackState.Playing) {
                    bindSeekBar();
                    startBlink();
                    String fileUrl = getCurrentFile();
                    // check the cache service for any other statuses first before defaulting to PLAYING
                    CacheStatus status = resolveCacheStatus(fileUrl, CacheStatus.PLAYING);
                    showCacheStatus(status);
                } else if (state == PlaybackState.Paused) {
                    stopBlink();
                    CacheStatus status = CacheStatus.PAUSED;
                    showCacheStatus(status);
                } else if (state == PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlink();
                    String fileUrl = getCurrentFile();
                    // check the cache service for any other statuses first before defaulting to STOPPED
                    CacheStatus status = resolveCacheStatus(fileUrl, CacheStatus.STOPPED);
                    showCacheStatus(status);
                } else if (state == PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()) {
                            boolean needsLoading = (cacheService != null) ?
                                    !cacheService.hasCachedFile(item.uri) : true;
                            if (needsLoading) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    return;
                } else {
                    return;
                }
                // This point is reached after Playing, Paused or Stopped, because Preparing and
                // any other state return earlier. Only Playing updates the goto item.
                PlaybackState newState = PlaybackState.valueOf(stateName);
                // update the goto menu item once playback starts
                if (newState == PlaybackState.Playing) {
                    updateGotoItemVisibility();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other uris are ignored. Matching positions update the bar and are
                // stored as progress, so a later start resumes from them.
                String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (isCurrentFile(fileUrl)) {
                    int seekPos = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        String progressText = TimeFormatter.formatMillis(seekPos);
                        setCurrentTimeText(progressText);
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fileUrl, seekPos);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to a new track only while the service holds this
                // playlist. An index of -1 from a missing extra is passed on, and showTrack
                // ignores it if the playlist has no item there.
                int newIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex && isPlayingPlaylist()) {
                    showTrack(newIndex);
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }
    // endregion

    // region Custom File Downloader Broadcast Receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles downloader progress, cancel and error broadcasts, and only for the shown track's
         * uri.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 &&
                        fileUrl.equals(getCurrentFile())) {
                    long bytesDownloaded = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
                    long bytesTotal= intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows downloaded and total sizes and the bar
                    // uses both as progress and maximum. A total of 0 means unknown, so only the
                    // downloaded byte count is shown.
                    if (bytesTotal > 0) {
                        showStatusMessage(TimeFormatter.formatProgress(context, bytesDownloaded, bytesTotal,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressValue(bytesDownloaded);
                        int maxSize = TimeFormatter.toProgressValue(bytesTotal);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxSize);
                            downloadProgress.setProgress(progress);
                            // The bar stays visible while progress is below the maximum and hides
                            // once the two are equal.
                            downloadProgress.setVisibility(progress < maxSize ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatusMessage(TimeFormatter.formatBytes(context, bytesDownloaded,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 &&
                        fileUrl.equals(getCurrentFile())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 &&
                        fileUrl.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message from the downloader is preferred over the
                        // generic ERROR label.
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }
    // endregion

    // region Custom Cache Service Broadcast Receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Handles cache service broadcasts about loading, downloads, deletions, cancels, errors
         * and status changes. Except for LOADED, every branch acts only on the shown track's uri.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                // LOADED matters only for the two cache files this activity sets in the cache
                // connection. Once either is loaded, the cached state is known and the menus can
                // be recomputed.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast_1603636898_bb8b0c0d3e_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 &&
                        fileUrl.equals(getCurrentFile())) {
                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike. The progress bar hides, the
                // menus switch to show delete, and the status reads DOWNLOADED.
                String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 &&
                        fileUrl.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    showCacheStatus(CacheStatus.DOWNLOADED);
                    if (fileUrl != null && cacheService != null && playlist != null) {
                        // -1 marks that no audio service is on this track. In that case only the
                        // status is stored and the saved position is kept.
                        int seekPos = -1;
                        // The service's live position is used only when it is on this exact track.
                        // A track merely in the same playlist keeps its saved position.
                        if (isPlayingCurrentTrack()) {
                            seekPos = audioService.getCurrentPosition();
                        }
                        if (seekPos != -1) {
                            cacheService.setProgress(fileUrl, seekPos, CacheStatus.DOWNLOADED);
                        } else {
                            // update the status to DOWNLOADED
                            cacheService.setStatus(fileUrl, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 &&
                        fileUrl.equals(getCurrentFile())) {
                    showStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms. Afterwards the status reflects live
                    // playback if any; otherwise it shows the cache status, and the menus are
                    // recomputed.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1603636898_bb8b0c0d3e_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 &&
                        fileUrl.equals(getCurrentFile())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 &&
                        fileUrl.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (fileUrl != null && fileUrl.length() > 0 &&
                        fileUrl.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                    if (statusName != null) {
                        // STATUS_CHANGE carries a status name. A name that matches no constant
                        // makes valueOf throw, while a missing name is skipped.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        showCacheStatus(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }
    // endregion

    // region Cached Service Related Methods
    private AudioCacheService cacheService;
    /**
     * cacheServiceStarted ensures onStart starts and binds the cache service once per start-stop
     * cycle. onStop resets both flags.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * On connect, this selects the cache files, then shows the stored status and progress for the
     * shown track and recomputes the menus.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Unlike the audio connection, the bound flag is set before the null check. A null
            // reference therefore still counts as bound, and onStart takes the rebinding branch
            // instead of starting again.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // The active file and the preloaded episode cache file are the same two names the
                // LOADED branch checks for.
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast_1603636898_bb8b0c0d3e_cache.dat"); // the podcast episode cache file name
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean isPlaying = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex  == trackIndex;
                        // Saved progress is restored only when the service is not on this track,
                        // so it cannot overwrite the live position that bindSeekBar shows.
                        if (!isPlaying) {
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * These are created and registered in onStart and cleared in onStop, so a null field means not
     * registered.
     */
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    // Use this instance of the LocalBroadcastManager to send or receive intra-app broadcasts.
    private LocalBroadcastManager localBroadcastManager;
    // endregion


    // toggles the visibility of the current time text
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeText has been looked up. Each tick alternates the view
            // between visible and invisible.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stops the toggling but leaves the time text at whatever visibility the last tick set.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Skipped until the time text view has been found. The text is made visible immediately so
     * blinking always starts from a shown state.
     */
    private void startBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the toolbar items. Each handled case returns true, and unknown ids go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // region Audio
            case R.id.preferences:
                intent = new Intent(Podcast_1603636898_bb8b0c0d3e_Episode.this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.stop:
                stopPlayback();
                return true;
            case R.id.rewind:
                rewindPlayback();
                return true;
            case R.id.share:
                // Builds the share line as title, then a parenthesised list of whichever of album,
                // artist and date exist, then the episode uri. For example, "Ep 5 (Show, Host,
                // <date>) <uri>".
                String textToDisplay = "";

                textToDisplay = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        textToDisplay = currentItem.title;
                        String album = currentItem.album;
                        String artist = currentItem.artist;
                        String pubDate = currentItem.date;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        if (hasAlbum || hasArtist || hasPubDate) {
                            textToDisplay += " (";
                            if (hasAlbum) {
                                textToDisplay += album;
                                if (hasArtist) {
                                    textToDisplay += ", " + artist;
                                }
                                if (hasPubDate) {
                                    // A date that cannot be parsed is left out, but the opening
                                    // parenthesis has already been written.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        textToDisplay += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasArtist) {
                                textToDisplay += artist;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        textToDisplay += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    textToDisplay += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            textToDisplay += ")";
                        }
                        textToDisplay += " " + currentItem.uri; // add the episode URL
                    } else {
                        // With a playlist but no item at trackIndex, the text is empty. Without a
                        // playlist, the activity title is used.
                        textToDisplay = "";
                    }
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, textToDisplay));
                startActivity(shareIntent);
                return true;
            // Cancel needs a bound cache service; otherwise the tap is ignored.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Without a binding, the same download request is sent as a DOWNLOAD intent with
            // AUTOPLAY false, so it works before or after the connection.
            case R.id.download:
                if (cacheService != null) {
                    // By default the download does not start playing as soon as it finishes!
                    cacheService.download(getCurrentFile(), false);
                } else {
                    // no bound cache service, send the request with an intent
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
                            getCurrentFile());
                    // By default the download does not start playing as soon as it finishes!
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    // no bound cache service, send the request with an intent
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
                            getCurrentFile());
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current index. When there is no current track or no
            // playlist, a toast explains why.
            case R.id.goto_current_track:
                int error = 0;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    }
                    error = R.string.no_current_track;
                } else {
                    error = R.string.error_no_playlist;
                }
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // callback when a long click happens on a view
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu for the play, pause and buttons views, using fixed item ids
        // 11 to 19 that onContextItemSelected handles. Nothing is added until both the cache
        // service and the playlist are available.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            // Remote uncached items get the download, cancel and stream choices. Everything else
            // gets plain play, pause and stop.
            boolean showDownloadPlay = item != null && item.isRemote() &&
                    !cacheService.hasCachedFile(getCurrentFile());
            if (showDownloadPlay) {
                if (downloadEnabled && canStartDownload(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uriString = getCurrentFile();
                boolean canStream = false;
                if (cacheService != null) {
                    CacheStatus status = cacheService.getStatus(uriString);
                    // Streaming is offered only when the uri is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = status != CacheStatus.STREAMING &&
                            status != CacheStatus.DOWNLOADING &&
                            status != CacheStatus.DOWNLOADED &&
                            status != CacheStatus.PLAYING &&
                            status != CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no audio service, isPlayingCurrentTrack returns false, so the condition is
                // true without calling the service and only play is offered.
                if (audioService == null) {
                    // we are currently not playing
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // we are currently not playing
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears only once the bar shows a position past 0.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            boolean showDelete = cacheService.hasCachedFile(getCurrentFile());
            if (showDelete) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Runs the action for a context item id: 17 stop, 18 rewind, 15 play with the preferred type,
     * 14 stream, 16 pause, 11 download-and-play, 12 download, 19 delete, 13 cancel.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String pageTitle = "";
        PlayerType playerType;
        int requestCode;
        AudioItem currentItem;
        PendingIntent pendingIntent;
        Intent intent;
        switch (item.getItemId()) {
            // Audio Service Options
            case 17:
                stopPlayback();
                return true;
            case 18:
                rewindPlayback();
                return true;
            case 15:
                playerType = playerSource;
                startPlayback(playerType);
                pageTitle = getActivityTitleForAnalytics ();
                return true;
            case 14:
                playerType = PlayerType.STREAM;
                startPlayback(playerType);
                pageTitle = getActivityTitleForAnalytics ();
                return true;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            // File Cache Options
            case 11:
                if (playlist != null) {
                    currentItem= playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // The pending intent, built for this playlist, track and title, is handed
                        // to the cache service so playback can start after the download finishes.
                        requestCode = RequestCodes.next();
                        pendingIntent = Podcast_1603636898_bb8b0c0d3e.buildPlayPendingIntent(
                                this, playlist, trackIndex, currentItem.title, requestCode);

                        if (cacheService != null) {
                            // start the download and then play it
                            cacheService.download(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            // no bound cache service, send the request with an intent
                            intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
                                    getCurrentFile());
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            // start playing the file when the download completes
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        pageTitle = getActivityTitleForAnalytics ();
                    }
                }
                return true;
            case 12:
                if (cacheService != null) {
                    // By default the download does not start playing as soon as it finishes!
                    cacheService.download(getCurrentFile(), false);
                } else {
                    // no bound cache service, send the request with an intent
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
                            getCurrentFile());
                    // By default the download does not start playing as soon as it finishes!
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    // no bound cache service, send the request with an intent
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
                            getCurrentFile());
                    startService(intent);
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Adds an item only when the menu has no item with that id yet, so each id appears at most
     * once per menu.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResource) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResource);
        }
    }

    /**
     * Sets up the views, click and context-menu registration, the category id and the starting
     * track index. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1603636898_bb8b0c0d3e_activity_title);
        // inflate media layer view
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // register callbacks
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
        // look up the category id of this podcast module
        if (podcastCategoryId == -1) {
            podcastCategoryId = AppUtils.getCategoryId(this,
                    "com.ixlerel.dev33120.app971323.Podcast_1603636898_bb8b0c0d3e");
        }

        // check the savedInstanceState
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1603636898_bb8b0c0d3e_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        // set up the ad layout
        View adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // set the volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // take the tint color from the toolbar theme
        applyTintColor(0xFFFFFFFF);
    }

    /**
     * Swatch callback. A swatch colour of 0xFFFFFFFF is not applied as a background, while any
     * other colour paints the controls panel and the episode header. The tint is applied in every
     * case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
        // set the color for the now playing panel and toolbar
        if (color != 0xFFFFFFFF) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(tintColor);
    }

    /**
     * Passing 0xFFFFFFFF takes the text colour of the toolbar theme. Any other value becomes the
     * tint directly. The result tints the play and pause icons and five text views.
     */
    private void applyTintColor(int color) {
        if (color == 0xFFFFFFFF) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // When the theme attribute cannot be resolved, tintColor keeps its previous value,
            // which starts as the field's initial colour.
            if (toolbarThemeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                color = tintColor;
            }
        } else {
            tintColor = color;
        }
        ImageView w = (ImageView) findViewById(R.id.play);
        if (w != null) {
            w.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        w = (ImageView) findViewById(R.id.pause);
        if (w != null) {
            w.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(tintColor);
        }
        t = (TextView) findViewById(R.id.status_text);
        if (t != null) {
            t.setTextColor(tintColor);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(tintColor);
        }
        t = (TextView) findViewById(R.id.track_text);
        if (t != null) {
            t.setTextColor(tintColor);
        }
        t = (TextView) findViewById(R.id.date_text);
        if (t != null) {
            t.setTextColor(tintColor);
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent is reachable is decided by the shared checker with the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Podcast_1603636898_bb8b0c0d3e_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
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

    /**
     * A reused activity adopts the manager's current playlist when there is one. It then shows the
     * new intent's TRACK_INDEX, and a missing index keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast_1603636898_bb8b0c0d3e_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Caches the four items that the helpers toggle. The share item is pinned to the toolbar with
     * a share icon, or removed when sharing is disabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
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
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Recomputes all item visibility each time the menu is prepared. Unlike
     * updateGotoItemVisibility, the goto check uses the playlist's current index and also requires
     * it not to be -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                boolean isVisible = isEqual && index != -1 && index != trackIndex;
                gotoCurrentTrackItem.setVisible(isVisible);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // set download menu item visibility if enabled in settings
        if (downloadEnabled && cacheService != null && playlist != null) {
            String file = getCurrentFile();
            // Download/Cancel download menu items
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownload = item != null && item.isRemote() && !cacheService.hasCachedFile(file);
            if (downloadItem != null) {
                downloadItem.setVisible(showDownload && canStartDownload(file));
            }
            if (cancelDownloadItem != null) {
                // Here cancel covers both queued and downloading, so a download waiting in the
                // queue can also be cancelled from the toolbar.
                cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() &&
                        cacheService.hasCachedFile(getCurrentFile()));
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // save the track index
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Restores the shown track, rereads the player preference, binds the audio and cache services
     * when needed and registers the three receivers. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {

        super.onStart();

        // The manager is asked again only when no playlist is held, so a playlist adopted from the
        // service survives a stop and start.
        if (playlist == null) {
            // reload the current playlist
            playlist = Podcast_1603636898_bb8b0c0d3e_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // refresh current track info and update goto track menu item
            if (this.trackIndex != -1) {
                int index = this.trackIndex;
                showTrack(index);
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

        playerSource = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, with a START intent. Playback commands later go
        // through startAndBindAudioService, which also starts it.
        if (!audioServiceBound && !serviceBindingPending) {
            serviceBindingPending = true;
            // bind the service
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this.getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound so it can continue outside the binding.
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheServiceStarted) { // start and bind the cache service once
            cacheServiceStarted = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, this.getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // set the cache files again
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1603636898_bb8b0c0d3e_cache.dat");
        }

        // create the receiver instance if null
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

        // download receiver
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

        // cache receiver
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

        // This has an effect only if audioService is still set. After a real restart it is null
        // until onServiceConnected calls bindSeekBar.
        bindSeekBar();
    }

    /**
     * Saves the cache first, then unbinds and unregisters everything onStart set up. All flags are
     * reset so the next onStart binds and registers again.
     */
    @Override
    public void onStop() {

        super.onStop();

        // The bound cache instance is passed, which may be null if the service never connected.
        AudioCacheService.requestSave(this, cacheService);

        // unbind the service when active
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceBindingPending = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        // unregister receivers that are only needed while the activity is active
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
        // Cleared so the next start looks the views up again instead of reusing possibly stale
        // references.
        statusText = null;
        seekBar = null;
    }

    /**
     * Called by the base class when ads are loaded after a delay. The content ad is requested
     * again here.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // create and put up the ad(s)
        View adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onBackPressed() {
        // The activity is finished explicitly before the default back handling runs.
        finish ();
        super.onBackPressed();
    }

}
