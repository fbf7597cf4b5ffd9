/*
 * Shows one podcast episode from the shared current playlist and drives its playback, download and
 * cache state through two bound services: a player service and an audio cache service. onStart
 * binds both services and registers three local broadcast receivers, and onStop saves the cache,
 * unbinds and unregisters them, so the service references and receivers exist only between those
 * two calls. The play and pause buttons, the context menu and the options menu either call a bound
 * service directly or, when it is not bound, send an explicit intent to it. Broadcasts about
 * player state, position, track changes, download progress and cache status come back into
 * loadTrack, refreshSeekBar, showCacheStatus and updateMenuItems. Those keep the header, seek bar,
 * status line and menu items in step with the track at trackIndex.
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

public class Podcast_1602964820_bee006afa3_Episode extends AndromoActivity {
    /**
     * Both click listeners are created once and reused: the play and pause buttons keep their own
     * listener, while updatePlayPauseButtons moves the shared buttons area between the two as the
     * playing state changes.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Static, so every instance of this activity shares it. It gates the download entries in the
     * context menu and the whole download, cancel and delete block in onPrepareOptionsMenu, and
     * nothing in this class assigns it.
     */
    private static boolean downloadEnabled = true;

    // BEGIN: Relation to parent activity

    private static ParentChecker parentNavigator = new ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    // END: Relation to parent activity

    int sourceId = -1;

    /**
     * The playlist being shown. It comes from the playlist manager in onStart or onNewIntent, or
     * is adopted from the player service in playerConnection. It stays null until one of those
     * supplies it, so every helper checks it before use.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen; -1 means no episode is loaded. loadTrack sets
     * it only after confirming an item exists at the new index. onSaveInstanceState writes it
     * under "Track", and onCreate reads it back.
     */
    private int trackIndex = -1;

    private boolean shareEnabled = true;

    /**
     * serviceBound becomes true only in playerConnection.onServiceConnected. playerBindRequested
     * is set before each bindService call, so onStart and startPlayerService do not bind a second
     * time while a connection is still pending. onStop clears both.
     */
    private boolean serviceBound;
    private boolean playerBindRequested;

    /**
     * Same pair as for the player, for the cache service: cacheBindRequested blocks a second start
     * and bind in onStart, and cacheBound is set once audioCacheConnection reports the connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Live service instances taken from each ServiceBinder when connected and set to null on
     * disconnect or in onStop. Every use is guarded by a null check or by a helper that performs
     * one.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Obtained in onCreate. The three receivers below are registered on it in onStart and
     * unregistered in onStop; each field is null whenever its receiver is not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Views in this block are looked up lazily and cached. onStop drops statusView and seekBar, so
     * they are looked up again after the activity restarts.
     */
    private TextView currentTimeView, totalTimeView;

    private View buttonsView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView statusView;
    private ProgressBar downloadProgress;

    /**
     * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu exists,
     * which is why updateMenuItems, updateGotoMenuItem and onPrepareOptionsMenu all check them.
     */
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem gotoCurrentTrackItem;

    /**
     * Player mode read from PodcastPreferences on every onStart. The play button and context item
     * 15 pass it to startPlayback, while context item 14 always streams.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Main-thread handler; the cache DELETED branch uses it to restore the normal status text
     * after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * toolbarColor holds the last swatch colour applied to the control and header bars. tintColor
     * holds the colour applied to the icons and texts, and applyTintColor overwrites its initial
     * value.
     */
    private int toolbarColor;
    private int tintColor = -536870913;
    private boolean statusBlinkVisible;
    // Toggles the current time view on each tick while blinking
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // A swatch colour of -1 leaves both bar backgrounds unchanged, but the tint is still
        // applied; a tint of -1 makes applyTintColor fall back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(tintColor);
    }

    /**
     * With -1 the tint is derived as the contrast colour of the toolbar theme's colour. If the
     * theme attribute does not resolve (id 0), the previous tintColor is kept. The chosen colour
     * is then applied to the play and pause icons with SRC_IN, which recolours the icon shape
     * only, and to the time, status, track and date texts.
     */
    private void applyTintColor(int color) {
        ImageView imageView;
        TextView textView;
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
            }
        } else {
            this.tintColor = color;
        }
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1602964820_bee006afa3_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Lazy lookup of the seek bar, which may still return null when the layout has none. Callers
     * check the result and then use this.seekBar directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's own status and uses the fallback only when that status is NONE,
     * which also covers an unbound cache service. For example, DOWNLOADED is returned as is, while
     * NONE with a fallback of PLAYING gives PLAYING.
     */
    private CacheStatus resolveCacheState(String fileUri, CacheStatus fallbackStatus) {
        CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheStatus.NONE;
        return cacheStatus != CacheStatus.NONE ? cacheStatus : fallbackStatus;
    }

    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // Pauses only when the player service is on this playlist and on this track; see
            // pausePlayback.
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // Uses the mode from preferences, so a remote episode that is not cached is either
            // streamed or downloaded first.
            startPlayback(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to set the episode layout; the view lookups in onCreate run
        // after super.onCreate, and so after this layout exists.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1602964820_bee006afa3_activity_title);
        // The playback controls live in a ViewStub that is replaced with the episode controls
        // layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps its own id instead of taking a new one.
            viewStub.setInflatedId(View.NO_ID);
            // Hides the stub when inflation yields no view.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // These lookups run after the stub is inflated, so buttons that come from the inflated
        // layout can be found. Registering them for a context menu makes a long press open
        // onCreateContextMenu.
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
        // Resolves the category id once per instance; it is used only when building the app name
        // in loadTrack.
        if (sourceId == -1) {
            this.sourceId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1602964820_bee006afa3");
        }
        // "Track" is written by onSaveInstanceState; Bundle.getInt yields 0 when the key is
        // absent. The track is loaded here only if a playlist is already set; otherwise onStart
        // loads it once the playlist is known.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            }
        }
        // Falls back to the TRACK_INDEX extra of the launching intent, but only when a playlist is
        // already set and no track was restored. An index of -1 or one with no item leaves
        // trackIndex unchanged inside loadTrack.
        if (this.playlist != null && this.trackIndex == -1) {
            Intent i = getIntent();
            if (i != null) {
                int index = i.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1602964820_bee006afa3_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Resolves the tint from the theme before any toolbar swatch arrives, so the controls are
        // tinted from the start.
        applyTintColor(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Adds an entry with group 0 and order 0 only if no entry with that id exists yet, so calling
     * this for an id already in the menu does not produce duplicates.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int stringId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, stringId);
        }
    }

    /**
     * Entries are added only when both the cache service and a playlist are present, so a long
     * press before binding shows just the header. The ids 11 to 19 added here are the cases
     * handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.audioCacheService != null && this.playlist != null) {
            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
            // First branch: a remote episode with no cached copy offers download, cancel, stream,
            // pause and stop as they apply. The other two branches cover a local or cached
            // episode, split by whether the player service is bound.
            if (currentItem != null && currentItem.isRemote() && !this.audioCacheService.hasCachedFile(getCurrentFileUri())) {
                // Download entries appear only while the file is not queued, downloading,
                // downloaded or playing; see canDownload.
                if (downloadEnabled && canDownload(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                if (this.audioCacheService != null) {
                    CacheStatus cacheStatus = this.audioCacheService.getStatus(getCurrentFileUri());
                    // Stream is offered only when the file is in none of the listed active or
                    // finished states; for example a QUEUED or NONE file still shows it.
                    if (cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING && cacheStatus != CacheStatus.PAUSED) {
                        addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                    }
                }
                // isPlayingCurrentTrack is true only with a non-null audioService, so the && stops
                // before audioService is dereferenced when no service is bound.
                if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (this.audioService == null) {
                if (!(isPlayingCurrentTrack() && this.audioService.isPlaying())) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!(isPlayingCurrentTrack() && this.audioService.isPlaying())) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind uses the cached seekBar field, which onStop clears; it appears only once the
            // bar has been looked up again and shows a position above 0.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever the cache holds a file for this URI, whichever branch ran
            // above.
            if (this.audioCacheService.hasCachedFile(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids match the entries added in onCreateContextMenu: 11 download and play, 12 download,
        // 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        switch (item.getItemId()) {
            case 11:
                if (this.playlist == null) {
                    return true;
                }
                AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                if (audioItem == null) {
                    return true;
                }
                // A fresh request code keeps this PendingIntent distinct from earlier ones, since
                // PendingIntents that differ only in extras would otherwise be matched and reused.
                // The pending intent is handed over so playback can start when the download
                // finishes.
                int requestCode = RequestCodes.next();
                PendingIntent pendingIntent = Podcast_1602964820_bee006afa3.getPlayPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, requestCode);
                // When the cache service is bound it is called directly; otherwise the same
                // request is sent as a DOWNLOAD intent with AUTOPLAY set, which also starts the
                // service.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFileUri(), false, true, pendingIntent);
                } else {
                    Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                return true;
            // Plain download without autoplay, either through the bound service or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancelling needs the bound cache service; when it is unbound the item is consumed
            // and nothing else happens.
            case 13:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            // Forces streaming, whatever player mode the preferences hold.
            case 14:
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                startPlayback(this.playerMode);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pausing is sent only if the player is on this exact track, so pausing from
                // another episode's screen does nothing.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop is sent for any track of this playlist, not only the one on screen.
                if (isServiceOnThisPlaylist()) {
                    Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewinds the player to 0 and clears the stored progress of the playlist's current
                // item. The seek bar and time text are reset only when that item is the one on
                // screen; otherwise the displayed episode keeps its own position.
                if (isServiceOnThisPlaylist()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // Deletes the cached copy through the bound service, or sends a DELETE intent when
                // it is not bound; the DELETED broadcast then updates the status and menu.
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the episode menu and keeps references to the items whose visibility
        // updateMenuItems and onPrepareOptionsMenu change later.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // Share is always shown in the toolbar.
        if (this.shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // When sharing is turned off, the share entry is removed entirely instead of being
            // hidden.
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Cases that return true handle the item completely; only preferences and share break out
        // of the switch to reach the startActivity call after it.
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Jumps to the playlist's own current index, which the player service advances. A
            // toast explains when there is no playlist or no current track (-1).
            case R.id.goto_current_track: {
                int messageId;
                if (this.playlist != null) {
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                // Same rewind as context item 18: the service seeks to 0, the stored progress of
                // the current item is cleared, and the bar is reset only if this track is playing.
                if (isServiceOnThisPlaylist()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share: {
                // subject starts as the window title, but it is replaced by shareText whenever a
                // playlist exists. If the item at trackIndex is missing, shareText is still "", so
                // the subject becomes empty.
                String shareText = "";
                String subject = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            // Builds "title (artist, album, date)" from the parts that are present
                            String details = title + " (";
                            // Worked example: title "Ep 5", artist "Host", album "Show" and a date
                            // that parses give "Ep 5 (Host, Show, <abbreviated date>)". Without an
                            // artist the album leads, and without both the date alone goes in the
                            // brackets.
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    // DateParser.parse can return null; in that case the date
                                    // part, and its comma, is simply omitted from the details.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = new StringBuilder().append(details).append(", ")
                                                .append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL))
                                                .toString();
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = new StringBuilder().append(details).append(", ")
                                                .append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL))
                                                .toString();
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        // The episode URI follows the title after one space, for example "Ep 5
                        // (Host) https-uri-of-episode".
                        shareText = title + " " + audioItem.uri;
                    }
                    subject = shareText;
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // The final text is the listening_to string with the subject filled in; it goes
                // out as plain text through ACTION_SEND.
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, subject));
                break;
            }
            case R.id.stop:
                // Stop is sent only when the player service is on this playlist, matching context
                // item 17.
                if (isServiceOnThisPlaylist()) {
                    startService(new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only from the preferences and share cases, which leave the intent assigned.
        startActivity(intent);
        return true;
    }

    /**
     * Null or empty never matches. A broadcast without a file extra therefore cannot match the ""
     * that getCurrentFileUri returns when no track is loaded.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
    }

    /**
     * Called when this activity is reused for a new launch. setIntent makes later getIntent calls
     * in onStart see the new extras. The playlist is replaced only if the manager has one, and an
     * index of -1 keeps the current episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast_1602964820_bee006afa3_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Needs a playlist and a valid trackIndex, otherwise it does nothing. Local files and assets
     * are played at once. Live streams and non-remote items do nothing here. Remote items play
     * from the cache when cached, stream when the type is STREAM, and otherwise start a download
     * that plays on completion. Without a cache service, a remote item only shows an error toast.
     */
    private void startPlayback(PlayerType type) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            // The playlist is handed to the bound service before the PLAY intent, so the
            // TRACK_INDEX extra refers to the same list.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    // The seek bar value is in milliseconds. It is stored as this file's progress
                    // and sent as SEEK_TO, so playback starts where the bar sits; for example a
                    // bar at 90000 resumes at 1:30.
                    int seekProgress = getSeekProgress();
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekProgress);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(audioItem.uri, seekProgress);
                    }
                    showCacheStatus(CacheStatus.PLAYING);
                    startPlayerService(intent);
                } else if (audioItem.isLiveStream() || !audioItem.isRemote()) {
                } else {
                    if (this.audioCacheService != null) {
                        if (this.audioCacheService.hasCachedFile(audioItem.uri)) {
                            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                            int seekProgress = getSeekProgress();
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekProgress);
                            this.audioCacheService.setProgress(audioItem.uri, seekProgress);
                            // The label becomes STREAMING only when the service is already
                            // streaming this same file; in every other case the cached file is
                            // shown as PLAYING.
                            showCacheStatus((this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                            startPlayerService(intent);
                        } else if (type == PlayerType.STREAM) {
                            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                            int seekProgress = getSeekProgress();
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekProgress);
                            this.audioCacheService.setProgress(audioItem.uri, seekProgress);
                            // The mirror case: the label says PLAYING if the service is already
                            // playing this file from local storage, and STREAMING otherwise.
                            showCacheStatus((this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile()) ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                            startPlayerService(intent);
                        } else if (canDownload(audioItem.uri)) {
                            String fileUri = audioItem.uri;
                            if (fileUri == null || fileUri.length() <= 0) {
                                return;
                            }
                            if (StorageUtils.isAvailable()) {
                                this.audioCacheService.setProgress(audioItem.uri, getSeekProgress());
                                if (!this.audioCacheService.download(fileUri, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Downloads are stored on external storage, so nothing is queued
                                // when StorageUtils reports it unavailable.
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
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
     * Applies the same test as isPlayingCurrentTrack. The PAUSED status is written to the cache
     * before the PAUSE intent goes out, so the stored status already shows the pause when the
     * player's state broadcast arrives.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null) {
            boolean isCurrentTrackPlaying;
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
                isCurrentTrackPlaying = true;
            } else {
                isCurrentTrackPlaying = false;
            }
            if (isCurrentTrackPlaying) {
                if (this.audioCacheService != null) {
                    this.audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns the seek bar position in milliseconds, or 0 when the bar cannot be found, so
     * playback then starts from the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Shows free text such as buffering or download progress; showCacheStatus is the variant that
     * shows a status label.
     */
    private void setStatusMessage(String statusMessage) {
        if (this.statusView == null) {
            this.statusView = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            this.statusView.setText(statusMessage);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Callers compare broadcast
     * URIs against this value, and isCurrentFile makes sure "" never counts as a match.
     */
    private String getCurrentFileUri() {
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Does nothing while the cache service is unbound; audioCacheConnection calls it again once
     * the connection exists.
     */
    private void updateCacheStatus(String fileUri) {
        if (this.audioCacheService != null) {
            showCacheStatus(this.audioCacheService.getStatus(fileUri));
        }
    }

    /**
     * Looks the bar up lazily and hides it; loadTrack keeps it only while the new track is
     * downloading.
     */
    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Only a stored position above 0 moves the bar and the time text, so a track without saved
     * progress keeps whatever the bar already shows.
     */
    private void restoreProgress(String fileUri) {
        if (this.audioCacheService != null) {
            int seekPosition = this.audioCacheService.getProgress(fileUri);
            if (seekPosition > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatMillis(seekPosition));
            }
        }
    }

    /**
     * The item is visible only when a service is bound, a track is loaded, the service is on this
     * playlist and the playlist's current track is a different episode. The menu is invalidated
     * only when visibility actually changes, which avoids rebuilding it on every state broadcast.
     */
    private void updateGotoMenuItem() {
        if (this.gotoCurrentTrackItem != null) {
            boolean enableGotoCurrentTrack = this.gotoCurrentTrackItem.isVisible();
            boolean needEnable = (this.audioService == null || this.trackIndex == -1 || !isServiceOnThisPlaylist() || isCurrentTrack()) ? false : true;
            if (enableGotoCurrentTrack != needEnable) {
                this.gotoCurrentTrackItem.setVisible(needEnable);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String strTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(strTime);
        }
    }

    /**
     * Computes the wanted visibility of the download, cancel and delete items and invalidates the
     * menu once if any of them changed. Invalidation runs onPrepareOptionsMenu, which recomputes
     * the items with its own rules: cancel also counts QUEUED there, and all three depend on
     * downloadEnabled. Without a cache service or a playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean menuUpdated = false;
        if (this.audioCacheService != null && this.playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            // Downloadable means remote and not yet cached; both the download and the cancel item
            // require it, while delete requires the opposite.
            boolean isDownloadable = audioItem != null && audioItem.isRemote() && !this.audioCacheService.hasCachedFile(fileUri);
            if (this.downloadItem != null) {
                boolean downloadItemIsVisible = this.downloadItem.isVisible();
                boolean downloadVisible = isDownloadable && canDownload(fileUri);
                if (downloadItemIsVisible != downloadVisible) {
                    this.downloadItem.setVisible(downloadVisible);
                    menuUpdated = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean cancelItemIsVisible = this.cancelDownloadItem.isVisible();
                boolean cancelDownloadIsVisible = isDownloadable && isDownloading(fileUri);
                if (cancelItemIsVisible != cancelDownloadIsVisible) {
                    this.cancelDownloadItem.setVisible(cancelDownloadIsVisible);
                    menuUpdated = true;
                }
            }
            if (this.deleteItem != null) {
                boolean deleteItemIsVisible = this.deleteItem.isVisible();
                boolean deleteVisible = audioItem != null && audioItem.isRemote() && this.audioCacheService.hasCachedFile(getCurrentFileUri());
                if (deleteItemIsVisible != deleteVisible) {
                    this.deleteItem.setVisible(deleteVisible);
                    menuUpdated = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                menuUpdated = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                menuUpdated = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                menuUpdated = true;
            }
        }
        if (menuUpdated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * False while unbound and for files that are QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Any
     * other status, including NONE, ERROR or CANCELLED, allows a new download.
     */
    private boolean canDownload(String fileUri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = this.audioCacheService.getStatus(fileUri);
        return (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING || cacheStatus == CacheStatus.DOWNLOADED || cacheStatus == CacheStatus.PLAYING) ? false : true;
    }

    /**
     * NONE stands for both an unbound service and a file the cache does not know.
     */
    private CacheStatus getCacheStatus(String fileUri) {
        if (this.audioCacheService != null) {
            return this.audioCacheService.getStatus(fileUri);
        }
        return CacheStatus.NONE;
    }

    /**
     * Only an active download counts here; a queued file returns false.
     */
    private boolean isDownloading(String fileUri) {
        if (this.audioCacheService == null) {
            return false;
        }
        return this.audioCacheService.getStatus(fileUri) == CacheStatus.DOWNLOADING;
    }

    /**
     * Counts a queued file as well as an active one, so a download that has not started yet can
     * still be cancelled.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = this.audioCacheService.getStatus(fileUri);
        return cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its localized label.
     */
    private void showCacheStatus(CacheStatus cacheStatus) {
        if (this.statusView == null) {
            this.statusView = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                this.statusView.setText("");
            } else {
                this.statusView.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Shows the current playback time; the blinker toggles this same view's visibility.
     */
    private void setCurrentTime(String strTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(strTime);
        }
    }

    /**
     * Compares against the playlist's own current index, without checking whether the player
     * service is on this playlist.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * True for any track of this playlist, as long as the service is bound and holds the same
     * playlist.
     */
    private boolean isServiceOnThisPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Pulls the state straight from the service and applies the same per-state handling as the
     * STATE_CHANGED broadcast, so a freshly loaded track shows the right buttons, blink and status
     * without waiting for a broadcast. When the player is on another track, the buttons show play
     * and the bar shows the stored progress.
     */
    private void syncPlaybackState() {
        if (this.audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                refreshSeekBar();
                stopBlink();
                return;
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
            PlaybackState playbackState = this.audioService.getPlaybackState();
            if (playbackState == PlaybackState.Playing) {
                refreshSeekBar();
                stopBlink();
                showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheStatus.PLAYING));
            } else if (playbackState == PlaybackState.Paused) {
                startBlink();
                showCacheStatus(CacheStatus.PAUSED);
            } else if (playbackState == PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheStatus.STOPPED));
            } else if (playbackState == PlaybackState.Preparing) {
                stopBlink();
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    // Buffering is shown only for a remote file with no cached copy; cached or
                    // local files prepare without that message.
                    if (audioItem != null && audioItem.isRemote() && (this.audioCacheService == null || !this.audioCacheService.hasCachedFile(audioItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Checks only that the service holds this playlist at this track index; it does not check
     * whether playback is running.
     */
    private boolean isPlayingCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Looks the bar up again on every call. With a prepared player on this track it shows the live
     * position and duration. Otherwise it shows the progress stored in the cache for this episode,
     * or 0. When the player is playing, progressUpdater is scheduled to run after 1000 ms.
     */
    private void refreshSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isPlayingTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
            if (this.audioService.isPrepared() && isPlayingTrack) {
                // The maximum is the player's duration in milliseconds, so bar values, seekTo and
                // stored progress all use the same unit.
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getCurrentPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem;
                if (this.playlist != null) {
                    currentItem = this.playlist.getItem(this.trackIndex);
                } else {
                    currentItem = null;
                }
                // Without a cache service, or without an item, only the bar is zeroed and the time
                // text keeps its previous value.
                if (this.audioCacheService != null && currentItem != null) {
                    int position = this.audioCacheService.getProgress(currentItem.uri);
                    if (position > 0) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }
            // A new listener is installed on every refresh. It reacts only to user drags, seeks
            // the player only when it is on this track, and always stores the position, so a later
            // startPlayback on a stopped track begins there.
            SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Podcast_1602964820_bee006afa3_Episode.this.audioService != null) {
                        boolean isPlayingTrack;
                        if (Podcast_1602964820_bee006afa3_Episode.this.playlist != null && Podcast_1602964820_bee006afa3_Episode.this.playlist.isSamePlaylist(Podcast_1602964820_bee006afa3_Episode.this.audioService.getPlaylist()) && Podcast_1602964820_bee006afa3_Episode.this.audioService.currentTrackIndex == Podcast_1602964820_bee006afa3_Episode.this.trackIndex) {
                            isPlayingTrack = true;
                        } else {
                            isPlayingTrack = false;
                        }
                        if (isPlayingTrack) {
                            Podcast_1602964820_bee006afa3_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast_1602964820_bee006afa3_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (Podcast_1602964820_bee006afa3_Episode.this.audioCacheService != null) {
                            Podcast_1602964820_bee006afa3_Episode.this.audioCacheService.setProgress(Podcast_1602964820_bee006afa3_Episode.this.getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
            this.seekBar.setOnSeekBarChangeListener(seekListener);
            // isPlayingTrack is the same-playlist, same-track test computed at the top of this
            // block.
            updatePlayPauseButtons(isPlayingTrack && this.audioService.isPlaying());
        }
    }

    /**
     * The combined buttons area forwards clicks to pause while playing and to play otherwise. Exactly
     * one of play and pause is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        View.OnClickListener onClickListener;
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        // Clicks on the whole buttons area follow the current state, so a tap anywhere in it acts
        // like the visible button.
        if (this.buttonsView != null) {
            if (isPlaying) {
                onClickListener = this.pauseClickListener;
            } else {
                onClickListener = this.playClickListener;
            }
            this.buttonsView.setOnClickListener(onClickListener);
        }
        if (this.playButton != null) {
            // 8 and 0 are View.GONE and View.VISIBLE, so exactly one of the two buttons shows.
            this.playButton.setVisibility(isPlaying ? 8 : 0);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? 0 : 8);
        }
    }

    /**
     * Starts toggling the current-time view on each blinker tick; used while this track's playback
     * is paused.
     */
    private void startBlink() {
        if (this.statusBlinker != null) {
            this.statusBlinker.start();
        }
    }

    /**
     * Does nothing until the current-time view has been looked up; otherwise it stops the blinker
     * and leaves the view visible.
     */
    private void stopBlink() {
        if (this.statusBlinker != null && this.currentTimeView != null) {
            this.statusBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar, when one is found, and the time text. It is used when playback of this track
     * stops or a state broadcast is for another track.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startPlayerService(Intent intent) {
        // The service is started as well as bound, so it keeps playing after this activity unbinds
        // in onStop. When it is not bound yet, playerConnection refreshes the seek bar on connect;
        // when it is already bound, the refresh happens here.
        startService(intent);
        if (!this.serviceBound) {
            this.playerBindRequested = true;
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshSeekBar();
    }

    /**
     * Ignores an index with no item, leaving trackIndex and the screen unchanged. Otherwise it
     * fills the title, position, date and description, then the cache status, download bar, saved
     * progress and duration, and finally resyncs the menus and playback state for the new track.
     */
    private void loadTrack(int trackIndex) {
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                String subTitle = "";
                this.trackIndex = trackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        // Relative time such as "3 hours ago", measured from now with a minimum
                        // resolution of one minute (60000 ms).
                        subTitle = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680).toString();
                    } else {
                        // Unparseable dates are shown as they are
                        subTitle = audioItem.date;
                    }
                }
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // trackIndex is zero-based, so index 0 in a 12-item playlist is shown with the
                    // values 1 and 12.
                    title = getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size())});
                    if (trackTextView != null) {
                        trackTextView.setText(title);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (subTitle == null || subTitle.length() <= 0) {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setText(subTitle);
                    dateTextView.setVisibility(View.VISIBLE);
                }
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description is replaced with the no_description text, while an empty
                    // one is shown as is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionTextView.setText(description);
                }
                String artist = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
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
                updateCacheStatus(audioItem.uri);
                // The download bar is kept only while this episode is actively downloading; the
                // downloader's PROGRESS broadcasts then update it.
                if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreProgress(audioItem.uri);
                // Duration is in seconds and the bar uses milliseconds, so 1800 s gives a total of
                // 30:00 and a maximum of 1800000. A duration of 0 or less leaves the previous
                // total and maximum in place.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // These run last so that the menus and playback state reflect the new trackIndex.
                updateGotoMenuItem();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getAppName(this, this.sourceId)).append(")");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity before running the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad when the base activity signals a delayed load, as onCreate does
        // at start.
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item is visible only when the service holds this playlist and the playlist's
        // current index is valid and is not the episode on screen.
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist == null || this.audioService == null) {
                this.gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean isOnCurrentList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(isOnCurrentList && currentTrack != -1 && currentTrack != this.trackIndex);
            }
        }
        // Download, cancel and delete appear only with downloads enabled, a bound cache service
        // and a playlist. Here, unlike updateMenuItems, cancel also covers queued files.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(fileUri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.hasCachedFile(getCurrentFileUri()));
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
        super.onSaveInstanceState(outState);
        // Stored under "Track" so onCreate can restore the episode after the activity is
        // recreated.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Asks the cache to persist its state before the service reference is dropped below.
        AudioCacheService.requestSave(this, this.audioCacheService);
        // Unbinding happens only when a connection exists. The references are nulled so no
        // callback uses a service after this point, and onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            playerBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Receivers are unregistered so no broadcasts reach a stopped activity; onStart registers
        // fresh instances.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cleared so these views are looked up again after restart instead of reusing stale
        // references.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A playlist already set, by onCreate, onNewIntent or the player connection, is kept.
        if (this.playlist == null) {
            this.playlist = Podcast_1602964820_bee006afa3_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            int index;
            // A known trackIndex is reloaded to refresh the screen. Otherwise the launch intent's
            // TRACK_INDEX is used, and -1 loads nothing.
            if (this.trackIndex != -1) {
                index = this.trackIndex;
                loadTrack(index);
            } else {
                Intent i = getIntent();
                if (i != null) {
                    index = i.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        // Re-read on every start so a change made on the preferences screen applies after
        // returning here.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // The player service is only bound here, not started; with BIND_AUTO_CREATE
        // binding alone creates it. startPlayerService starts it once playback is requested.
        if (!this.serviceBound && !this.playerBindRequested) {
            this.playerBindRequested = true;
            Intent playerIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the same value this activity sends with every PLAY intent and
            // checks in the STATE_CHANGED receiver and the player connection.
            playerIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(playerIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // The cache service is also
            // started, so it outlives the binding.
            bindService(cacheIntent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.setActiveFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast_1602964820_bee006afa3_cache.dat");
        }
        // Each receiver is registered only if it is not already, with the DEFAULT category added
        // to every filter; onStop unregisters and clears them.
        if (this.audioReceiver == null) {
            IntentFilter f = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            f.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            f.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            f.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            f.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, f);
            }
        }
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }
        // Runs with whatever services are bound at this point; playerConnection refreshes the bar
        // again once the player connects.
        refreshSeekBar();
    }

    /**
     * On connect this selects the cache files, shows the cached status of the loaded episode and
     * restores its saved progress. Progress is not restored when the player is already on this
     * track, because refreshSeekBar shows the live position then. Finally the menu items are
     * updated.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Podcast_1602964820_bee006afa3_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Podcast_1602964820_bee006afa3_Episode.this.cacheBound = true;
            if (Podcast_1602964820_bee006afa3_Episode.this.audioCacheService != null) {
                Podcast_1602964820_bee006afa3_Episode.this.audioCacheService.setActiveFile("audio_cache.dat");
                Podcast_1602964820_bee006afa3_Episode.this.audioCacheService.preloadFile("Podcast_1602964820_bee006afa3_cache.dat");
                if (Podcast_1602964820_bee006afa3_Episode.this.playlist != null) {
                    AudioItem trackItem = Podcast_1602964820_bee006afa3_Episode.this.playlist.getItem(Podcast_1602964820_bee006afa3_Episode.this.trackIndex);
                    if (trackItem != null) {
                        Podcast_1602964820_bee006afa3_Episode.this.updateCacheStatus(trackItem.uri);
                        boolean inited = false;
                        if (Podcast_1602964820_bee006afa3_Episode.this.audioService != null && Podcast_1602964820_bee006afa3_Episode.this.playlist.isSamePlaylist(Podcast_1602964820_bee006afa3_Episode.this.audioService.getPlaylist()) && Podcast_1602964820_bee006afa3_Episode.this.audioService.currentTrackIndex == Podcast_1602964820_bee006afa3_Episode.this.trackIndex) {
                            inited = true;
                        }
                        if (!inited) {
                            Podcast_1602964820_bee006afa3_Episode.this.restoreProgress(trackItem.uri);
                        }
                    }
                    Podcast_1602964820_bee006afa3_Episode.this.updateMenuItems();
                }
            }
        }

        // Called when the service's process ends unexpectedly; the reference is dropped so later
        // calls take the unbound paths.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Podcast_1602964820_bee006afa3_Episode.this.cacheBound = false;
            Podcast_1602964820_bee006afa3_Episode.this.audioCacheService = null;
        }
    };
    /**
     * Runs on the seek bar's handler. While the player is on this track it copies the live
     * position to the bar and time text, and it schedules itself again after 1000 ms only while
     * playing, so it stops once playback pauses or ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1602964820_bee006afa3_Episode.this.seekBar != null && Podcast_1602964820_bee006afa3_Episode.this.audioService != null && (Podcast_1602964820_bee006afa3_Episode.this.audioService.isPlaying() || Podcast_1602964820_bee006afa3_Episode.this.audioService.isPaused())) {
                if (Podcast_1602964820_bee006afa3_Episode.this.playlist != null && Podcast_1602964820_bee006afa3_Episode.this.playlist.isSamePlaylist(Podcast_1602964820_bee006afa3_Episode.this.audioService.getPlaylist()) && Podcast_1602964820_bee006afa3_Episode.this.audioService.currentTrackIndex == Podcast_1602964820_bee006afa3_Episode.this.trackIndex) {
                    int currentPos = Podcast_1602964820_bee006afa3_Episode.this.audioService.getCurrentPosition();
                    if (currentPos > 0) {
                        Podcast_1602964820_bee006afa3_Episode.this.seekBar.setProgress(currentPos);
                        Podcast_1602964820_bee006afa3_Episode.this.setCurrentTime(TimeFormatter.formatMillis(currentPos));
                    } else {
                        Podcast_1602964820_bee006afa3_Episode.this.seekBar.setProgress(0);
                        Podcast_1602964820_bee006afa3_Episode.this.setCurrentTime("0:00");
                    }
                }
                if (Podcast_1602964820_bee006afa3_Episode.this.audioService.isPlaying()) {
                    Podcast_1602964820_bee006afa3_Episode.this.seekBar.postDelayed(Podcast_1602964820_bee006afa3_Episode.this.progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Stores the service and refreshes the bar, then reconciles playlists. If the activity has a
     * playlist, the service either receives it, is reused, or keeps its own. If the activity has
     * none, it adopts the service's playlist when that playlist was started from this activity
     * class.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Playlist activePlaylist;
            Podcast_1602964820_bee006afa3_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (Podcast_1602964820_bee006afa3_Episode.this.audioService != null) {
                Podcast_1602964820_bee006afa3_Episode.this.serviceBound = true;
                Podcast_1602964820_bee006afa3_Episode.this.refreshSeekBar();
                if (Podcast_1602964820_bee006afa3_Episode.this.playlist != null) {
                    activePlaylist = Podcast_1602964820_bee006afa3_Episode.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is given this activity's
                    // playlist and player type.
                    if (activePlaylist == null || activePlaylist.size() == 0) {
                        Podcast_1602964820_bee006afa3_Episode.this.audioService.setPlaylist(Podcast_1602964820_bee006afa3_Episode.this.playlist);
                        Podcast_1602964820_bee006afa3_Episode.this.audioService.playerType = 2;
                    } else if (Podcast_1602964820_bee006afa3_Episode.this.playlist.isSamePlaylist(activePlaylist)) {
                        Podcast_1602964820_bee006afa3_Episode.this.playlist = activePlaylist;
                    } else if (activePlaylist.state != PlaybackState.Preparing && activePlaylist.state != PlaybackState.Playing && activePlaylist.state != PlaybackState.Paused) {
                        Podcast_1602964820_bee006afa3_Episode.this.audioService.setPlaylist(Podcast_1602964820_bee006afa3_Episode.this.playlist);
                        Podcast_1602964820_bee006afa3_Episode.this.audioService.playerType = 2;
                    }
                    Podcast_1602964820_bee006afa3_Episode.this.supportInvalidateOptionsMenu();
                    // Resumes blinking when the player is paused on this episode, so the paused
                    // look is restored after the activity restarts.
                    if (Podcast_1602964820_bee006afa3_Episode.this.audioService != null && Podcast_1602964820_bee006afa3_Episode.this.playlist.getCurrentIndex() == Podcast_1602964820_bee006afa3_Episode.this.trackIndex && Podcast_1602964820_bee006afa3_Episode.this.audioService.playbackState == PlaybackState.Paused) {
                        AudioItem paused = Podcast_1602964820_bee006afa3_Episode.this.playlist.getCurrentItem();
                        if (paused != null && paused.isSameAs(Podcast_1602964820_bee006afa3_Episode.this.audioService.getCurrentItem())) {
                            Podcast_1602964820_bee006afa3_Episode.this.startBlink();
                            return;
                        }
                        return;
                    }
                    return;
                }
                activePlaylist = Podcast_1602964820_bee006afa3_Episode.this.audioService.getPlaylist();
                // Without a playlist of its own, the activity adopts the service's list only when
                // it uses player type 2 and names this activity class, then loads that list's
                // current track.
                if (activePlaylist != null && activePlaylist.size() > 0 && Podcast_1602964820_bee006afa3_Episode.this.audioService.getPlayerType() == 2) {
                    String activityName = Podcast_1602964820_bee006afa3_Episode.this.getClass().getName();
                    if (activityName.equals(activePlaylist.activityClassName) || activityName.contains(activePlaylist.activityName)) {
                        Podcast_1602964820_bee006afa3_Episode.this.playlist = activePlaylist;
                        Podcast_1602964820_bee006afa3_Episode.this.loadTrack(Podcast_1602964820_bee006afa3_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Podcast_1602964820_bee006afa3_Episode.this.serviceBound = false;
            Podcast_1602964820_bee006afa3_Episode.this.audioService = null;
        }
    };

    /**
     * Handles progress, cancel and error broadcasts from the file downloader, and only for the URI
     * of the episode on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1602964820_bee006afa3_Episode.this.getCurrentFileUri())) {
                    long bytesRead = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0L);
                    long bytesTotal = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows "x of y" and the bar is sized. Without
                    // one, only the bytes read so far are shown.
                    if (bytesTotal > 0L) {
                        Podcast_1602964820_bee006afa3_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, bytesRead, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Byte counts are longs, while ProgressBar takes ints, so both values go
                        // through the same conversion before being used as maximum and progress.
                        int currentBytes = TimeFormatter.toProgressValue(bytesRead);
                        int totalBytes = TimeFormatter.toProgressValue(bytesTotal);
                        if (Podcast_1602964820_bee006afa3_Episode.this.downloadProgress == null) {
                            Podcast_1602964820_bee006afa3_Episode.this.downloadProgress = (ProgressBar) Podcast_1602964820_bee006afa3_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast_1602964820_bee006afa3_Episode.this.downloadProgress != null) {
                            Podcast_1602964820_bee006afa3_Episode.this.downloadProgress.setMax(totalBytes);
                            Podcast_1602964820_bee006afa3_Episode.this.downloadProgress.setProgress(currentBytes);
                            // The bar stays visible until the downloaded amount reaches the total,
                            // and is hidden from then on.
                            Podcast_1602964820_bee006afa3_Episode.this.downloadProgress.setVisibility(currentBytes < totalBytes ? 0 : 8);
                        }
                    } else {
                        Podcast_1602964820_bee006afa3_Episode.this.setStatusMessage(TimeFormatter.formatBytes(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast_1602964820_bee006afa3_Episode.this.updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1602964820_bee006afa3_Episode.this.getCurrentFileUri())) {
                    Podcast_1602964820_bee006afa3_Episode.this.showCacheStatus(CacheStatus.CANCELLED);
                    Podcast_1602964820_bee006afa3_Episode.this.hideDownloadProgress();
                    Podcast_1602964820_bee006afa3_Episode.this.updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1602964820_bee006afa3_Episode.this.getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    // An error with a message shows that text; without one the generic ERROR label
                    // is used.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast_1602964820_bee006afa3_Episode.this.showCacheStatus(CacheStatus.ERROR);
                    } else {
                        Podcast_1602964820_bee006afa3_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[]{errorMessage}));
                    }
                    Podcast_1602964820_bee006afa3_Episode.this.hideDownloadProgress();
                    Podcast_1602964820_bee006afa3_Episode.this.updateMenuItems();
                }
            }
        }
    }


    /**
     * Handles player broadcasts: state changes, position updates, track changes and errors.
     * Now-playing text changes are received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileUri;
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
                // The state applies to this screen only when it comes from player type 2 and the
                // reported item is the playlist's current item at trackIndex. Any other state
                // resets the bar, shows the play button and stops blinking.
                if (playerType != 2 || Podcast_1602964820_bee006afa3_Episode.this.playlist == null || currentItem == null || Podcast_1602964820_bee006afa3_Episode.this.playlist.getCurrentIndex() != Podcast_1602964820_bee006afa3_Episode.this.trackIndex || !currentItem.isSameAs(Podcast_1602964820_bee006afa3_Episode.this.playlist.getCurrentItem())) {
                    Podcast_1602964820_bee006afa3_Episode.this.resetProgress();
                    Podcast_1602964820_bee006afa3_Episode.this.updatePlayPauseButtons(false);
                    Podcast_1602964820_bee006afa3_Episode.this.stopBlink();
                    return;
                }
                // The STATE extra must name a PlaybackState constant, since Enum.valueOf throws
                // for a null or unknown name.
                PlaybackState playerState = PlaybackState.valueOf(state);
                boolean isPlaying = playerState == PlaybackState.Playing;
                Podcast_1602964820_bee006afa3_Episode.this.updatePlayPauseButtons(isPlaying);
                if (playerState == PlaybackState.Playing) {
                    Podcast_1602964820_bee006afa3_Episode.this.refreshSeekBar();
                    Podcast_1602964820_bee006afa3_Episode.this.stopBlink();
                    Podcast_1602964820_bee006afa3_Episode.this.showCacheStatus(Podcast_1602964820_bee006afa3_Episode.this.resolveCacheState(Podcast_1602964820_bee006afa3_Episode.this.getCurrentFileUri(), CacheStatus.PLAYING));
                } else if (playerState == PlaybackState.Paused) {
                    Podcast_1602964820_bee006afa3_Episode.this.startBlink();
                    Podcast_1602964820_bee006afa3_Episode.this.showCacheStatus(CacheStatus.PAUSED);
                } else if (playerState == PlaybackState.Stopped) {
                    Podcast_1602964820_bee006afa3_Episode.this.resetProgress();
                    Podcast_1602964820_bee006afa3_Episode.this.stopBlink();
                    Podcast_1602964820_bee006afa3_Episode.this.showCacheStatus(Podcast_1602964820_bee006afa3_Episode.this.resolveCacheState(Podcast_1602964820_bee006afa3_Episode.this.getCurrentFileUri(), CacheStatus.STOPPED));
                } else if (playerState == PlaybackState.Preparing) {
                    Podcast_1602964820_bee006afa3_Episode.this.stopBlink();
                    if (Podcast_1602964820_bee006afa3_Episode.this.playlist != null) {
                        AudioItem audioItem = Podcast_1602964820_bee006afa3_Episode.this.playlist.getItem(Podcast_1602964820_bee006afa3_Episode.this.trackIndex);
                        if (audioItem != null && audioItem.isRemote() && (Podcast_1602964820_bee006afa3_Episode.this.audioCacheService == null || !Podcast_1602964820_bee006afa3_Episode.this.audioCacheService.hasCachedFile(audioItem.uri))) {
                            Podcast_1602964820_bee006afa3_Episode.this.setStatusMessage(Podcast_1602964820_bee006afa3_Episode.this.getString(R.string.buffering));
                        }
                    }
                }
                // Once playback runs, the goto item is re-evaluated because the playlist's current
                // track may have changed.
                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                    Podcast_1602964820_bee006afa3_Episode.this.updateGotoMenuItem();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                fileUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                // Positions for other files are ignored. A matching position moves the bar and
                // time text and is stored as the file's progress.
                if (Podcast_1602964820_bee006afa3_Episode.this.isCurrentFile(fileUri)) {
                    int progress = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    if (Podcast_1602964820_bee006afa3_Episode.this.getSeekBar() != null) {
                        Podcast_1602964820_bee006afa3_Episode.this.seekBar.setProgress(progress);
                        Podcast_1602964820_bee006afa3_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    if (Podcast_1602964820_bee006afa3_Episode.this.audioCacheService != null) {
                        Podcast_1602964820_bee006afa3_Episode.this.audioCacheService.setProgress(fileUri, progress);
                    }
                }
            } else if (!"com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                    int trackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                    // Follows the player to its new track only when the player is on this
                    // playlist, so another playlist's track changes never replace the episode on
                    // screen.
                    if (trackIndex != Podcast_1602964820_bee006afa3_Episode.this.trackIndex && Podcast_1602964820_bee006afa3_Episode.this.isServiceOnThisPlaylist()) {
                        Podcast_1602964820_bee006afa3_Episode.this.loadTrack(trackIndex);
                    }
                } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action) && Podcast_1602964820_bee006afa3_Episode.this.audioService != null) {
                    Podcast_1602964820_bee006afa3_Episode.this.showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. File-specific actions apply only to the episode on screen, and
     * most of them end by refreshing the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            int currentPos;
            // Reacts only to the two cache files this activity selects in onStart and
            // audioCacheConnection.
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1602964820_bee006afa3_cache.dat")) {
                        Podcast_1602964820_bee006afa3_Episode.this.updateMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1602964820_bee006afa3_Episode.this.getCurrentFileUri())) {
                    Podcast_1602964820_bee006afa3_Episode.this.updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1602964820_bee006afa3_Episode.this.getCurrentFileUri())) {
                    Podcast_1602964820_bee006afa3_Episode.this.hideDownloadProgress();
                    Podcast_1602964820_bee006afa3_Episode.this.updateMenuItems();
                    Podcast_1602964820_bee006afa3_Episode.this.showCacheStatus(CacheStatus.DOWNLOADED);
                    if (Podcast_1602964820_bee006afa3_Episode.this.audioCacheService != null && Podcast_1602964820_bee006afa3_Episode.this.playlist != null) {
                        // -1 means no player is on this track. In that case only the status is
                        // stored, and the saved position is kept.
                        currentPos = -1;
                        // The player's position is taken only when it is on this track, so the
                        // stored progress matches what is playing.
                        if (Podcast_1602964820_bee006afa3_Episode.this.isPlayingCurrentTrack()) {
                            currentPos = Podcast_1602964820_bee006afa3_Episode.this.audioService.getCurrentPosition();
                        }
                        if (currentPos != -1) {
                            Podcast_1602964820_bee006afa3_Episode.this.audioCacheService.setProgress(fromUri, currentPos, CacheStatus.DOWNLOADED);
                        } else {
                            Podcast_1602964820_bee006afa3_Episode.this.audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the deleted message at once, then lets the delayed runnable below restore
                // the regular status and menu.
                fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1602964820_bee006afa3_Episode.this.getCurrentFileUri())) {
                    Podcast_1602964820_bee006afa3_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast_1602964820_bee006afa3_Episode.this.handler != null) {
                        // Restores the regular status text after the "deleted" message has been shown
                        Podcast_1602964820_bee006afa3_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // After 4500 ms the status becomes PLAYING or PAUSED from the
                                // player's state, and otherwise the cache's status for this
                                // episode; the menu is refreshed in every case.
                                if (Podcast_1602964820_bee006afa3_Episode.this.audioService != null) {
                                    if (Podcast_1602964820_bee006afa3_Episode.this.audioService.isPlaying()) {
                                        Podcast_1602964820_bee006afa3_Episode.this.showCacheStatus(CacheStatus.PLAYING);
                                    } else if (Podcast_1602964820_bee006afa3_Episode.this.audioService.isPaused()) {
                                        Podcast_1602964820_bee006afa3_Episode.this.showCacheStatus(CacheStatus.PAUSED);
                                    } else if (Podcast_1602964820_bee006afa3_Episode.this.audioCacheService != null) {
                                        Podcast_1602964820_bee006afa3_Episode.this.showCacheStatus(Podcast_1602964820_bee006afa3_Episode.this.audioCacheService.getStatus(Podcast_1602964820_bee006afa3_Episode.this.getCurrentFileUri()));
                                    }
                                } else if (Podcast_1602964820_bee006afa3_Episode.this.audioCacheService != null) {
                                    Podcast_1602964820_bee006afa3_Episode.this.showCacheStatus(Podcast_1602964820_bee006afa3_Episode.this.audioCacheService.getStatus(Podcast_1602964820_bee006afa3_Episode.this.getCurrentFileUri()));
                                }
                                Podcast_1602964820_bee006afa3_Episode.this.updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast confirms the deletion even when the delayed status restore cannot
                    // be posted.
                    Toast.makeText(Podcast_1602964820_bee006afa3_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Only the status label and menu change; no download bar is hidden here, unlike
                // the downloader's cancel broadcast.
                fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1602964820_bee006afa3_Episode.this.getCurrentFileUri())) {
                    Podcast_1602964820_bee006afa3_Episode.this.showCacheStatus(CacheStatus.CANCELLED);
                    Podcast_1602964820_bee006afa3_Episode.this.updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1602964820_bee006afa3_Episode.this.getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast_1602964820_bee006afa3_Episode.this.showCacheStatus(CacheStatus.ERROR);
                    } else {
                        Podcast_1602964820_bee006afa3_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[]{errorMessage}));
                    }
                    Podcast_1602964820_bee006afa3_Episode.this.updateMenuItems();
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the file in the FILE extra, not FROM_URI. Its STATUS extra
                // must name a CacheStatus constant, since valueOf throws for an unknown name; a
                // missing STATUS is skipped.
                fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast_1602964820_bee006afa3_Episode.this.getCurrentFileUri())) {
                    String audioCacheStatus = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                    if (audioCacheStatus != null) {
                        CacheStatus cacheStatus = CacheStatus.valueOf(audioCacheStatus);
                        Podcast_1602964820_bee006afa3_Episode.this.showCacheStatus(cacheStatus);
                        Podcast_1602964820_bee006afa3_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }


}
