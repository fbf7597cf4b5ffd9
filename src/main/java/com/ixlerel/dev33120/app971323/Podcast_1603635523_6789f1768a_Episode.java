/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete and share it. In onStart the activity binds to two services: an
 * audio service that plays the playlist, and a cache service that keeps download status and a
 * saved position for each URI. onStop unbinds both and also unregisters three local broadcast
 * receivers. showTrack fills the screen for trackIndex. syncWithService, updateProgress and the
 * receivers keep the buttons, seek bar, time labels, status text and cache menu items matched to
 * service state. Download and delete call the cache service when it is bound and otherwise send it
 * an explicit Intent carrying an action string and extras.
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

public class Podcast_1603635523_6789f1768a_Episode extends AndromoActivity {
    /**
     * Stays -1 until onCreate looks it up by this podcast's category name. showTrack passes it to
     * AppUtils.getAppName.
     */
    int sourceIndex = -1;
    /**
     * Static flag that gates the download entries in both menus. When it is false,
     * onPrepareOptionsMenu hides the download, cancel and delete items together.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Index into playlist of the episode on screen, or -1 before showTrack succeeds. It is saved
     * under "Track" in the instance state. It is compared with the service's currentTrackIndex and
     * with playlist.getCurrentIndex() to decide whether the displayed episode is the one the
     * player holds.
     */
    private int trackIndex = -1;
    /**
     * One static instance shared by every episode screen; isParentReachable asks it about this
     * activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * When true, the share item is pinned to the toolbar with its icon; when false,
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareEnabled = true;

    /**
     * Starts as STREAM and is replaced in each onStart by the saved preference. The play button
     * and the PLAY context item pass it to playTrack, where STREAM plays an uncached remote item
     * directly and any other value downloads it first.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onCreate, before onStart needs it to register the receivers and onStop needs it to
     * unregister them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Service instance taken from the binder. It is null before the connection completes, after a
     * disconnect and after onStop, so code reaching into it checks it or a helper that requires
     * it.
     */
    private AudioService audioService;
    /**
     * True only between a successful onServiceConnected and the next disconnect or onStop.
     */
    private boolean serviceConnected;
    /**
     * Set when a bind to the audio service has been asked for, so that onStart and launchService
     * do not bind a second time while one is pending. onStop clears it together with
     * serviceConnected.
     */
    private boolean playerBindRequested;
    /**
     * Main-thread handler; the DELETED broadcast uses it to restore the real status text 4500 ms
     * later.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the text labels, kept until applyTint resolves one
     * from the theme or from the toolbar swatch.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Click handler for the play button, and for the buttons area while nothing plays. It starts
     * the displayed track with the preferred player type.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A single instance is kept so that updatePlayPauseButtons can swap the buttons area between
     * the play and pause handlers.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Click handler for the pause button, and for the buttons area while playing. pausePlayback
     * ignores the click unless the service is on this playlist and this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Runs when the audio service binds and reconciles the activity's playlist with the service's
     * playlist, in whichever direction applies.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the AudioService instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // If the binder's reference yields null, the method returns early and serviceConnected
            // stays false, so the next launchService or onStart binds again.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceConnected = true;
            // Now that a service exists, the seek bar and time labels can show the live position
            // instead of the cached one.
            updateProgress();

            if (playlist != null) {
                Playlist pl = audioService.getPlaylist();
                if ((pl != null) && (pl.size() != 0)) {
                    // When isSamePlaylist reports a match, the activity switches to the service's
                    // instance, so the current index and state it reads come from the player.
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                    } else if ((pl.state != AudioService.PlaybackState.Preparing)
                            && (pl.state != AudioService.PlaybackState.Playing)
                            && (pl.state != AudioService.PlaybackState.Paused)) {
                        // Reached only when the service holds another non-empty playlist that is
                        // not Preparing, Playing or Paused; a playlist that is busy is left in
                        // place. Player type 2 is the value this screen sends as PLAYER_TYPE and
                        // checks in broadcasts.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // The service has no playlist or an empty one, so this screen's playlist is
                    // handed over.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto and cache items depend on the service, so the options menu is rebuilt
                // now that it is bound.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // When the service is paused on the track shown here, the time label is kept
                    // steady instead of blinking.
                    if ((playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == AudioService.PlaybackState.Paused)) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist. This
                // happens only for player type 2, and only when the playlist's activityClassName
                // equals this class's full name or its activityName is contained in that name. The
                // screen then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    int playerType = audioService.getPlayerType();
                    if (playerType == 2) {
                        String activityClassName = Podcast_1603635523_6789f1768a_Episode.this.getClass().getName();
                        if (activityClassName.equals(servicePlaylist.activityClassName)
                                || activityClassName.contains(servicePlaylist.activityName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Both fields are reset so that later checks treat the player as unbound until a new
            // connection arrives.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Prefers the cache's own status for the file and uses the fallback only when that status is
     * NONE or the cache service is unbound. For example, a DOWNLOADED file keeps DOWNLOADED, while
     * an unknown file gets the PLAYING or STOPPED fallback the caller passes.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheStatus.NONE;
        return cacheStatus != CacheItem.CacheStatus.NONE ? cacheStatus : fallback;
    }

    /**
     * A tint of -1 means the colour is taken from the text colour of the toolbar_theme attribute.
     * If that attribute resolves to 0, the previous tintColor is kept. An opaque-white tint is
     * also -1 as an int, so it takes the theme path too. SRC_IN colours only the icon shapes of
     * the play and pause images; the five text labels get the same colour as their text colour.
     */
    private void applyTint(int tint) {
        if (tint == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        } else {
            tintColor = tint;
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(tintColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(tintColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Podcast_1603635523_6789f1768a_activity_title);
        return title;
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

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared ParentChecker with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * startService comes first so the playback service keeps running on its own once this screen
     * unbinds. Binding is asked for only when not already connected; the connection callback then
     * runs updateProgress. When already connected, updateProgress is called directly.
     */
    private void launchService(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            playerBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgress();
        }
    }

    /**
     * Does nothing without a playlist or when getItem yields no item for the index. Otherwise
     * trackIndex is set first, because getCurrentFile, the cache lookups and syncWithService all
     * read it. The method then fills the text views, status, progress, duration and menus, and
     * finally matches the buttons to the service.
     */
    private void showTrack(int track_index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track_index);
            if (item != null) {
                trackIndex = track_index;

                String title = item.title;
                String description = item.description;
				String date = "";
                // An empty or missing date leaves date empty, which hides the date view below.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date d = DateParser.parse(item.date);
                    Date now = new Date();
                    if (d != null) {
                        // The minimum resolution of 60000 ms means the span is never finer than
                        // minutes; an episode parsed as three hours ago shows an abbreviated hours
                        // phrase. If DateParser cannot parse the text, the raw date string is
                        // shown instead.
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), 60000L,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }
                // artist and track_text start empty. artist is not assigned again in this method,
                // so the artist heading, line and text take the GONE branch below.
                String artist = "";
                String track_text = "";

                TextView titleTV = (TextView) findViewById(R.id.title_text);
                if (titleTV != null) {
                    titleTV.setText(title);
                }

                final TextView trackTV = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The displayed number is one-based: trackIndex 2 in a 10-item playlist passes
                    // 3 and 10 to the x_of_y format.
                    track_text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTV != null) {
                        trackTV.setText(track_text);
                        trackTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTV != null) {
                        trackTV.setVisibility(View.GONE);
                    }
                }

