/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, cancel, delete and rewind it through an audio playback service and an audio cache
 * service. onStart fetches the playlist, shows the track, binds both services and registers three
 * local broadcast receivers, and onStop saves the cache, unbinds and unregisters them. User
 * actions go through startPlayback, pausePlayback and the options and context menus. These either
 * call a bound service directly or fall back to sending start intents. The services answer with
 * local broadcasts, which the receivers filter to the shown track's URI before updating the status
 * text, seek bar, download progress and menu items. playlist and trackIndex are the shared state
 * every handler compares against.
 */
package com.ixlerel.dev33120.app971323;

import static com.ixlerel.dev33120.app971323.CacheItem.CacheStatus.CANCELLED;
import static com.ixlerel.dev33120.app971323.CacheItem.CacheStatus.DOWNLOADED;
import static com.ixlerel.dev33120.app971323.CacheItem.CacheStatus.DOWNLOADING;
import static com.ixlerel.dev33120.app971323.CacheItem.CacheStatus.ERROR;
import static com.ixlerel.dev33120.app971323.CacheItem.CacheStatus.PAUSED;
import static com.ixlerel.dev33120.app971323.CacheItem.CacheStatus.PLAYING;
import static com.ixlerel.dev33120.app971323.CacheItem.CacheStatus.QUEUED;
import static com.ixlerel.dev33120.app971323.CacheItem.CacheStatus.STOPPED;
import static com.ixlerel.dev33120.app971323.CacheItem.CacheStatus.STREAMING;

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
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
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

/**
 * Detail screen for a single playlist entry; trackIndex selects the entry, and most handlers do
 * nothing until a playlist and a valid index are present.
 */
