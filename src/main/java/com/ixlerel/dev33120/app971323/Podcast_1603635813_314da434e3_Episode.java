/*
 * An Android screen that shows one podcast episode from a shared playlist and lets the user play,
 * pause, stop, rewind, stream, download, cancel or delete it. onStart binds to two services and
 * onStop unbinds them: an audio playback service and a cache/download service. Their
 * ServiceConnection callbacks fill audioService and cacheService, which can be null at any moment,
 * so the methods that use them check for null. The shown episode is trackIndex into playlist, and
 * many checks compare it with the playback service's playlist and currentTrackIndex to decide
 * whether this screen owns the current playback. Three local broadcast receivers, registered in
 * onStart, feed playback, position, track, download and cache events into the seek bar, status
 * text, play/pause buttons and menu visibility.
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

public class Podcast_1603635813_314da434e3_Episode extends AndromoActivity {
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back, so
     * a recreated screen shows the same episode again.
     */
    private static final String STATE_TRACK = "Track";

    // Context menu item ids
    private static final int CONTEXT_ITEM_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are added by onCreateContextMenu and dispatched by onContextItemSelected, so each
     * value must stay unique within the context menu.
     */
    private static final int CONTEXT_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_ITEM_STREAM = 14;
    private static final int CONTEXT_ITEM_PLAY = 15;
    private static final int CONTEXT_ITEM_PAUSE = 16;
    private static final int CONTEXT_ITEM_STOP = 17;
    private static final int CONTEXT_ITEM_REWIND = 18;
    private static final int CONTEXT_ITEM_DELETE = 19;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so they only hear broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Comes from the playlist manager in onStart or onNewIntent. When the audio service already
     * holds an equal playlist, it is replaced by the service's own instance, so the current index
     * and state read here are the ones the service updates.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate looks up the category id; the -1 check keeps the lookup to a single
     * call.
     */
    int activityId = -1;
    /**
     * The three receiver fields are null whenever nothing is registered; onStart only creates and
     * registers one while its field is null, and onStop unregisters it and nulls it, which
     * prevents double registration.
     */
    private FileDownloaderReceiver downloadReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The four menu items are captured in onCreateOptionsMenu; before the options menu exists they
     * are null and the update methods skip them.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgressBar;
    /**
     * -1 means no episode is shown yet; showTrack assigns it only when the playlist returns an
     * item for the index.
     */
    private int trackIndex = -1;
    private boolean showShareOption = true;
    /**
     * Loaded from preferences in onStart and handed to playTrack on a plain play click; playTrack
     * only distinguishes STREAM from any other mode.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * Connected and bind-requested flags work as a pair: the requested flag blocks a second
     * bindService while one is pending, and onStop clears both after unbinding.
     */
    private boolean audioServiceConnected;
    private boolean serviceBindRequested;
    private AudioCacheService cacheService;
    /**
     * Same pairing as the audio flags, for the cache service.
     */
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;
    /**
     * Posts the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    private TextView statusText;
    /**
     * Toggled by the statusBlinker runnable; holds the visibility the current-time text gets on
     * the next blink.
     */
    private boolean statusBlinkVisible;
    /**
     * Static, so it applies to every instance; when false the download, cancel and delete entries
     * stay hidden in both menus.
     */
    private static boolean downloadEnabled = true;
    /**
     * Replaced by applyThemeColor, which then tints the controls and texts with this field.
     */
    private int accentColor = -536870913;
    /**
     * The listeners are kept as single instances so updatePlayPauseButtons can swap them on the
     * buttons container without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Looks the seek bar up lazily because onStop clears the field. Callers check the return value
     * and then use the field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Reconciles the playlist held by this screen with the one in the freshly bound audio
        // service, then refreshes the seek bar, options menu and blink state.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // we've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // If the binder yields no service, the callback returns early and
            // audioServiceConnected stays false, so onStop will not unbind.
            audioService = (AudioService) binder.serviceRef.get();

            if (audioService == null) {
                return;
            }

            audioServiceConnected = true;
            // Run first so the seek bar and play/pause buttons match the service's live position
            // before any playlist is swapped.
            updateSeekBar();
            Playlist audioPlaylist;

            if (playlist != null) {
                // Three cases: an empty service receives this playlist; an equal playlist is
                // adopted from the service so both share one instance; a different playlist is
                // taken over only when the service is not preparing, playing or paused, so
                // playback started from another screen is not cut off.
                audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // 2 is the same player-type value this screen puts in its PLAYER_TYPE extras
                    // and expects in STATE_CHANGED broadcasts.
                    audioService.playerType = 2;

                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;

                } else {
                    // This is a different playlist. We'll only take control when the audio service is idle.

                    if (audioPlaylist.state != AudioService.PlaybackState.Preparing && audioPlaylist.state != AudioService.PlaybackState.Playing && audioPlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Invalidating makes onPrepareOptionsMenu run again now that the service is bound,
                // so the go-to-current-track entry can appear.
                supportInvalidateOptionsMenu();

                // Blinking starts only when the service is paused, the playlist's current index is
                // the shown track, and the current items match.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        // Audio service is paused on this track: blink the current time.
                        startBlinking();
                    }
                }

            } else {
                // With no playlist of its own, the screen adopts the service's playlist only if it
                // was started with player type 2 and belongs to this class: an exact class-name
                // match or a name containing the playlist's activityName.
                audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String currentClassName = Podcast_1603635813_314da434e3_Episode.this.getClass().getName();

                    if (currentClassName.equals(audioPlaylist.activityClassName) || currentClassName.contains(audioPlaylist.activityName)) {
                        // The current activity is connected to the audio service that is still playing. We display the playlist's current track.

                        playlist = audioPlaylist;
                        // Shows the track the service is on, which sets trackIndex from the
                        // service's playlist.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Runs when the connection is lost, not on unbind. serviceBindRequested stays set, so
        // onStart will not bind again until onStop clears the flags.
        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Selects the cache files and, if a playlist is loaded, shows the cached status and seek
        // position of the displayed episode and refreshes the menu.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // we've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            // Marked connected before the null check, so onStop still unbinds even when the binder
            // yielded no service.
            cacheServiceConnected = true;

            if (cacheService != null) {
                // The same two calls run in onStart when the service is already bound; this path
                // covers the first connection.
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast_1603635813_314da434e3_cache.dat");

                if (playlist != null) {
                    boolean playlistIsActive = false;
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        // Set initial status
                        refreshStatus(item.uri);

                        // If the audio service is not running or not playing this playlist or not playing the current track, restore the seek bar value.
                        playlistIsActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (!playlistIsActive) {
                            restoreSeekProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };

    /**
     * Returns the cache status for the URI unless it is NONE or no cache service is bound, in
     * which case the fallback wins. Example: with fallback PLAYING, a cached DOWNLOADED status is
     * shown as DOWNLOADED, while NONE or an unbound service yields PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fromUri, CacheItem.CacheStatus fallbackValue) {
        CacheItem.CacheStatus status;
        if (cacheService != null) {
            status = cacheService.getStatus(fromUri);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }

        return status != CacheItem.CacheStatus.NONE ? status : fallbackValue;
    }

    /**
     * -1 asks for a colour derived from the toolbar theme attribute, made to contrast with it. Any
     * other value is used as is. If the theme lookup returns 0, the previous accentColor field is
     * kept. The parameter shadows the field, so the views below always use this.accentColor.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttr(Podcast_1603635813_314da434e3_Episode.this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                accentColor = ThemeUtils.getThemeColor(Podcast_1603635813_314da434e3_Episode.this, themeId);
                accentColor = ThemeUtils.getContrastColor(accentColor);
                this.accentColor = accentColor;
            }
        }
        else // color computed from the toolbar swatch
        {
            this.accentColor = accentColor;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with the accent.
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }

        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.accentColor);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.accentColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(this.accentColor);
        }


        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(this.accentColor);
        }
    }

    /**
     * -1 as background means no swatch colour: the controls and header keep their layout
     * background. The accent is always applied, and an accent of -1 falls back to the theme colour
     * in applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout audioControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControlsView != null) {
                audioControlsView.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeaderView = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderView != null) {
                episodeHeaderView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(accentColor);
    }

    /**
     * Starting the service before binding lets playback outlive this screen's binding. A bind is
     * requested only when not yet connected; otherwise the seek bar is refreshed against the
     * running service.
     */
    private void startAudioService(final Intent intent) {
        startService(intent);

        if (!audioServiceConnected) {
            serviceBindRequested = true;

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        } else {
            // Already bound: refresh the seek bar.
            updateSeekBar();
        }
    }

    /**
     * Skips ids already in the menu, so one entry is never added twice.
     */
    private static void addMenuItem(final ContextMenu menu, int id, int stringId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, stringId);
        }
    }

    private void updateStatusText(final CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // Stopped and ready show an empty status line; every other status shows its own label.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");

            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Starts playback of the shown track along one of three routes. Local files and assets are
     * sent straight to the audio service. Remote non-live items are played from cache if present,
     * streamed in STREAM mode, and otherwise downloaded. Items that match none of these routes
     * send nothing. Does nothing without a playlist or with an index the playlist rejects.
     */
    private void playTrack(final PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // prepare playlist for playing
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem nextItem = playlist.getItem(trackIndex);
            if (nextItem != null) {
                if (nextItem.isLocalFile() || nextItem.isAsset()) {
                    // Local item. Play it directly.

                    Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

                    // The seek bar holds milliseconds, so its progress is the start position;
                    // storing it in the cache lets the position survive until the next visit.
                    int seekProgress = getSeekProgress();
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekProgress);
                    if (cacheService != null) {
                        cacheService.setProgress(nextItem.uri, seekProgress);
                    }

                    updateStatusText(CacheItem.CacheStatus.PLAYING);

                    // Starts the service and binds to it if not yet connected, so later state
                    // broadcasts and seek requests reach it.
                    startAudioService(intent);

                } else if (!nextItem.isLiveStream() && nextItem.isRemote()) {
                    // Check if the cache contains the file. Play from cache if available.

                    if (cacheService != null) {
                        if (cacheService.hasCachedFile(nextItem.uri)) {
                            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

                            int seekProgress = getSeekProgress();
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekProgress);
                            cacheService.setProgress(nextItem.uri, seekProgress);

                            // If the service is already streaming this same URI, the status stays
                            // STREAMING even though a cached copy exists.
                            CacheItem.CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                            updateStatusText(status);

                            startAudioService(intent);

                        } else if (playerType == PlayerType.STREAM) {
                            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

                            int seekProgress = getSeekProgress();
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekProgress);
                            cacheService.setProgress(nextItem.uri, seekProgress);

                            // The reverse case: if the service already plays this URI from a local
                            // file, PLAYING is shown instead of STREAMING.
                            CacheItem.CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                            updateStatusText(status);

                            startAudioService(intent);

                        } else if (canDownload(nextItem.uri)) {
                            String fromUri = nextItem.uri;

                            if (fromUri != null && fromUri.length() > 0) {
                                // Checked before downloading because the cached copy needs
                                // available storage; otherwise a toast explains why nothing
                                // starts.
                                if (StorageUtils.isAvailable()) {
                                    int seekProgress = getSeekProgress();
                                    cacheService.setProgress(nextItem.uri, seekProgress);

                                    boolean downloadResult = cacheService.download(fromUri, true);
                                    if (!downloadResult) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause, and puts the matching listener on the buttons
     * container, so a tap there pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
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
     * Sets up the screen: inflates the control strip, wires click and long-press handling, reads
     * the restored trackIndex and applies the initial theme accent. Service binding and receiver
     * registration wait for onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603635813_314da434e3_activity_title);

        // The controls are inflated from the stub before the play and pause buttons are looked up
        // below, because those views come from the inflated layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);

            View inflatedViewStub = viewStub.inflate();
            if (inflatedViewStub == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and the buttons container all open the same context menu built in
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

        if (activityId == -1) {
            activityId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1603635813_314da434e3");
        }

        if (savedInstanceState != null) {
            // The restored index lets onStart show the same episode once it has fetched the
            // playlist.
            trackIndex = savedInstanceState.getInt(STATE_TRACK);

            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // -1 from the extra makes showTrack find no item, so the display is left
                // unchanged.
                int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1603635813_314da434e3_PlaylistManager.getCurrentPlaylist();
                showTrack(selectedTrackIndex);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // So volume buttons can adjust the media volume
        // independently of the actual phone ringer
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme-based accent now; onToolbarSwatchReady may replace it later with a
        // swatch colour.
        applyThemeColor(-1);
    }

    /**
     * False without a cache service, and while the file is queued, downloading, downloaded or
     * playing; any other status allows a download.
     */
    private boolean canDownload(String fromUri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Shows the episode at index: title, "x of y" position, date, description, cache status,
     * download bar, seek position and length, then refreshes menus and the play state. An index
     * the playlist has no item for changes nothing, trackIndex included.
     */
    private void showTrack(final int index) {
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                trackIndex = index;

                String name = audioItem.title;
                String description = audioItem.description;

                String publishDateString = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    // A parsed date is shown relative to now, at minute resolution and
                    // abbreviated; a date that cannot be parsed is shown as the raw text.
                    Date publishDate = DateParser.parse(audioItem.date);
                    Date now = new Date();

                    if (publishDate != null) {
                        publishDateString = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();

                    } else {
                        publishDateString = audioItem.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(name);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Position is 1-based for display. Example: trackIndex 0 in a 12-item playlist
                    // formats the string with 1 and 12.
                    String trackTextString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackTextString);
                        trackText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (publishDateString == null || publishDateString.length() <= 0) {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }

                } else {
                    if (dateText != null) {
                        dateText.setText(publishDateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    descriptionText.setText(description == null ? getString(R.string.no_description) : description);
                }

                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);

                boolean artistPresent = false;

                if (artistPresent) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText("");
                        artistTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Set initial status
                refreshStatus(audioItem.uri);

                // Hide download progress bar unless downloading
                if (getCacheState(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    // While a download runs, the bar stays visible and FileDownloaderReceiver
                    // keeps updating it; in every other status it is hidden here.
                    hideDownloadProgress();
                }

                // Restore current seek position for this track

                restoreSeekProgress(audioItem.uri);

                // Set total length
                if (audioItem.duration > 0) {
                    // duration is in seconds and the seek bar works in milliseconds. Example: 1800
                    // seconds gives a maximum of 1,800,000.
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                updateGotoTrackMenu();
                updateMenuItems();

                // Runs last, so the play/pause buttons and status reflect the audio service after
                // the generic cache status set above.
                syncPlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getAppName(this, activityId)).append(")");
            }
        }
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
     * Handles reuse of this screen with a new intent: the playlist is refreshed from the manager
     * only when it has one, and a TRACK_INDEX of -1 leaves the shown episode alone.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist playlist = Podcast_1603635813_314da434e3_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (selectedTrackIndex != -1) {
                showTrack(selectedTrackIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * trackIndex is saved so the same episode is shown after recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TRACK, trackIndex);
    }

    /**
     * Loads the playlist and shows the track (restored index first, else the intent's), reads the
     * play mode, binds both services, registers the three receivers and syncs the seek bar. Each
     * step is guarded, so repeated starts do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1603635813_314da434e3_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int selectedTrackIndex = -1;
            if (trackIndex != -1) {
                selectedTrackIndex = trackIndex;
                showTrack(selectedTrackIndex);

            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (selectedTrackIndex != -1) {
                        showTrack(selectedTrackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, not started; startService is sent only when
        // playback begins in startAudioService.
        if (!audioServiceConnected && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceConnected && !cacheBindRequested) {
            // It's a good idea to start the service first so that its life is not bound by binding to activities.

            cacheBindRequested = true;
            // BIND_IMPORTANT raises the priority of the bound cache service while this screen is
            // bound to it.
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheServiceConnected && cacheService != null) {
            // Already bound, so onServiceConnected will not run again; the cache files are
            // selected here instead.
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1603635813_314da434e3_cache.dat");
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Also runs before either service connects; with no audio service it does nothing.
        updateSeekBar();
    }

    /**
     * Asks the cache service to save before the reference is dropped, then unbinds both services,
     * unregisters the receivers and forgets cached views, so no callbacks touch the screen while
     * it is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        if (audioServiceConnected) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            // Clearing the requested flags lets the next onStart bind again.
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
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

        // Cleared so the lazy getters look these views up again after a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * True when the service holds an equal playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fromUri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares the playlist's current index, not the service's, with the shown track.
     */
    private boolean isOnCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Unlike isDownloading, a queued download also counts, so a cancel can be offered before the
     * transfer starts.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True only when the service holds an equal playlist and sits on the shown track; most
     * controls act on the service only in this case.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null or empty never matches, so broadcasts without a URI are ignored.
     */
    private boolean isCurrentFile(String fromUri) {
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl());
    }

    private CacheItem.CacheStatus getCacheState(String fromUri) {
        if (cacheService != null) {
            return cacheService.getStatus(fromUri);
        }

        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Acts only when the service is on this track. The cache entry is marked PAUSED first, then
     * PAUSE is sent as a service command, which works without a binding call.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int value = 0;

        if (getSeekBar() != null) {
            value = seekBar.getProgress();
        }

        return value;
    }

    private void setStatusMessage(final String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns an empty string without a playlist or item; isCurrentFile and the receivers treat
     * that as no match.
     */
    private String getCurrentUrl() {
        String currentUrl = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentUrl = item.uri;
            }
        }

        return currentUrl;
    }

    /**
     * Leaves the status text unchanged when no cache service is bound.
     */
    private void refreshStatus(String fromUri) {
        if (cacheService != null) {
            CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fromUri);
            updateStatusText(cacheStatus);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only a positive cached position is applied; 0 leaves the seek bar as it is. Example: a
     * cached 65000 sets progress 65000 and the time text formatted from those milliseconds.
     */
    private void restoreSeekProgress(String fromUri) {
        if (cacheService != null) {
            int cachedProgress = cacheService.getProgress(fromUri);

            if (cachedProgress > 0) {
                int seekPosition = cachedProgress;

                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
            }
        }
    }

    /**
     * The entry is visible when the service is bound, a track is shown, the playlists match and
     * the shown track is not the playlist's current one. The menu is invalidated only when
     * visibility actually flips.
     */
    private void updateGotoTrackMenu() {
        if (gotoCurrentTrackItem != null) {
            final boolean isVisible = gotoCurrentTrackItem.isVisible();
            final boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack();

            if (isVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(value);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache state of the shown track
     * and invalidates the menu only if one of them changed. Cancel here needs DOWNLOADING, while
     * onPrepareOptionsMenu also accepts QUEUED.
     */
    private void updateMenuItems() {
        boolean menuUpdated = false;

        if (cacheService != null && playlist != null) {
            final String currentUrl = getCurrentUrl();

            AudioItem audioItem = playlist.getItem(trackIndex);
            // Remote and not yet cached is the precondition for both download and cancel; delete
            // needs the opposite, a cached remote file.
            boolean isRemoteNotCached = audioItem != null && audioItem.isRemote() && !cacheService.hasCachedFile(currentUrl);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isRemoteNotCached && canDownload(currentUrl);

                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    menuUpdated = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isRemoteNotCached && isDownloading(currentUrl);

                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menuUpdated = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = audioItem != null && audioItem.isRemote() && cacheService.hasCachedFile(getCurrentUrl());

                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    menuUpdated = true;
                }
            }

        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuUpdated = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuUpdated = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuUpdated = true;
            }
        }

        if (menuUpdated) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }

    /**
     * Brings the buttons, seek bar, blink and status in line with the audio service. If the
     * service is not on this track, the screen shows an idle look. Preparing only sets a buffering
     * message for remote files that are not cached; status stays null there, so the message is not
     * overwritten below.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            if (!isCurrentTrackActive()) {
                updatePlayPauseButtons(false);
                updateSeekBar();
                stopBlinking();
                return;
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);

            AudioService.PlaybackState state = audioService.getPlaybackState();
            CacheItem.CacheStatus status = null;

            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);

            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                status = CacheItem.CacheStatus.PAUSED;

            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);

            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasCachedFile(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }

            if (status != null) {
                updateStatusText(status);
            }
        }
    }

    // Applies a playback state received from the audio service broadcast
    private void onPlaybackStateChanged(final AudioService.PlaybackState state) {
        // Same mapping as syncPlaybackState, but the state comes from the broadcast and the
        // buttons follow state == Playing; the receiver has already checked that the broadcast
        // concerns this track.
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

        CacheItem.CacheStatus status = null;

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING);

        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            status = CacheItem.CacheStatus.PAUSED;

        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED);

        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasCachedFile(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }

        if (status != null) {
            updateStatusText(status);
        }
    }

    /**
     * Used when playback stopped or concerns another track; the seek bar is looked up directly
     * because the field may have been cleared.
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
     * Always looks the seek bar up again and does nothing without an audio service. When the
     * service is prepared on this track, the maximum and progress come from the service in
     * milliseconds and progressUpdater ticks every second while playing. Otherwise the cached
     * position of the shown track is used. The seek listener is reinstalled on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean playlistIsActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean hasMatchingTrack = playlistIsActive && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && hasMatchingTrack) {
                // The service is currently playing this track. Set max progress and current seek position.

                seekBar.setMax(audioService.getDuration());

                int audioServiceCurrentPosition = audioService.getCurrentPosition();
                if (audioServiceCurrentPosition > 0) {
                    seekBar.setProgress(audioServiceCurrentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(audioServiceCurrentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int audioServiceDuration = audioService.getDuration();
                setTotalTime(audioServiceDuration > 0 ? TimeFormatter.formatMillis(audioServiceDuration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the one-second refresh loop; progressUpdater keeps rescheduling
                    // itself only while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a cache service or item, only the progress is zeroed and the time text
                // is left as it is.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

                if (cacheService != null && item != null) {
                    // The audio service is not playing or is playing a different track.
                    // Restore cached seek position for the current URL.

                    int cachedProgress = cacheService.getProgress(item.uri);
                    if (cachedProgress > 0) {
                        seekBar.setProgress(cachedProgress);
                        setCurrentTime(TimeFormatter.formatMillis(cachedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Seek the service only when it is playing the same playlist and track
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags act; setProgress calls from the receivers and updater also
                    // fire this callback and must not seek the service again.
                    if (fromUser && audioService != null) {
                        boolean playlistIsActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean hasMatchingTrack = playlistIsActive && audioService.currentTrackIndex == trackIndex;

                        if (hasMatchingTrack) {
                            audioService.seekTo(progress);
                        }

                        // The time text and cached position update even when the service is
                        // elsewhere, so the next play starts at this position through SEEK_TO.
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            // Pause is shown only when the service plays and is on this track of this playlist;
            // otherwise play is shown.
            boolean isPlaying = false;

            if (audioService.isPlaying()) {
                isPlaying = playlistIsActive && audioService.currentTrackIndex == trackIndex;
            }

            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Handles playback broadcasts from the audio service: state changes, position ticks, track
     * changes and errors, each filtered to the shown episode or this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int serviceType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                final AudioItem item = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");

                // Sync playback state and the seek bar only when necessary.
                if (serviceType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // valueOf requires the exact name of a PlaybackState constant and throws
                    // IllegalArgumentException for any other string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    onPlaybackStateChanged(state);

                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoTrackMenu();
                    }
                } else {
                    // Any state change for other playback makes this screen look idle: seek bar at
                    // zero, play button, no blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }

            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // Position ticks are applied only for the shown episode's URI, and the position is
                // also saved in the cache so it survives leaving the screen.
                String currentFile = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");

                if (isCurrentFile(currentFile)) {
                    int progress = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }

                    // Cache seek position
                    if (cacheService != null) {
                        cacheService.setProgress(currentFile, progress);
                    }
                }

            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update

            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to a new track only when it plays this screen's playlist and
                // the index differs from the shown one.
                int index = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                if (index != trackIndex && isPlaylistActive()) {
                    showTrack(index);
                }

            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // Shows the error status only while bound to the audio service.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Plays the shown track in the mode loaded from preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            final PlayerType mode = playMode;
            playTrack(mode);

            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            pausePlayback();
        }
    }

    /**
     * Handles cache broadcasts, each filtered to the shown episode's URI (or, for LOADED, to the
     * two cache file names), updating status text, download bar and menu entries.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1603635813_314da434e3_cache.dat"))) {
                    updateMenuItems();
                }

            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateMenuItems();
                }

            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                // A finished or already cached download hides the progress bar, refreshes the menu
                // and marks the entry DOWNLOADED.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    if (cacheService != null) {
                        if (playlist != null) {
                            // A position of -1 means no audio service is bound or it is not on this
                            // track; the status is then stored without a position.
                            final int currentPosition = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;
                            if (currentPosition != -1) {
                                cacheService.setProgress(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }

            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                // Shows a "deleted" message, and after 4500 ms replaces it with the playback
                // status if the service plays or is paused, else with the cache status, then
                // refreshes the menu.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (audioService != null) {
                                            if (audioService.isPlaying()) {
                                                updateStatusText(CacheItem.CacheStatus.PLAYING);
                                            } else if (audioService.isPaused()) {
                                                updateStatusText(CacheItem.CacheStatus.PAUSED);
                                            } else if (cacheService != null) {
                                                updateStatusText(cacheService.getStatus(getCurrentUrl()));
                                            }
                                        } else if (cacheService != null) {
                                            updateStatusText(cacheService.getStatus(getCurrentUrl()));
                                        }

                                        updateMenuItems();
                                    }
                                }
                                , 4500
                        );
                    }

                    Toast.makeText(Podcast_1603635813_314da434e3_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                // A cancelled cache download shows CANCELLED and hides the cancel entry through
                // updateMenuItems.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }

            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // A non-empty error message from the broadcast is shown formatted; otherwise
                    // the generic error label is used.
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));

                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }

            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    // The status travels as an enum constant name; valueOf throws
                    // IllegalArgumentException for a name CacheStatus does not define.
                    String statusName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");

                    if (statusName != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts for the shown episode's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);

                    // With a known total, text and bar show progress. Both byte counts pass
                    // through the same conversion so the bar keeps their ratio, and the bar hides
                    // once progress reaches the maximum. A total of 0 means unknown size, so only
                    // the downloaded bytes are shown.
                    if (totalBytes > 0) {
                        // Update status message
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Update progress
                        int progressValue = TimeFormatter.toProgressValue(progressBytes);
                        int maxValue = TimeFormatter.toProgressValue(totalBytes);

                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(maxValue);
                            downloadProgressBar.setProgress(progressValue);
                            downloadProgressBar.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
                        }

                    } else {
                        // Update status message
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Check if options should be refreshed
                    updateMenuItems();
                }

            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);

                    hideDownloadProgress();
                    updateMenuItems();
                }

            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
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

    /**
     * Runs the chosen long-press action. STREAM, PLAY and DOWNLOAD_AND_PLAY break out of the
     * switch to the analytics title call; the other items return directly. Download and delete
     * fall back to intents sent to the cache service when it is not bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case CONTEXT_ITEM_DOWNLOAD_AND_PLAY: {
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;

                if (audioItem == null) {
                    return true;
                }

                // A fresh request code gives each PendingIntent its own identity, so one built
                // earlier for another episode is not reused or overwritten.
                int requestCode = RequestCodes.next();

                PendingIntent playIntent = Podcast_1603635813_314da434e3.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                if (cacheService != null) {
                    // Download silently and then start a new service to play the downloaded file.
                    cacheService.download(getCurrentUrl(), false, true, playIntent);
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", playIntent);
                    startService(intent);
                }
            }

            break;

            case CONTEXT_ITEM_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }

            return true;

            case CONTEXT_ITEM_STREAM: {
                PlayerType mode = PlayerType.STREAM;
                playTrack(mode);
            }

            break;

            case CONTEXT_ITEM_PLAY: {
                final PlayerType mode = playMode;
                playTrack(mode);
            }

            break;

            case CONTEXT_ITEM_CANCEL_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
            }

            return true;

            case CONTEXT_ITEM_PAUSE: {
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
            }

            return true;

            case CONTEXT_ITEM_STOP: {
                if (isPlaylistActive()) {
                    // Stop service
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }

            return true;

            case CONTEXT_ITEM_REWIND: {
                if (isPlaylistActive()) {

                    // isPlaylistActive already proved audioService non-null. The cached position
                    // of the playlist's current item is zeroed, which may not be the shown track,
                    // and the seek bar is reset only when the service is on the shown track.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }

            return true;

            case CONTEXT_ITEM_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());

                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
            }

            return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isRemoteNotCached = audioItem != null && audioItem.isRemote() && !cacheService.hasCachedFile(getCurrentUrl());

            if (isRemoteNotCached) {
                // Check if download is enabled
                if (downloadEnabled) {
                    if (canDownload(getCurrentUrl())) {
                        addMenuItem(menu, CONTEXT_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, CONTEXT_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                }

                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, CONTEXT_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Add stream item?
                String fromUri = getCurrentUrl();
                CacheItem.CacheStatus itemStatus = cacheService != null ? cacheService.getStatus(fromUri) : null;
                // Streaming is offered only when the status is known and the file is not already
                // streaming, downloading, downloaded, playing or paused.
                boolean showStreamItem =
                        itemStatus != null
                                && itemStatus != CacheItem.CacheStatus.STREAMING
                                && itemStatus != CacheItem.CacheStatus.DOWNLOADING
                                && itemStatus != CacheItem.CacheStatus.DOWNLOADED
                                && itemStatus != CacheItem.CacheStatus.PLAYING
                                && itemStatus != CacheItem.CacheStatus.PAUSED;

                if (showStreamItem) {
                    addMenuItem(menu, CONTEXT_ITEM_STREAM, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
                }

            } else if (audioService == null) {
                // In this branch audioService is null, so isCurrentTrackActive is false and play
                // is always added.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
                }

            } else {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_ITEM_PLAY, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }

            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, CONTEXT_ITEM_REWIND, R.string.audio_context_menu_rewind);
                }
            }

            if (cacheService.hasCachedFile(getCurrentUrl())) {
                addMenuItem(menu, CONTEXT_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu, keeps the items whose visibility the update methods toggle, and
     * shows share as an action when enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            // Show share button
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide share button
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.share:
                // The shared text is built as name, optional details in parentheses, then the URI.
                // Example: title "Ep 1", author "Ann", album "Show" and a parsable date give "Ep 1
                // (Ann, Show, date) uri". Without a playlist, the activity title is shared
                // instead.
                String fullItemDescription = "";

                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String name = audioItem.title;
                        String author = audioItem.artist;
                        String album = audioItem.album;
                        String publishDateString = audioItem.date;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPublishDate = publishDateString != null && publishDateString.length() > 0;

                        if (hasAuthor || hasAlbum || hasPublishDate) {
                            String details = name + " (";
                            if (hasAuthor) {
                                details += author;
                                if (hasAlbum) {
                                    details += ", " + album;
                                }
                                if (hasPublishDate) {
                                    // A date that cannot be parsed is left out; only parsed dates
                                    // are formatted, abbreviated and date only.
                                    Date date = DateParser.parse(publishDateString);
                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                details += album;
                                if (hasPublishDate) {
                                    Date date = DateParser.parse(publishDateString);
                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPublishDate) {
                                Date date = DateParser.parse(publishDateString);
                                if (date != null) {
                                    details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            name = details + ")";
                        }
                        fullItemDescription = name + " " + audioItem.uri;
                    }

                    title = fullItemDescription;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                break;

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

            case R.id.rewind:
                if (isPlaylistActive()) {

                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    // Stop service
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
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

            case R.id.goto_current_track:

                String message = null;

                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (currentTrackIndex != -1) {
                        // Jumps to the playlist's current track; an index of -1 or a missing
                        // playlist produces a toast instead.
                        showTrack(currentTrackIndex);
                    } else {
                        message = getString(R.string.no_current_track);
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                }

                if (message != null) {
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }

                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playlistIsActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled) {
            if (cacheService != null && playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                boolean isRemoteNotCached = audioItem != null && audioItem.isRemote() && !cacheService.hasCachedFile(getCurrentUrl());

                if (downloadItem != null) {
                    downloadItem.setVisible(isRemoteNotCached && canDownload(getCurrentUrl()));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(isRemoteNotCached && isQueuedOrDownloading(getCurrentUrl()));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.hasCachedFile(getCurrentUrl()));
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
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }


    /**
     * Refreshes the seek bar from the service once per second. It updates the display only when
     * the service is on the shown track, and reschedules only while playing, so a pause or stop
     * ends the loop until updateSeekBar starts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                final boolean playlistIsActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean hasMatchingTrack = playlistIsActive && audioService.currentTrackIndex == trackIndex;

                if (hasMatchingTrack) {
                    int audioServiceCurrentPosition = audioService.getCurrentPosition();
                    if (audioServiceCurrentPosition > 0) {
                        seekBar.setProgress(audioServiceCurrentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(audioServiceCurrentPosition));
                    } else {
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
     * Reports this screen as a detail screen to the base activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // return from this activity
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603635813_314da434e3_activity_title);
    }

    // Blinks the current time, e.g. while paused
    private void startBlinking() {
        // Starts the blinker, which runs statusBlinker's runnable on its own schedule.
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    private void stopBlinking() {
        // After stopping, the time text is forced visible because the last blink may have left it
        // invisible; nothing happens before the text has been looked up.
        if (statusBlinker != null && currentTimeText != null) {
            statusBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the current-time text between visible and invisible, and statusBlinkVisible
     * tracks which state comes next.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
}