                final TextView dateTV = (TextView) findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (dateTV != null) {
                        dateTV.setText(date);
                        dateTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTV != null) {
                        dateTV.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTV = (TextView) findViewById(R.id.description_text);
                if (descriptionTV != null) {
                    // A null description shows the no_description string, so the view never keeps
                    // text from a previous track.
                    descriptionTV.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeadingTV = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistTV = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeadingTV != null) {
                        artistHeadingTV.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTV != null) {
                        artistTV.setText(artist);
                        artistTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTV != null) {
                        artistHeadingTV.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTV != null) {
                        artistTV.setVisibility(View.GONE);
                    }
                }

                // The cache status is shown first. The download bar is hidden unless this file is
                // downloading right now. Then any position the cache saved for the file is
                // restored onto the seek bar.
                updateCacheStatus(item.uri);
                boolean downloading = getCacheStatus(item.uri)
                        == CacheItem.CacheStatus.DOWNLOADING;
                if (!downloading)
                    hideDownloadProgress();
                showCachedProgress(item.uri);

                // item.duration is in seconds and the seek bar runs in milliseconds, so 125 s
                // gives a max of 125000. A duration of 0 or less leaves both the max and the total
                // label as they were.
                if (item.duration > 0) {
                    String total = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(total);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The menus and buttons are refreshed last, after trackIndex and the views hold
                // the new track.
                updateGotoItem();
                updateCacheMenu();
                syncWithService();

				getActivityTitleForAnalytics();
                String source = "Podcast (" + AppUtils.getAppName(this, sourceIndex) + ")";

            }
        }
    }

    /**
     * True only when both the service and a playlist exist and isSamePlaylist matches the
     * service's playlist. Stop, rewind, seek and track-change handling depend on it.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * False when the cache service is unbound. Otherwise true for any status other than QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING, so NONE, STREAMING, PAUSED, CANCELLED and ERROR all
     * allow a new download.
     */
    private boolean canDownload(String file) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(file);
        return (status != CacheItem.CacheStatus.QUEUED)
                && (status != CacheItem.CacheStatus.DOWNLOADING)
                && (status != CacheItem.CacheStatus.DOWNLOADED)
                && (status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Unlike isQueuedOrDownloading, this ignores QUEUED; updateCacheMenu uses it for the cancel
     * item, while onPrepareOptionsMenu and the context menu use the queued-or-downloading test.
     */
    private boolean isDownloading(String file) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(file);
        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Reads only the playlist's own current index and does not consult the service.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(file);
        return (status == CacheItem.CacheStatus.QUEUED)
                || (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Adds to isPlaylistActive the test that the service's current track is the displayed one. It
     * does not look at playback state, so it is also true while paused or stopped on this track.
     */
    private boolean isPlayingCurrentTrack() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.currentTrackIndex == trackIndex));
    }

    /**
     * Null or empty file strings never count as a match, whatever getCurrentFile returns.
     */
    private boolean isCurrentFile(String file) {
        return (((file != null) && (file.length() > 0)) && file.equals(getCurrentFile()));
    }

    /**
     * NONE stands in for the status whenever the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri) {
        return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Acts only when the service is on this playlist and this track. The cache entry is marked
     * PAUSED before the PAUSE action is sent to the service with startService.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Skips ids already in the menu, so repeated calls add each entry once; all entries go in
     * group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int stringResId) {
        if (menu.findItem(menuItemId) == null)
            menu.add(0, menuItemId, 0, stringResId);
    }

    /**
     * Returns the URI of the displayed track, which is not necessarily the playlist's current one,
     * or an empty string when there is no playlist or item. The broadcast handlers compare
     * incoming URIs with this value.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }

        return "";
    }

    /**
     * Built for long-presses on the play button, pause button and buttons area. Without both a
     * bound cache service and a playlist, the menu gets only its header title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers remote items with no cached copy: download, cancel, stream, pause
            // and stop. The else branch covers local files, assets and already-cached items, which
            // can only be played, paused or stopped.
            if ((item != null) && item.isRemote() && !audioCacheService.hasCachedFile(getCurrentFile())) {
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, DOWNLOAD_AND_PLAY_ID,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, DOWNLOAD_ONLY_ID, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CANCEL_DOWNLOAD_ID,
                            R.string.audio_context_menu_cancel_download);
                }
                boolean show_stream_menu_item = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFile());
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused.
                    show_stream_menu_item = (status != CacheItem.CacheStatus.STREAMING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADED) &&
                            (status != CacheItem.CacheStatus.PLAYING) &&
                            (status != CacheItem.CacheStatus.PAUSED);
                }
                if (show_stream_menu_item) {
                    addMenuItem(menu, STREAM_ID, R.string.audio_context_menu_stream);
                }
                // isPlayingCurrentTrack is true only with a bound service, so audioService is
                // non-null by the time isPlaying is called.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isPlayingCurrentTrack is false, so the condition short-circuits
                // to true and PLAY is added without touching audioService.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !(audioService.isPlaying()))
                        addMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);
                } else {
                    if (!isPlayingCurrentTrack() || !(audioService.isPlaying()))
                        addMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only when the seek bar has moved past zero; delete is offered
            // whenever a cached copy exists.
            if ((seekBar != null) && (seekBar.getProgress() > 0))
                addMenuItem(menu, REWIND_ID, R.string.audio_context_menu_rewind);
            if (audioCacheService.hasCachedFile(getCurrentFile())) {
                addMenuItem(menu, DELETE_ID, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Context menu ids, all distinct, matched by the switch in onContextItemSelected.
     */
    private static final int PLAY_ID = 15;
    private static final int PAUSE_ID = 16;
    private static final int STOP_ID = 17;
    private static final int REWIND_ID = 18;
    private static final int DOWNLOAD_ONLY_ID = 12;
    private static final int DOWNLOAD_AND_PLAY_ID = 11;
    private static final int STREAM_ID = 14;
    private static final int CANCEL_DOWNLOAD_ID = 13;
    private static final int DELETE_ID = 19;

    /**
     * Branches that return true skip the trailing analytics call. PLAY, STREAM, and
     * download-and-play with an item present break out of the switch and reach it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;

        int id = menuItem.getItemId();

        switch (id) {
            case PLAY_ID:
                playTrack(playerType);
                break;
            // Cancelling needs the bound cache service; there is no Intent fallback here, unlike
            // download and delete.
            case CANCEL_DOWNLOAD_ID:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Download only: the direct call passes false, and the unbound path sends AUTOPLAY
            // false with the URI in FROM_URI.
            case DOWNLOAD_ONLY_ID:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Download and play: a play PendingIntent for this playlist and track is built with a
            // request code from RequestCodes.next(). The bound cache service gets it directly;
            // otherwise it travels as AUTOPLAY_INTENT with AUTOPLAY true. Without a playlist or
            // item, nothing is sent.
            case DOWNLOAD_AND_PLAY_ID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast_1603635523_6789f1768a.getPlayPendingIntent(this, playlist,
                                trackIndex, item.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case STREAM_ID:
                // Streams the remote item whatever the player-type preference says.
                playTrack(PlayerType.STREAM);
                break;
            case PAUSE_ID:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case STOP_ID:
                if (isPlaylistActive()) {
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case REWIND_ID:
                // Seeks the service to 0 and clears the saved position of the playlist's current
                // item. The seek bar and label are reset only when the service is on the displayed
                // track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            audioCacheService.setProgress(item.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case DELETE_ID:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls layout is inflated from the ViewStub before the play, pause
        // and buttons views are looked up, because those views live in the inflated layout.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603635523_6789f1768a_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID makes the inflated root keep the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // Each control gets its click listener and is registered for the context menu, so a long
        // press opens the menu built in onCreateContextMenu.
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

        if (sourceIndex == -1) {
            sourceIndex = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1603635523_6789f1768a");
        }

        if (savedInstanceState != null) {
            // The track index saved by onSaveInstanceState comes back here. It is shown only if a
            // playlist is already set; otherwise onStart shows it once the playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        // With a playlist but no track yet, the launching intent's TRACK_INDEX selects the track.
        // The playlist is reloaded from the playlist manager before showTrack runs.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int track_index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1603635523_6789f1768a_PlaylistManager.getCurrentPlaylist();
                showTrack(track_index);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The theme colour is applied first; onToolbarSwatchReady may replace it later.
        applyTint(-1);
    }

    /**
     * View references looked up lazily and kept so updatePlayPauseButtons does not search the
     * layout each time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These four items are kept so that onPrepareOptionsMenu, updateGotoItem and
        // updateCacheMenu can toggle them; they stay null until the menu is created.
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

                    int iconId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(iconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Finishes through the superclass's three-argument overload with the inflater already used
        // here.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again once the superclass signals a delayed ad load.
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
            // setIntent replaces the stored intent so that a later onStart reading getIntent sees
            // the new TRACK_INDEX. The manager's playlist is adopted when it has one, and a track
            // is shown only when the extra is present.
            setIntent(intent);
            Playlist currentPlaylist = Podcast_1603635523_6789f1768a_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int track_index = intent.getIntExtra("TRACK_INDEX", -1);
            if (track_index != -1) {
                showTrack(track_index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Cases that build an Intent break out of the switch to the shared startActivity at the
        // end; the others return true at once.
        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
						setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track, or explains by toast why there is none to
                // jump to.
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                        showTrack(currentTrackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                // Opens the podcast preferences; the changed player type is read again in the next
                // onStart.
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.share: {
                // Builds share text of the form "title (X, Y, date) uri" from whichever of author,
                // album and date are present. An item with only an author X gives "title (X)
                // uri".
                String title = getTitle().toString();
                // With no playlist, the activity title is shared as is. With a playlist but no
                // item at trackIndex, the shared title is empty. If only a date exists and
                // DateParser cannot parse it, the parentheses stay empty.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;

                        String audioAuthor = audioItem.artist;
                        String audioAlbum = audioItem.album;
                        String audioDate = audioItem.date;

                        boolean showAuthor = (audioAuthor != null) && (audioAuthor.length() > 0);
                        boolean showAlbum = (audioAlbum != null) && (audioAlbum.length() > 0);
                        boolean showDate = (audioDate != null) && (audioDate.length() > 0);

                        if (showAuthor || showAlbum || showDate) {
                            title += " (";
                            if (showAuthor) {
                                title += audioAuthor;
                                if (showAlbum) {
                                    title += ", " + audioAlbum;
                                }
                                if (showDate) {
                                    Date d = DateParser.parse(audioDate);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this,
                                                d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (showAlbum) {
                                title += audioAlbum;
                                if (showDate) {
                                    Date d = DateParser.parse(audioDate);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this,
                                                d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            if (showDate && !showAuthor && !showAlbum) {
                                Date d = DateParser.parse(audioDate);
                                if (d != null) {
                                    title += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += audioItem.uri;
                    } else {
                        title = "";
                    }
                }
                // The finished title is wrapped in the listening_to string and sent as plain text
                // to any share target.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item is shown only when the service holds this playlist, the playlist has a
        // current track and that track is not the one displayed.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isActive && (currentTrackIndex != -1) &&
                        (currentTrackIndex != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download shows for remote uncached items that canDownload allows, and cancel for remote
        // uncached items that are queued or downloading. Delete shows for remote items with a
        // cached copy. All three are hidden when downloads are off, the cache service is unbound
        // or there is no playlist.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean show = (item != null) && item.isRemote() && !audioCacheService.hasCachedFile(file);

            if (downloadItem != null) {
                downloadItem.setVisible(show && canDownload(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(show && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.hasCachedFile(getCurrentFile()));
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
        // Saved under the same "Track" key that onCreate reads back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist comes from the playlist manager when none is held. A known trackIndex is
        // redrawn; otherwise the intent's TRACK_INDEX picks the track.
        if (playlist == null) {
            playlist = Podcast_1603635523_6789f1768a_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int track_index = -1;
            if (trackIndex != -1) {
                track_index = trackIndex;
                showTrack(track_index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track_index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track_index != -1) {
                        showTrack(track_index);
                    }
                }
            }
        }

        // The preference is read on every start, so a change made in PodcastPreferences applies on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to the audio service with the START action and player type 2, but does not start
        // it; launchService starts it when the user plays. The guard prevents a second bind while
        // one is pending.
        if (!serviceConnected && !playerBindRequested) {
            playerBindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already bound
        // from an earlier start, only its active file and preload file are set again.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1603635523_6789f1768a_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, so every start registers a fresh set exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Runs last, after the playlist, track and bindings are set up, to paint the seek bar from
        // whatever is available now.
        updateProgress();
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
    public void onStop() {
        super.onStop();
        // The cache state save is requested before audioCacheService is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinding resets the connected and requested flags, so the next onStart binds again from
        // scratch.
        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            playerBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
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
        // The cached status and seek bar views are dropped and looked up again when next needed.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls and header colours unchanged. The text colour is
        // applied either way, and -1 there falls back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(textColor);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the superclass handles back, so the activity closes instead of
        // taking the superclass's back handling.
        finish();
        super.onBackPressed();
    }

    private void playTrack(PlayerType playerType) {
        // Needs a playlist and a valid trackIndex. The bound service is first given this playlist,
        // set to player type 2 and marked active, so the PLAY intent's TRACK_INDEX refers to this
        // playlist.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local files and assets go straight to PLAY. Remote, non-live items go to the
                // cache checks below. A live stream, or an item that is none of local, asset or
                // remote, falls through with no intent sent.
                if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
                    if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.hasCachedFile(audioItem.uri)) {
                                // Already in the cache: play the cached copy
                                Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                                // The seek bar position, in milliseconds, becomes SEEK_TO and is
                                // also stored as the file's saved progress, so playback resumes
                                // where the bar shows.
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.uri, seekPosition);
                                // The label is STREAMING when the service is already streaming
                                // this very file; otherwise it is PLAYING.
                                updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming())
                                        ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                launchService(playIntent);
                                return;
                            }
                            if (playerType == PlayerType.STREAM) {
                                Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.uri, seekPosition);
                                // The label is PLAYING when the service is already playing a local
                                // copy of this file; otherwise it is STREAMING.
                                updateStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingLocalFile())
                                        ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                launchService(playIntent);
                                return;
                            }
                            // Otherwise download first and play once it is cached
                            if (canDownload(audioItem.uri)) {
                                String uri = audioItem.uri;
                                if ((uri != null) && (uri.length() > 0)) {
                                    if (StorageUtils.isAvailable()) {
                                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                        if (!audioCacheService.download(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    // Reached when external storage is unavailable; nothing is
                                    // downloaded or played.
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }
                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                    launchService(playIntent);
                }
            }
        }
    }

    /**
     * The position in milliseconds from the seek bar, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Shared playlist; it may be swapped for the service's own instance when the audio service
     * connects.
     */
    private Playlist playlist;
    private ProgressBar downloadProgress;

    /**
     * When the cache service binds, it is given its active file and preload file. The displayed
     * track's status, saved position and menu items are then refreshed. The saved position is
     * skipped when the player is on this track, because the live position is shown then.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.setActiveFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1603635523_6789f1768a_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        if (!isPlayingCurrentTrack()) {
                            showCachedProgress(item.uri);
                        }
                    }
                    updateCacheMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Bound and bind-requested flags for the cache service, kept in step by onStart and onStop the
     * same way as the audio service flags.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    // Toggles the current time text so that it blinks
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the current-time label and flips statusVisible, so
            // successive ticks alternate between the two.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private boolean statusVisible;
    // Updates the seek bar every second while the current track plays
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Only the displayed track moves the bar. The runnable reposts itself every 1000 ms
            // while the service is playing, so a paused player gets one update and then no more.
            if ((seekBar != null) && (audioService != null)
                    && (audioService.isPlaying() || audioService.isPaused())) {
                if (isPlayingCurrentTrack()) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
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
     * Looks the seek bar up only when the cached reference is null, for example after onStop
     * cleared it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * STOPPED and READY clear the status line; any other status shows its label from getLabel.
     */
    private void updateStatusText(CacheItem.CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((cacheStatus == CacheItem.CacheStatus.STOPPED)
                    || (cacheStatus == CacheItem.CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible, and a click anywhere in the buttons
     * area does what the visible button would do.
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

    /**
     * Only a positive saved position is applied; 0 or no entry leaves the seek bar as it is.
     */
    private void showCachedProgress(String uri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(uri);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            }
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

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Does nothing until currentTimeText has been looked up, for example by setCurrentTime. The
     * label is shown at once, so blinking starts from a visible state.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean gotoItemVisible = gotoCurrentTrackItem.isVisible();
            // Uses the playlist's own current index, and calls supportInvalidateOptionsMenu only
            // when the visibility actually changes.
            boolean visible = (audioService != null) && (trackIndex != -1) && (isPlaylistActive()) &&
                    !isCurrentTrack();
            if (gotoItemVisible != visible) {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void syncWithService() {
        if (audioService != null) {
            // When the player is elsewhere, the screen shows the play button, the saved progress
            // and a blinking time. Otherwise the buttons and status follow the playback state.
            if (!isPlayingCurrentTrack()) {
                updatePlayPauseButtons(false);
                updateProgress();
                startBlinking();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());
            CacheItem.CacheStatus newCacheStatus;
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateProgress();
                startBlinking();
                newCacheStatus = resolveCacheStatus(getCurrentFile(),
                        CacheItem.CacheStatus.PLAYING);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlinking();
                newCacheStatus = CacheItem.CacheStatus.PAUSED;
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                newCacheStatus = resolveCacheStatus(getCurrentFile(),
                        CacheItem.CacheStatus.STOPPED);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                // While preparing, buffering text appears only for remote items with no cached
                // copy. The method returns before updateStatusText, as it does for any state not
                // handled here.
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isRemote()
                            && ((audioCacheService == null)
                            || !audioCacheService.hasCachedFile(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
                return;
            } else {
                return;
            }
            updateStatusText(newCacheStatus);
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Unlike getSeekBar, this looks the seek bar up on every call. When the service is prepared on
     * this track, the bar's max and position come from the service in milliseconds; a duration of
     * 185000 gives a max of 185000 and a total label from formatMillis. Otherwise the bar shows
     * the cache's saved position, or 0.
     */
    private void updateProgress() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
            boolean play = (playlist != null)
                    && ((playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && play) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // The progress updater is started only while playing; it stops rescheduling
                    // itself once playback halts.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = 0;
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if ((audioCacheService != null) && (item != null)) {
                    if ((position = audioCacheService.getProgress(item.uri)) > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the previous one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                    // Only drags by the user count. The service seeks only when it is on this
                    // track. Otherwise the new position is just shown and stored in the cache, so
                    // the next play starts there through getSeekPosition.
                    if ((fromUser) && (audioService != null)) {
                        boolean playlistActive = (isPlaylistActive());
                        boolean isCurrentTrack = (playlistActive) && (audioService.currentTrackIndex == trackIndex);

                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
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

            // Shows the pause button only while the service is playing this playlist at this
            // track.
            updatePlayPauseButtons((audioService.isPlaying()) && ((playlist != null)
                    && ((playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex)));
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

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Without a bound cache service, the status line is left untouched.
     */
    private void updateCacheStatus(String file) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus;
            cacheStatus = audioCacheService.getStatus(file);
            updateStatusText(cacheStatus);
        }
    }

    /**
     * Computes each item's wanted visibility, changes only the items that differ and rebuilds the
     * menu only if something changed. An unbound cache service or a missing playlist hides all
     * three items.
     */
    private void updateCacheMenu() {
        if ((audioCacheService != null) && (playlist != null)) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean show = ((item != null) && item.isRemote()
                    && !audioCacheService.hasCachedFile(file));
            boolean refreshActionBar = false;

            if (downloadItem != null) {
                boolean downloadItemVisible = downloadItem.isVisible();
                boolean visible = (show && canDownload(file));
                if (downloadItemVisible != visible) {
                    downloadItem.setVisible(visible);
                    refreshActionBar = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelDownloadItemVisible = cancelDownloadItem.isVisible();
                boolean visible = (show && isDownloading(file));
                if (cancelDownloadItemVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    refreshActionBar = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteItemVisible = deleteItem.isVisible();
                boolean visible = ((item != null) && item.isRemote() && audioCacheService.hasCachedFile(getCurrentFile()));
                if (deleteItemVisible != visible) {
                    deleteItem.setVisible(visible);
                    refreshActionBar = true;
                }
            }

            if (refreshActionBar)
                supportInvalidateOptionsMenu();
        } else {
            boolean refreshActionBar = false;
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    refreshActionBar = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    refreshActionBar = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    refreshActionBar = true;
                }
            }

            if (refreshActionBar)
                supportInvalidateOptionsMenu();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles player broadcasts. Only state changes about this screen's player type and
            // displayed track change the buttons and status.
            String action = intent.getAction();
            String file;

            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra(
                        "com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
                // The event is applied only for player type 2, when the playlist's current index
                // is the displayed track and the broadcast item isSameAs that track. Anything else
                // resets the view to a stopped look.
                if ((playerType == 2) && (playlist != null) &&
                        (currentItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameAs(playlist.getCurrentItem()))) {
                    // PlaybackState.valueOf throws for a state name that is not one of the enum's
                    // constants, and for a missing STATE extra.
                    boolean play =
                            (AudioService.PlaybackState.valueOf(stateString)
                                    == AudioService.PlaybackState.Playing);
                    updatePlayPauseButtons(play);

                    CacheItem.CacheStatus newCacheStatus;
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
                            stateString);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateProgress();
                        startBlinking();
                        newCacheStatus = resolveCacheStatus(getCurrentFile(),
                                CacheItem.CacheStatus.PLAYING);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        newCacheStatus = CacheItem.CacheStatus.PAUSED;
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        newCacheStatus = resolveCacheStatus(getCurrentFile(),
                                CacheItem.CacheStatus.STOPPED);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.isRemote()
                                    && ((audioCacheService == null)
                                    || !audioCacheService.hasCachedFile(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                        return;
                    } else {
                        return;
                    }

                    updateStatusText(newCacheStatus);

                    // The goto item is refreshed only when playback starts.
                    if (AudioService.PlaybackState.valueOf(stateString) ==
                            AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }

                return;
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and stores the position only when the broadcast FILE is the
                // displayed track's URI.
                file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
                return;

            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text changes are not shown on this screen.
                return;
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the player to another track only when the service holds this playlist
                // and the index differs from the one shown.
                int position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                if (position != trackIndex && isPlaylistActive()) {
                    showTrack(position);
                }
                return;
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Handles cache broadcasts. Each branch acts only when the broadcast URI is the
            // displayed track's URI.
            String action = intent.getAction();
            String file;
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if ((filename != null) && ((filename.equals("audio_cache.dat"))
                        || (filename.equals("Podcast_1603635523_6789f1768a_cache.dat")))) {
                    updateCacheMenu();
                }
                return;
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((file != null) && (file.length() > 0)) {
                    if (file.equals(getCurrentFile())) {
                        updateCacheMenu();
                    }
                }
                return;
            } else if (("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
                    ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((file != null) && (file.length() > 0)) {
                    if (file.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateCacheMenu();
                        updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        if (audioCacheService != null) {
                            if (playlist != null) {
                                // Unless the audio service is on this track the position is -1, and
                                // only the status is stored; the saved position is left as it was.
                                int position = isPlayingCurrentTrack() ? audioService.getCurrentPosition()
                                        : -1;
                                if (position != -1) {
                                    audioCacheService.setProgress(file, position,
                                            CacheItem.CacheStatus.DOWNLOADED);
                                } else {
                                    audioCacheService.setStatus(file, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
                return;
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((file != null) && (file.length() > 0)) {
                    if (file.equals(getCurrentFile())) {

                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    } else {
                                        if (audioCacheService != null)
                                            updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }

                                    updateCacheMenu();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast_1603635523_6789f1768a_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((file != null) && (file.length() > 0)) {
                    if (file.equals(getCurrentFile())) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateCacheMenu();
                    }
                }
                return;
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty ERROR_MESSAGE is shown through the error_message format; otherwise
                // the generic ERROR label appears.
                file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((file != null) && (file.length() > 0)) {
                    if (file.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra(
                                "com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateCacheMenu();
                    }
                }
                return;
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file in FILE rather than FROM_URI. CacheStatus.valueOf
                // throws for a status string that is not one of the enum's names.
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if ((filename != null) && (filename.length() > 0)) {
                    if (filename.equals(getCurrentFile())) {
                        String status = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                        if (status != null) {
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                            updateStatusText(cacheStatus);
                            updateCacheMenu();
                        }
                    }
                }
                return;
            }
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles progress, cancel and error broadcasts from the downloader for the displayed
            // track's URI.
            String action = intent.getAction();
            String file;

            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((file != null) && (file.length() > 0)) {
                    if (file.equals(getCurrentFile())) {
                        long progress_bytes = intent.getLongExtra(
                                "com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0L);
                        long total_bytes =
                                intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0L);

                        // With a known total, the text shows bytes of total, and both values go
                        // through toProgressValue before reaching the bar. The bar stays visible
                        // while progress is below max and hides when they meet. A total of 0 shows
                        // the byte count alone and leaves the bar untouched.
                        if (total_bytes > 0L) {
                            setStatusText(TimeFormatter.formatProgress(context, progress_bytes, total_bytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progress = TimeFormatter.toProgressValue(progress_bytes);
                            int max = TimeFormatter.toProgressValue(total_bytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(
                                        R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(
                                        (progress < max) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatBytes(context, progress_bytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateCacheMenu();
                    }
                }
                return;
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download shows the CANCELLED label, hides the bar and refreshes the
                // menu, so download can be offered again.
                file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((file != null) && (file.length() > 0)) {
                    if (file.equals(getCurrentFile())) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);

                        hideDownloadProgress();
                        updateCacheMenu();
                    }
                }
                return;
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                // Errors show the message or the ERROR label, then hide the bar and refresh the
                // menu the same way a cancel does.
                file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if ((file != null) && (file.length() > 0)) {
                    if (file.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra(
                                "com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();
                        updateCacheMenu();
                    }
                }
            }
        }
    }
}