public class Podcast_1602979233_5cd7d787c2_Episode
		extends AndromoActivity {

	/**
	 * Item ids for the context menu built in onCreateContextMenu and dispatched in
	 * onContextItemSelected; addMenuItem uses them to avoid adding the same item twice.
	 */
	private static final byte
			CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11,
			CONTEXT_MENU_DOWNLOAD = 12,
			CONTEXT_MENU_CANCEL_DOWNLOAD = 13,
			CONTEXT_MENU_STREAM = 14,
			CONTEXT_MENU_PLAY = 15,
			CONTEXT_MENU_PAUSE = 16,
			CONTEXT_MENU_STOP = 17,
			CONTEXT_MENU_REWIND = 18,
			CONTEXT_MENU_DELETE = 19;

    /**
     * Looked up once in onCreate when still -1, then used in showTrack to build an app-name title.
     */
    int podcastCategoryId = -1;
    /**
     * Index into playlist of the episode on screen; -1 until showTrack accepts an index, and saved
     * under the key Track across recreation.
     */
    private int trackIndex = -1;
    /**
     * Background color taken from onToolbarSwatchReady and applied to the controls and header
     * containers.
     */
    private int toolbarColor;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean shareEnabled = true;
    /**
     * Static, so it applies to every instance; it gates the download items in both the context
     * menu and the options menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared by all instances and consulted in isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new ParentChecker();

	/**
	 * Playlist from the playlist manager or, once the audio service connects, possibly the
	 * service's own instance; null until onStart or onNewIntent find one.
	 */
	private Playlist playlist;
    /**
     * Default source for the play button; onStart replaces it with the value from
     * PodcastPreferences on every start.
     */
    private PlayerType playerSource = PlayerType.STREAM;
    /**
     * Used to delay the status reset after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    // Audio Service
    private AudioService audioService;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
     * time while a connection is still on its way.
     */
    private boolean serviceBindingPending;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected; startAndBind uses it to
     * choose between binding and refreshing the seek bar.
     */
    private boolean serviceBound;
    private AudioServiceReceiver audioReceiver;

    // Audio Cache Service
    private AudioCacheService cacheService;
    /**
     * Set when the cache service is started and bound in onStart, and cleared in onStop so the
     * next onStart starts and binds it again.
     */
    private boolean cacheServiceStarted;
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver cacheReceiver;

	// File Downloader Service
	private FileDownloaderReceiver downloadReceiver;

    // UI control references
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Tint used for the control icons and texts until applyTint assigns one.
	 */
	private int tintColor = 0xdfffffff;

    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
	/**
	 * Options menu items captured in onCreateOptionsMenu; they stay null until the menu exists,
	 * and every visibility update checks for that.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Looked up lazily here or in updatePlayButtons; buttonsView is given whichever click listener
	 * matches the current play state.
	 */
	private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

	/**
	 * Single listener instances shared by the play button, the pause button and buttonsView.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Receives playback broadcasts from AudioService and mirrors them on screen only when they
     * concern the shown track.
     */
    public class AudioServiceReceiver
    		extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
				// The broadcast concerns this screen only when it carries player type 2, the value
				// this activity passes in its own PLAYER_TYPE extras, the playlist's current index
				// is the shown index, and the broadcast item matches the playlist's current item;
				// any other broadcast resets the controls below.
				boolean isMyItem = playerType == 2 && playlist != null && currentItem != null
						   && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());
				if (isMyItem) {
					// Enum.valueOf throws IllegalArgumentException if the STATE extra is not a
					// PlaybackState name and NullPointerException if it is missing.
					AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(playbackState);
					updatePlayButtons(audioState == AudioService.PlaybackState.Playing);
					if (audioState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        // The cache's own status wins; PLAYING is only the fallback when the cache
                        // reports NONE or is not bound, as resolveCacheStatus shows.
                        setStatus(resolveCacheStatus(getCurrentFileName(), PLAYING));
					} else if (audioState == AudioService.PlaybackState.Paused) {
						// Paused makes the current time text blink until a Playing or Stopped
						// state stops it.
						startBlinking();
						setStatus(PAUSED);
					} else if (audioState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						setStatus(resolveCacheStatus(getCurrentFileName(), STOPPED));
					} else if (audioState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								// Buffering text is shown only for a remote item with no cached
								// copy, since a cached copy does not need buffering from the
								// network.
								if (cacheService == null || !cacheService.hasCachedFile(item.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// Only the Playing state refreshes the goto item's visibility.
					if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					// Broadcasts for another track or another player leave this screen showing a
					// zeroed, non-blinking control with the play button.
					resetSeekBar();
					updatePlayButtons(false);
					stopBlinking();
				}
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
				String aFile = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				// isCurrentFile rejects null and empty names, so position updates for other files,
				// or while nothing is shown, are ignored.
				if (isCurrentFile(aFile)) {
					int progress = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						// Progress is in milliseconds, the same unit as the seek bar max set from
						// the service duration; 75000 means one minute fifteen seconds.
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}
					if (cacheService != null) {
						// Each position update is also written to the cache, so setupSeekBar and
						// restoreSeekPosition can show it after the player moves to another track.
						cacheService.setProgress(aFile, progress);
					}
				}
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
				// This local shadows the field; the comparison is against the shown index, and
				// only a change within the service's playlist switches the screen to the new
				// track.
				int trackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1602979233_5cd7d787c2_Episode.this.trackIndex && isServicePlayingPlaylist()) {
                    showTrack(trackIndex);
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatus(ERROR);
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts; every branch except LOADED compares its URI or file extra
     * with getCurrentFileName so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver
    		extends BroadcastReceiver {

    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
            	String cacheFileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
            	// Only the two cache files set active and preloaded in onStart and in the cache
            	// connection refresh the menu.
            	if (cacheFileName != null && (cacheFileName.equals("audio_cache.dat") ||
                		cacheFileName.equals("Podcast_1602979233_5cd7d787c2_cache.dat")))
            	{
                    updateCacheMenuItems();
            	}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String theUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				// getCurrentFileName returns an empty string when nothing is shown, and the length
				// check keeps an empty extra from matching it.
				if (theUri != null && theUri.length() > 0 && theUri.equals(getCurrentFileName())) {
					updateCacheMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				String theUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (theUri != null && theUri.length() > 0 && theUri.equals(getCurrentFileName())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					setStatus(DOWNLOADED);
					// The status is also stored in the cache, together with the playback position
					// when the service is on this track, as saveCacheStatus decides.
					saveCacheStatus(theUri, DOWNLOADED);
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String theUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (theUri != null && theUri.length() > 0 && theUri.equals(getCurrentFileName())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					setStatus(DOWNLOADED);
					saveCacheStatus(theUri, DOWNLOADED);
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String theUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (theUri != null && theUri.length() > 0 && theUri.equals(getCurrentFileName())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deleted message stays for 4.5 seconds, then the runnable replaces it
					// with the playing or paused state, or with the cache's status when neither
					// applies.
					if (handler != null) {
						// reset message after a delay
						handler.postDelayed(new Runnable() {
                            public void run() {
                                // This runs after the delay, when onStop may have cleared the
                                // service references, so each one is checked again here.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(PAUSED);
                                    } else if (cacheService != null) {
                                        setStatus(cacheService.getStatus(getCurrentFileName()));
                                    }
                                } else if (cacheService != null) {
                                    setStatus(cacheService.getStatus(getCurrentFileName()));
                                }
                                updateCacheMenuItems();
                            }
						}, 4500L);
					}
					Toast.makeText(Podcast_1602979233_5cd7d787c2_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                String theUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (theUri != null && theUri.length() > 0 && theUri.equals(getCurrentFileName())) {
                	setStatus(CANCELLED);
                    updateCacheMenuItems();
                }
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String theUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (theUri != null && theUri.length() > 0 && theUri.equals(getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                    // A non-empty message from the service is shown through the error_message
                    // string; an empty or missing one falls back to the generic ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatus(ERROR);
					}
                    updateCacheMenuItems();
                }
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String aFile = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				if (aFile != null && aFile.length() > 0 && aFile.equals(getCurrentFileName())) {
					String status = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
					if (status != null) {
						// The STATUS extra must name a CacheStatus constant, otherwise valueOf
						// throws IllegalArgumentException.
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
						setStatus(cacheStatus);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives FileDownloader broadcasts for progress, cancellation and errors, acting only on the
	 * shown episode's URI.
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String theUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (theUri != null && theUri.length() > 0 && theUri.equals(getCurrentFileName())) {
					long progress = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0L);
					// TOTAL_BYTES defaults to 0 when absent; with no known total only the
					// downloaded byte count is shown and the progress bar is left as it was.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both values go through the same conversion, so the bar's max and
						// progress stay on one scale.
						int progressKB = TimeFormatter.toProgressValue(progress);
						int totalKB = TimeFormatter.toProgressValue(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalKB);
							downloadProgress.setProgress(progressKB);
							// The bar hides itself once the converted progress reaches the
							// converted total.
							downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// nothing to do
			} else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String theUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (theUri != null && theUri.length() > 0 && theUri.equals(getCurrentFileName())) {
					setStatus(CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
				String theUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (theUri != null && theUri.length() > 0 && theUri.equals(getCurrentFileName())) {
					String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatus(ERROR);
					}
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1602979233_5cd7d787c2_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
    public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the items added by onCreateContextMenu. Cases that break fall through to the shared
	 * return true at the end; the others return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	Intent intent;
        switch (item.getItemId()) {
            case CONTEXT_MENU_PLAY: {
            	startPlayback(playerSource);
            	break;
			}
			case CONTEXT_MENU_PAUSE: {
				// Pause is sent only when the service is on the shown track; pausePlayback checks
				// the same condition again.
				if (isPlayingCurrentTrack()) {
                    pausePlayback();
				}
                return true;
			}
			case CONTEXT_MENU_STOP: {
				if (isServicePlayingPlaylist()) {
                    // Stop is sent only when the service holds this screen's playlist, whichever
                    // of its tracks is playing.
                    intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
			}
			case CONTEXT_MENU_REWIND: {
				if (isServicePlayingPlaylist()) {
                    // Rewinding calls the bound service directly, so it runs only while
                    // isServicePlayingPlaylist confirms a bound service with this playlist.
                    audioService.seekTo(0);
					// update saved position in cache
					if (cacheService != null && playlist != null) {
						// The saved position is reset for the playlist's current item, which need
						// not be the shown one.
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							cacheService.setProgress(item2.uri, 0);
						}
					}
					// The seek bar and time text are zeroed only when the rewound track is the one
					// on screen.
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
			}
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						// A new request code from RequestCodes.next is used for the play
						// PendingIntent that is handed to the cache service with the download.
						int pendingIntentId = RequestCodes.next();
						PendingIntent playIntent = Podcast_1602979233_5cd7d787c2.createPlayPendingIntent(this, playlist, trackIndex, item2.title, pendingIntentId);
                        // With the cache service bound the download is queued directly; otherwise
                        // an AudioCache DOWNLOAD intent with AUTOPLAY true and the same
                        // PendingIntent starts the service.
                        if (cacheService != null) {
							// enqueue to cache service
							cacheService.download(getCurrentFileName(), false, true, playIntent);
						} else {
							intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileName());
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						// break leads to the shared return true; with no playlist or no item
						// nothing is sent.
						break;
					}
				}
				return true;
			}
			case CONTEXT_MENU_DOWNLOAD: {
				// Same download as the options menu item, without autoplay; without a bound cache
				// service an intent starts the service instead.
				if (cacheService != null) {
					cacheService.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
					startService(intent);
				}
                return true;
			}
			case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancel needs the bound cache service; unlike download and delete there is no
                // intent fallback.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
				}
                return true;
			}
			case CONTEXT_MENU_DELETE: {
				// Delete falls back to an AudioCache DELETE intent when the cache service is not
				// bound.
				if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileName());
				} else {
					intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileName());
					startService(intent);
                }
                return true;
			}
			case CONTEXT_MENU_STREAM: {
                // Stream ignores the saved preference and always takes startPlayback's STREAM
                // path.
                startPlayback(PlayerType.STREAM);
				break;
			}
			default:
				return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
		return true;
	}

    /**
     * Sets up the controls and the track index; the playlist, services and receivers are wired up
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1602979233_5cd7d787c2_activity_title);

		// replace placeholder with episode controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// The placeholder is replaced by the episode controls layout; NO_ID leaves the
			// inflated root with the id from its own layout.
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
    	// The buttons are looked up after inflation, so they come from the episode controls, and
    	// each gets a context menu as well as a click listener.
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

		if (podcastCategoryId == -1) {
			podcastCategoryId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1602979233_5cd7d787c2");
		}

		if (savedInstanceState != null) {
			// The index restored under Track is shown by onStart, which fetches the playlist and
			// calls showTrack for any index other than -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

        // if a track isn't already set, obtain it from the intent
		if (playlist != null && trackIndex == -1) {
			// Reached only when no index was restored; onStart performs the same TRACK_INDEX
			// lookup once the playlist is known.
			Intent incomingIntent = getIntent();
			if (incomingIntent != null) {
                int trackIndex = incomingIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1602979233_5cd7d787c2_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

        // set volume modifiers to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// apply the text color of the toolbar theme
		applyTint(0xffffffff);
    } // onCreate

    /**
     * Builds the context menu from the current cache and playback state; until the cache service
     * is bound and a playlist is present, only the header is set.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Remote items without a cached copy get download, cancel and stream choices; local,
			// asset and cached items take the else branch with play, pause and stop.
			if (item != null && item.isRemote() && !cacheService.hasCachedFile(getCurrentFileName())) {
				if (downloadEnabled) {
					// canDownload refuses while the file is queued, downloading, downloaded or
					// playing.
					if (canDownload(getCurrentFileName())) {
						// a download may begin
						addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}

				if (isQueuedOrDownloading(getCurrentFileName())) {
            		addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				// offer streaming unless the file is already streaming, downloading, downloaded or playing
				if (cacheService != null) {
					CacheStatus cacheStatus = cacheService.getStatus(getCurrentFileName());
					// For example, a PAUSED or STREAMING file gets no stream item, while a file in
					// NONE, ERROR or CANCELLED does.
					if (cacheStatus != STREAMING && cacheStatus != DOWNLOADING && cacheStatus != DOWNLOADED
							&& cacheStatus != PLAYING && cacheStatus != PAUSED) {
						addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
					}
				}
				// isPlayingCurrentTrack is evaluated first and is only true with a bound service,
				// so audioService is non-null when isPlaying is called.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					// offer pause option only during playback
					addMenuItem(menu,CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					// offer stop option if the current track is playing or paused
					addMenuItem(menu,CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// playback of a local or cached item
				if (audioService == null) {
					// audioService is null here, so isPlayingCurrentTrack returns false and the
					// condition short-circuits: play is always offered without touching the
					// service.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu,CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
				} else {
					// offer play option unless the current track is playing
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu,CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						// offer pause option only for the current track during playback
						addMenuItem(menu,CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						// offer stop option if the current track is playing or paused
						addMenuItem(menu,CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears whenever the seek bar is past zero, including a position restored
			// from the cache for a track that is not playing.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu,CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			}

			// Delete appears whenever a cached copy exists, whichever branch ran above.
			if (cacheService != null && cacheService.hasCachedFile(getCurrentFileName())) {
				addMenuItem(menu,CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
			}
        }
	}

	/**
	 * menu.add runs only when the id is not already in the menu, so repeated calls for one id add
	 * a single item.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, @StringRes int titleRes) {
		MenuItem existingItem = menu.findItem(itemId);
		if (existingItem == null) {
			menu.add(0, itemId, 0, titleRes);
		}
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so later state changes can
	 * toggle them; the share item is pinned to the action bar or removed according to
	 * shareEnabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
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
		return super.onCreateOptionsMenu(inflater, menu, true);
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
    } // onDestroy

    /**
     * Reuses this instance for a new episode request: the intent is stored so later getIntent
     * calls see it, the playlist is replaced only if the manager returns one, and the track
     * changes only if TRACK_INDEX is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast_1602979233_5cd7d787c2_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

	/**
	 * Share and preferences build an intent and break to the shared startActivity call at the end;
	 * every other item returns on its own.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.share: {
				// prepare text for sharing
				String theText = "";
				// With no playlist the activity title is shared; with a playlist but no item at
				// the shown index, theText stays empty and the shared title becomes empty too.
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						String showTitle = item2.title;
						String album = item2.album;
						String artist = item2.artist;
						String pubDate = item2.date;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasArtist = artist != null && artist.length() > 0;
						// For example, an album, no artist and a parseable date give the title,
						// then the album and the formatted date in parentheses separated by a
						// comma, then a space and the URI.
						boolean hasDate = pubDate != null && pubDate.length() > 0;
						// Builds "title (album, artist, date) uri", leaving out empty parts. The
						// date appears only if it parses.
						if (hasAlbum || hasArtist || hasDate) {
							showTitle += " (";
							if (hasAlbum) {
								showTitle += album;
								if (hasArtist) {
									showTitle += ", " + artist;
								}
								if (hasDate) {
									Date theDate = DateParser.parse(pubDate);
									if (theDate != null) {
										showTitle = showTitle + ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasArtist) {
								showTitle += artist;
								if (hasDate) {
									Date theDate = DateParser.parse(pubDate);
									if (theDate != null) {
										showTitle = showTitle + ", " + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								// Without album or artist the date follows the opening parenthesis
								// directly with no comma; a date that fails to parse here leaves
								// the parentheses empty.
								Date theDate = DateParser.parse(pubDate);
								if (theDate != null) {
									showTitle = showTitle + DateUtils.formatDateTime(this, theDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							showTitle += ")";
						}
						showTitle += " ";
						showTitle += item2.uri;
						theText = showTitle;
					}
					title = theText;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The composed text is passed as the argument of the listening_to string.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			}
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}
			case R.id.stop: {
				if (isServicePlayingPlaylist()) {
					intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.rewind: {
				if (isServicePlayingPlaylist()) {
					// Same rewind sequence as the context menu item: service seek, cached position
					// reset, and a zeroed bar only for the shown track.
					audioService.seekTo(0);
					// update saved position in cache
					if (cacheService != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							cacheService.setProgress(item2.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.download: {
            	if (cacheService != null) {
					// enqueue to cache service
					cacheService.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			}
			case R.id.delete: {
            	if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileName());
				} else {
					intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
			}
			case R.id.goto_current_track: {
				// The Toast never gets 0: both paths that reach it assign a string resource first,
				// and a valid current index returns before it.
				int errorMessage = 0;
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
						return true;
					} else {
						errorMessage = R.string.no_current_track;
					}
				} else {
					errorMessage = R.string.error_no_playlist;
				}
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

   @Override
	public void onPause() {
		super.onPause();
	} // onPause

	/**
	 * Recomputes item visibility each time the menu is prepared, which
	 * supportInvalidateOptionsMenu calls in updateCacheMenuItems and updateGotoItem bring about.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// Goto is offered only when the service holds this playlist, has a current track
				// and that track is not the shown one; playing index 3 while showing index 5 makes
				// it visible.
				gotoCurrentTrackItem.setVisible(isSamePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// Download, cancel and delete need downloads enabled, a bound cache service and a
		// playlist; otherwise all three are hidden.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String currentFileName = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isRemote() && !cacheService.hasCachedFile(currentFileName);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(currentFileName));
			}
			if (cancelDownloadItem != null) {
				// Cancel is offered while the file is queued or downloading.
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFileName));
			}
			if (deleteItem != null) {
				// Delete is offered only for a remote item that has a cached copy.
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasCachedFile(getCurrentFileName()));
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    } // onRestoreInstanceState

	@Override
    public void onResume() {
        super.onResume();
    } // onResume

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Only the shown index survives recreation; the playlist is fetched again in onStart.
		outState.putInt("Track", trackIndex);
    } // onSaveInstanceState

	/**
	 * Runs each time the activity becomes visible and undoes what onStop tore down: it restores or
	 * reads the track, binds the audio service, starts and binds the cache service, and registers
	 * the receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast_1602979233_5cd7d787c2_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A known index is shown again, otherwise the start intent's TRACK_INDEX is used; -1
			// from either leaves the screen without a track.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent startIntent = getIntent();
				if (startIntent != null) {
					int intentTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1) {
						showTrack(intentTrackIndex);
					}
				}
			}
		}

		// get source Type
		playerSource = PodcastPreferences.getPlayerType(this);

		// bind Audio Service
		if (!serviceBound && !serviceBindingPending) {
			// The pending flag blocks another bind from a later onStart until onStop clears it.
			serviceBindingPending = true;
			Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the same value this activity sets on the service and checks in its
			// playback broadcasts.
			serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// start and bind Audio Cache Service
		if (!cacheServiceBound && !cacheServiceStarted) {
			// The cache service is started as well as bound, and its binding adds BIND_IMPORTANT;
			// BIND_AUTO_CREATE creates either service if it is not running.
			cacheServiceStarted = true;
			Intent cacheServiceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			// When the connection already exists, the active and preloaded cache files are set
			// again, as the cache connection does on first bind.
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.preloadFile("Podcast_1602979233_5cd7d787c2_cache.dat");
		}

		// Each receiver is created and registered only while its field is null, and onStop nulls
		// it after unregistering, so no receiver is registered twice.
		if (this.audioReceiver == null) {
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

		if (this.downloadReceiver == null) {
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

		if (this.cacheReceiver == null) {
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
		// setupSeekBar only fills the bar when audioService is already set; on a first start the
		// audio connection callback fills it later.
		setupSeekBar();
	}

    /**
     * Reverses onStart so the services and receivers are released while the activity is not
     * visible.
     */
    @Override
    public void onStop() {
        super.onStop();
		// The save request is made before unbinding, while cacheService still refers to the bound
		// service.
		AudioCacheService.requestSave(this, cacheService);
        if (serviceBound) {
            unbindService(audioServiceConnection);
			this.serviceBound = false;
			// Clearing the pending flag lets the next onStart bind again.
			this.serviceBindingPending = false;
			audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
			this.cacheServiceBound = false;
			this.cacheServiceStarted = false;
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
		// Cached views are dropped so they are looked up again after the next start.
		statusText = null;
        seekBar = null;
    }

	/**
	 * Colors the play and pause icons and the time, status, track and date texts. Called with
	 * 0xffffffff, as onCreate does, it reads the toolbar theme's text color, keeping the previous
	 * tint when the theme attribute resolves to 0.
	 */
	private void applyTint(@ColorInt int color) {
		if (color == 0xffffffff) {
			// retrieve activity toolbar theme
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN paints the icon in the tint color while keeping the icon's own alpha shape.
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(tintColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(tintColor);
		}

		TextView showTitleText = (TextView) findViewById(R.id.track_text);
		if (showTitleText != null) {
			showTitleText.setTextColor(tintColor);
		}

		TextView episodeTitleText = (TextView) findViewById(R.id.date_text);
		if (episodeTitleText != null) {
			episodeTitleText.setTextColor(tintColor);
		}
	}

	/**
	 * Shows either the play or the pause button, never both, and points taps on buttonsView at the
	 * matching action.
	 */
	private void updatePlayButtons(boolean isPlaying) {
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
	 * Returns false without a cache service; otherwise true for every status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so PAUSED, ERROR or CANCELLED files can be downloaded.
	 */
	private boolean canDownload(@NonNull String fileName) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus cacheStatus = cacheService.getStatus(fileName);
		return (cacheStatus != QUEUED &&
					   cacheStatus != DOWNLOADING &&
					   cacheStatus != DOWNLOADED &&
					   cacheStatus != PLAYING);
	}

	/**
	 * Compares the playlist's own current index, not the service's, with the shown index.
	 */
	private boolean isCurrentTrack() {
		return  playlist != null && playlist.getCurrentIndex() == this.trackIndex;
	}

	private boolean isCurrentFile(@Nullable String fileName) {
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName());
	}

	/**
	 * True only with a bound audio service whose playlist is the same as this screen's.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Narrows isServicePlayingPlaylist to the service's current track being the shown one.
	 */
	private boolean isPlayingCurrentTrack() {
		return (isServicePlayingPlaylist() && audioService.currentTrackIndex == this.trackIndex);
	}

	/**
	 * Unlike isQueuedOrDownloading, a queued file does not count here.
	 */
	private boolean isDownloading(@NonNull String fileName) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus cacheStatus = cacheService.getStatus(fileName);
		return (cacheStatus == CacheStatus.DOWNLOADING);
	}

	private boolean isQueuedOrDownloading(@NonNull String fileName) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus cacheStatus = cacheService.getStatus(fileName);
		return (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING);
	}

	/**
	 * With status NONE, or no cache service, the fallback is returned; any other cache status,
	 * such as DOWNLOADED, wins over a fallback of PLAYING.
	 */
	private CacheStatus resolveCacheStatus(@NonNull String fileName, @NonNull CacheStatus fallbackStatus) {
		CacheStatus cacheStatus = cacheService != null ? cacheService.getStatus(fileName) : CacheStatus.NONE;
		if (cacheStatus != CacheStatus.NONE) {
			return cacheStatus;
		} else {
			return fallbackStatus;
		}
	}

    /**
     * Does nothing while blinker is null.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

	/**
	 * Visibility that the next run of the blink runnable applies; flipped after each run.
	 */
	private boolean blinkOn;
	/**
	 * Each run toggles the current time text between visible and invisible, and skips the toggle
	 * while that text view has not been looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

    /**
     * The text is forced visible after stopping so blinking never leaves it hidden; before the
     * time text has been looked up nothing happens.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cache status becomes PAUSED before the pause intent is sent, so it is recorded even
     * before the service broadcasts its new state.
     */
    private void pausePlayback() {
        if (isPlayingCurrentTrack()) {
			// mark the file as paused in the cache
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFileName(), PAUSED);
			}
            // pause playback
            Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
        }
    }

	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or item, so
	 * callers never receive null.
	 */
	@NonNull
	private String getCurrentFileName() {
		String fileName = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				fileName = item.uri;
			}
		}
		return fileName;
	}

	// stores the status in the cache, together with the playback position when known
	private void saveCacheStatus(String cacheFile, @NonNull CacheStatus cacheStatus) {
		// A null file, or a missing cache service or playlist, stores nothing. -1 marks an unknown
		// position, which is the case whenever the service is not on this track.
		if (cacheFile != null && cacheService != null && playlist != null) {
			int position = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
			if (position != -1) {
				cacheService.setProgress(cacheFile, position, cacheStatus);
			} else {
				cacheService.setStatus(cacheFile, cacheStatus);
			}
		}
	}

    /**
     * Fills the seek bar from the service when it is prepared on this track, otherwise from the
     * position saved in the cache, then attaches the seek listener and sets the play buttons.
     * Without a bound service it only looks up the seek bar.
     */
    private void setupSeekBar() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null && audioService != null) {
			boolean isPlaylistMine =  (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isTrackPlaying =  isPlaylistMine && audioService.currentTrackIndex == this.trackIndex;

            if (audioService.isPrepared() && isTrackPlaying) {
                // Values come from the service in milliseconds; a 30 minute track gives a max of
                // 1,800,000.
                seekBar.setMax(audioService.getDuration());
                int currentPos = audioService.getCurrentPosition();
                if (currentPos > 0) {
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormatter.formatMillis(currentPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int total = audioService.getDuration();
				setTotalTime(total > 0 ? TimeFormatter.formatMillis(total) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the once-per-second progressUpdater chain, which keeps going while
					// the service plays.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
            } else {
                // not playing this track: show the position saved in the cache
				int currentPos = 0;
				AudioItem current = null;
                if (playlist != null) {
					current = playlist.getItem(trackIndex);
				}
				if (cacheService != null && current != null) {
					currentPos = cacheService.getProgress(current.uri);
					if (currentPos > 0) {
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.formatMillis(currentPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else
				{
					// Without a cache service or item the time text is left unchanged, unlike the
					// branches above.
					seekBar.setProgress(0);
				}
            }

			// set seek listener
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar aSeekBar, int progress, boolean fromUser) {
					// Only user drags act; programmatic setProgress calls also fire this callback
					// with fromUser false and are ignored.
					if (fromUser && audioService != null) {
						boolean isPlaylistMine = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isTrackPlaying = isPlaylistMine && audioService.currentTrackIndex == trackIndex;

						// Seeking reaches the service only when it is on this track; otherwise the
						// new position is just saved in the cache, and getSeekPosition reads it
						// back from the bar on the next play.
						if (isTrackPlaying) {
							// seek on service
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						// update position in cache
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFileName(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar aSeekBar) { /* nothing to do */ }

				@Override
				public void onStopTrackingTouch(SeekBar aSeekBar) { /* nothing to do */ }
			});
			// The pause button shows only while the service is playing this very track.
			updatePlayButtons(audioService.isPlaying() && isTrackPlaying);
        }
    }

    /**
     * Finds the seek bar on first use after onStop cleared it; callers then use the field
     * directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Reschedules itself every 1000 ms while the service plays, updating the bar only when the
     * playing track is the shown one; once playback stops or pauses the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // When paused it runs this one last update but does not post itself again.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistMine = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlayingTrack = isPlaylistMine && audioService.currentTrackIndex == trackIndex;
            	if (isPlayingTrack){
					int currentPos = audioService.getCurrentPosition();
					if (currentPos > 0) {
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.formatMillis(currentPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
                // continue
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
            }
        }
    };

	/**
	 * Keeps the download, cancel and delete items in step with the cache for the shown file and
	 * invalidates the menu only when a visibility actually changed, so repeated broadcasts with
	 * the same state do not rebuild it.
	 */
	private void updateCacheMenuItems() {
    	if (cacheService != null && playlist != null) {
			String currentFileName = getCurrentFileName();
			boolean menusModified = false;
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isRemote() && !cacheService.hasCachedFile(currentFileName);
			if (downloadItem != null) {
				boolean newVisibility = isDownloadable && canDownload(currentFileName);
				if (downloadItem.isVisible() != newVisibility) {
					downloadItem.setVisible(newVisibility);
					menusModified = true;
				}
			}
			if (cancelDownloadItem != null) {
				// Here cancel depends on isDownloading, so a queued file does not show it until
				// its download begins.
				boolean newVisibility = isDownloadable && isDownloading(currentFileName);
				if (cancelDownloadItem.isVisible() != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					menusModified = true;
				}
			}
			if (deleteItem != null) {
				boolean newVisibility = item != null && item.isRemote() && cacheService.hasCachedFile(getCurrentFileName());
				if (deleteItem.isVisible() != newVisibility) {
					deleteItem.setVisible(newVisibility);
					menusModified = true;
				}
			}
			if (menusModified) {
				supportInvalidateOptionsMenu();
			}
		} else {
			// Without a cache service or playlist every cache item is hidden, again invalidating
			// only on change.
			boolean menusModified = false;
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					menusModified = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					menusModified = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					menusModified = true;
				}
			}
			if (menusModified) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Shows the goto item when the service plays this playlist but its current index differs from
	 * the shown one, and invalidates the menu only on a change.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			boolean isVisible = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrack();
			if (wasVisible != isVisible) {
				gotoCurrentTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Plays the shown track: local files and assets play directly, cached remote files play from
	 * the cache, and uncached remote files stream or are queued for download depending on
	 * playerType. An invalid index does nothing, and a live stream item matches neither branch.
	 */
	private void startPlayback(@NonNull PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

		// The service is given this playlist before the play intent, so the TRACK_INDEX sent below
		// indexes the same list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

        Intent serviceIntent;
		AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
        	if (item.isAsset() || item.isLocalFile()) {
				// play the item directly
				serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", this.trackIndex);
				serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
				// The seek bar position, possibly restored from the cache, is the start point and
				// is also written back to the cache.
				int seekPosition = getSeekPosition();
				serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
				if (cacheService != null) {
					cacheService.setProgress(item.uri, seekPosition);
				}
				setStatus(PLAYING);
				startAndBind(serviceIntent);
			} else if (!item.isLiveStream() && item.isRemote()) {
				if (cacheService != null) {
					if (cacheService.hasCachedFile(item.uri)) {
						// if file is in cache, then load it into player
						serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", this.trackIndex);
						serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
						cacheService.setProgress(item.uri, seekPosition);
						// If the service's current item is this file and it is streaming, the
						// status reads STREAMING; in every other case it reads PLAYING.
						setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) ?  (audioService.isStreaming() ? STREAMING : PLAYING) : PLAYING);
						startAndBind(serviceIntent);
					} else {
						if (playerType == PlayerType.STREAM) {
							// This is a remote file, so load into player from source
							serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", this.trackIndex);
							serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(item.uri, seekPosition);
							// Shows PLAYING only when the service is already on this file from a
							// local copy; otherwise STREAMING.
							setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? PLAYING : STREAMING);
							startAndBind(serviceIntent);
						} else {
							// enqueue for download to cache service
							if (canDownload(item.uri)) {
								String theUri = item.uri;
								if (theUri != null && theUri.length() > 0) {
									// Downloads need external storage; without it a Toast reports
									// the problem and nothing is queued.
									if (!StorageUtils.isAvailable()) {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									} else {
										// we may start the download via cacheService
										cacheService.setProgress(item.uri, getSeekPosition());
										// The current seek position is saved in the cache just
										// before the download is queued, where restoreSeekPosition
										// can read it later.
										boolean result = cacheService.download(theUri, true);
										// A false result from download is reported as being unable
										// to start it.
										if (!result) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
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
	 * The intent is always started; binding happens only if not yet bound, otherwise the seek bar
	 * is refreshed at once because no new connection callback will come.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBindingPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Zeroes the bar and shows 0:00, as done when playback of this track stops.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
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

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other status shows its label from
	 * CacheStatus.getLabel.
	 */
	private void setStatus(@NonNull CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
    }

	/**
	 * Milliseconds, or 0 when no seek bar is found.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirrors the STATE_CHANGED handling for the service's current state when the service is on
	 * the shown track. It is used after a track is shown.
	 */
	private void syncPlaybackState() {
    	// With no bound service nothing changes; unlike the broadcast path, the pause button
    	// follows isPlaying rather than the state value.
    	if (audioService != null) {
			// For another track the seek bar falls back to the cached position through
			// setupSeekBar.
			if (!isPlayingCurrentTrack()) {
				updatePlayButtons(false);
				setupSeekBar();
				stopBlinking();
				return;
			}
			updatePlayButtons(audioService.isPlaying());
			AudioService.PlaybackState audioState = audioService.getPlaybackState();
			if (audioState == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopBlinking();
				setStatus(resolveCacheStatus(getCurrentFileName(), PLAYING));
			} else if (audioState == AudioService.PlaybackState.Paused) {
				startBlinking();
				setStatus(PAUSED);
			} else if (audioState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				setStatus(resolveCacheStatus(getCurrentFileName(), STOPPED));
			} else if (audioState == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (cacheService == null || !cacheService.hasCachedFile(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the status text from the cache; without a cache service the text is left as it was.
	 */
	private void refreshCacheStatus(@NonNull String fileName) {
		if (cacheService != null) {
			CacheStatus cacheStatus = cacheService.getStatus(fileName);
			setStatus(cacheStatus);
		}
	}

	private void restoreSeekPosition(@NonNull String fileName) {
		if (cacheService != null) {
			int currentPos = cacheService.getProgress(fileName);
			// Only positive positions are applied, so a saved 0 leaves the bar where it was.
			if (currentPos > 0 && getSeekBar() != null) {
				seekBar.setProgress(currentPos);
				setCurrentTime(TimeFormatter.formatMillis(currentPos));
			}
		}
	}

    /**
     * Shows the item at trackIndex and brings the controls, menus and status in line with it. An
     * index with no item is ignored and trackIndex keeps its previous value.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

		this.trackIndex = trackIndex;
		String showTitle = item.title;
		String episodeDescription = item.description;
		String episodeTitle = "";
		if (item.date != null && item.date.length() > 0) {
			Date pubDate = DateParser.parse(item.date);
			Date now = new Date();
			if (pubDate != null) {
				// The relative text is measured against now at minute resolution; a date that does
				// not parse is shown as its raw string.
				episodeTitle = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				episodeTitle = item.date;
			}
		}

		TextView title = (TextView) findViewById(R.id.title_text);
        if (title != null) {
            title.setText(showTitle);
        }

        TextView showTitleText = (TextView) findViewById(R.id.track_text);
        if (showTitleText != null && this.trackIndex != -1 && playlist != null) {
            // The header counts from one: index 0 in a 12-item playlist passes 1 and 12 to the
            // x_of_y string.
            String headerText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (showTitleText != null) {
                showTitleText.setText(headerText);
				showTitleText.setVisibility(View.VISIBLE);
			}
        } else {
			if (showTitleText != null) {
				showTitleText.setVisibility(View.GONE);
			}
		}

		TextView episodeTitleText = (TextView) findViewById(R.id.date_text);
		if (episodeTitle != null && episodeTitle.length() > 0) {
            if (episodeTitleText != null) {
				episodeTitleText.setText(episodeTitle);
				episodeTitleText.setVisibility(View.VISIBLE);
			}
        } else {
			if (episodeTitleText != null) {
				episodeTitleText.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description gives the no_description text; an empty one is shown as it is.
            if (episodeDescription == null) {
                descriptionText.setText(getString(R.string.no_description));
            } else {
                descriptionText.setText(episodeDescription);
            }
        }

		String info = "";
        // Hide the info if there is no details
        TextView infoLabelText = (TextView) findViewById(R.id.artist_heading);
        View infoLineView = findViewById(R.id.artist_line);
        TextView infoText = (TextView) findViewById(R.id.artist_text);
        if (info.length() > 0) {
            if (infoLabelText != null) {
                infoLabelText.setVisibility(View.VISIBLE);
            }
            if (infoLineView != null) {
                infoLineView.setVisibility(View.VISIBLE);
            }
            if (infoText != null) {
                infoText.setText(info);
                infoText.setVisibility(View.VISIBLE);
            }
        } else {
            if (infoLabelText != null) {
                infoLabelText.setVisibility(View.GONE);
            }
            if (infoLineView != null) {
                infoLineView.setVisibility(View.GONE);
            }
            if (infoText != null) {
                infoText.setVisibility(View.GONE);
            }
        }

        // update cache status
		refreshCacheStatus(item.uri);
		// The progress bar stays only while the file is still downloading, when the FileDownloader
		// receiver keeps updating it.
		if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		// restore last played time
		restoreSeekPosition(item.uri);

        // show the total time if known
        if (item.duration > 0) {
            // item.duration is in seconds while the seek bar works in milliseconds; 1800 seconds
            // gives a max of 1,800,000. syncPlaybackState runs after this, so a prepared service
            // can replace the max with its own duration.
            String totalTime = TimeFormatter.formatSeconds(item.duration);
            setTotalTime(totalTime);
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
        }

        // update Goto item
        updateGotoItem();

        // update cache menu items
        updateCacheMenuItems();

        // update playback state
        syncPlaybackState();

		Podcast_1602979233_5cd7d787c2_Episode.this.getActivityTitleForAnalytics();
		String theActivityTitle = "Podcast (" + AppUtils.getAppName(this, Podcast_1602979233_5cd7d787c2_Episode.this.podcastCategoryId) + ")";
	}

	/**
	 * NONE when the cache service is not bound.
	 */
	private CacheStatus getCacheStatus(@NonNull String fileName) {
		return (cacheService != null ? cacheService.getStatus(fileName) : CacheStatus.NONE);
	}

    /**
     * Starts playback with the source chosen in preferences, read in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            startPlayback(playerSource);
			getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses through pausePlayback, which acts only when the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Connects to AudioService through the binder's reference and, on connect, reconciles the
     * service's playlist with this screen's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// A cleared reference leaves serviceBound false, so a later startAndBind binds again.
			if (audioService == null) return;

			serviceBound = true;

			setupSeekBar();
    		if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist; the same playlist is shared by adopting the
				// service's instance so both see one current index; a different playlist that is
				// preparing, playing or paused is left alone; an idle different one is replaced.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // update the service playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                	// same playlist: use the service's instance
					playlist = servicePlaylist;
				} else if (servicePlaylist.state == AudioService.PlaybackState.Preparing
						|| servicePlaylist.state == AudioService.PlaybackState.Playing
						|| servicePlaylist.state == AudioService.PlaybackState.Paused){
					// a different playlist is already active, so don't interfere
				} else {
                	// the service is idle: hand it this playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// refresh the options menu
				supportInvalidateOptionsMenu();

				// the service is paused on this track, so show it as paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
					// Blinking starts only if the service is paused on the shown index and its
					// current item is the playlist's current item.
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
                }
            } else {
				// adopt the service's playlist if it belongs to this activity
				Playlist servicePlaylist = audioService.getPlaylist();
				// Without a local playlist, the service's list is adopted only when it is
				// non-empty, belongs to player type 2 and names this activity's class.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityClass = getClass().getName();
					if (activityClass.equals(servicePlaylist.activityClassName) ||
							activityClass.contains(servicePlaylist.activityName)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					} // else just leave it
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
			// Only the reference and the bound flag are cleared; serviceBindingPending stays set
			// until onStop.
			serviceBound = false;
			audioService = null;
        }
    };

    /**
     * Connects to AudioCacheService, points it at the shared and the podcast cache files, then
     * shows the shown file's status and menu state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
            if (cacheService != null) {
				cacheService.setActiveFile("audio_cache.dat");
				cacheService.preloadFile("Podcast_1602979233_5cd7d787c2_cache.dat");
                // get cache status for the current file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
						refreshCacheStatus(item.uri);
						// The cached position is restored only when the service is not on this
						// track, since otherwise setupSeekBar shows the live position.
						boolean isMyTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
						if (!isMyTrack) {
							// play service is not currently playing this track, so restore last played position
							restoreSeekPosition(item.uri);
						}
					}
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheService = null;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared ParentChecker with the key material.
        return parentChecker.isReachable(this, "material");
    }

	/**
	 * Applies the toolbar palette: the background goes to the controls and header containers
	 * unless lightColor is 0xffffffff, and the text and icon tint is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(@ColorInt int lightColor, @ColorInt int textAndIconColor) {
		if (lightColor != 0xffffffff) {
			toolbarColor = lightColor;

			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
			container = (LinearLayout) findViewById(R.id.episode_header);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
		}
		applyTint(textAndIconColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
