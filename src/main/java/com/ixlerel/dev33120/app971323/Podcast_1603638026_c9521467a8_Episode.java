/*
 * Shows one podcast episode from the loaded playlist, plays it through a bound AudioService and
 * downloads, cancels or deletes its cached copy through a bound AudioCacheService. onStart picks
 * the playlist from Podcast_1603638026_c9521467a8_PlaylistManager, fills the views with showTrack,
 * binds both services and registers three local broadcast receivers. The service callbacks and the
 * receivers then keep the status text, seek bar, play/pause buttons and menu items in step with
 * the services. User actions from the buttons, options menu and context menu go to playWithMode,
 * pausePlayback or cache commands; a command goes through the bound service when one is connected
 * and otherwise through a startService intent. onStop saves the cache, unbinds, unregisters the
 * receivers and drops cached view references, so the next onStart starts again from scratch.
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
 * Detail screen for a single episode; trackIndex, playlist and the two service references are the
 * state that every handler below reads.
 */
public class Podcast_1603638026_c9521467a8_Episode extends AndromoActivity {

    /**
     * Category id of this podcast, resolved once in onCreate while still -1; showTrack uses it to
     * build a category label.
     */
    int sourceId = -1;
    /**
     * Position of the shown episode in playlist, or -1 when none is shown; saved under "Track"
     * across recreation and compared with the service's current index to decide whether playback
     * belongs to this screen.
     */
    private int trackIndex = -1;
    /**
     * Last toolbar swatch colour, also painted onto the controls and episode header backgrounds.
     */
    private int toolbarColor;

    /**
     * When true the share action is pinned to the toolbar; when false the share item is removed
     * from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Phase flag flipped by BlinkRunnable on each run, so the current-time text alternates between
     * visible and invisible.
     */
    private boolean statusBlinkVisible;

    /**
     * Created during construction on the UI thread, so the delayed status restore after a deletion
     * runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Self-reposting runnable that moves the seek bar once a second while the service plays this
     * track; created in onCreate.
     */
    private Runnable seekBarUpdater;

    /**
     * Defaults to STREAM and is replaced from PodcastPreferences in each onStart; playWithMode
     * uses it to choose between streaming and download-first playback.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Static, so it applies to every instance; it gates the download menu item and the download
     * context items.
     */
    private static boolean downloadAllowed = true;

    /**
     * One checker shared by all instances, used by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    //  services and receivers
    private Playlist playlist;

    /**
     * Null until onServiceConnected returns a live service, and set back to null on disconnect and
     * in onStop; every use checks it first.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection;
    /**
     * True only after the connection callback has delivered a service; onStop unbinds only when it
     * is set.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is issued, so a second onStart or a play request does not bind
     * again before the first callback arrives; cleared in onStop.
     */
    private boolean audioBindRequested;

    /**
     * Same lifecycle as audioService: set in its connection callback and cleared on disconnect or
     * in onStop.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheServiceConnection;
    /**
     * Set in the cache connection callback even if the service reference turns out null, so onStop
     * still unbinds.
     */
    private boolean cacheServiceBound;
    /**
     * Guards against a second cache bind before the first connection callback, in the same way as
     * audioBindRequested.
     */
    private boolean cacheBindRequested;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receivers are registered with LocalBroadcastManager, so they only get broadcasts sent inside
     * this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    //  menu items
    private MenuItem gotoCurrentTrackItem;
    /**
     * Menu item fields stay null until onCreateOptionsMenu runs, so each update method checks them
     * before use.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    //  views
    private TextView statusText;
    /**
     * View fields are looked up lazily on first use; statusText and seekBar are cleared in onStop
     * and looked up again afterwards.
     */
    private TextView timeTotalText;
    private TextView timeCurrentText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Tint for the play/pause icons and the time, status, track and date texts until
     * applyToolbarColor replaces it.
     */
    private int accentColor = -536870913;

    /**
     * Kept as single instances so updatePlaybackControls can point the buttons container at either
     * listener depending on the playback state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Drives BlinkRunnable; startStatusBlink and stopStatusBlink start and stop it.
     */
    private Blinker blinker;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603638026_c9521467a8_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
    protected boolean isParentReachable() {
        // Passes the shared static checker this activity and the "material" key to decide whether
        // the parent screen can be navigated to.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the broadcast manager, blinker and seek updater must exist before
        // onStart registers receivers or initSeekBar posts the updater.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        blinker = new Blinker(new BlinkRunnable());
        seekBarUpdater = new SeekBarUpdater();

        setToolbarTitle(R.string.Podcast_1603638026_c9521467a8_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);

        if (viewStub != null) {
            // The controls layout is chosen at runtime, and setInflatedId(NO_ID) lets the inflated
            // root keep the id from its own layout.
            viewStub.setLayoutResource(R.layout.episode_controls);

            viewStub.setInflatedId(View.NO_ID);

            View controls = viewStub.inflate();

            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        // Each button opens the context menu on long press, and a plain click plays or pauses
        // through the shared listeners.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);

            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // The buttons container also gets a context menu; updatePlaybackControls later gives it
        // its click listener.
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        //  create service connection objects
        setupServiceConnections();

        // Resolved only while still -1, so a value set before onCreate is kept.
        if (sourceId == -1) {
            sourceId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1603638026_c9521467a8");
        }

        //  check startup source intent for track index
        Intent intent = getIntent();

        // Restores the saved index; playlist is only assigned in onStart, onNewIntent or the
        // service callback, so on a fresh instance the track is actually displayed by onStart
        // using this index.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast_1603638026_c9521467a8_PlaylistManager.getLoadedPlaylist();

                showTrack(index);
            }
        }

