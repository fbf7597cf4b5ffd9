/*
 * Shows one episode of a podcast playlist and drives its playback and offline copy through two
 * bound services: AudioService plays audio, and AudioCacheService tracks download status and saved
 * positions for each episode URI. onStart takes the playlist from the playlist manager, loads the
 * track at trackIndex, binds both services and registers three local broadcast receivers. onStop
 * saves the cache and undoes all of that, so the service fields are non-null only between those
 * calls. Broadcasts about playback state, position, downloads and cache changes are checked
 * against the shown track's URI or index, then update the seek bar, play/pause buttons, status
 * text and menu items. Buttons, the context menu and the options menu send user actions to the
 * services as direct calls or intents.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class Podcast_1603636363_0c76558d0f_Episode extends AndromoActivity {
    /**
     * Static, so the flag is shared by every instance. It gates the download entries in the
     * context menu and the download, cancel and delete items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by all instances. isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means not resolved yet. onCreate looks it up once from the category name, and loadTrack
     * uses it to fetch the category's app name.
     */
    int podcastCategoryId = -1;
    /**
     * Non-null only while the audio service is bound: it is set in onServiceConnected and cleared
     * in onServiceDisconnected and onStop. Every use is guarded by a null check or by a helper
     * that includes one.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * True from the moment a bind request is sent until onStop. It stops onStart and
     * startAudioIntent from issuing a second bindService call while the first has not connected
     * yet.
     */
    private boolean serviceBindingPending;
    /**
     * Index of the shown track in playlist, or -1 when none is loaded. It is saved under "Track"
     * in the instance state and compared with the service's currentTrackIndex to decide whether
     * the service is playing this track.
     */
    private int trackIndex = -1;
    /**
     * Container around the play and pause buttons. updatePlayButtons swaps its click listener so a
     * tap on the whole area does what the visible button does.
     */
    private View buttonsView;
    private int toolbarColor;
    private boolean shareEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * The view fields below are looked up lazily by findViewById. statusText and seekBar are
     * nulled in onStop, so they are found again after the activity restarts.
     */
    private TextView statusText;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private ProgressBar downloadProgress;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Set when onStart starts and binds the cache service, so a second onStart before the
     * connection arrives does not start it twice. It is reset only in onStop, and only when the
     * binding had completed.
     */
    private boolean cacheServiceStarted;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The menu item fields are null until onCreateOptionsMenu runs. Every method that touches them
     * checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Comes from the playlist manager, the intent path or the service. onServiceConnected may swap
     * it for the service's own instance when both describe the same playlist, so current index and
     * state are read from one object.
     */
    private Playlist playlist;
    /**
     * Default player source used by the play button until onStart reads the user's preference.
     */
    private PlayerType playerSource = PlayerType.STREAM;
    /**
     * Created with the activity, so it posts to the thread that constructs the activity. The
     * delayed status restore after a cache deletion runs on it.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Toggled on each blinker tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkOn;
    private Blinker blinker;
    private MenuItem gotoCurrentTrackItem;
    /**
     * Tint for the player icons and texts until applyToolbarColor resolves one from the theme or
     * the toolbar swatch.
     */
    private int tintColor = 0xdfffffff;

    /**
     * The blinker's runnable reads currentTimeText on every tick. Ticks before the view has been
     * looked up, or after it was lost, do nothing instead of failing.
     */
    public Podcast_1603636363_0c76558d0f_Episode() {
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                final TextView timeText = currentTimeText;
                if (timeText != null) {
                    currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    /**
     * Looks up the seek bar once and caches it. The result is null if the layout has no seekbar
     * view, so callers check it before use.
     */
    private SeekBar findSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's status for the file, or ifNone when the cache is unbound or
     * reports NONE. Example: called with PLAYING, a DOWNLOADED entry yields DOWNLOADED, while a
     * NONE entry yields PLAYING.
     */
    private CacheStatus resolveCacheStatus(@NonNull final String file, @NonNull final CacheStatus ifNone) {
        final CacheStatus cacheStatus = (cacheService != null) ? cacheService.getStatus(file) : CacheStatus.NONE;
        return (cacheStatus == CacheStatus.NONE) ? ifNone : cacheStatus;
    }

    /**
     * Single listener instances, so updatePlayButtons can put the same object on buttonsView that
     * the matching button already uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts playback with the preferred player source from playerSource, which onStart refreshes
     * from preferences.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            startPlayback(playerSource);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the service is on this playlist and track; pausePlayback checks that itself.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View view) {
            pausePlayback();
        }
    }

    /**
     * -1 is the sentinel for no swatch color. In that case the tint comes from the text color of
     * the toolbar theme attribute, and if the attribute does not resolve (resId 0) tintColor keeps
     * its previous value. SRC_IN colors only the opaque pixels of the play and pause icons, so the
     * icon shapes take the tint. The same color is set on the five player text views.
     */
    private void applyToolbarColor(final int toolbarSwatchColor) {
        // -1 means no swatch color: use the toolbar theme's color
        if (toolbarSwatchColor == -1) {
            final int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
            }
        }
        else {
            tintColor = toolbarSwatchColor;
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tView = (TextView)findViewById(R.id.time_current);
        if (tView != null) {
            tView.setTextColor(tintColor);
        }
        tView = (TextView)findViewById(R.id.status_text);
        if (tView != null) {
            tView.setTextColor(tintColor);
        }
        tView = (TextView)findViewById(R.id.time_total);
        if (tView != null) {
            tView.setTextColor(tintColor);
        }
        tView = (TextView)findViewById(R.id.track_text);
        if (tView != null) {
            tView.setTextColor(tintColor);
        }
        tView = (TextView)findViewById(R.id.date_text);
        if (tView != null) {
            tView.setTextColor(tintColor);
        }
    }

    /**
     * A primaryColor of -1 leaves the controls and header backgrounds unchanged. The tint is
     * reapplied either way, so a -1 swatch falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int toolbarSwatchColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(toolbarSwatchColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603636363_0c76558d0f_activity_title);
    }

    /**
     * Inflates the control layout into the music_controls stub, wires play, pause and button-area
     * clicks, and registers those views for the long-press context menu. It recovers trackIndex
     * from saved state, then fixes the audio stream and the default tint. The playlist is normally
     * still null here, so the track itself is loaded in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603636363_0c76558d0f_activity_title);

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id given in the
            // episode_controls layout, so later findViewById calls find the controls under their
            // own ids.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Registering for the context menu lets a long press on these views open the menu built in
        // onCreateContextMenu.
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

        // Resolved only while still -1, so a value already set is kept.
        if (podcastCategoryId == -1) {
            podcastCategoryId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1603636363_0c76558d0f");
        }

        if (savedInstanceState != null) {
            // Restores the index written by onSaveInstanceState. The track is loaded here only if
            // a playlist already exists; otherwise onStart loads it once the playlist is fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Intent path for a fresh start: the TRACK_INDEX extra picks the track, with -1 when it is
        // absent.
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1603636363_0c76558d0f_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        View layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Make sure the volume control buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Uses the theme's toolbar text color for the tint until onToolbarSwatchReady supplies a
        // swatch color.
        applyToolbarColor(-1);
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
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Looks up the total-time view once and caches it. A missing view makes the call a no-op.
     */
    private void setTotalTime(@Nullable final String str) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(str);
        }
    }

    private void setCurrentTime(@Nullable final String str) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(str);
        }
    }

    /**
     * Progress is in milliseconds, because loadTrack and setupSeekBar set the bar's max to the
     * duration in milliseconds. With no seek bar the result is 0, so playback then starts from the
     * beginning.
     */
    private int getSeekProgress() {
        if (findSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusMessage(@Nullable final String str) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(str);
        }
    }

    /**
     * STOPPED and READY clear the text, so an idle track shows no status. Any other status shows
     * its label, for example the label of DOWNLOADING while a download runs.
     */
    private void setStatusText(@NonNull final CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * An empty or null key never matches. So an empty FILE extra cannot match when no track is
     * loaded and getCurrentFile also returns "".
     */
    private boolean isCurrentTrack(@Nullable final String keyFile) {
        return (keyFile != null && keyFile.length() > 0 && keyFile.equals(getCurrentFile()));
    }

    /**
     * True when the service holds this playlist, whichever of its tracks is current and whether or
     * not it is playing.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with the shown track, without consulting the
     * service.
     */
    private boolean isPlaylistCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds this playlist and its current index is the shown track. This is
     * also true while paused or stopped, so callers check isPlaying or isPaused separately.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * The shown track's URI, which is the key for every cache-service lookup. It is "" when there
     * is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Loads a track only when the playlist has an item at the index; otherwise trackIndex and the
     * views stay as they were. It fills title, position, date and description, then restores cache
     * status and saved position and sizes the seek bar. Last it updates menu items and syncs
     * buttons and seek bar with the service.
     */
    protected void loadTrack(final int trackIndex) {
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;

                final String trackTitle = audioItem.title;
                final String trackDescription = audioItem.description;
                String trackDate = "";
                // A parseable date is shown as a span relative to now with minute resolution and
                // abbreviated units. An unparseable date is shown as the raw string, and an empty
                // one hides the date view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    final Date trackDate2 = DateParser.parse(audioItem.date);
                    final Date today = new Date();
                    if (trackDate2 != null) {
                        final CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(trackDate2.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        trackDate = relativeTime.toString();
                    }
                    else {
                        trackDate = audioItem.date;
                    }
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle);
                }

                final TextView trackText = (TextView)findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // Position text is one-based: index 0 in a 5-item playlist formats x_of_y with
                    // 1 and 5.
                    final String trackDetail = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackDetail);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                final TextView dateText = (TextView)findViewById(R.id.date_text);
                if (trackDate != null && trackDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(trackDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                titleText = (TextView)findViewById(R.id.description_text);
                if (titleText != null) {
                    titleText.setText((trackDescription != null) ? trackDescription : getString(R.string.no_description));
                }

                final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistText = (TextView)findViewById(R.id.artist_text);
                // trackArtist is an empty constant, so its length check fails and the else branch
                // hides the artist heading, line and text.
                final String trackArtist = "";
                if (trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                // Shows the cache status first, then hides the download bar unless this track is
                // still DOWNLOADING, so a running download keeps its visible progress.
                updateCacheStatus(audioItem.uri);
                if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreProgress(audioItem.uri);
                // Duration is in seconds and the seek bar works in milliseconds. A duration of 90
                // gives a max of 90000. A duration of 0 or less leaves the total time and max
                // unchanged.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (findSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                updateGotoTrackItem();
                updateDownloadMenuItems();
                // Runs last so the buttons, seek bar and blinking reflect the service's state for
                // the newly loaded track.
                syncWithService();

                getActivityTitleForAnalytics();
                final String categoryName = AppUtils.getAppName(this, podcastCategoryId);
                final String activityTitle = "Podcast (" + categoryName + ")";
            }
        }
    }

    /**
     * startService runs every time, so the service keeps running after this activity unbinds. A
     * bind is requested only when none exists. When already bound, onServiceConnected will not
     * fire again, so the seek bar is refreshed here instead.
     */
    private void startAudioIntent(@NonNull final Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindingPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    /**
     * Needs a valid trackIndex. When bound, the service first receives this playlist and player
     * type 2, the same value that the receiver and onServiceConnected check. Local files and
     * assets play at once. Live streams do nothing here. Remote items play the cached copy if
     * there is one, stream when type is STREAM, and otherwise start a download.
     */
    private void startPlayback(final PlayerType type) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Player type 2 tags playback as coming from this screen. AudioServiceReceiver
                // ignores state changes with any other type, and onServiceConnected adopts the
                // service's playlist only for this type.
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    final Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    // Sends the seek bar's position as SEEK_TO and also stores it in the cache, so
                    // the same starting point is kept if playback is interrupted.
                    final int seekProgress = getSeekProgress();
                    playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekProgress);
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.uri, seekProgress);
                    }
                    setStatusText(CacheStatus.PLAYING);
                    startAudioIntent(playIntent);
                }
                else if (audioItem.isLiveStream()) {
                }
                else if (audioItem.isRemote()) {
                    // Remote items need the cache service to tell whether a local copy exists.
                    // When it is unbound, a toast is shown and nothing plays.
                    if (cacheService != null) {
                        if (cacheService.hasCachedFile(audioItem.uri)) {
                            final Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                            final int seekProgress = getSeekProgress();
                            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekProgress);
                            cacheService.setProgress(audioItem.uri, seekProgress);
                            // Shows STREAMING only when the service is already on this track and
                            // streaming it; otherwise it shows PLAYING for the cached copy.
                            setStatusText((audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                            startAudioIntent(playIntent);
                        }
                        else if (type == PlayerType.STREAM) {
                            // Streams the remote URI. The status stays PLAYING only when the
                            // service is already on this track playing a local file; otherwise it
                            // shows STREAMING.
                            final Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                            final int seekProgress = getSeekProgress();
                            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekProgress);
                            cacheService.setProgress(audioItem.uri, seekProgress);
                            setStatusText((audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                            startAudioIntent(playIntent);
                        }
                        else if (canDownload(audioItem.uri)) {
                            // Neither cached nor set to stream, and canDownload allows it, so a
                            // download is started with true as the second argument. The plain
                            // download menu entries pass false.
                            final String downloadUri = audioItem.uri;
                            if (downloadUri != null && downloadUri.length() > 0) {
                                // Without available storage nothing is downloaded and only a toast
                                // is shown.
                                if (StorageUtils.isAvailable()) {
                                    cacheService.setProgress(audioItem.uri, getSeekProgress());
                                    if (!cacheService.download(downloadUri, true)) {
                                        Toast.makeText(Podcast_1603636363_0c76558d0f_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Handles the audio service's binder. serviceRef.get() may return null, and then the
     * connection is left as not bound. Otherwise it refreshes the seek bar and reconciles this
     * screen's playlist with the service's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            setupSeekBar();

            // synchronize active playlist with current activity playlist
            if (playlist != null) {
                // The service gets this playlist when its own is missing or empty. An equal
                // playlist is adopted from the service. A different one replaces the service's
                // only when the service is not Preparing, Playing or Paused, so other playback in
                // progress is left alone.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                }
                else {
                    if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The menu is rebuilt so onPrepareOptionsMenu can reevaluate the
                // go-to-current-track item against the service's playlist.
                supportInvalidateOptionsMenu();

                final int playlistTrackIndex = playlist.getCurrentIndex();
                // When the service is paused on this very item, blinking stops so the paused time
                // shows steadily.
                if (audioService != null && playlistTrackIndex == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    final AudioItem oldItem = playlist.getCurrentItem();
                    if (oldItem != null && oldItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // Without a playlist of its own, the activity adopts the service's playlist only
                // if its player type is 2 and its recorded activity class or name matches this
                // class. It then shows the service's current track.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    final String classNameString = Podcast_1603636363_0c76558d0f_Episode.this.getClass().getName();
                    if (classNameString.equals(servicePlaylist.activityClassName) || classNameString.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the connection fields are cleared; serviceBindingPending stays set until onStop.
        public final void onServiceDisconnected(final ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect it points the cache at its active data file and preloads this podcast's own file.
     * It then refreshes the status and download menu items for the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            if (cacheService != null) {
                cacheService.setActiveFile("audio_cache.dat");
                cacheService.preloadFile("Podcast_1603636363_0c76558d0f_cache.dat");

                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        // The saved position is restored only when the service is not on this
                        // track. Otherwise the live position set by setupSeekBar would be
                        // overwritten with an older saved value.
                        final boolean playlistPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (!playlistPlaying) {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(final ComponentName arg0) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Always looks the seek bar up again, and does nothing unless both it and the service are
     * present. If the service is not prepared or is on another track, it shows the position saved
     * in the cache. Otherwise it shows the live duration and position and starts the one-second
     * updater while playing. It then installs the drag listener and sets the buttons.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            final boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isPlaylistCurrentTrack = false;
            if (samePlaylist && audioService.currentTrackIndex == trackIndex) {
                isPlaylistCurrentTrack = true;
            }

            if (!audioService.isPrepared() || !isPlaylistCurrentTrack) {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (cacheService != null && audioItem != null) {
                    // A saved position of 0 or less, or no entry, starts the display at 0:00.
                    // Example: 65000 saved shows progress 65000 and formats 65000 ms as the
                    // current time.
                    final int seekTo = cacheService.getProgress(audioItem.uri);
                    if (seekTo > 0) {
                        seekBar.setProgress(seekTo);
                        setCurrentTime(TimeFormatter.formatMillis(seekTo));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // Without a cache or an item, only the bar is reset; the current-time text is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }
            else {
                // In this branch the max comes from the service in milliseconds and replaces the
                // one loadTrack derived from the item's duration.
                seekBar.setMax(audioService.getDuration());

                final int seekTo = audioService.getCurrentPosition();
                if (seekTo > 0) {
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.formatMillis(seekTo));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                final int playbackTotalTime = audioService.getDuration();
                setTotalTime((playbackTotalTime > 0) ? TimeFormatter.formatMillis(playbackTotalTime) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // fromUser separates drags from programmatic setProgress calls. A drag seeks the
                // service only when it is on this track, but the position is always saved to the
                // cache, so a later play of an idle track starts there through getSeekProgress.
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // info: use "fromUser" to try a differentiation between user interactions and interactions by the service
                    if (fromUser && audioService != null) {
                        final boolean playlistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (playlistPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                public final void onStartTrackingTouch(final SeekBar seekBar) {
                    // nothing to do here
                }

                public final void onStopTrackingTouch(final SeekBar seekBar) {
                    // nothing to do here
                }

            });

            // The pause button is shown only when the service is playing and its current track is
            // the one on screen.
            updatePlayButtons(audioService.isPlaying() && isPlaylistCurrentTrack);
        }
    }

    /**
     * Shows exactly one of play or pause and points the button-area tap at the matching action.
     * Views are looked up on demand, so it also works before onCreate cached them.
     */
    private void updatePlayButtons(final boolean isPlaying) {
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
     * Makes the UI match the service for the shown track, following the same state rules as the
     * STATE_CHANGED broadcast. If the service is on another track, the screen shows an idle player
     * with blinking time. Without a bound service nothing changes.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (!isPlayingThisTrack()) {
                updatePlayButtons(false);
                setupSeekBar();
                startBlinking();
                return;
            }
            updatePlayButtons(audioService.isPlaying());

            final AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlinking();
                // While playing, the status prefers the cache's own status, such as STREAMING or
                // DOWNLOADED, and falls back to PLAYING when the cache has none.
                setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                setStatusText(CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlinking();
                setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    // Buffering is shown only for a remote item with no cached copy, because local
                    // playback has nothing to buffer.
                    if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.hasCachedFile(audioItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Unlike setupSeekBar, this reuses the cached seek bar and resets the time text even when the
     * bar is missing.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Polls the service every second. The seek bar is updated only while the service is on this
     * track, but polling keeps going as long as the service plays anything. When playback pauses
     * or stops, no new post is made and the loop ends until setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    final boolean playlistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                    if (playlistPlaying) {
                        final int position = audioService.getCurrentPosition();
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
        }
    };

    /**
     * Reacts to AudioService broadcasts. State changes apply only when they come from player type
     * 2 and concern the item that is both the playlist's current item and the shown track; any
     * other state change resets the UI to idle. Position updates, track changes and errors are
     * filtered by file, playlist or bound service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                final int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                final AudioItem updatedItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
                // Example: with the shown track at index 3, the playlist's current index must also
                // be 3 and the broadcast item must match the playlist's item 3. A change for index
                // 4 falls through to the reset branch.
                final boolean matchingVisualItem =
                    (playerType == 2 &&
                        playlist != null &&
                                updatedItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                                updatedItem.isSameAs(playlist.getCurrentItem()));
                if (matchingVisualItem) {
                    // valueOf needs the STATE extra to be the exact name of a PlaybackState
                    // constant; any other string throws.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    updatePlayButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.hasCachedFile(audioItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        // Returning here skips the go-to-track update below, which only runs for
                        // Playing.
                        return;
                    }
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    resetSeekBar();
                    updatePlayButtons(false);
                    startBlinking();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // Applies only to the shown track. The new position updates the bar and time text
                // and is saved to the cache, so it survives leaving the screen.
                final String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (isCurrentTrack(file)) {
                    final int seekTo = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    if (findSeekBar() != null) {
                        seekBar.setProgress(seekTo);
                        setCurrentTime(TimeFormatter.formatMillis(seekTo));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(file, seekTo);
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                // another track of the playlist became current: show it
                final int trackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                // Follows a track change only to a different index and only while the service
                // holds this playlist, so playback of another playlist does not move this screen.
                if (trackIndex != Podcast_1603636363_0c76558d0f_Episode.this.trackIndex && isServicePlayingPlaylist()) {
                    loadTrack(trackIndex);
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // Errors show the ERROR status only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to FileDownloader broadcasts for the shown track's URI: progress updates the status
     * text, bar and menu, while cancel and error hide the bar and refresh the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    final long loaded = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);
                    // With a known total, both byte counts go through the same conversion, so the
                    // bar keeps their ratio. When loaded reaches total the bar is hidden. Example:
                    // 5 of 10 MB shows the bar half full.
                    if (total > 0) {
                        String status = TimeFormatter.formatProgress(context, loaded, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(status);
                        final int max = TimeFormatter.toProgressValue(total);
                        final int progress = TimeFormatter.toProgressValue(loaded);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        // An unknown total (0) shows only the byte count and leaves the progress
                        // bar as it was.
                        final String status = TimeFormatter.formatBytes(context, loaded, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(status);
                    }
                    updateDownloadMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    setStatusText(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    final String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    // A non-empty error message from the service is shown verbatim inside
                    // error_message; otherwise the generic ERROR label is used.
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts: data-file loads, download status, completion,
     * deletion, cancel, error and status changes. Apart from the data-file load, each is handled
     * only for the shown track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                // A finished load of either cache data file can change which files count as
                // cached, so the menu items are recomputed.
                final String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast_1603636363_0c76558d0f_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled alike: the bar
                // is hidden, the menu refreshed and DOWNLOADED shown.
                final String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatusText(CacheStatus.DOWNLOADED);

                    if (file != null && cacheService != null && playlist != null) {
                        // -1 marks no live position. If the service is on this track, its current
                        // position is saved together with DOWNLOADED; otherwise only the status
                        // changes and any saved position is kept.
                        int seekTo = -1;
                        if (isPlayingThisTrack()) {
                            seekTo = audioService.getCurrentPosition();
                        }
                        if (seekTo != -1) {
                            cacheService.setProgress(file, seekTo, CacheStatus.DOWNLOADED);
                        }
                        else {
                            cacheService.setStatus(file, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted message shows at once, and 4500 ms later the status is recomputed.
                // Playing or paused playback takes priority; otherwise the cache's status is
                // shown. Example: with the service paused, PAUSED appears after the delay.
                final String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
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
                                    else {
                                        if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                }
                                else {
                                    if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1603636363_0c76558d0f_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    setStatusText(CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    final String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        setStatusText(CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // valueOf needs the STATUS extra to name a CacheStatus constant exactly; a null
                // extra is skipped before the conversion.
                final String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    final String statusString = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                    if (statusString != null) {
                        final CacheStatus status = CacheStatus.valueOf(statusString);
                        setStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * QUEUED or DOWNLOADING counts; with the cache unbound the answer is false.
     */
    private boolean isQueuedOrDownloading(@NonNull final String targetFile) {
        boolean result = false;
        if (cacheService != null) {
            final CacheStatus cacheStatus = cacheService.getStatus(targetFile);
            if (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Only an active download counts; QUEUED does not.
     */
    private boolean isDownloading(@NonNull final String targetFile) {
        boolean result = false;
        if (cacheService != null) {
            final CacheStatus cacheStatus = cacheService.getStatus(targetFile);
            if (cacheStatus == CacheStatus.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * False while the file is queued, downloading, already downloaded or playing, and false
     * whenever the cache is unbound. Example: a STREAMING or NONE file can be downloaded.
     */
    private boolean canDownload(@NonNull final String targetFile) {
        boolean canDownload = false;
        if (cacheService != null) {
            final CacheStatus cacheStatus = cacheService.getStatus(targetFile);
            if (cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING) {
                canDownload = true;
            }
        }

        return canDownload;
    }

    /**
     * NONE when the cache service is unbound, so callers need not check the binding.
     */
    private CacheStatus getCacheStatus(@NonNull final String targetFile) {
        CacheStatus cacheStatus = CacheStatus.NONE;
        if (cacheService != null) {
            cacheStatus = cacheService.getStatus(targetFile);
        }
        return cacheStatus;
    }

    /**
     * Does nothing while the cache is unbound, so the previous status text stays.
     */
    private void updateCacheStatus(@NonNull final String targetFile) {
        if (cacheService != null) {
            setStatusText(cacheService.getStatus(targetFile));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only positive saved positions are applied. With 0 or nothing saved, the seek bar keeps
     * whatever it showed.
     */
    private void restoreProgress(@NonNull final String forFile) {
        if (cacheService != null) {
            final int progress = cacheService.getProgress(forFile);
            if (progress > 0) {
                if (findSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Shows the item when the service holds this playlist but its current track is not the shown
     * one. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            final boolean visible = gotoCurrentTrackItem.isVisible();
            final boolean wantShow = (audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isPlaylistCurrentTrack());
            if (visible != wantShow) {
                gotoCurrentTrackItem.setVisible(wantShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Download is offered for remote, uncached files the cache allows. Cancel is offered while
     * such a file is downloading. Delete is offered when a cached copy exists. Without cache
     * service or playlist all three are hidden. The menu is rebuilt once, and only if some
     * visibility changed.
     */
    private void updateDownloadMenuItems() {
        boolean invalidate = false;
        if (cacheService != null && playlist != null) {
            final String file = getCurrentFile();
            final AudioItem currentAudioItem = playlist.getItem(trackIndex);
            final boolean isNotCached = (currentAudioItem != null && currentAudioItem.isRemote() && !cacheService.hasCachedFile(file));

            if (downloadItem != null) {
                final boolean wantShow = (isNotCached && canDownload(file));
                final boolean visible = downloadItem.isVisible();
                if (visible != wantShow) {
                    downloadItem.setVisible(wantShow);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean wantShow = (isNotCached && isDownloading(file));
                final boolean visible = cancelDownloadItem.isVisible();
                if (visible != wantShow) {
                    cancelDownloadItem.setVisible(wantShow);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                final boolean wantShow = (currentAudioItem != null && currentAudioItem.isRemote() && cacheService.hasCachedFile(file));
                final boolean visible = deleteItem.isVisible();
                if (visible != wantShow) {
                    deleteItem.setVisible(wantShow);
                    invalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back to reload the same track after recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fetches the playlist if needed and loads the saved or requested track, then reads the
     * player-source preference. It binds the audio service without starting it; startService comes
     * only with playback. It starts and binds the cache service, registers the three local
     * receivers, and refreshes the seek bar last.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1603636363_0c76558d0f_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A known trackIndex reloads the same track. Otherwise the intent's TRACK_INDEX
            // chooses one, and -1 loads nothing.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                final Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        playerSource = PodcastPreferences.getPlayerType(this);

        // Binding without startService lets the service exist only while bound, unless playback
        // has already started it.
        if (!serviceBound && !serviceBindingPending) {
            serviceBindingPending = true;
            final Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // When already bound, for example if onStop did not run in between, the cache only has its
        // data files set again.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            final Intent cacheServiceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);
            // BIND_IMPORTANT ranks the cache service with this foreground activity, so it is less
            // likely to be stopped while downloading.
            bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1603636363_0c76558d0f_cache.dat");
        }

        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // is registered at most once at a time.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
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
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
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

        // Does nothing if the audio service is not bound yet; onServiceConnected runs it again
        // after binding.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved before cacheService is cleared below, so the final positions and statuses are
        // written.
        AudioCacheService.requestSave(this, cacheService);

        // Resetting serviceBindingPending and cacheServiceStarted lets the next onStart bind
        // again.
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
        // These lookups are dropped so the next use finds the views afresh.
        statusText = null;
        seekBar = null;
    }

    /**
     * Runs only after currentTimeText has been looked up. It makes the text visible at once, so
     * blinking starts from a shown state.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Skips ids already in the menu, so each entry appears at most once.
     */
    private static void addMenuItem(@NonNull final ContextMenu menu, final int resId, final int titleRes) {
        if (menu.findItem(resId) == null) {
            menu.add(Menu.NONE, resId, Menu.NONE, titleRes);
        }
    }

    /**
     * The header is always set, but entries need both the cache service and the playlist. A remote
     * track without a local copy gets download, cancel, stream, pause and stop entries as its
     * status allows. Local, asset or cached tracks get play, pause and stop. Rewind appears when
     * progress is above 0, and delete appears when a cached copy exists.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService == null || playlist == null) {
            return;
        }
        final AudioItem audioItem = playlist.getItem(trackIndex);
        final boolean isUndownloaded = (audioItem != null && audioItem.isRemote() && !cacheService.hasCachedFile(getCurrentFile()));
        if (isUndownloaded) {
            if (downloadEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            final CacheStatus cacheStatus = getCacheStatus(getCurrentFile());
            // Stream is offered only when no streaming, download, local copy or playback is in
            // progress for the file. Example: QUEUED or NONE still offers it.
            final boolean isNotCached = (cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING && cacheStatus != CacheStatus.PAUSED);
            if (isNotCached) {
                addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
            }
            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        else {
            if (audioService == null) {
                // With audioService null, isPlayingThisTrack is false, so the negation is true and
                // play is added without reaching the isPlaying call.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        }
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
        }

        if (cacheService.hasCachedFile(getCurrentFile())) {
            addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Download, delete and download-and-play work even with the cache unbound, by sending the
     * request to AudioCacheService as an intent. Cancel, stop, pause and rewind act only through
     * the bound services.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case CONTEXT_MENU_PLAY:
                startPlayback(playerSource);
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_STREAM:
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    final Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent from matching and
                        // replacing one built earlier for another track.
                        final int requestId = RequestCodes.next();
                        final PendingIntent autoplayPendingIntent = Podcast_1603636363_0c76558d0f.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestId);
                        if (cacheService != null) {
                            cacheService.download(getCurrentFile(), false, true, autoplayPendingIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case CONTEXT_MENU_PAUSE:
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case CONTEXT_MENU_STOP:
                // Stop is sent only while the service holds this playlist, so it never stops
                // another playlist.
                if (isServicePlayingPlaylist()) {
                    final Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case CONTEXT_MENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent deleteIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            case CONTEXT_MENU_REWIND:
                // Seeks the service to 0 and clears the saved position of the playlist's current
                // item, which is the item being played. The seek bar is reset only if that item is
                // also the shown track.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (findSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Acts only when the service is on this track. The cache is marked PAUSED before the PAUSE
     * intent, so the status is already right when the state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }
            final Intent pauseIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Keeps references to the items whose visibility later depends on service and cache state. The
     * share item is forced into the action bar only when sharing is enabled, and removed
     * otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final View tabletLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Replacing the intent makes later getIntent calls see the new TRACK_INDEX. The manager's
     * playlist is adopted when it has one, and a track is loaded only for an index other than -1.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);

            final Playlist currentPlaylist = Podcast_1603636363_0c76558d0f_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    final Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Same logic as the context-menu rewind: service to 0, saved position cleared, and the
            // bar reset only for the shown track.
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (findSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Jumps to the track the playlist marks as current. A toast is shown when there is
            // none or when no playlist is loaded.
            case R.id.goto_current_track:
                if (playlist != null) {
                    final int playlistTrackIndex = playlist.getCurrentIndex();
                    if (playlistTrackIndex != -1) {
                        loadTrack(playlistTrackIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                // The share text defaults to the screen title when there is no playlist. With a
                // playlist it becomes title, optional details in parentheses, then the URI, or ""
                // if there is no item at trackIndex. Example: artist A, album B and a parseable
                // date give "Ep (A, B, date) uri". Only an unparseable date gives "Ep () uri".
                String message = getTitle().toString();
                if (playlist != null) {
                    String itemMessage = "";
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        final String artist = audioItem.artist;
                        final String album = audioItem.album;
                        final String date = audioItem.date;
                        final boolean hasArtist = (artist != null && artist.length() > 0);
                        final boolean hasAlbum = (album != null && album.length() > 0);
                        final boolean hasDate = (date != null && date.length() > 0);
                        // Without artist, album or date the title gets no parentheses, only the
                        // trailing space before the URI.
                        if (hasArtist || hasAlbum || hasDate) {
                            title = title + " (";
                            if (hasArtist) {
                                title = title + artist;
                                if (hasAlbum) {
                                    title = title + ", " + album;
                                }
                                if (hasDate) {
                                    Date trackDate = null;
                                    trackDate = DateParser.parse(date);
                                    if (trackDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, trackDate.getTime(), android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else {
                                if (hasAlbum) {
                                    title = title + album;
                                    if (hasDate) {
                                        Date trackDate = null;
                                        trackDate = DateParser.parse(date);
                                        if (trackDate != null) {
                                            title = title + ", " + DateUtils.formatDateTime(this, trackDate.getTime(), android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                            }
                            if (hasDate && !hasArtist && !hasAlbum) {
                                Date trackDate = DateParser.parse(date);
                                if (trackDate != null) {
                                    title = title + DateUtils.formatDateTime(this, trackDate.getTime(), android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title = title + ")";
                        }
                        title = title + " ";
                        itemMessage = title + audioItem.uri;
                    }
                    message = itemMessage;
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(shareIntent);
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    final Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(downloadIntent);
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
                }
                else {
                    final Intent deleteIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            case R.id.preferences:
                // playerSource is read again in onStart, so a changed preference applies after
                // returning from this screen.
                final Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Recomputes all conditional items whenever the menu is invalidated. Go-to-track shows when
     * the service holds this playlist and the playlist's current index is set and differs from the
     * shown track. Here cancel also covers QUEUED files, and everything download-related is hidden
     * when downloads are disabled or the cache is unbound.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                final int playlistTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(samePlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && cacheService != null && playlist != null) {
            final String file = getCurrentFile();
            final AudioItem audioItem = playlist.getItem(trackIndex);
            final boolean isNotCached = (audioItem != null && audioItem.isRemote() && !cacheService.hasCachedFile(file));

            if (downloadItem != null) {
                downloadItem.setVisible(isNotCached && canDownload(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isNotCached && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.hasCachedFile(file));
            }
        }
        else {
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling, so the activity closes even when the
        // default handling would not.
        finish();
        super.onBackPressed();
    }

    /**
     * Ids for context-menu entries, compared in onContextItemSelected. They only need to differ
     * from one another and from the items the superclass adds to the same menu.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
}
