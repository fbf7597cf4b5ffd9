/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services: AudioService plays tracks, and AudioCacheService keeps a download
 * status and a saved position for each item URI. onStart loads the playlist, renders the episode
 * with showTrack, binds both services and registers three local broadcast receivers. onStop saves
 * the cache, unbinds, unregisters and drops cached views. When the audio service connects, the
 * activity either adopts the service's playlist or hands its own over. Later broadcasts refresh
 * the seek bar, the play/pause buttons, the status line and the menus, all compared against
 * currentTrack.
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

/**
 * State comes from two sources. The services own playback and cache data, and this activity only
 * mirrors that data into views. Each service reference is valid only between its connection
 * callback and onStop, so every use first checks it for null.
 */
public class Podcast_1602979743_c47cd7f38d_Episode extends AndromoActivity
{
    /**
     * Static, so every instance shares it. It gates the download, cancel-download and delete
     * options items in onPrepareOptionsMenu, and the download entries in the context menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Used only by isParentReachable, which asks it whether a parent screen is reachable under the
     * "material" key.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created when the activity is constructed. It serves only to post the delayed status restore
     * after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play/pause icons and colour for the episode text views. applyThemeColor
     * replaces it either from the toolbar theme or from the heading swatch colour.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * -1 means not looked up yet. onCreate fills it once from AppUtils.getCategoryId, and
     * showTrack uses it to build a screen name.
     */
    int podcastId = -1;

    /**
     * Index into playlist of the episode on screen, or -1 for none. It is saved under "Track"
     * across recreation. Comparing it with the service's currentTrackIndex is how every method
     * decides whether the shown episode is the one the service is handling.
     */
    private int currentTrack = -1;
    /**
     * These menu item references are captured in onCreateOptionsMenu and stay null until the
     * options menu exists, so every toggle checks them for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * True keeps the share item as an always-visible action. False removes it from the menu.
     */
    private boolean shareEnabled = true;

