/*
 * Shows one episode of a podcast playlist with play and pause controls, a seek bar, status text
 * and download menus, and drives playback and caching through two bound services, AudioService and
 * AudioCacheService. onStart picks up the playlist and the track, binds the audio service, starts
 * and binds the cache service, and registers three local broadcast receivers; onStop saves the
 * cache, unbinds whatever is bound and unregisters the receivers. A user action either calls a
 * bound service directly or, when that service is not bound, starts it with an intent that carries
 * the same request. Broadcasts from the services come back through the receivers into showTrack,
 * syncWithService, updateSeekBar, showCacheStatus and updateMenuItems, which all read the shared
 * playlist and trackIndex fields.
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

public class Podcast_1602964438_11f8317966_Episode extends AndromoActivity {

    /**
     * Item ids for the long-press menu. onCreateContextMenu adds items under these ids and
     * onContextItemSelected switches on them; addMenuItem uses them to avoid adding the same entry
     * twice.
     */
    private static final int CONTEXTMENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_ITEM_DOWNLOAD = 12;
    private static final int CONTEXTMENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_ITEM_STREAM = 14;
    private static final int CONTEXTMENU_ITEM_PLAY = 15;
    private static final int CONTEXTMENU_ITEM_PAUSE = 16;
    private static final int CONTEXTMENU_ITEM_STOP = 17;
    private static final int CONTEXTMENU_ITEM_REWIND = 18;
    private static final int CONTEXTMENU_ITEM_DELETE = 19;

    /**
     * Static, so one value serves every instance of this activity; while it is false,
     * onCreateContextMenu adds no download entries and onPrepareOptionsMenu hides download, cancel
     * and delete.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by all instances, queried in isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate looks up the category id; showTrack reads it only to build a name
     * string.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none yet. showTrack sets it
     * only for an index the playlist has an item for, and onCreate restores it from the saved
     * "Track" key.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * bindRequested is set when the bind call goes out and serviceBound when the connection
     * callback arrives, so onStart does not bind a second time while a bind is pending; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Same pair of flags for the cache service: cacheStartRequested guards the start-and-bind in
     * onStart, and cacheServiceBound is set in the connection callback.
     */
    private boolean cacheServiceBound;
    private boolean cacheStartRequested;

    /**
     * Mode used by the play button and the PLAY context item; onStart reloads it from
     * PodcastPreferences, so STREAM only holds until the first onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * View fields are looked up on first use and then cached; onStop drops statusText and seekBar
     * so they are found again on the next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgressBar;

    /**
     * Handler on the thread that creates the activity, used to delay the status refresh after a
     * cached file is deleted.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;
    /**
     * Flipped on each blinker tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Default tint for the control icons and texts; it stays in effect when the theme's
     * toolbar_theme attribute resolves to 0 and no swatch colour arrives.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * One listener instance each, so updatePlayPauseButtons can point the buttons area at either
     * one without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keeps the shown episode across recreation; onCreate reads the same "Track" key back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before anything else because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1602964438_11f8317966_activity_title);
        // The controls are inflated before any track is shown, because showTrack and the button
        // updates find those views by id.
        initMusicControls();
        if (podcastId == -1) {
            podcastId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1602964438_11f8317966");
        }
        // After recreation the saved index comes back. The episode is shown here only if a
        // playlist is already held; otherwise onStart shows it once the playlist has been fetched.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        // With no restored index, the track comes from the TRACK_INDEX extra. showTrack ignores
        // -1, or any index the playlist has no item for, and leaves trackIndex unchanged in that
        // case.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1602964438_11f8317966_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }
        // ------------------------------
        // start: setup ad layout
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        // end: setup ad layout
        // ------------------------------

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 tells applyToolbarTint to take the colour from the theme rather than from a swatch.
        applyToolbarTint(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1602964438_11f8317966_activity_title);
    }

    /**
     * Inflates the controls layout into the stub when the stub is present. It then caches the
     * play, pause and buttons views, attaches the click listeners and registers all three views
     * for the long-press menu. Each lookup runs only while its field is still null, so a later
     * call reuses the views already found.
     */
    private void initMusicControls() {
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated controls keep the ids from their own layout. Later
            // lookups by id depend on that.
            musicControls.setInflatedId(View.NO_ID);
            View episodeControls = musicControls.inflate();
            // If inflation yields no view, the stub is hidden so it takes up no space.
            if (episodeControls == null) {
                musicControls.setVisibility(View.GONE);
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

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Remote and not yet in the cache: this branch offers the download-related entries.
            if ((audioItem != null) && audioItem.isRemote() && !audioCacheService.hasCachedFile(getCurrentUrl())) {
                // Download choices appear only when the cache status is none of QUEUED,
                // DOWNLOADING, DOWNLOADED or PLAYING, which canDownload checks.
                if (downloadEnabled && canDownload(getCurrentUrl())) {
                    addMenuItem(menu, CONTEXTMENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXTMENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, CONTEXTMENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                CacheStatus cacheStatus;
                String url = getCurrentUrl();
                if ((audioCacheService != null)) {
                    cacheStatus = audioCacheService.getStatus(url);
                }
                else {
                    cacheStatus = CacheStatus.NONE;
                }

                // Streaming is offered only when the status is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED. For example, an item that is QUEUED for download
                // can still be streamed while it waits.
                boolean isStreamable = (audioCacheService != null) && ((cacheStatus != CacheStatus.STREAMING) && (cacheStatus != CacheStatus.DOWNLOADING) && (cacheStatus != CacheStatus.DOWNLOADED) && (cacheStatus != CacheStatus.PLAYING) && (cacheStatus != CacheStatus.PAUSED));
                if (isStreamable) {
                    addMenuItem(menu, CONTEXTMENU_ITEM_STREAM, R.string.audio_context_menu_stream);
                }
                // isTrackPlaying is false when audioService is null, so the && stops before any
                // audioService method is called.
                if (isTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXTMENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXTMENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
            else {
                // With the audio service unbound, isTrackPlaying is false, so the inner condition
                // short-circuits before audioService is touched and PLAY is added.
                if (audioService == null) {
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXTMENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXTMENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXTMENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXTMENU_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears once the seek bar stands past zero, whether that position came from
            // live playback or from saved progress.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, CONTEXTMENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }
            // The enclosing check guarantees the cache service is bound here.
            if (audioCacheService.hasCachedFile(getCurrentUrl())) {
                addMenuItem(menu, CONTEXTMENU_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item only if no item with that id exists yet, so an entry reached from two branches,
     * or a menu built twice, never shows twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case CONTEXTMENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // RequestCodes.next supplies the request code for the pending intent that
                        // the cache service is handed for playing this track after the download.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast_1602964438_11f8317966.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentUrl(), false, true, autoplayIntent);
                            break;
                        }
                        // Without a bound cache service, the same download with autoplay is
                        // requested by starting the service with the URI, the autoplay flag and
                        // the pending intent as extras.
                        intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(intent);
                        break;
                    }
                }
                // Also reached when there is no playlist or no item at trackIndex; nothing is
                // requested then.
                return true;

            case CONTEXTMENU_ITEM_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                    return true;
                }
                // Fallback when the cache service is not bound: start it with a plain download
                // request, AUTOPLAY false.
                intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                startService(intent);
                return true;

            case CONTEXTMENU_ITEM_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case CONTEXTMENU_ITEM_STREAM:
                startPlayback(PlayerType.STREAM);
                break;

            case CONTEXTMENU_ITEM_PLAY:
                // Uses the mode from preferences. When that mode is not STREAM and the remote
                // episode is not cached, startPlayback downloads it rather than streaming it.
                startPlayback(playbackMode);
                break;

            case CONTEXTMENU_ITEM_PAUSE:
                // Pause only applies while the service is on this playlist and on this very track.
                if (isTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case CONTEXTMENU_ITEM_STOP:
                // Stop is sent whenever the service holds this playlist, even when it is on
                // another track of it.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Rewind seeks the service to zero and clears the saved progress of the playlist's
            // current item. The seek bar and time text are reset only when the service is on the
            // shown track, since otherwise the bar belongs to a different episode.
            case CONTEXTMENU_ITEM_REWIND:
                if (isPlaylistPlaying()) {
                    // isPlaylistPlaying has already checked that audioService is not null.
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem cacheItem = playlist.getCurrentItem();
                        if (cacheItem != null) {
                            audioCacheService.setProgress(cacheItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case CONTEXTMENU_ITEM_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                    return true;
                }
                // Fallback when the cache service is not bound: start it with a delete request for
                // this URI.
                intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                startService(intent);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // items whose visibility is updated later
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is on, the share item is pinned to the toolbar with its icon; when it is
        // off, the item is removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String message;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share:
                // The share text is the title, then in parentheses whichever of artist, album and
                // parsed date are present, joined by commas, then a space and the episode URI. For
                // example, artist "A" with no album and a parsable date gives "Title (A, <short
                // date>) uri", and only an unparsable date gives "Title () uri". Without a
                // playlist the screen title is shared; with a playlist but no item at trackIndex,
                // an empty string is shared.
                String url = "";
                message = getTitle().toString();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String title = item1.title;
                        String author = item1.artist;
                        String album = item1.album;
                        String publishDate = item1.date;
                        boolean hasAuthor = ((author != null) && (author.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasPublishDate = ((publishDate != null) && (publishDate.length() > 0));
                        if (hasAuthor || hasAlbum || hasPublishDate) {
                            title += " (";
                            Date date;
                            if (hasAuthor) {
                                title += author;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasPublishDate) {
                                    // A date string that DateParser cannot parse is left out of
                                    // the text rather than shown raw.
                                    date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                title += album;
                                if (hasPublishDate) {
                                    date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasPublishDate) {
                                date = DateParser.parse(publishDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += item1.uri;
                        url = title;
                    }
                    message = url;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The message is passed into the listening_to string resource and sent as plain
                // text to any app that handles ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(intent);
                return true;

            // Jumps to the playlist's current index; a toast explains the case where there is no
            // playlist or the current index is -1.
            case R.id.goto_current_track: {
                int currentTrack;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    }
                    else {
                        message = getString(R.string.no_current_track);
                    }
                }
                else {
                    message = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.download:
                // Plain download with no autoplay, through the bound service or else through a
                // start intent.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                }
                else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // Same rewind steps as the long-press menu's rewind.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem cacheItem = playlist.getCurrentItem();
                        if (cacheItem != null) {
                            audioCacheService.setProgress(cacheItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                }
                else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible((isSamePlaylist && (currentTrack != -1) && (currentTrack != trackIndex)));
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String url = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // True for a remote item that is not yet cached; the download and cancel items combine
            // it with the status checks below.
            boolean canDownload = (audioItem != null) && audioItem.isRemote() && !audioCacheService.hasCachedFile(url);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                // Cancel shows while the URL is QUEUED or DOWNLOADING.
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                // Delete shows for a remote item whose file is already in the cache.
                deleteItem.setVisible((audioItem != null) && audioItem.isRemote() && audioCacheService.hasCachedFile(getCurrentUrl()));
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

    /**
     * Picks a tint and applies it to the play and pause icons and to the time, status, track and
     * date texts. -1 means derive the tint from the theme's toolbar_theme attribute; if that
     * attribute resolves to 0, the previous tintColor stays. Any other value is used as it is
     * given.
     */
    private void applyToolbarTint(int textColor) {
        if (textColor == -1) {
            int materialTint = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (materialTint != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, materialTint));
            }
        }
        else {
            tintColor = textColor;
        }
        int imageColor = tintColor;
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and replaces its colours with the tint.
            play.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(imageColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(imageColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(imageColor);
        }
        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null) {
            track.setTextColor(imageColor);
        }
        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(imageColor);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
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
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // The stub was inflated with NO_ID, so this id finds a view only if the inflated
            // controls layout itself carries it.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(swatchBodyTextColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast_1602964438_11f8317966_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int track;
            if (trackIndex != -1) {
                track = trackIndex;
                showTrack(track);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The player type value 2 is the same value the code writes into
            // audioService.playerType and compares against in the STATE_CHANGED receiver.
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so the unbind in onStop does not by
            // itself end it.
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && (audioCacheService != null)) {
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1602964438_11f8317966_cache.dat");
        }
        // Receivers go through the local broadcast manager, so they only get broadcasts sent
        // through that manager inside this app.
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
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // With the audio service not yet bound, this only finds the seek bar view; the connection
        // callback calls updateSeekBar again once the service is bound.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, audioCacheService);
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheStartRequested = false;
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
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist intentPlaylist = Podcast_1602964438_11f8317966_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // ------------------------------
        // start: setup ad layout
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        // end: setup ad layout
        // ------------------------------
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * When the cache service connects, its active and preload files are set and the cache status
     * of the shown episode is displayed. The saved progress is restored unless the audio service
     * is already on this exact track, in which case the live position from updateSeekBar takes
     * precedence.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. If that reference yields null, the
            // bound flag is still set but none of the setup runs.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1602964438_11f8317966_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        refreshCacheStatus(audioItem.uri);
                        boolean samePlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                        if (!samePlaylist) {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Called when the connection is lost; the reference is cleared so no further calls
            // reach the lost service.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * On connect, reconciles this screen's playlist with the service's. An empty service playlist
     * takes this one. The same playlist makes this screen adopt the service's instance. A
     * different playlist replaces the service's only when it is not preparing, playing or paused.
     * With no playlist here, the screen adopts the service's playlist if it belongs to this
     * activity class, and shows its current track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // A null service reference leaves serviceBound false, so nothing below runs.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's own object keeps getCurrentIndex and the state in
                    // step with playback.
                    playlist = servicePlaylist;
                }
                else {
                    boolean isActive = (servicePlaylist.state == PlaybackState.Preparing) || (servicePlaylist.state == PlaybackState.Playing) || (servicePlaylist.state == PlaybackState.Paused);
                    if (!isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Go-to-track depends on the service's playlist, so the menu is rebuilt.
                supportInvalidateOptionsMenu();
                // When the service is paused on the shown track, the time text stops blinking.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == PlaybackState.Paused)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if ((audioItem != null) && audioItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            }
            else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
                    String playlistClassName = Podcast_1602964438_11f8317966_Episode.this.getClass().getName();
                    // Matches either by the full class name or by activityName occurring within
                    // it.
                    if (playlistClassName.equals(servicePlaylist.activityClassName) || playlistClassName.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Current seek bar progress in milliseconds, or 0 when the bar cannot be found; startPlayback
     * sends it as SEEK_TO so playback begins where the bar stands.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Plays trackIndex, choosing the path by the source of the episode. Local files and assets are
     * played directly. A remote episode that is not a live stream is played from the cache if
     * cached, streamed in STREAM mode, and otherwise downloaded. A live stream, or an item that is
     * none of local, asset or remote, reaches no branch, and nothing is sent. Each play path saves
     * the seek position and sends PLAY with TRACK_INDEX, PLAYER_TYPE and SEEK_TO.
     */
    private void startPlayback(PlayerType playerType) {
        boolean isPlaying;
        Intent i;

        // Returns without doing anything when there is no playlist or trackIndex is out of range,
        // for example while it is still -1.
        if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service gets this playlist before PLAY arrives, so TRACK_INDEX indexes the same
        // list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            if (audioItem.isLocalFile() || audioItem.isAsset()) {
                i = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                i.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                i.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(audioItem.uri, seekTo);
                }
                showCacheStatus(CacheStatus.PLAYING);
                startAndBindService(i);
                return;
            }

            if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                if (audioCacheService != null) {
                    if (audioCacheService.hasCachedFile(audioItem.uri)) {
                        i = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        i.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        i.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(audioItem.uri, seekTo);
                        // Shows STREAMING if the service is already streaming this same URL, and
                        // PLAYING otherwise.
                        isPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                        showCacheStatus(isPlaying ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                        startAndBindService(i);
                        return;
                    }
                    else if (playerType == PlayerType.STREAM) {
                        i = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        i.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                        i.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        i.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(audioItem.uri, seekTo);
                        // The reverse of the cached case: shows PLAYING if the service is already
                        // playing this URL from a local file, and STREAMING otherwise.
                        isPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
                        showCacheStatus(isPlaying ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                        startAndBindService(i);
                        return;
                    }
                    else if (canDownload(audioItem.uri) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                        if (StorageUtils.isAvailable()) {
                            // The seek position is saved to the cache before the download starts;
                            // a toast reports a false result from download, or unavailable
                            // external storage.
                            audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                            isPlaying = audioCacheService.download(audioItem.uri, true);
                            if (!isPlaying) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    // A remote, non-live item cannot be played at all without the cache service,
                    // so the user is told.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * True for QUEUED or DOWNLOADING, and false whenever the cache service is not bound.
     */
    private boolean isQueuedOrDownloading(String from) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus cacheStatus = audioCacheService.getStatus(from);
        return (cacheStatus == CacheStatus.QUEUED) || (cacheStatus == CacheStatus.DOWNLOADING);
    }

    /**
     * True only for DOWNLOADING; updateMenuItems uses it for the cancel item.
     */
    private boolean isDownloading(String from) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus cacheStatus = audioCacheService.getStatus(from);
        return (cacheStatus == CacheStatus.DOWNLOADING);
    }

    /**
     * False when the cache service is not bound, or when the status is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. Any other status, NONE for instance, allows a download.
     */
    private boolean canDownload(String from) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus cacheStatus = audioCacheService.getStatus(from);
        return (cacheStatus != CacheStatus.QUEUED) && (cacheStatus != CacheStatus.DOWNLOADING) && (cacheStatus != CacheStatus.DOWNLOADED) && (cacheStatus != CacheStatus.PLAYING);
    }

    /**
     * Acts only when the service is on this playlist and this track. It marks the cache entry
     * PAUSED and then sends PAUSE to the service.
     */
    private void pausePlayback() {
        boolean playlistIsCurrent = audioService != null && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
        if (playlistIsCurrent) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
            }
            Intent i = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(i);
        }
    }

    /**
     * Shows exactly one of play and pause, and points clicks on the surrounding buttons area at
     * the matching listener, so a tap anywhere on the controls does what the visible button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
     * True when the service holds the same playlist, on any of its tracks; isTrackPlaying also
     * requires the same track.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Zeroes the seek bar and the time text; used when playback stops or belongs to another item.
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
     * True only when the service holds this playlist and its current track is the shown one; most
     * playback controls act only in that case.
     */
    private boolean isTrackPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheStatus getCacheState(String url) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(url);
        }
        return CacheStatus.NONE;
    }

    /**
     * A null or empty URL never matches, so a broadcast without a FILE extra is not taken for the
     * shown episode, even while getCurrentUrl returns an empty string.
     */
    private boolean isCurrentFile(String url) {
        return (url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()));
    }

    /**
     * Cache status of the URL, or the fallback when the cache reports NONE or is not bound. For
     * example, NONE with fallback PLAYING gives PLAYING, while DOWNLOADED stays DOWNLOADED.
     */
    private CacheStatus resolveCacheState(String url, CacheStatus fallback) {
        CacheStatus result;
        if (audioCacheService != null) {
            result = audioCacheService.getStatus(url);
        }
        else {
            result = CacheStatus.NONE;
        }
        if (result == CacheStatus.NONE) {
            result = fallback;
        }
        return result;
    }

    /**
     * Finds the seek bar on first use and after onStop has cleared it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            // Plays in the mode from preferences.
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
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

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Starts the blinker only once currentTimeText has been looked up, and makes the text visible
     * at the start.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.start();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * The Blinker is handed a task that flips the current-time text between visible and invisible
     * on each run; field initializers run at construction, so the field is set before any method
     * uses it.
     */
    private Blinker blinkTimer = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeText != null) {
                        currentTimeText.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * STOPPED and READY clear the status text; any other status shows its label from getLabel.
     */
    private void showCacheStatus(CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((cacheStatus == CacheStatus.STOPPED) || (cacheStatus == CacheStatus.READY)) {
                statusText.setText("");
            }
            else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Does nothing while the cache service is not bound, so the previous text stays.
     */
    private void refreshCacheStatus(String url) {
        if (audioCacheService != null) {
            CacheStatus cacheStatus = audioCacheService.getStatus(url);
            showCacheStatus(cacheStatus);
        }
    }

    /**
     * Finds the progress bar on first use, then hides it.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * URI of the shown item, or an empty string when there is no playlist or no item at
     * trackIndex; in that case cache calls receive the empty string.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Moves the seek bar to the progress saved in the cache, in milliseconds; a value of 0 or less
     * leaves the bar as it is. For example, a saved 90500 puts the bar at 90.5 s and the text at
     * formatMillis(90500).
     */
    private void restoreProgress(String from) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(from);
            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                String currentTime = TimeFormatter.formatMillis(progress);
                setCurrentTime(currentTime);
            }
        }
    }

    /**
     * Starts the audio service with the play intent and binds it if it is not yet bound. When it
     * is already bound, the seek bar is refreshed at once, because no connection callback will
     * come.
     */
    private void startAndBindService(Intent i) {
        int flags = Context.BIND_AUTO_CREATE;
        startService(i);
        if (!serviceBound) {
            bindRequested = true;
            bindService(i, audioServiceConnection, flags);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Go-to-track shows when the service is bound, a track is shown, the service holds this
     * playlist and the playlist's current index is another track. The menu is invalidated only
     * when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible1 = gotoTrackItem.isVisible();
            boolean visible2 = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && !isCurrentTrack();
            if (visible1 != visible2) {
                gotoTrackItem.setVisible(visible2);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Makes newTrackIndex the shown episode and fills the screen: title, position as x of y,
     * relative date, description, cache status, saved progress and duration. It then updates the
     * menus and syncs with the service. An index with no item returns early and leaves everything
     * unchanged.
     */
    private void showTrack(int newTrackIndex) {
        int durationSeconds;
        AudioItem item;

        if (playlist == null) {
            return;
        }
        item = playlist.getItem(newTrackIndex);
        if (item == null) {
            return;
        }
        trackIndex = newTrackIndex;
        String title = item.title;
        String description = item.description;
        String artist;
        boolean visible;
        String date = "";
        // A parsable date becomes relative text at minute granularity with abbreviated units; a
        // date DateParser cannot read is shown as given.
        if ((item.date != null) && (item.date.length() > 0)) {
            Date date1 = DateParser.parse(item.date);
            Date now = new Date();
            if (date1 != null) {
                date = DateUtils.getRelativeTimeSpanString(date1.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                date = item.date;
            }
        }
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }
        int track = trackIndex;
        String trackInfo;
        textView = (TextView) findViewById(R.id.track_text);
        if ((track != -1) && (playlist != null)) {
            // The position is one-based: index 0 in a playlist of 12 passes 1 and 12 to the x_of_y
            // string.
            trackInfo = getString(R.string.x_of_y, track + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackInfo);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if ((date != null) && (date.length() > 0)) {
            if (textView != null) {
                textView.setText(date);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            // A null description shows the no_description text; an empty one is shown as it is.
            textView.setText((description == null) ? getString(R.string.no_description) : description);
        }
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        artist = "";
        visible = (artist.length() > 0);
        if (visible) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
        }
        refreshCacheStatus(item.uri);
        CacheStatus cacheState = getCacheState(item.uri);
        // The download progress bar stays visible only while this episode is downloading.
        if (cacheState != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreProgress(item.uri);
        // The duration is in seconds, while the seek bar works in milliseconds: 754 seconds gives
        // formatSeconds(754) as the total and a max of 754000.
        durationSeconds = item.duration;
        if (durationSeconds > 0) {
            String totalTime = TimeFormatter.formatSeconds(durationSeconds);
            setTotalTime(totalTime);
            if (getSeekBar() != null) {
                seekBar.setMax(durationSeconds * 1000);
            }
        }
        updateGotoTrackItem();
        updateMenuItems();
        // Syncing comes last, so live service state replaces the saved progress restored above
        // when the service is on this track.
        syncWithService();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppUtils.getAppName(this, podcastId)).append(")");
    }

    /**
     * Works like onPrepareOptionsMenu but compares each item with its current visibility, and
     * invalidates the menu only when something changed. Here the cancel item shows only while the
     * URL is DOWNLOADING.
     */
    private void updateMenuItems() {
        boolean refreshMenu = false;
        boolean canDownload = false;
        boolean visible = false;
        String from;
        AudioItem audioItem;
        if ((audioCacheService != null) && (playlist != null)) {
            from = getCurrentUrl();
            audioItem = playlist.getItem(trackIndex);
            canDownload = (audioItem != null) && audioItem.isRemote() && !audioCacheService.hasCachedFile(from);
            if (downloadItem != null) {
                visible = downloadItem.isVisible();
                boolean visible2 = canDownload && canDownload(from);
                if (visible != visible2) {
                    downloadItem.setVisible(visible2);
                    refreshMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                visible = cancelDownloadItem.isVisible();
                boolean visible2 = canDownload && isDownloading(from);
                if (visible != visible2) {
                    cancelDownloadItem.setVisible(visible2);
                    refreshMenu = true;
                }
            }
            if (deleteItem != null) {
                visible = deleteItem.isVisible();
                boolean visible2 = (audioItem != null) && audioItem.isRemote() && audioCacheService.hasCachedFile(getCurrentUrl());
                if (visible != visible2) {
                    deleteItem.setVisible(visible2);
                    refreshMenu = true;
                }
            }
        }
        else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(visible);
                refreshMenu = true;
            }
        }
        if (refreshMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Aligns the controls with the service and does nothing while it is unbound. When the service
     * is on another playlist or track, play shows and the time text blinks. Otherwise the buttons
     * follow isPlaying and the status follows the playback state: Playing shows the cache status
     * or PLAYING, Paused stops the blinking, Stopped resets the progress, and Preparing shows
     * buffering for remote items that are not cached.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (!isTrackPlaying()) {
                updatePlayPauseButtons(false);
                updateSeekBar();
                startBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());
            PlaybackState state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                String url = getCurrentUrl();
                CacheStatus cacheStatus = resolveCacheState(url, CacheStatus.PLAYING);
                showCacheStatus(cacheStatus);
            }
            else if (state == PlaybackState.Paused) {
                stopBlink();
                showCacheStatus(CacheStatus.PAUSED);
            }
            else if (state == PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                String url = getCurrentUrl();
                CacheStatus cacheStatus = resolveCacheState(url, CacheStatus.STOPPED);
                showCacheStatus(cacheStatus);
            }
            else if (state == PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isRemote() && ((audioCacheService == null) || !audioCacheService.hasCachedFile(audioItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Finds the seek bar again on each call. With the service bound, it shows either the live
     * position and duration, when the service is prepared on this track, or the progress saved in
     * the cache. It also installs the drag listener and sets the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && (audioService != null)) {
            boolean isSame = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && isSame) {
                // The service reports duration and position in milliseconds, the same unit as the
                // bar's progress.
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getCurrentPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    String currentTime = TimeFormatter.formatMillis(progress);
                    setCurrentTime(currentTime);
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                String totalTime = "0:00";
                if (duration > 0) {
                    totalTime = TimeFormatter.formatMillis(duration);
                }
                setTotalTime(totalTime);
                if (audioService.isPlaying()) {
                    // Schedules seekBarUpdater one second later on the UI thread; the updater
                    // reposts itself while playback continues.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
            else {
                AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (audioItem != null)) {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        String currentTime = TimeFormatter.formatMillis(progress);
                        setCurrentTime(currentTime);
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
            // Only drags by the user act. They seek the service when it is on this track, update
            // the time text, and save the position in the cache so restoreProgress can show it
            // later.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        String currentTime;
                        boolean playlistIsCurrent = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
                        if (playlistIsCurrent) {
                            audioService.seekTo(progress);
                        }
                        currentTime = TimeFormatter.formatMillis(progress);
                        setCurrentTime(currentTime);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause shows only while the service is playing this very track.
            boolean isPlaying = audioService.isPlaying();
            isPlaying = isPlaying && isSame;
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Copies the service position to the seek bar when the service is on this track, and reposts
     * itself after 1000 ms while the service is playing. A pause, a stop, or onStop clearing
     * seekBar ends the loop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistIsCurrent = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                if (playlistIsCurrent) {
                    int progress = audioService.getCurrentPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        String currentTime = TimeFormatter.formatMillis(progress);
                        setCurrentTime(currentTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles playback broadcasts. STATE_CHANGED updates the controls only when PLAYER_TYPE is 2
     * and the item in the broadcast is the playlist's current item at the shown index; any other
     * state change resets this screen to idle. POSITION_CHANGED moves the bar for the shown URL
     * and saves the position, TRACK_CHANGED follows the service to a new track of this playlist,
     * and ERROR shows the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);

                AudioItem otherItem = (AudioItem) intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
                if (playerType != 2 || playlist == null || otherItem == null || playlist.getCurrentIndex() != trackIndex || !otherItem.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                } else {
                    // stateName must be the exact name of a PlaybackState constant; valueOf throws
                    // for any other value, null included.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        String url = getCurrentUrl();
                        CacheStatus cacheStatus;
                        cacheStatus = resolveCacheState(url, CacheStatus.PLAYING);
                        showCacheStatus(cacheStatus);
                    } else if (state == PlaybackState.Paused) {
                        stopBlink();
                        showCacheStatus(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        String url = getCurrentUrl();
                        CacheStatus cacheStatus = resolveCacheState(url, CacheStatus.STOPPED);
                        showCacheStatus(cacheStatus);
                    } else if (state == PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if ((audioItem != null) && audioItem.isRemote() && ((audioCacheService == null) || !audioCacheService.hasCachedFile(audioItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Once the state has been applied, the go-to-track item is refreshed on
                    // Playing.
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (isCurrentFile(url)) {
                    // Position in milliseconds; 0 when the extra is absent.
                    int progress = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        String currentTime = TimeFormatter.formatMillis(progress);
                        setCurrentTime(currentTime);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(url, progress);
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now-playing text is not shown on this screen
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                // Follows a track change only while the service holds this playlist, and only when
                // the new index differs from the shown one.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts for the shown episode. Each branch ignores a broadcast whose URI
     * extra is null, empty or different from getCurrentUrl, and otherwise updates the status text,
     * the progress bar and the menus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                // Refreshes the menus once either of the two cache files this screen uses has
                // loaded.
                if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast_1602964438_11f8317966_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    // DOWNLOADED and ALREADY_IN_CACHE are handled alike: hide the progress bar,
                    // update the menus and show DOWNLOADED.
                    showCacheStatus(CacheStatus.DOWNLOADED);
                    if ((audioCacheService != null) && (playlist != null)) {
                        // When the service is on this track, its live position is stored together
                        // with the DOWNLOADED status; otherwise only the status is set.
                        int currentPosition = isTrackPlaying() ? audioService.getCurrentPosition() : -1;
                        if (currentPosition != -1) {
                            audioCacheService.setProgress(from, currentPosition, CacheStatus.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(from, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                final String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentUrl())) {
                    // Shows the deleted message at once. After 4500 ms (1000 * 4 + 500) it
                    // replaces the message with PLAYING or PAUSED from the audio service, or
                    // otherwise with the cache status, and refreshes the menus.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                CacheStatus cacheState;
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        cacheState = CacheStatus.PLAYING;
                                        showCacheStatus(cacheState);
                                    } else if (audioService.isPaused()) {
                                        cacheState = CacheStatus.PAUSED;
                                        showCacheStatus(cacheState);
                                    } else if (audioCacheService != null) {
                                        cacheState = audioCacheService.getStatus(getCurrentUrl());
                                        showCacheStatus(cacheState);
                                    }
                                } else if (audioCacheService != null) {
                                    cacheState = audioCacheService.getStatus(getCurrentUrl());
                                    showCacheStatus(cacheState);
                                }
                                updateMenuItems();
                            }
                        }, 1000 * 4 + 500);
                    }
                    Toast.makeText(Podcast_1602964438_11f8317966_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentUrl())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentUrl())) {
                    String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        // A non-empty error message goes into the error_message text; without one,
                        // the generic ERROR label shows.
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentUrl())) {
                    String statusName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                    if (statusName != null) {
                        // STATUS must exactly name a CacheStatus constant, or valueOf throws.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows byte-level download progress, cancellation and errors for the shown URL only, keeping
     * the progress bar and the menus in step.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows progress out of total and the bar is
                    // updated; a total of 0 means the size is unknown, so only the byte count is
                    // shown.
                    if (totalBytes > 0) {
                        String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);
                        // Both byte counts pass through toProgressValue, so the bar's max and
                        // progress are on the same scale.
                        int progressValue = TimeFormatter.toProgressValue(progressBytes);
                        int totalValue = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(totalValue);
                            downloadProgressBar.setProgress(progressValue);
                            // Hidden once progress reaches the total, so a finished download
                            // leaves no bar on screen.
                            downloadProgressBar.setVisibility((progressValue < totalValue) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        String message = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentUrl())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((from != null) && (from.length() > 0) && from.equals(getCurrentUrl())) {
                    String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    // Cancel and error both hide the progress bar and refresh the menus after
                    // updating the status.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

}