        //  ad layout
        View adLayout = findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd();

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyToolbarColor derive the accent colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the shown episode index across recreation; onCreate reads it back from the same
        // "Track" key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        //  ad layout
        View adLayout = findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleColor) {
        // A swatch of -1 means none was found; the backgrounds then keep their layout colours, but
        // the accent colour is still applied.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            LinearLayout linearLayout = findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }

            linearLayout = findViewById(R.id.episode_header);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleColor);
    }

    /**
     * With titleColor -1 the colour comes from the toolbar theme: the theme attribute is resolved,
     * its colour read, and a contrasting colour taken from it. If the attribute does not resolve
     * (id 0), accentColor keeps its previous value. Any other titleColor is used as given. The
     * result then tints both icons and colours five text views; any view missing from the layout
     * is skipped.
     */
    private void applyToolbarColor(int titleColor) {
        if (titleColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (resId != 0) {
                int themedColor = ThemeUtils.getThemeColor(this, resId);
                titleColor = ThemeUtils.getContrastColor(themedColor);

                accentColor = titleColor;
            }
        } else {
            accentColor = titleColor;
        }

        ImageView imageView = findViewById(R.id.play);

        if (imageView != null) {
            // SRC_IN replaces the icon's colour with accentColor while keeping the icon's shape.
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.status_text);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.track_text);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.date_text);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        //  setup menu items

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is pinned to the toolbar with its share icon, or dropped from the menu
        // entirely when sharing is off.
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" shows only when the service holds this playlist, the playlist has
        // a current index and that index differs from the shown one; for example, current 3 and
        // shown 5 shows it, while shown 3 hides it.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean show = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(show && index != -1 && index != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download items depend on a connected cache service and a loaded playlist; without
        // either, all three are hidden.
        if (downloadAllowed && cacheService != null && playlist != null) {
            String fromUri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Streamable here means a remote episode with no cached copy yet, so download and
            // cancel are only offered for it.
            boolean isStreamable = audioItem != null && audioItem.isRemote()
                && !cacheService.hasCachedFile(fromUri);

            if (downloadItem != null) {
                downloadItem.setVisible(isStreamable && isDownloadable(fromUri));
            }

            if (cancelDownloadItem != null) {
                // Cancel is offered while the episode is QUEUED or DOWNLOADING.
                cancelDownloadItem.setVisible(isStreamable && isQueuedOrDownloading(fromUri));
            }

            if (deleteItem != null) {
                // Delete appears only for a remote episode that already has a cached file.
                deleteItem.setVisible(audioItem != null && audioItem.isRemote()
                    && cacheService.hasCachedFile(getCurrentUri()));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
        // Deletes the cached file through the bound service, or asks AudioCacheService to do it
        // via a DELETE intent when not bound; the DELETED handler in AudioCacheServiceReceiver
        // then updates the screen.
        case R.id.delete:
            if (cacheService != null) {
                cacheService.deleteCachedFile(getCurrentUri());
            } else {
                intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());

                startService(intent);
            }

            return true;
        // Download without autoplay, either directly or through a DOWNLOAD intent carrying the URI
        // and AUTOPLAY false.
        case R.id.download:
            if (cacheService != null) {
                cacheService.download(getCurrentUri(), false);
            } else {
                intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);

                startService(intent);
            }

            return true;
        case R.id.cancel_download:
            // Cancelling only works through the bound service; without it the item does nothing.
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentUri());
            }

            return true;
        case R.id.rewind:
            // Rewinds only when the service holds this playlist: the service seeks to 0 and the
            // stored progress of the service's current item is cleared. The seek bar is reset only
            // if the service's track is the one shown.
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);

                if (cacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    if (audioItem != null) {
                        cacheService.setProgress(audioItem.uri, 0);
                    }
                }

                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                }
            }

            return true;

        case R.id.stop:
            // Stop goes through a STOP intent rather than a direct call, and only when the service
            // holds this playlist.
            if (isPlaylistPlaying()) {
                intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP",
                        null, getApplicationContext(), AudioService.class);

                startService(intent);
            }

            return true;
        case R.id.goto_current_track:
            // Jumps to the service-tracked current episode; a toast explains when there is no
            // current track or no playlist.
            if (playlist != null) {
                int trackIndex = playlist.getCurrentIndex();

                if (trackIndex != -1) {
                    showTrack(trackIndex);

                    return true;
                } else {
                    Toast.makeText(Podcast_1603638026_c9521467a8_Episode.this,
                            R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast_1603638026_c9521467a8_Episode.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return true;
        case R.id.share:
            // Share text starts from the activity title and, when an item is shown, becomes "title
            // (artist, album, date) uri", keeping only the parts that are present. For example,
            // title "Ep 5", artist "Host", album "Show" and no date give "Ep 5 (Host, Show) uri".
            String shareText = "";
            String title = getTitle().toString();

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    String trackTitle = audioItem.title;
                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    String dateText = audioItem.date;

                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = dateText != null && dateText.length() > 0;

                    String text = trackTitle;

                    // The parentheses are added whenever any of artist, album or date text is
                    // non-empty; a date that DateParser cannot parse is left out, so a date-only
                    // item with an unparseable date gives "Ep 5 () uri".
                    if (hasArtist || hasAlbum || hasDate) {
                        text += " (";

                        if (hasArtist) {
                            text += artist;

                            if (hasAlbum) {
                                text += ", " + album;
                            }

                            if (hasDate) {
                                Date date = DateParser.parse(dateText);

                                if (date != null) {
                                    text += ", " + DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasAlbum) {
                            text += album;

                            if (hasDate) {
                                Date date = DateParser.parse(dateText);

                                if (date != null) {
                                    text += ", " + DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasDate) {
                            Date date = DateParser.parse(dateText);

                            if (date != null) {
                                text += DateUtils.formatDateTime(this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }

                        text += ")";
                    }

                    text += " ";
                    text += audioItem.uri;

                    shareText = text;
                }

                // With a playlist but no item at trackIndex, shareText is still empty here, so the
                // shared title becomes empty.
                title = shareText;
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            // Sent as plain text through the system share chooser, wrapped in the listening_to
            // format string.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

            startActivity(intent);

            return true;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the playlist manager's loaded instance; once set, it is kept
        // across restarts.
        if (playlist == null) {
            playlist = Podcast_1603638026_c9521467a8_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            int trackIndex;

            // A previously shown index takes priority; otherwise the TRACK_INDEX extra of the
            // launching intent picks the episode, and -1 shows nothing.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;

                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Re-read on every start so a preference change made in PodcastPreferences applies when
        // the user returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, not started; it is started later by
        // startAudioService when playback is requested.
        if (!serviceBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START",
                null, getApplicationContext(), AudioService.class);

            //  2 is the podcast player type
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

            // BIND_AUTO_CREATE creates the service if needed for the lifetime of the binding.
            final int flags = Context.BIND_AUTO_CREATE;

            bindService(intent, audioServiceConnection, flags);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);

            // The cache service is started before binding so it keeps running after onStop
            // unbinds, for example to finish a download.
            startService(intent);

            // BIND_IMPORTANT raises the cache service's priority while this screen is bound.
            final int flags = Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT;

            bindService(intent, cacheServiceConnection, flags);
        }  else if (cacheServiceBound && cacheService != null) {
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1603638026_c9521467a8_cache.dat");
        }

        // Each receiver is registered only if its field is null; onStop unregisters it and nulls
        // the field, so exactly one registration is active between onStart and onStop.
        if (audioServiceReceiver == null) {
            //  setup broadcast receiver for media player state change events
            IntentFilter iFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
            iFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            //  setup broadcast receiver for file downloader state change events
            IntentFilter iFilter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            iFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            iFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            iFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, iFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            //  setup cache service receiver
            IntentFilter iFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            iFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            iFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            iFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            iFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();

            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, iFilter);
            }
        }

        // On a first start the audio service is not yet connected, so this only looks up the seek
        // bar; the connection callback calls initSeekBar again once the service arrives.
        initSeekBar();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent replaces the old one so later getIntent calls in onStart read the latest
        // TRACK_INDEX.
        if (intent != null) {
            setIntent(intent);

            Playlist playlist = Podcast_1603638026_c9521467a8_PlaylistManager.getLoadedPlaylist();

            // A missing loaded playlist keeps the current one rather than clearing it.
            if (playlist != null) {
                this.playlist = playlist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        // All items depend on a connected cache service and a playlist; otherwise only the header
        // title is shown.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            // For a remote, uncached episode the menu offers download, cancel and stream options;
            // otherwise play, pause and stop are offered.
            boolean isStreamable = audioItem != null && audioItem.isRemote()
                && !cacheService.hasCachedFile(getCurrentUri());

            if (isStreamable) {
                // Both "download and play" (11) and "download" (12) appear only when downloads are
                // allowed and the status is not queued, downloading, downloaded or playing.
                if (downloadAllowed && isDownloadable(getCurrentUri())) {
                    addContextItem(menu, 11,
                    R.string.audio_context_menu_download_and_play);

                    addContextItem(menu, 12,
                    R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addContextItem(menu, 13,
                    R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus status = getCacheStatus(getCurrentUri());

                // Stream (14) is offered only when the episode is not already streaming,
                // downloading, downloaded, playing or paused.
                boolean canStream = status != CacheItem.CacheStatus.STREAMING
                    && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED
                    && status != CacheItem.CacheStatus.PLAYING
                    && status != CacheItem.CacheStatus.PAUSED;

                if (canStream) {
                    addContextItem(menu, 14,
                    R.string.audio_context_menu_stream);
                }

                // Pause and stop apply only when the service is on this exact track; stop also
                // covers the paused state.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextItem(menu, 16,
                    R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() ||
                        audioService.isPaused())) {

                    addContextItem(menu, 17,
                    R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no audio service, isPlayingCurrentTrack is false, so this condition holds
                // and play (15) is always offered.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addContextItem(menu, 15,
                    R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addContextItem(menu, 15,
                    R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextItem(menu, 16,
                    R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() ||
                        audioService.isPaused())) {

                    addContextItem(menu, 17,
                    R.string.audio_context_menu_stop);
                }
            }

            // Rewind (18) is offered once the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextItem(menu, 18,
                R.string.audio_context_menu_rewind);
            }

            // Delete (19) is offered whenever a cached file exists, whether or not the episode is
            // remote.
            if (cacheService.hasCachedFile(getCurrentUri())) {
                addContextItem(menu, 19,
                R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Menu ids 11 to 19 are fixed; the findItem check keeps an id from being added twice if the
     * superclass or a later rebuild already added it.
     */
    private static void addContextItem(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
        // 15 plays with the preferred player mode, while 14 forces streaming whatever the
        // preference.
        case 15:
            playWithMode(playerMode);

            break;
        case 14:
            playWithMode(PlayerType.STREAM);

            break;
        case 11:
            // 11 downloads and then plays: a fresh request code from RequestCodes.next() builds a
            // PendingIntent for this episode, which goes to the cache service either in the direct
            // call or as the AUTOPLAY_INTENT extra with AUTOPLAY true.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    int notificationId = RequestCodes.next();

                    String playEpTitle = audioItem.title;
                    PendingIntent pendingIntent = Podcast_1603638026_c9521467a8.createPlayPendingIntent(this,
                        playlist, trackIndex, playEpTitle, notificationId);

                    if (cacheService != null) {
                        boolean isFromUserAction = true;
                        boolean dontAutoPlay = false;

                        cacheService.download(getCurrentUri(), dontAutoPlay,
                                isFromUserAction, pendingIntent);
                    } else {
                        intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                        intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pendingIntent);

                        startService(intent);
                    }

                    break;
                }
            }

            // Reached when there is no playlist or no item at trackIndex; the selection is still
            // reported as handled.
            return true;

        case 12:
            // 12 is a plain download without autoplay, the same as the options menu download item.
            if (cacheService != null) {
                boolean dontAutoPlay = false;
                cacheService.download(getCurrentUri(), dontAutoPlay);

                return true;
            } else {
                intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);

                startService(intent);

                return true;
            }

        case 13:
            // 13 cancels only through the bound service.
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentUri());
            }

            return true;
        case 19:
            // 19 deletes the cached file, through the bound service or a DELETE intent, the same
            // as the options menu delete item.
            if (cacheService != null) {
                cacheService.deleteCachedFile(getCurrentUri());
            } else {
                intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());

                startService(intent);
            }

            return true;
        case 16:
            // 16 pauses only when the service is playing this track; pausePlayback checks the same
            // condition again.
            if (isPlayingCurrentTrack()) {
                pausePlayback();
            }

            return true;
        case 18:
            // 18 rewinds in the same way as the options menu rewind item.
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);

                if (cacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    if (audioItem != null) {
                        cacheService.setProgress(audioItem.uri, 0);
                    }
                }

                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);

                    setCurrentTimeText("0:00");

                    return true;
                }
            }

            return true;
        case 17:
            // 17 sends STOP whenever the service holds this playlist.
            if (isPlaylistPlaying()) {
                intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP",
                        null, getApplicationContext(), AudioService.class);

                startService(intent);
            }

            return true;
        default:
            return super.onContextItemSelected(item);
        }

        String eventLabel = getActivityTitleForAnalytics();

        return true;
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache service to persist its state before the reference is dropped below.
        AudioCacheService.requestSave(this, cacheService);

        // The request flags are cleared along with the bound flags so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);

            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregistering and nulling the receivers lets onStart register fresh ones, and stops UI
        // updates while the screen is not visible.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);

            fileDownloaderReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);

            cacheServiceReceiver = null;
        }

        // Dropping these references makes the next use look the views up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Builds both connection objects. The audio callback reconciles this screen's playlist with
     * the one the service already holds. The cache callback selects the cache files and restores
     * the shown episode's status and position.
     */
    private void setupServiceConnections() {
        audioServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder service) {

                // The binder carries a reference to the service; if it yields null, the connection
                // is ignored and serviceBound stays false.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceRef.get();

                if (audioService == null) {
                    return;
                }

                serviceBound = true;

                // With the service available, the seek bar can now take its duration and position
                // from the service instead of stored progress.
                initSeekBar();

                if (playlist != null) {
                    Playlist otherPlaylist = audioService.getPlaylist();

                    if (otherPlaylist != null && otherPlaylist.size() != 0) {
                        // Same playlist: the service's instance is adopted so its current index
                        // and state are shared with this screen.
                        if (playlist.isSamePlaylist(otherPlaylist)) {
                            playlist = otherPlaylist;
                        } else {
                            // A different playlist only replaces the service's playlist while that
                            // one is not preparing, playing or paused, so another screen's active
                            // playback is not interrupted; player type 2 is the podcast player.
                            if (otherPlaylist.state != AudioService.PlaybackState.Preparing
                                    && otherPlaylist.state != AudioService.PlaybackState.Playing
                                    && otherPlaylist.state != AudioService.PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);

                                audioService.playerType = 2;
                            }
                        }
                    } else {
                        // An empty service, or one without a playlist, simply takes this playlist.
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 2;
                    }

                    // Playlist ownership may have changed, so the menu is rebuilt to update the
                    // go-to and download items.
                    supportInvalidateOptionsMenu();

                    if (audioService != null) {
                        // If the service is paused on the shown episode, the blinking time text is
                        // stopped, matching the Paused handling in AudioServiceReceiver.
                        if (playlist.getCurrentIndex() == trackIndex &&
                                audioService.playbackState == AudioService.PlaybackState.Paused) {

                            AudioItem audioItem = playlist.getCurrentItem();

                            if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                                stopStatusBlink();
                            }
                        }
                    }
                } else {
                    // Without its own playlist, the screen adopts the service's playlist only if
                    // the service runs the podcast player (type 2) and that playlist was started
                    // from this activity class, matched by full class name or by activityName, and
                    // then shows its current track.
                    Playlist otherPlaylist = audioService.getPlaylist();

                    if (otherPlaylist != null && otherPlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            String playerClassName = Podcast_1603638026_c9521467a8_Episode.this.getClass().getName();

                            if (playerClassName.equals(otherPlaylist.activityClassName)
                                    || playerClassName.contains(otherPlaylist.activityName)) {
                                playlist = otherPlaylist;

                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the bound flag is reset here; audioBindRequested stays set until onStop.
                serviceBound = false;
                audioService = null;
            }
        };

        cacheServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder service) {

                ServiceBinder binder = (ServiceBinder) service;
                cacheService = (AudioCacheService) binder.serviceRef.get();
                cacheServiceBound = true;

                if (cacheService != null) {
                    // The general cache file becomes the active one, and this podcast's own cache
                    // file is loaded in addition.
                    cacheService.setActiveFile("audio_cache.dat");
                    cacheService.preloadFile("Podcast_1603638026_c9521467a8_cache.dat");

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            refreshCacheStatus(audioItem.uri);

                            // A saved position is restored only when the service is not playing
                            // this very track; otherwise the live position from initSeekBar wins.
                            boolean isPlaying = audioService != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex;

                            if (!isPlaying) {
                                restoreSeekProgress(audioItem.uri);
                            }
                        }

                        // Cache state is now known, so the download, cancel and delete items are
                        // recomputed.
                        updateDownloadMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName
                    arg0) {

                cacheServiceBound = false;
                cacheService = null;
            }
        };
    }

    /**
     * Receives FileDownloader progress, cancel and error broadcasts and applies only those whose
     * FROM_URI matches the shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        long current = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);

                        // With a known total, the status shows "x of y" and the progress bar gets
                        // max and value both through TimeFormatter.toProgressValue, so they share
                        // one scale. The bar hides once current reaches total.
                        if (total > 0) {
                            String status = TimeFormatter.formatProgress(context, current, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize));

                            setStatusMessage(status);

                            int currentUnits = TimeFormatter.toProgressValue(current);
                            int totalUnits = TimeFormatter.toProgressValue(total);

                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalUnits);
                                downloadProgress.setProgress(currentUnits);
                                downloadProgress.setVisibility(currentUnits < totalUnits ? View.VISIBLE
                                        : View.GONE);
                            }
                        } else {
                            String status = TimeFormatter.formatBytes(context, current,
                                    context.getString(R.string.downloading_x_bytesize));

                            setStatusMessage(status);
                        }

                        // Progress can move the episode from queued to downloading, which changes
                        // which download items are visible.
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // A cancelled download shows the CANCELLED label, hides the bar and
                        // re-enables the download item.
                        setCacheStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMsg = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");

                        // A non-empty error message from the service is shown verbatim inside
                        // error_message; otherwise the generic ERROR label is shown.
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMsg));
                        } else {
                            setCacheStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts; every branch other than LOADED applies only to the shown
     * episode's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");

                if (fileName != null) {
                    // Either of the two cache files this screen uses finishing loading can change
                    // cached-state answers, so the menu items are recomputed.
                    if (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast_1603638026_c9521467a8_cache.dat")) {

                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filterUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (filterUri != null && filterUri.length() > 0) {
                    if (filterUri.equals(getCurrentUri())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String filterUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (filterUri != null && filterUri.length() > 0) {
                    if (filterUri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();

                        setCacheStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        if (filterUri != null && cacheService != null && playlist != null) {
                            int progress = -1;

                            // progress stays -1 unless the service is playing this track, and then
                            // only the status is stored. Otherwise the service's current position
                            // is stored with it.
                            if (isPlayingCurrentTrack()) {
                                progress = audioService.getCurrentPosition();
                            }

                            if (progress != -1) {
                                cacheService.setProgress(filterUri, progress,
                                        CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(filterUri,
                                        CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast carries the URI under FILE rather than FROM_URI, and the status
                // as an enum constant name turned back into a CacheStatus.
                String filterUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");

                if (filterUri != null && filterUri.length() > 0) {
                    if (filterUri.equals(getCurrentUri())) {
                        String name = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");

                        if (name != null) {
                            CacheItem.CacheStatus st = CacheItem.CacheStatus.valueOf(name);

                            setCacheStatusText(st);
                            updateDownloadMenuItems();
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String filterUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (filterUri != null && filterUri.length() > 0) {
                    if (filterUri.equals(getCurrentUri())) {
                        // A short "deleted" message is shown first, and the normal status replaces
                        // it later.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // After 4500 ms the status is re-derived: playing or paused from the
                            // audio service, otherwise the cache service's status; the menu is
                            // refreshed because the file is gone.
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setCacheStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setCacheStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                setCacheStatusText(cacheService.getStatus(getCurrentUri()));
                                            }
                                        }
                                    } else if (cacheService != null) {
                                        setCacheStatusText(cacheService.getStatus(getCurrentUri()));
                                    }

                                    updateDownloadMenuItems();
                                }

                            }, 4500L);
                        }

                        Toast.makeText(Podcast_1603638026_c9521467a8_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filterUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (filterUri != null && filterUri.length() > 0) {
                    if (filterUri.equals(getCurrentUri())) {
                        // Same handling as the FileDownloader cancel, without touching the
                        // progress bar.
                        setCacheStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String filterUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

                if (filterUri != null && filterUri.length() > 0) {
                    if (filterUri.equals(getCurrentUri())) {
                        String errorMsg = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");

                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMsg));
                        } else {
                            setCacheStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's playback state, position and track changes onto this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");

                // The broadcast concerns this screen only if it comes from the podcast player
                // (type 2), this playlist's current index is the shown track and its item matches
                // the broadcast item. Otherwise the controls fall back to the idle look: position
                // 0, play button and blinking time.
                if (playerType != 2 || playlist == null || currentItem == null ||
                    playlist.getCurrentIndex() != trackIndex ||
                    !currentItem.isSameAs(playlist.getCurrentItem())) {

                    resetSeekBar();

                    updatePlaybackControls(false);

                    startStatusBlink();

                    return;
                }

                // The state extra is the name of a PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                updatePlaybackControls(playbackState ==
                        AudioService.PlaybackState.Playing);

                // When playing, the seek bar resyncs and starts its updater; the cache status wins
                // over PLAYING when one exists, so for example a downloaded episode shows
                // DOWNLOADED.
                if (playbackState == AudioService.PlaybackState.Playing) {
                    initSeekBar();
                    startStatusBlink();

                    String uri = getCurrentUri();
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                    CacheItem.CacheStatus newStatus = resolveCacheStatus(uri, status);

                    setCacheStatusText(newStatus);

                    updateGotoItemVisibility();
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    // Paused keeps the time text steady instead of blinking.
                    stopStatusBlink();
                    setCacheStatusText(CacheItem.CacheStatus.PAUSED);
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    // Stopped clears the position and shows the cache status, or nothing when
                    // there is none, since STOPPED renders as empty text.
                    resetSeekBar();

                    startStatusBlink();

                    String uri = getCurrentUri();
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
                    CacheItem.CacheStatus newStatus = resolveCacheStatus(uri, status);

                    setCacheStatusText(newStatus);
                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    startStatusBlink();

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        // Buffering is shown only for a remote episode with no cached copy, since
                        // a cached file needs no network.
                        boolean isStreamable = item != null && item.isRemote() &&
                            (cacheService == null || !cacheService.hasCachedFile(item.uri));

                        if (isStreamable) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    } else {
                        return;
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");

                // Position updates apply only to the shown episode; the position is also stored in
                // the cache so it can be restored later.
                if (isCurrentUri(file)) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //  now playing text is not shown on this screen
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);

                // The screen follows the service to a new track only when the service holds this
                // playlist.
                if (index != trackIndex && isPlaylistPlaying()) {
                    showTrack(index);
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // Any player error is shown on the current status, but only while the service is
                // connected.
                if (audioService != null) {
                    setCacheStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Without a cache service the status text is left unchanged.
     */
    private void refreshCacheStatus(String uri) {
        if (cacheService != null) {
            setCacheStatusText(cacheService.getStatus(uri));
        }
    }

    /**
     * Displays the episode at index and makes it the shown track, then resyncs status, position,
     * duration, menus and controls with both services. An index with no item changes nothing,
     * including trackIndex.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                trackIndex = index;

                String itemTitle = item.title;
                String itemDescription = item.description;
                String dateText = "";

                // A parseable date becomes a relative span such as "3 days ago" with minute
                // precision and abbreviated units; an unparseable one is shown as the raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date nowDate = new Date();

                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(
                                date.getTime(), nowDate.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE |
                                DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView textView = findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(itemTitle);
                }

                String text;

                textView = findViewById(R.id.track_text);

                if (trackIndex != -1 && playlist != null) {
                    // x_of_y is 1-based: index 0 in a 12-item playlist shows 1 and 12.
                    text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                textView = findViewById(R.id.date_text);

                if (dateText != null && dateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                // A null description falls back to the no_description text; an empty description
                // is shown as empty.
                if (itemDescription == null) {
                    itemDescription = getString(R.string.no_description);
                }

                textView = findViewById(R.id.description_text);

                if (textView != null) {
                    textView.setText(itemDescription);
                }

                TextView artistHeadingTextView = findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                textView = findViewById(R.id.artist_text);

                String artistText = "";

                if (artistText.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(artistText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                refreshCacheStatus(item.uri);

                //  hide download progress if the new episode is not downloading atm.
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The saved position is restored before the duration is set, so seekBar.setMax
                // below may clamp it.
                restoreSeekProgress(item.uri);

                // item.duration is in seconds while the seek bar works in milliseconds; 125 s
                // gives a total text from formatSeconds and a max of 125000.
                if (item.duration > 0) {
                    String timeStr = TimeFormatter.formatSeconds(item.duration);

                    setTotalTimeText(timeStr);

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoItemVisibility();
                updateDownloadMenuItems();

                // Brings the controls in line with what the service is doing right now for this
                // track.
                syncWithService();

                String screenLabel = getActivityTitleForAnalytics();
                String categoryText = "Podcast (" + AppUtils.getAppName(this, sourceId) + ")";
            }
        }
    }

    /**
     * Only a positive saved position is applied; 0 or a missing value leaves the seek bar and time
     * text as they are.
     */
    private void restoreSeekProgress(String fileName) {
        if (cacheService != null) {
            int seekPos = cacheService.getProgress(fileName);

            if (seekPos > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
            }
        }
    }

    /**
     * Returns the bar and time text to the start; unlike initSeekBar, it does not touch the
     * service or stored progress.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Returns true unless the cache service is missing or the episode is queued, downloading,
     * downloaded or playing; NONE, CANCELLED, ERROR and others allow a new download.
     */
    private boolean isDownloadable(String fromUri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);

        if (status == CacheItem.CacheStatus.QUEUED ||
            status == CacheItem.CacheStatus.DOWNLOADING ||
            status == CacheItem.CacheStatus.DOWNLOADED ||
            status == CacheItem.CacheStatus.PLAYING) {

            return false;
        }

        return true;
    }

    /**
     * True for QUEUED or DOWNLOADING; drives the cancel item in onPrepareOptionsMenu and the
     * context menu.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);

        if (status == CacheItem.CacheStatus.QUEUED ||
            status == CacheItem.CacheStatus.DOWNLOADING) {

            return true;
        }

        return false;
    }

    /**
     * True only for DOWNLOADING; updateDownloadMenuItems uses this for the cancel item.
     */
    private boolean isDownloading(String fromUri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);

        if (status == CacheItem.CacheStatus.DOWNLOADING) {
            return true;
        }

        return false;
    }

    /**
     * Starts the shown episode by one of four routes: local files and assets play directly; cached
     * remote files play from the cache; in STREAM mode uncached remote files stream; otherwise the
     * file is downloaded first with autoplay. Live streams and non-remote items other than local
     * files and assets are not started. Each route stores the seek bar position in the cache
     * first, so playback resumes from it.
     */
    private void playWithMode(PlayerType playerMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service takes this playlist and the podcast player type before the PLAY intent, so
        // TRACK_INDEX refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem == null) {
            return;
        }

        // Local and asset items need no cache service; their PLAY intent carries the track index,
        // player type 2 and the seek position.
        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY",
                    null, getApplicationContext(), AudioService.class);

            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekPosition();
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);

            if (cacheService != null) {
                cacheService.setProgress(audioItem.uri, seekPosition);
            }

            setCacheStatusText(CacheItem.CacheStatus.PLAYING);

            startAudioService(intent);

            return;
        }

        if (audioItem.isLiveStream() || !audioItem.isRemote()) {
            return;
        }

        // Every remaining route needs the cache, so without it the user gets a toast and nothing
        // starts.
        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();

            return;
        }

        if (cacheService.hasCachedFile(audioItem.uri)) {
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY",
                    null, getApplicationContext(), AudioService.class);

            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekPosition();
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);

            cacheService.setProgress(audioItem.uri, seekPosition);

            // The label shows STREAMING if the service is already streaming this same URI,
            // otherwise PLAYING.
            setCacheStatusText(audioService != null
                    && isCurrentUri(audioService.getCurrentItem().uri)
                    && audioService.isStreaming()
                    ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

            startAudioService(intent);

            return;
        }

        if (playerMode == PlayerType.STREAM) {
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY",
                    null, getApplicationContext(), AudioService.class);

            intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekPosition();
            intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);

            cacheService.setProgress(audioItem.uri, seekPosition);

            // The label shows PLAYING if the service already plays this URI from a local file,
            // otherwise STREAMING.
            setCacheStatusText(audioService != null
                    && isCurrentUri(audioService.getCurrentItem().uri)
                    && audioService.isPlayingLocalFile()
                    ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

            startAudioService(intent);

            return;
        }

        //  download first, playback starts when the download is done
        if (isDownloadable(audioItem.uri)) {
            String uri = audioItem.uri;

            if (uri != null && uri.length() > 0) {
                // Download-first requires storage; the seek position is saved first, and the
                // download call's false result is reported as a failure to start.
                if (StorageUtils.isAvailable()) {
                    cacheService.setProgress(audioItem.uri, getSeekPosition());

                    if (!cacheService.download(uri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_external_storage_not_available,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts the service so playback survives unbinding, then binds if not already bound; when
     * bound, only the seek bar is resynced.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            audioBindRequested = true;

            final int flags = Context.BIND_AUTO_CREATE;

            bindService(intent, audioServiceConnection, flags);
        } else {
            initSeekBar();
        }
    }

    /**
     * Returns the shown episode's URI, or an empty string when no playlist or item is available;
     * broadcast handlers check for a non-empty URI before comparing with it.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Null or empty input never matches, even though getCurrentUri returns an empty string when
     * nothing is shown.
     */
    private boolean isCurrentUri(String fromUri) {
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri());
    }

    /**
     * Position in milliseconds taken from the seek bar, or 0 without one; this value is what
     * playback resumes from.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * STOPPED and READY clear the status text; every other status shows its label.
     */
    private void setCacheStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String msg) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Looks up the seek bar once and then reuses it; initSeekBar always looks it up again instead.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * True whenever the bound service holds this playlist, whatever its playback state.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares only this playlist's current index with the shown track; it does not consult the
     * service.
     */
    private boolean isPlaylistCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the bound service holds this playlist and its current track index is the shown
     * track; this is the main test for "playback belongs to this screen".
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Falls back to NONE when the cache service is not connected.
     */
    private CacheItem.CacheStatus getCacheStatus(String fromUri) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (cacheService != null) {
            status = cacheService.getStatus(fromUri);
        }

        return status;
    }

    /**
     * Prefers the cache status and uses defValue only for NONE or a missing service; a downloaded
     * episode that is playing shows DOWNLOADED, while an unknown one shows PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus defValue) {
        CacheItem.CacheStatus value = CacheItem.CacheStatus.NONE;

        if (cacheService != null) {
            value = cacheService.getStatus(uri);
        }

        if (value == CacheItem.CacheStatus.NONE) {
            value = defValue;
        }

        return value;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the cache state, and rebuilds the menu
     * only when at least one visibility actually changed. Without a cache service or playlist, all
     * visible items are hidden.
     */
    private void updateDownloadMenuItems() {
        String fromUri;
        boolean toggled = false;
        boolean isPlayableTrack = false;

        if (cacheService != null && playlist != null) {
            fromUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);

            // Playable here means remote and not cached, the same test as isStreamable elsewhere.
            isPlayableTrack = item != null && item.isRemote() &&
                !cacheService.hasCachedFile(fromUri);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean isNowVisible = isPlayableTrack && isDownloadable(fromUri);

                if (isVisible != isNowVisible) {
                    downloadItem.setVisible(isNowVisible);

                    toggled = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean isNowVisible = isPlayableTrack && isDownloading(fromUri);

                if (isVisible != isNowVisible) {
                    cancelDownloadItem.setVisible(isNowVisible);

                    toggled = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean isNowVisible = item != null && item.isRemote()
                    && cacheService.hasCachedFile(getCurrentUri());

                if (isVisible != isNowVisible) {
                    deleteItem.setVisible(isNowVisible);

                    toggled = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);

                toggled = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);

                toggled = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);

                toggled = true;
            }
        }

        if (toggled) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows "go to current track" while the service holds this playlist and the playlist's current
     * index differs from the shown track; the menu is rebuilt only on a change.
     */
    private void updateGotoItemVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = false;

            if (audioService != null && trackIndex != -1) {
                if (isPlaylistPlaying() && !isPlaylistCurrentTrack()) {
                    newVisible = true;
                }
            }

            if (visible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Blinking needs timeCurrentText, which is set by setCurrentTimeText, so nothing blinks before
     * the time text has been looked up; the text is made visible at the start.
     */
    private void startStatusBlink() {
        if (blinker != null && timeCurrentText != null) {
            blinker.start();

            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void stopStatusBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points the buttons container's click at
     * the matching listener so a tap anywhere on it does the same.
     */
    private void updatePlaybackControls(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
     * Reconnects the seek bar to the service. When the service is prepared on this track, max,
     * position and total time come from the service; otherwise the position comes from the cache's
     * saved progress. It then installs the drag listener and sets the play/pause controls. With no
     * audio service it does nothing beyond the lookup.
     */
    private void initSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isPlaying = false;
            boolean isOurPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

            isPlaying = isOurPlaylist && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isPlaying) {
                // Service duration and position are in milliseconds, the same unit as formatMillis
                // and the saved cache progress.
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getCurrentPosition();

                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();

                setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // The first update is posted a second later; SeekBarUpdater then keeps
                    // reposting itself while the service plays.
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            } else {
                AudioItem audioItem = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }

                // The saved position is shown for an episode that is not loaded in the service, so
                // play resumes there through getSeekPosition.
                if (cacheService != null && audioItem != null) {
                    int progress = cacheService.getProgress(audioItem.uri);

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {

                    // A user drag moves the service only when it is on this track, but the time
                    // text and saved progress update in every case, so a later play starts from
                    // the dragged position.
                    if (fromUser && audioService != null) {
                        boolean isMyTrack = playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());

                        isMyTrack = isMyTrack && audioService.currentTrackIndex == trackIndex;

                        if (isMyTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
            });

            // Pause is shown only when the service is actually playing and the track is this one.
            boolean isPlaying2 = audioService.isPlaying() && isPlaying;

            updatePlaybackControls(isPlaying2);
        }
    }

    /**
     * Pauses only when the service is on the shown track: the cache status is set to PAUSED first,
     * then a PAUSE intent goes to the service, which answers with a STATE_CHANGED broadcast.
     */
    private void pausePlayback() {
        boolean isPlayingThis = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;

        if (isPlayingThis) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);

            startService(intent);
        }
    }

    /**
     * Applies the service's current state for the shown track on demand, with the same state
     * mapping as the STATE_CHANGED handler. A track the service is not on gets idle controls, its
     * saved position and a blinking time.
     */
    private void syncWithService() {
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                updatePlaybackControls(false);
                initSeekBar();
                startStatusBlink();
                return;
            }
            updatePlaybackControls(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();

            if (state == AudioService.PlaybackState.Playing) {
                initSeekBar();
                startStatusBlink();

                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);

                setCacheStatusText(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopStatusBlink();

                CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;

                setCacheStatusText(status);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped resets the position to 0 instead of keeping stored progress, matching
                // the Stopped handling in AudioServiceReceiver.
                resetSeekBar();

                startStatusBlink();

                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);

                setCacheStatusText(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startStatusBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    // Buffering is shown only for a remote episode without a cached copy, as in
                    // the broadcast handler.
                    boolean isStreamable = item != null && item.isRemote() &&
                            (cacheService == null || !cacheService.hasCachedFile(item.uri));

                    if (isStreamable) {
                        String msg = getString(R.string.buffering);
                        setStatusMessage(msg);
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Click listener for the pause button and, while playing, the buttons container.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Click listener for the play button and, while not playing, the buttons container; it plays
     * with the preferred mode.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            playWithMode(playerMode);

            String eventLabel = getActivityTitleForAnalytics();
        }
    }

    /**
     * Run repeatedly by Blinker; each run shows or hides the current-time text from
     * statusBlinkVisible and then flips the flag.
     */
    private class BlinkRunnable implements Runnable {

        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);

                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    }

    /**
     * Copies the service position to the seek bar and time text for this track, then reposts
     * itself after 1000 ms while playing. When paused it updates once and stops, and it stops as
     * well once the seek bar is cleared or the service goes away.
     */
    private class SeekBarUpdater implements Runnable {

        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {

                boolean isMyTrack2 = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());

                isMyTrack2 = isMyTrack2 && audioService.currentTrackIndex == trackIndex;

                // The service may be playing another playlist or track, so the bar only moves for
                // this one, but the loop keeps running while the service plays.
                if (isMyTrack2) {
                    int progress = audioService.getCurrentPosition();

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    }
}