    /**
     * Set only from the binder in onServiceConnected. It is cleared on disconnect and in onStop,
     * so it is non-null only while the activity is bound.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection;
    /**
     * Connected is true once the service reference is obtained. Pending is set just before
     * bindService and cleared only in onStop. Together they stop onStart from issuing a second
     * bind while one is outstanding or active.
     */
    private boolean audioServiceConnected;
    private boolean audioBindPending;
    /**
     * A non-null receiver means it is currently registered with broadcastManager. onStart
     * registers only when the field is null, and onStop unregisters it and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Counterpart of the audio binding state for AudioCacheService. Unlike the audio side,
     * cacheServiceBound turns true as soon as the connection arrives, even if the binder holds no
     * service.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheServiceBound;
    private boolean cacheBindPending;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Preferred way to start a remote, uncached track: STREAM plays it from the network, and any
     * other value downloads it first. It is reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * May be replaced by the service's own Playlist object when isSamePlaylist reports a match.
     * After that, the current index and playback state are read from the object the service
     * updates.
     */
    private Playlist playlist;
    /**
     * Views looked up lazily on first use. onStop nulls statusText and seekBar so they are looked
     * up again after the activity restarts.
     */
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * Visibility the blink runnable applies on its next tick. It is flipped after each tick, so
     * the current-time text alternates between visible and invisible.
     */
    private boolean blinkVisible;
    private Blinker blinker;
    private SeekBar seekBar;
    /**
     * Looks the seek bar up only when the field is null. It returns null when the layout has no
     * R.id.seekbar, and callers then read the seekBar field directly after a non-null result.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Creates the service connections and runnables here because each one captures this activity's
     * fields. No view is touched until onCreate.
     */
    public Podcast_1602979743_c47cd7f38d_Episode()
    {
        this.audioServiceConnected = false;
        this.audioBindPending = false;
        this.audioService = null;

        this.cacheServiceBound = false;
        this.cacheBindPending = false;
        this.cacheService = null;
        this.playlist = null;
        this.timeCurrentText = null;
        this.timeTotalText = null;
        this.statusText = null;
        this.downloadProgress = null;

        this.buttonsView = null;
        this.audioConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // The binder exposes its service through serviceRef.get(). If that yields null,
                // the method returns before anything is marked connected.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceRef.get();

                if (audioService == null)
                {
                    return;
                }

                audioServiceConnected = true;
                // onStart already ran setupSeekBar while audioService was null and so returned
                // early. Running it now fills the seek bar from the live player.
                setupSeekBar();

                // There are three cases when the activity already has a playlist. If the service
                // holds the same playlist, the activity adopts the service's object. If the
                // service holds a different playlist that is Preparing, Playing or Paused, it is
                // left alone so other playback is not replaced. Otherwise, when the other playlist
                // is stopped or the service has none, this playlist is handed over with player
                // type 2.
                if (playlist != null)
                {
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(currentPlaylist))
                        {
                            playlist = currentPlaylist;
                        }
                        else
                        {
                            if (currentPlaylist.state != AudioService.PlaybackState.Preparing
                                    && currentPlaylist.state != AudioService.PlaybackState.Playing
                                    && currentPlaylist.state != AudioService.PlaybackState.Paused)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The goto-current-track item depends on the service's playlist, which was
                    // unknown when the menu was last prepared. Invalidating makes
                    // onPrepareOptionsMenu recompute it.
                    supportInvalidateOptionsMenu();

                    // When the shown track is the paused current item, blinking stops so the
                    // paused position stays steadily visible.
                    if (audioService != null && playlist.getCurrentIndex() == currentTrack && audioService.playbackState == AudioService.PlaybackState.Paused)
                    {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                        {
                            stopBlinking();
                        }
                    }

                    return;
                }

                // Without a playlist of its own, the activity adopts the service's non-empty
                // playlist only if it has player type 2 and was created by this activity. That is
                // true when the stored class name equals this class's name, or when this class's
                // name contains the stored activityName. showTrack then jumps to the service's
                // current index.
                final Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0)
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        final String className = Podcast_1602979743_c47cd7f38d_Episode.this.getClass().getName();
                        if (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.activityName))
                        {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // audioBindPending stays true, so onStart will not bind again. The existing
                // binding remains in place until onStop unbinds it.
                audioServiceConnected = false;
                audioService = null;
            }
        };

        this.cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder) service;
                cacheService = (AudioCacheService) binder.serviceRef.get();
                // Marked bound before the null check. With an empty reference the flag is true
                // while cacheService stays null, and every later use checks the reference.
                cacheServiceBound = true;

                if (cacheService != null)
                {
                    // Selects the two cache data files by name. onStart reapplies the same pair
                    // when already bound, and the LOADED branch of the cache receiver matches
                    // these two names.
                    cacheService.setActiveFile("audio_cache.dat");
                    cacheService.preloadFile("Podcast_1602979743_c47cd7f38d_cache.dat");
                    if (playlist != null)
                    {
                        // Snapshot of the shown index. The cache status line is refreshed for that
                        // item's URI.
                        final int trackIndex = currentTrack;
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            updateCacheStatus(item.uri);
                            boolean playingThisFile = false;
                            if (audioService != null)
                            {
                                // The service's live position wins over the saved one when it is
                                // playing this exact track. In that case the saved progress is not
                                // restored, so it cannot overwrite what the seek updater shows.
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
                                {
                                    playingThisFile = true;
                                }
                            }
                            if (!playingThisFile)
                            {
                                restoreSeekProgress(item.uri);
                            }
                        }

                        // Download, cancel and delete visibility depends on cache status, which is
                        // only known now.
                        updateMenuItems();
                    }
                }
            }

            // Clearing cacheBindPending is left to onStop, so onStart will not bind again
            // meanwhile.
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                cacheServiceBound = false;
                cacheService = null;
            }
        };

        // The Blinker runs this runnable repeatedly while started. Each run applies blinkVisible
        // to the current-time text and then flips it. Nothing happens until timeCurrentText has
        // been looked up by setCurrentTime.
        this.blinker = new Blinker(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (timeCurrentText != null)
                        {
                            timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                            blinkVisible = !blinkVisible;
                        }
                    }
                }
        );

        // Runs once per second while the service is playing. It updates the bar only when the
        // service's playlist and index match the shown track, but keeps rescheduling either way as
        // long as isPlaying() is true. Pausing or stopping ends the loop.
        this.seekBarUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                // onStop nulls seekBar, so a pending run ends here and the loop stops while the
                // activity is not visible.
                if (seekBar == null)
                {
                    return;
                }

                if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
                {
                    final boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    final boolean sameTrack = samePlaylist && audioService.currentTrackIndex == currentTrack;

                    if (sameTrack)
                    {
                        final int seekPosition = audioService.getCurrentPosition();

                        // A position of zero or less is shown as 0:00 rather than being passed to
                        // the formatter.
                        if (seekPosition > 0)
                        {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Prefers the cache service's status for the file and falls back to the given default when
     * that status is NONE or no service is bound. For example, an uncached stream (NONE) while
     * playing shows PLAYING, but a file marked DOWNLOADED keeps that label.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String currentFileName, CacheItem.CacheStatus defaultStatus)
    {
        CacheItem.CacheStatus cacheStatus = cacheService != null ? cacheService.getStatus(currentFileName) : CacheItem.CacheStatus.NONE;
        if (cacheStatus == CacheItem.CacheStatus.NONE)
        {
            cacheStatus = defaultStatus;
        }
        return cacheStatus;
    }

    /**
     * onCreate calls this with -1 and onToolbarSwatchReady calls it with the heading colour. On
     * the -1 path, a theme attribute that resolves to 0 leaves accentColor unchanged.
     */
    private void applyThemeColor(int swatchColor)
    {
        // -1 means no swatch color: derive one from the toolbar theme
        if (swatchColor == -1)
        {
            // The theme's toolbar colour is turned into a contrasting colour, so the controls stay
            // readable on the toolbar background.
            final int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeRes));
            }
        }
        else
        {
            accentColor = swatchColor;
        }

        // Each view is optional in the layout. Missing ones are skipped, so the method works with
        // any layout variant.
        ImageView ivPlay = (ImageView)findViewById(R.id.play);
        if (ivPlay != null)
        {
            ivPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivPause = (ImageView)findViewById(R.id.pause);
        if (ivPause != null)
        {
            ivPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTimeCurrent = (TextView)findViewById(R.id.time_current);
        if (tvTimeCurrent != null)
        {
            tvTimeCurrent.setTextColor(accentColor);
        }

        TextView tvStatus = (TextView)findViewById(R.id.status_text);
        if (tvStatus != null)
        {
            tvStatus.setTextColor(accentColor);
        }

        TextView tvTimeTotal = (TextView)findViewById(R.id.time_total);
        if (tvTimeTotal != null)
        {
            tvTimeTotal.setTextColor(accentColor);
        }

        TextView tvTrackText = (TextView)findViewById(R.id.track_text);
        if (tvTrackText != null)
        {
            tvTrackText.setTextColor(accentColor);
        }

        TextView tvDate = (TextView)findViewById(R.id.date_text);
        if (tvDate != null)
        {
            tvDate.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    @Override
    protected boolean isDetailActivity() {return true;}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1602979743_c47cd7f38d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Only a real swatch colour, meaning anything other than -1, repaints the controls and header
     * backgrounds. The heading colour is always passed on, and -1 there makes applyThemeColor
     * derive a colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int headingColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout llControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llControls != null)
            {
                llControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout llExtras = (LinearLayout)findViewById(R.id.episode_header);
            if (llExtras != null)
            {
                llExtras.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(headingColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Replacing the stored intent makes later getIntent calls, such as the one in onStart,
            // read this intent's TRACK_INDEX.
            setIntent(intent);

            // The manager's playlist replaces the current one only when it is non-null. An intent
            // without a playlist behind it keeps the old one.
            final Playlist freshPlaylist = Podcast_1602979743_c47cd7f38d_PlaylistManager.getCurrentPlaylist();
            if (freshPlaylist != null)
            {
                playlist = freshPlaylist;
            }

            // -1 is the default when the extra is absent and means keep the episode already shown.
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * The ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
     * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int menuId = menuItem.getItemId();
        switch (menuId)
        {
            // Play follows the user's preferred playMode, while id 14 forces streaming even when
            // the preference is to download.
            case 15:
            {
                playTrack(playMode);
                getActivityTitleForAnalytics();
                return true;
            }

            case 14:
            {
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause acts only when the service's playlist and track index match the shown episode.
            // Otherwise the call returns without effect.
            case 16:
            {
                if (isCurrentPlaying())
                {
                    pausePlayback();
                }
                return true;
            }

            // Stop is sent as a STOP intent to AudioService, and only when the service holds this
            // playlist.
            case 17:
            {
                if (isPlaylistPlaying())
                {
                    final Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, Podcast_1602979743_c47cd7f38d_Episode.this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // Download and play builds a PendingIntent that can start playback of this track
            // later. A fresh request code from RequestCodes.next() keeps it from being merged with
            // an earlier PendingIntent.
            case 11:
            {
                if (playlist != null)
                {
                    final AudioItem currentItem = playlist.getItem(currentTrack);
                    if (currentItem != null)
                    {
                        final int requestCode = RequestCodes.next();
                        final PendingIntent autoPlayIntent = Podcast_1602979743_c47cd7f38d.buildServicePendingIntent(this, playlist, currentTrack, currentItem.title, requestCode);

                        // When bound, the download goes through the service directly. Otherwise
                        // the same request is sent as a DOWNLOAD intent carrying the URI, the
                        // autoplay flag and the PendingIntent, so it works before the binding
                        // completes.
                        if (cacheService != null)
                        {
                            cacheService.download(getCurrentFileName(), false, true, autoPlayIntent);
                        }
                        else
                        {
                            final Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, Podcast_1602979743_c47cd7f38d_Episode.this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileName());
                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);

                            downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            }

            // Same two routes as download and play, but without autoplay or a PendingIntent.
            case 12:
            {
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFileName(), false);
                }
                else
                {
                    final Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, Podcast_1602979743_c47cd7f38d_Episode.this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                return true;
            }

            // Cancelling needs the bound service. Without it the item is consumed and nothing
            // happens.
            case 13:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            }

            // Deletes the cached copy of the shown URI, through the binding or a DELETE intent.
            case 19:
            {
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentFileName());
                }
                else
                {
                    final Intent deleteIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, Podcast_1602979743_c47cd7f38d_Episode.this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }

                return true;
            }

            case 18:
            {
                if (isPlaylistPlaying())
                {
                    // Rewinds the service's player. The progress reset is stored for the
                    // playlist's current item, which is the item the service is on, and not
                    // necessarily the shown one.
                    audioService.seekTo(0);

                    if (cacheService != null)
                    {
                        if (playlist != null)
                        {
                            final AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null)
                            {
                                cacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    // The visible seek bar is zeroed only when it belongs to the track being
                    // rewound.
                    if (getSeekBar() != null && isCurrentPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            default:
            {
                break;
            }
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(Podcast_1602979743_c47cd7f38d_Episode.this);
        setToolbarTitle(R.string.Podcast_1602979743_c47cd7f38d_activity_title);

        // The controls stub is replaced by the episode_controls layout. If inflation yields no
        // view, the stub is hidden so it takes no space.
        final ViewStub vsControls = (ViewStub)this.findViewById(R.id.music_controls);
        if (vsControls != null)
        {
            // With NO_ID the inflated root keeps whatever id the episode_controls layout
            // gives it.
            vsControls.setLayoutResource(R.layout.episode_controls);
            vsControls.setInflatedId(View.NO_ID);
            final View inflatedControls = vsControls.inflate();
            if (inflatedControls == null)
            {
                vsControls.setVisibility(View.GONE);
            }
        }

        // Long-pressing the play button, the pause button or the whole buttons area opens the
        // episode context menu built in onCreateContextMenu.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Looked up once per instance. The field starts at -1 for every new activity.
        if (podcastId == -1)
        {
            podcastId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1602979743_c47cd7f38d");
        }

        // The restored index is kept even though the playlist is not loaded yet. onStart shows it
        // once the playlist is available, because there currentTrack is not -1.
        if (savedInstanceState != null)
        {
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null)
            {
                if (currentTrack != -1)
                {
                    showTrack(currentTrack);
                }
            }
        }

        // With no restored index, the starting intent's TRACK_INDEX is used, and the playlist is
        // reloaded from the manager first.
        if (playlist != null)
        {
            if (currentTrack == -1)
            {
                final Intent startingIntent = getIntent();
                if (startingIntent != null)
                {
                    final int trackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast_1602979743_c47cd7f38d_PlaylistManager.getCurrentPlaylist();

                    showTrack(trackIndex);
                }
            }
        }
        View contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        // Hardware volume keys then adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applies a theme-derived accent right away. onToolbarSwatchReady may replace it once a
        // swatch is known.
        applyThemeColor(-1);
    }

    /**
     * Rebuilt from the current state each time it opens. Without both a bound cache service and a
     * playlist, only the header title is added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        final ContextMenu contextMenu = menu;
        if (contextMenu == null)
        {
            return;
        }

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null)
        {
            final AudioItem currentItem = playlist.getItem(currentTrack);
            // A remote item with no cached copy gets the download, cancel, stream, pause and stop
            // choices. Everything else, such as local files, assets or cached items, goes to the
            // play branch below.
            if (currentItem != null && currentItem.isRemote() && !cacheService.hasCachedFile(getCurrentFileName()))
            {
                // Download entries appear only while the status is outside QUEUED, DOWNLOADING,
                // DOWNLOADED and PLAYING.
                if (downloadsEnabled && canDownload(getCurrentFileName()))
                {
                    addContextItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addContextItem(contextMenu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileName()))
                {
                    addContextItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the cache status shows the file already streaming,
                // downloading, downloaded, playing or paused.
                final String currentFileName = getCurrentFileName();
                boolean showStreamItem = true;
                if (cacheService != null)
                {
                    final CacheItem.CacheStatus cacheStatus = cacheService.getStatus(currentFileName);
                    if (cacheStatus == CacheItem.CacheStatus.STREAMING || cacheStatus == CacheItem.CacheStatus.DOWNLOADING || cacheStatus == CacheItem.CacheStatus.DOWNLOADED)
                    {
                        showStreamItem = false;
                    }
                    else
                    {
                        if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.PAUSED)
                        {
                            showStreamItem = false;
                        }
                    }
                }

                if (showStreamItem)
                {
                    addContextItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentPlaying())
                {
                    if (audioService.isPlaying())
                    {
                        addContextItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }
                }

                if (isCurrentPlaying())
                {
                    if (audioService.isPlaying() || audioService.isPaused())
                    {
                        addContextItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            else
            {
                // Play is hidden only when the service is actively playing the shown track. A
                // paused or unrelated service still offers Play.
                boolean canPlay = true;
                if (audioService != null)
                {
                    if (isCurrentPlaying())
                    {
                        if (audioService.isPlaying())
                        {
                            canPlay = false;
                        }
                    }
                }

                if (canPlay)
                {
                    addContextItem(contextMenu, 15, R.string.audio_context_menu_play);
                }

                if (audioService != null)
                {
                    if (isCurrentPlaying())
                    {
                        if (audioService.isPlaying())
                        {
                            addContextItem(contextMenu, 16, R.string.audio_context_menu_pause);
                        }
                    }

                    if (isCurrentPlaying())
                    {
                        if (audioService.isPlaying() || audioService.isPaused())
                        {
                            addContextItem(contextMenu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
            }

            // Rewind appears once the bar has moved past zero, whether that position is live or
            // restored from the cache.
            if (seekBar != null)
            {
                if (seekBar.getProgress() > 0)
                {
                    addContextItem(contextMenu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete is offered for any cached copy of the shown URI.
            if (cacheService.hasCachedFile(getCurrentFileName()))
            {
                addContextItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The findItem check keeps an id from being added twice. All items share group 0 and order 0,
     * so they appear in the order they are added.
     */
    private static void addContextItem(ContextMenu menu, int id, int titleResource)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(0, id, 0, titleResource);
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so later calls can toggle
     * their visibility without the Menu object.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is forced to always show as an action with a share icon. When sharing is
        // disabled, the item is removed.
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Delegates to the base class overload that takes the inflater, the menu and a flag set to
        // true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        View contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Sharing builds a text from the shown item: the title, then in parentheses the author, album
     * and a parsed, abbreviated date, each present only if non-empty, then the URI. For example,
     * title T, artist A, album B and a parseable date D give "T (A, B, D) uri", and a title with
     * no metadata gives "T uri".
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String textTitle = "";
                String options = "";

                String title = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null)
                    {
                        textTitle = audioItem.title;

                        String author = audioItem.artist;
                        String category = audioItem.album;
                        String date = audioItem.date;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasCategory = category != null && category.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        // Without an author, the album leads the parenthesis, and the date follows
                        // it only when the album is present.
                        if (hasAuthor || hasCategory || hasDate)
                        {
                            options = textTitle + " (";

                            if (hasAuthor)
                            {
                                options += author;

                                if (hasCategory)
                                {
                                    options += ", " + category;
                                }

                                if (hasDate)
                                {
                                    Date parsed = DateParser.parse(date);
                                    if (parsed != null)
                                    {
                                        options += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else
                            {
                                if (hasCategory)
                                {
                                    options += category;
                                    if (hasDate)
                                    {
                                        Date parsed = DateParser.parse(date);
                                        if (parsed != null)
                                        {
                                            options += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }

                            // Date alone is handled here, so it is the only thing inside the
                            // parenthesis.
                            if (hasDate && !hasAuthor && !hasCategory)
                            {
                                Date parsed = DateParser.parse(date);
                                if (parsed != null)
                                {
                                    options += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            options += ")";
                            textTitle = options;
                        }

                        textTitle += " ";
                        textTitle += audioItem.uri;
                    }
                    title = textTitle;
                }

                // The text is wrapped by the listening_to format string and offered to any app
                // that accepts plain text.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(share);
                return true;
            }

            case R.id.stop:
            {
                if (isPlaylistPlaying())
                {
                    final Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, Podcast_1602979743_c47cd7f38d_Episode.this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }

            case R.id.rewind:
            {
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);

                    if (cacheService != null)
                    {
                        if (playlist != null)
                        {
                            final AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null)
                            {
                                cacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.download:
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFileName(), false);
                }
                else
                {
                    final Intent downloadIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, Podcast_1602979743_c47cd7f38d_Episode.this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                return true;

            case R.id.delete:
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentFileName());
                }
                else
                {
                    final Intent deleteIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, Podcast_1602979743_c47cd7f38d_Episode.this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                return true;

            // Jumps to the index the service's playlist is on. -1 means the playlist has no
            // current track, and a toast explains this instead.
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    final int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                    else
                    {
                        final int errorMessageResource = R.string.no_current_track;
                        Toast.makeText(Podcast_1602979743_c47cd7f38d_Episode.this, errorMessageResource, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    final int errorMessageResource = R.string.error_no_playlist;
                    Toast.makeText(Podcast_1602979743_c47cd7f38d_Episode.this, errorMessageResource, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            // A changed player type takes effect when this activity restarts, because onStart
            // rereads it.
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * The goto item shows only when the service holds this playlist and its current index is set
     * and differs from the shown one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int playlistTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(samePlaylist && playlistTrackIndex != -1 && playlistTrackIndex != currentTrack);
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download options need downloads enabled, a bound cache and a playlist. Otherwise all
        // three are hidden.
        if (downloadsEnabled && cacheService != null && playlist != null)
        {
            final String currentFileName = getCurrentFileName();

            AudioItem currentItem = playlist.getItem(currentTrack);
            // "Remote" here means remote and not yet cached, so a cached remote file offers delete
            // instead of download.
            final boolean isRemote = currentItem != null && currentItem.isRemote() && !cacheService.hasCachedFile(currentFileName);

            if (downloadItem != null)
            {
                downloadItem.setVisible(isRemote && canDownload(currentFileName));
            }

            if (cancelDownloadItem != null)
            {
                // In this method cancel covers both QUEUED and DOWNLOADING, not only an active
                // download.
                cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(currentFileName));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && cacheService.hasCachedFile(currentFileName));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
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

    /**
     * currentTrack is stored under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", currentTrack);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The episode is rendered before the services are bound. The status and progress parts of
     * showTrack skip missing services, and the connection callbacks fill them in later.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Only loaded when absent, so a playlist adopted from the service survives a stop and
        // start.
        if (playlist == null)
        {
            playlist = Podcast_1602979743_c47cd7f38d_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            if (currentTrack != -1)
            {
                final int trackIndex = currentTrack;
                showTrack(trackIndex);
            }
            else
            {
                final Intent startingIntent = getIntent();
                if (startingIntent != null)
                {
                    final int trackIndex = startingIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, with a START intent for player type 2. It starts
        // playing later through startAudioIntent.
        if (!audioServiceConnected && !audioBindPending)
        {
            audioBindPending = true;
            final Intent audioStartIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, Podcast_1602979743_c47cd7f38d_Episode.this.getApplicationContext(), AudioService.class);
            audioStartIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

            bindService(audioStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheBindPending)
        {
            cacheBindPending = true;
            final Intent cacheIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, Podcast_1602979743_c47cd7f38d_Episode.this.getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            // When already bound, only the active and preloaded cache files are selected again.
            if (cacheServiceBound)
            {
                if (cacheService != null)
                {
                    cacheService.setActiveFile("audio_cache.dat");
                    cacheService.preloadFile("Podcast_1602979743_c47cd7f38d_cache.dat");
                }
            }
        }

        // Each receiver is registered once per start. The null check pairs with onStop nulling the
        // field.
        if (audioReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT does not exclude broadcasts sent without a category, because
            // filter matching only requires the intent's own categories to be in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Runs the seek bar setup now; with no service yet it returns early, and the audio
        // connection calls it again.
        setupSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Asks the cache to persist before cacheService is nulled below, so positions saved while
        // visible are kept.
        AudioCacheService.requestSave(this, cacheService);

        // Bindings are released only if they completed. Both flags are reset so the next onStart
        // binds again.
        if (audioServiceConnected)
        {
            this.unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound)
        {
            this.unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            cacheService = null;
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

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling seekBar ends the once-per-second updater at its next run. Both views are looked
        // up again after restart.
        statusText = null;
        seekBar = null;
    }

    private Runnable seekBarUpdater;

    /**
     * Field initialisers run before the constructor body. The same two listener instances serve
     * the buttons and the buttons area.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts the shown track with the preferred play mode.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the shown track is the service's current one.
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
     * Starting the service before binding keeps it alive after the activity unbinds. A bind is
     * added only when not yet connected. An existing connection only needs the seek bar refreshed.
     */
    private void startAudioIntent(Intent intent)
    {
        this.startService(intent);
        if (!audioServiceConnected)
        {
            audioBindPending = true;
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /**
     * Exactly one of play and pause is visible. The whole buttons area also toggles: it pauses
     * while playing and plays otherwise.
     */
    private void updateControls(boolean playing)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The shown item's URI is the key for every cache and download lookup. It is an empty string
     * when there is no playlist or valid item, and the receivers never match an empty key because
     * they require a non-empty URI.
     */
    private String getCurrentFileName()
    {
        if (playlist != null)
        {
            final AudioItem currentItem = playlist.getItem(currentTrack);
            if (currentItem != null)
            {
                return currentItem.uri;
            }
        }

        return "";
    }

    /**
     * Progress is in milliseconds. showTrack sets the maximum to item.duration * 1000, so a
     * 90-second episode gets a maximum of 90000. Without a seek bar the result is 0.
     */
    private int getSeekProgress()
    {
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }

        return 0;
    }

    private boolean canDownload(String encodedFileName)
    {
        boolean canDownload = false;
        if (cacheService == null)
        {
            return false;
        }

        final CacheItem.CacheStatus status = cacheService.getStatus(encodedFileName);

        // Any status other than these four, including NONE, allows a new download.
        canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
        return canDownload;
    }

    /**
     * Only an active download counts. A queued file returns false.
     */
    private boolean isDownloading(String encodedFileName)
    {
        if (cacheService == null)
        {
            return false;
        }

        final CacheItem.CacheStatus status = cacheService.getStatus(encodedFileName);

        final boolean isDownloading = status == CacheItem.CacheStatus.DOWNLOADING;
        return isDownloading;
    }

    /**
     * Used for the cancel entry, which is offered whether the file is waiting or already
     * transferring.
     */
    private boolean isQueuedOrDownloading(String encodedFileName)
    {
        if (cacheService == null)
        {
            return false;
        }

        final CacheItem.CacheStatus status = cacheService.getStatus(encodedFileName);

        final boolean isQueued = status == CacheItem.CacheStatus.QUEUED;
        final boolean isDownloading = status == CacheItem.CacheStatus.DOWNLOADING;
        return isQueued || isDownloading;
    }

    /**
     * True whenever the service holds this playlist, whatever its playback state, even when
     * stopped.
     */
    private boolean isPlaylistPlaying()
    {
        final boolean samePlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return samePlaylist;
    }

    /**
     * Compares the playlist's current index, which the service advances, with the shown index.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == currentTrack;
    }

    /**
     * True when the service's playlist and track index match the shown episode. Whether it is
     * actually playing is not checked.
     */
    private boolean isCurrentPlaying()
    {
        boolean samePlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean sameTrack = samePlaylist && audioService.currentTrackIndex == currentTrack;
        return samePlaylist && sameTrack;
    }

    /**
     * An empty or null name never matches, even when no track is shown and the current name is
     * also empty.
     */
    private boolean isCurrentFile(String fileName)
    {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName());
    }

    private void pausePlayback()
    {
        final boolean samePlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        final boolean sameTrack = samePlaylist && audioService.currentTrackIndex == currentTrack;

        if (samePlaylist && sameTrack)
        {
            if (cacheService != null)
            {
                // The cache status is set to PAUSED before the PAUSE intent is sent.
                cacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);
            }

            startService(new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, Podcast_1602979743_c47cd7f38d_Episode.this.getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Picks how to start the shown track. Local files and assets play directly. Remote files play
     * directly when cached or when streaming is chosen, and are otherwise downloaded first. Live
     * streams and other item kinds fall through and nothing happens.
     */
    private void playTrack(PlayerType playerType)
    {
        // An invalid index or missing playlist does nothing, so currentTrack of -1 never reaches
        // the service.
        if (playlist == null || !playlist.isValidIndex(currentTrack))
        {
            return;
        }

        // The playlist is handed to the service before the PLAY intent, so TRACK_INDEX is resolved
        // against this playlist.
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        final AudioItem item = playlist.getItem(currentTrack);
        if (item == null)
        {
            return;
        }

        if (item.isLocalFile() || item.isAsset())
        {
            final Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, Podcast_1602979743_c47cd7f38d_Episode.this.getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", currentTrack);
            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

            // Playback resumes from the bar's position, and that position is saved to the cache
            // first so it persists.
            final int seekTo = getSeekProgress();
            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
            if (cacheService != null)
            {
                cacheService.setProgress(item.uri, seekTo);
            }
            setStatusText(CacheItem.CacheStatus.PLAYING);
            startAudioIntent(playIntent);
        }
        else
        {
            // Only remote, non-live items reach the cache logic. Everything remote depends on the
            // bound cache service.
            if (!item.isLiveStream() && item.isRemote())
            {
                if (cacheService != null)
                {
                    if (cacheService.hasCachedFile(item.uri))
                    {
                        final Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, Podcast_1602979743_c47cd7f38d_Episode.this.getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", currentTrack);
                        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

                        final int seekTo = getSeekProgress();
                        playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                        cacheService.setProgress(item.uri, seekTo);
                        // A cached file shows STREAMING only if the service is already streaming
                        // this same URI. Otherwise it shows PLAYING.
                        final CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                        setStatusText(status);
                        startAudioIntent(playIntent);
                    }
                    else
                    {
                        if (playerType == PlayerType.STREAM)
                        {
                            final Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, Podcast_1602979743_c47cd7f38d_Episode.this.getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", currentTrack);
                            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

                            final int seekTo = getSeekProgress();
                            playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(item.uri, seekTo);
                            // The streaming path does the reverse: it shows PLAYING only if the
                            // service is already playing this URI from a local file.
                            final CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                            setStatusText(status);
                            startAudioIntent(playIntent);
                        }
                        else
                        {
                            // Download-first mode proceeds only when the status permits a new
                            // download, the URI is non-empty and storage is available. The current
                            // position is saved first so it is not lost.
                            if (canDownload(item.uri))
                            {
                                final String uriString = item.uri;
                                if (uriString != null && uriString.length() > 0)
                                {
                                    if (StorageUtils.isAvailable())
                                    {
                                        final int seekTo = getSeekProgress();
                                        cacheService.setProgress(item.uri, seekTo);

                                        // A false result from download is reported to the user as
                                        // a toast.
                                        if (!cacheService.download(uriString, true))
                                        {
                                            final int errorStringResource = R.string.error_unable_to_start_download;
                                            Toast.makeText(Podcast_1602979743_c47cd7f38d_Episode.this, errorStringResource, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                    {
                                        final int errorStringResource = R.string.error_external_storage_not_available;
                                        Toast.makeText(Podcast_1602979743_c47cd7f38d_Episode.this, errorStringResource, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Remote playback needs the cache service to decide between the cached,
                    // streaming and download paths. Without it only a toast appears.
                    final int errorStringResource = R.string.error_unable_to_access_cache;
                    Toast.makeText(Podcast_1602979743_c47cd7f38d_Episode.this, errorStringResource, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Renders the episode at trackIndex and makes it current. An index the playlist rejects, where
     * getItem returns null, leaves currentTrack and the views untouched.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist == null)
        {
            return;
        }

        final AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
        {
            return;
        }

        // currentTrack is set before any helper runs, because each helper reads it to find the
        // shown item.
        currentTrack = trackIndex;
        final String title = item.title;
        final String description = item.description;
        final String authorText = "";
        String dateText = "";
        final boolean hasAuthor = authorText.length() > 0;

        if (item.date != null && item.date.length() > 0)
        {
            final Date parsed = DateParser.parse(item.date);
            final Date now = new Date();
            if (parsed != null)
            {
                // A parsed date is shown relative to now with a minimum resolution of one minute
                // (60 * 1000 ms) and abbreviated units. An unparsable date is shown as the raw
                // string.
                dateText = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), 60 * 1000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                dateText = item.date;
            }
        }

        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        if (titleTextView != null)
        {
            titleTextView.setText(title);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0)
        {
            if (dateTextView != null)
            {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateTextView != null)
            {
                dateTextView.setVisibility(View.GONE);
            }
        }

        String trackText = "";
        if (currentTrack != -1)
        {
            if (playlist != null)
            {
                // Positions are shown 1-based: index 0 in a 12-item playlist passes 1 and 12 to
                // the x_of_y format.
                String xOfY = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                trackText = xOfY;
            }
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (currentTrack != -1)
        {
            if (trackTextView != null)
            {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackTextView != null)
            {
                trackTextView.setVisibility(View.GONE);
            }
        }

        // A null description shows the no_description text instead of an empty area.
        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        if (descriptionTextView != null)
        {
            if (description == null)
            {
                descriptionTextView.setText(R.string.no_description);
            }
            else
            {
                descriptionTextView.setText(description);
            }
        }

        TextView authorHeadingTextView = (TextView)findViewById(R.id.artist_heading);
        View authorVerticalLine = findViewById(R.id.artist_line);
        TextView authorTextView = (TextView)findViewById(R.id.artist_text);
        if (hasAuthor)
        {
            if (authorHeadingTextView != null)
            {
                authorHeadingTextView.setVisibility(View.VISIBLE);
            }

            if (authorVerticalLine != null)
            {
                authorVerticalLine.setVisibility(View.VISIBLE);
            }

            if (authorTextView != null)
            {
                authorTextView.setText(authorText);
                authorTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (authorHeadingTextView != null)
            {
                authorHeadingTextView.setVisibility(View.GONE);
            }

            if (authorVerticalLine != null)
            {
                authorVerticalLine.setVisibility(View.GONE);
            }

            if (authorTextView != null)
            {
                authorTextView.setVisibility(View.GONE);
            }
        }

        // The status line comes from the cache. The download bar stays visible only while this URI
        // is actively downloading.
        updateCacheStatus(item.uri);
        final boolean isDownloading = getCacheStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
        if (!isDownloading)
        {
            hideDownloadProgress();
        }
        // A saved position is restored before the maximum is set below.
        restoreSeekProgress(item.uri);
        // duration is in seconds. A value of 1800 sets the maximum to 1800000 ms. A zero or
        // negative duration leaves the total time and maximum as they were.
        if (item.duration > 0)
        {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
            {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Menus and controls are refreshed last, after currentTrack and status are in place.
        updateGotoTrackItem();
        updateMenuItems();
        updatePlaybackState();

        final String activityTitle = getActivityTitleForAnalytics();
        final String screenName = "Podcast (" + AppUtils.getAppName(this, podcastId) + ")";
    }

    /**
     * Only a positive saved position is applied. A saved 0 leaves the bar as it is.
     */
    private void restoreSeekProgress(String fileName)
    {
        if (cacheService != null)
        {
            final int lastPosition = cacheService.getProgress(fileName);
            if (lastPosition > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(lastPosition);
                    setCurrentTime(TimeFormatter.formatMillis((lastPosition)));
                }
            }
        }
    }

    /**
     * Looks the bar up lazily and hides it if present.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while unbound.
     */
    private void updateCacheStatus(String fileName)
    {
        if (cacheService != null)
        {
            setStatusText(cacheService.getStatus(fileName));
        }
    }

    /**
     * Unlike resolveCacheStatus, no default is substituted, so an unbound cache reads as NONE.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileName)
    {
        CacheItem.CacheStatus cacheStatus = cacheService != null ? cacheService.getStatus(fileName) : CacheItem.CacheStatus.NONE;
        return cacheStatus;
    }

    private void setStatusText(CacheItem.CacheStatus cacheStatus)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        String status = "";
        if (statusText != null)
        {
            // STOPPED and READY show an empty line. Every other status shows its label.
            if (cacheStatus != CacheItem.CacheStatus.STOPPED && cacheStatus != CacheItem.CacheStatus.READY)
            {
                status = cacheStatus.getLabel(this);
            }

            statusText.setText(status);
        }
    }

    /**
     * Shows free text, such as buffering, byte counts or errors, in place of a status label.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    /**
     * Blinking needs timeCurrentText to have been looked up already. The text is forced visible so
     * each cycle starts from visible.
     */
    private void startBlinking()
    {
        if (blinker != null && timeCurrentText != null)
        {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking()
    {
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    /**
     * Looks the view up lazily.
     */
    private void setCurrentTime(String currentTime)
    {
        if (timeCurrentText == null)
        {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentText != null)
        {
            timeCurrentText.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (timeTotalText == null)
        {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalText != null)
        {
            timeTotalText.setText(totalTime);
        }
    }

    /**
     * Zeroes the bar and the time text.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, unlike getSeekBar, so the field is restored after
     * onStop. Without a service it returns before installing the listener.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
        {
            return;
        }

        final boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        final boolean sameTrack = samePlaylist && audioService.currentTrackIndex == currentTrack;

        // A prepared player on the shown track supplies its live duration and position. Otherwise
        // the cache's saved position for the shown URI is used.
        if (audioService.isPrepared() && sameTrack)
        {
            seekBar.setMax(audioService.getDuration());
            final int seekProgress = audioService.getCurrentPosition();
            if (seekProgress > 0)
            {
                seekBar.setProgress(seekProgress);
                setCurrentTime(TimeFormatter.formatMillis(seekProgress));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            final int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

            // Starts the once-per-second updater only while playing. Each call while playing adds
            // another delayed post.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
        else
        {
            // With no cache or item, the bar is zeroed but the time text is left as it was.
            final AudioItem currentItem = playlist != null ? playlist.getItem(currentTrack) : null;

            if (cacheService != null && currentItem != null)
            {
                final int lastPosition = cacheService.getProgress(currentItem.uri);
                if (lastPosition > 0)
                {
                    seekBar.setProgress(lastPosition);
                    setCurrentTime(TimeFormatter.formatMillis(lastPosition));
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

        // Only user drags are handled. Progress set by code does not trigger a seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && audioService != null)
                {
                    final boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    final boolean sameTrack = samePlaylist && audioService.currentTrackIndex == currentTrack;

                    // A drag seeks the player only when it is on the shown track. Otherwise the
                    // new position is just saved, and playTrack later starts from it through
                    // getSeekProgress.
                    if (samePlaylist && sameTrack)
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    // Saving every user move makes the chosen position survive leaving the screen.
                    if (cacheService != null)
                    {
                        cacheService.setProgress(getCurrentFileName(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Shows pause only when the service is playing the shown track.
        updateControls(audioService.isPlaying() && sameTrack);
    }

    /**
     * This mirrors the STATE_CHANGED handling for the shown track. Preparing shows "buffering"
     * only for remote files that are not cached, and states not listed here change nothing.
     */
    private void updatePlaybackState()
    {
        if (audioService != null)
        {
            // When the service is not on the shown track, the screen shows the idle state: the
            // play button, the saved progress and a blinking time.
            if (!isCurrentPlaying())
            {
                updateControls(false);
                setupSeekBar();
                startBlinking();
                return;
            }
            updateControls(audioService.isPlaying());

            CacheItem.CacheStatus cacheStatus;

            // Paused is the only state here that skips resolveCacheStatus and always shows PAUSED.
            final AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing)
            {
                setupSeekBar();
                startBlinking();
                cacheStatus = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);

            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopBlinking();
                cacheStatus = CacheItem.CacheStatus.PAUSED;
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                startBlinking();
                cacheStatus = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                startBlinking();
                if (playlist != null)
                {
                    final AudioItem currentItem = playlist.getItem(currentTrack);
                    if (currentItem != null && currentItem.isRemote() && (cacheService == null || !cacheService.hasCachedFile(currentItem.uri)))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
                return;
            }
            else
            {
                return;
            }

            setStatusText(cacheStatus);
        }
    }

    /**
     * Changes visibility and invalidates the menu only when the computed state differs. Visible
     * means the service holds this playlist but is on a different track than the shown one.
     */
    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            final boolean currentState = gotoTrackItem.isVisible();
            final boolean nextState = audioService != null && currentTrack != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (currentState != nextState)
            {
                gotoTrackItem.setVisible(nextState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the three items only when their visibility actually changes, and invalidates the
     * menu once at the end if anything changed.
     */
    private void updateMenuItems()
    {
        boolean invalidateMenuOptions = false;

        if (cacheService != null && playlist != null)
        {
            final String currentFileName = getCurrentFileName();

            final AudioItem currentItem = playlist.getItem(currentTrack);
            final boolean isRemote = currentItem != null && currentItem.isRemote() && !cacheService.hasCachedFile(currentFileName);

            if (downloadItem != null)
            {
                final boolean currentState = downloadItem.isVisible();
                final boolean nextState = isRemote && canDownload(currentFileName);
                if (currentState != nextState)
                {
                    downloadItem.setVisible(nextState);
                    invalidateMenuOptions = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                final boolean currentState = cancelDownloadItem.isVisible();
                // Here cancel tracks only an active download. When the menu is invalidated,
                // onPrepareOptionsMenu recomputes it and also counts QUEUED.
                final boolean nextState = isRemote && isDownloading(currentFileName);
                if (currentState != nextState)
                {
                    cancelDownloadItem.setVisible(nextState);
                    invalidateMenuOptions = true;
                }
            }

            if (deleteItem != null)
            {
                final boolean currentState = deleteItem.isVisible();
                final boolean nextState = currentItem != null && currentItem.isRemote() && cacheService.hasCachedFile(currentFileName);
                if (currentState != nextState)
                {
                    deleteItem.setVisible(nextState);
                    invalidateMenuOptions = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidateMenuOptions = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidateMenuOptions = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidateMenuOptions = true;
            }
        }

        if (invalidateMenuOptions)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Mirrors AudioService broadcasts into the views. STATE_CHANGED drives the controls,
     * POSITION_CHANGED the seek bar, TRACK_CHANGED the shown episode and ERROR the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // The state, player type and current item come from extras. The current item is passed
            // as a Parcelable.
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateKey = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                final int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");

                // The update applies only when the broadcast is for player type 2, the playlist's
                // current index is the shown one, and the broadcast item matches the playlist's
                // current item. Any other broadcast means the shown episode is not the one
                // reported, so the else branch resets it to idle.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == currentTrack && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    CacheItem.CacheStatus statusToSave;

                    // stateKey must be the exact name of a PlaybackState constant, because
                    // Enum.valueOf throws for any other value.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateKey);
                    updateControls(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        setupSeekBar();
                        startBlinking();
                        statusToSave = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                        statusToSave = CacheItem.CacheStatus.PAUSED;
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlinking();
                        statusToSave = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();
                        if (playlist != null)
                        {
                            final AudioItem playlistItem = playlist.getItem(currentTrack);
                            if (playlistItem != null && playlistItem.isRemote() && (cacheService == null || !cacheService.hasCachedFile(playlistItem.uri)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        return;
                    }
                    else
                    {
                        return;
                    }

                    setStatusText(statusToSave);

                    // After the status is set, a Playing state also refreshes the
                    // goto-current-track item, since the service may have moved to this track.
                    final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateKey);
                    if (newState == AudioService.PlaybackState.Playing)
                    {
                        updateGotoTrackItem();
                    }
                }
                else
                {
                    // The idle look: the bar is zeroed, play is shown and the time blinks.
                    resetSeekBar();
                    updateControls(false);
                    startBlinking();
                }
            }

            else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions are matched by URI against the shown item and stored in the cache, so
                // the latest position persists.
                final String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (isCurrentFile(fileName))
                {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (cacheService != null)
                    {
                        cacheService.setProgress(fileName, seekPosition);
                    }
                }
            }

            else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }

            else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to its new index only when it holds this playlist and the
                // index differs from the shown one.
                final int trackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrack && isPlaylistPlaying())
                {
                    showTrack(trackIndex);
                }
            }

            else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action))
            {
                // Playback errors are shown only while bound.
                if (audioService != null)
                {
                    final CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                    setStatusText(status);
                }
            }
        }
    }

    /**
     * Mirrors download progress, cancellation and errors for the shown URI only. Broadcasts for
     * other files are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // An empty or missing URI never matches, so it is ignored.
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileName()))
                    {
                        final long progress = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
                        final long max = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);

                        // A positive total gives an "x of y" text and a bar. A zero total means an
                        // unknown size, so only the byte count is shown.
                        if (max > 0)
                        {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // The byte counts are converted with the same helper, so the bar's
                            // maximum and progress stay on one scale.
                            final int intProgress = TimeFormatter.toProgressValue(progress);
                            final int intMax = TimeFormatter.toProgressValue(max);

                            if (downloadProgress == null)
                            {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(intMax);
                                downloadProgress.setProgress(intProgress);
                                // The bar hides itself once progress reaches the maximum.
                                downloadProgress.setVisibility(intProgress < intMax ? View.VISIBLE : View.GONE);
                            }

                        }
                        else
                        {
                            setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
            }

            else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileName()))
                    {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }

            else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileName()))
                    {
                        // A non-empty error message is wrapped in the error_message format.
                        // Without one, the generic ERROR label is shown.
                        final String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else
                        {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors cache events for the shown URI: status changes, completion, cancellation, errors,
     * deletion and cache-file loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Only status changes for the shown URI are applied. statusKey must name a
                // CacheStatus constant for valueOf.
                final String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (fileName != null && fileName.length() > 0)
                {
                    final String currentFileName = getCurrentFileName();

                    if (fileName.equals(currentFileName))
                    {
                        final String statusKey = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                        if (statusKey != null)
                        {
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusKey);
                            setStatusText(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }

            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // Only refreshes the menus for the shown URI.
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileName()))
                    {
                        updateMenuItems();
                    }
                }
            }

            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A finished download and an already-cached file are treated alike: the progress
                // bar hides, the menus switch to delete, and the status reads DOWNLOADED.
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileName()))
                    {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // While the service is on this track, its live position is stored together
                        // with the new status, so resuming from the cached copy starts where
                        // playback is.
                        if (cacheService != null && playlist != null)
                        {
                            // -1 stands for "audio service not on this track". The status is then
                            // stored without a position.
                            final int currentPosition = isCurrentPlaying() ? audioService.getCurrentPosition() : -1;
                            if (currentPosition != -1)
                            {
                                // update cache item info
                                cacheService.setProgress(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else
                            {
                                // update cache item info
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }

            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Shows CANCELLED and restores the download menu for the shown URI.
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    final String currentFileName = getCurrentFileName();

                    if (fromUri.equals(currentFileName))
                    {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            }

            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    final String currentFileName = getCurrentFileName();

                    if (fromUri.equals(currentFileName))
                    {
                        // Same message-or-label rule as the downloader's error branch.
                        String message = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        }
                        else
                        {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }

            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action))
            {
                // Refreshes the menus when either of the two cache files chosen on connect has
                // loaded, because cached-file checks may now answer differently.
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (fileName != null)
                {
                    if (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast_1602979743_c47cd7f38d_cache.dat"))
                    {
                        updateMenuItems();
                    }
                }
            }

            else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action))
            {
                // On deletion the line shows a deleted message, and a toast confirms it.
                final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    final String currentFileName = getCurrentFileName();

                    if (fromUri.equals(currentFileName))
                    {
                        final int messageResource = R.string.status_deleted;
                        final String message = context.getString(messageResource);

                        setStatusMessage(message);

                        // After 4500 ms the message is replaced by the real state. Playing or
                        // paused service states take precedence, and otherwise the cache's current
                        // status is read.
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    CacheItem.CacheStatus cacheStatus;

                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            cacheStatus = CacheItem.CacheStatus.PLAYING;
                                            setStatusText(cacheStatus);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            cacheStatus = CacheItem.CacheStatus.PAUSED;
                                            setStatusText(cacheStatus);
                                        }
                                        else if (cacheService != null)
                                        {
                                            cacheStatus = cacheService.getStatus(getCurrentFileName());
                                            setStatusText(cacheStatus);
                                        }
                                    }
                                    else if (cacheService != null)
                                    {
                                        cacheStatus = cacheService.getStatus(getCurrentFileName());
                                        setStatusText(cacheStatus);
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // Shown at once, independent of the delayed status restore.
                        final int toastMessageResource = R.string.downloaded_file_deleted;
                        final String toastMessage = context.getString(toastMessageResource);
                        Toast.makeText(Podcast_1602979743_c47cd7f38d_Episode.this, toastMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
