/*
 * Shows one podcast episode from the shared playlist and drives its playback, download cache and
 * menus. onStart loads the playlist, shows the selected track and binds two services. AudioService
 * plays the audio and AudioCacheService downloads, stores and tracks cached files. Local broadcast
 * receivers then mirror their state into the play and pause buttons, seek bar, status text and
 * menu items. The seek bar runs in milliseconds, and its position is saved per file in the cache
 * service so that playback can resume there. onStop saves cache state, unbinds both services and
 * unregisters every receiver, so each start registers everything again.
 */
package com.ixlerel.dev33120.app971323;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

import java.util.Date;

public class Podcast_1602979823_3bdebe1598_Episode extends AndromoActivity {

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1602979823_3bdebe1598_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

	private MenuItem gotoCurrentTrackItem;

    /**
     * Static, so it applies to every instance of this screen; when false, the download entries are
     * left out of the context menu and the option items stay hidden.
     */
    private static boolean downloadEnabled = true;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Resolved once in onCreate through AppUtils.getCategoryId; showTrack uses it to look up the
	 * app name.
	 */
	int podcastCategoryId = -1;

	/**
	 * Index of the shown track in playlist; -1 means none yet. It is saved under "Track" in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;

	private boolean shareEnabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Play source used by the play button and the context Play item. onStart overwrites it from
	 * PodcastPreferences; STREAM is only the value before the first start.
	 */
	private PlayerType playerSource = PlayerType.STREAM;

	/**
	 * Shared by all instances; isParentReachable asks it about this activity with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private View buttonsView;

	private FileDownloaderReceiver downloadReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * audioBound is true only between onServiceConnected and unbind. serviceBindingPending stops
	 * onStart from issuing a second bind while the first connection is still on its way.
	 */
	private boolean audioBound;
	private boolean serviceBindingPending;
	private AudioService audioService;
	/**
	 * cacheServiceStarted guards the start-and-bind in onStart. Both flags are cleared in onStop
	 * only when the bind had completed.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheService cacheService;
	/**
	 * The playlist being browsed. When the service already holds an equal playlist, this field is
	 * replaced by the service's own instance, so its current index follows the player.
	 */
	private Playlist playlist;

	/**
	 * Visibility phase for the blinking current-time text, flipped on each blinker tick.
	 */
	private boolean blinkOn;

	/**
	 * Once the cache service is connected it loads the two cache data files and then brings the
	 * screen up to date with the shown track's cache status and menu items.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds a reference that can be empty. In that case the fields stay null
			// and every cache call in this class is skipped.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			if (cacheService != null) {
				// Same pair of calls that onStart makes when the service is already bound, so both
				// paths select the same active and preloaded files.
				cacheService.setActiveFile("audio_cache.dat");
				cacheService.preloadFile("Podcast_1602979823_3bdebe1598_cache.dat");

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);
						// The saved position is put back only when the player is not on this
						// track; otherwise the live position shown by the seek bar would be
						// overwritten by an older saved one.
						boolean currentTrackActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;
						if (!currentTrackActive) {
							restoreDownloadProgress(audioItem.uri);
						}
					}
					refreshMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * Adds an item only if its id is not yet in the menu, so a branch that adds the same id twice,
	 * such as Pause or Stop, still leaves one entry.
	 */
	private static void addMenuItem(final ContextMenu menu, final int id,
			final int resourceId) {
		if (menu.findItem(id) == null) {
			menu.add(ContextMenu.NONE, id, ContextMenu.NONE, resourceId);
		}
	}

	/**
	 * The runnable shows the current-time text on one tick and hides it on the next, which makes
	 * the time flash while playback is paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Reconciles this screen's playlist with the one held by the audio service, then brings
	 * buttons, seek bar and blinking into line with it.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			// An empty reference leaves audioBound false, so the next onStart can bind again.
			if (audioService == null) { return; }
			audioBound = true;
			setupSeekBar();
			if (playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					// Equal playlists mean the service is already on this podcast. Adopting its
					// instance keeps the current index in step with the player.
					boolean equalPlaylists = playlist.isSamePlaylist(audioPlaylist);
					if (equalPlaylists) {
						playlist = audioPlaylist;
					} else {
						// A different playlist is replaced only when nothing is preparing, playing
						// or paused, so opening this screen never cuts off other audio.
						if (audioPlaylist.state != PlaybackState.Preparing
								&& audioPlaylist.state != PlaybackState.Playing
								&& audioPlaylist.state != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							// The value 2 is the player type this screen also sends in the
							// PLAYER_TYPE extra and checks in STATE_CHANGED broadcasts.
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The service state has changed, so the options menu is rebuilt and
				// onPrepareOptionsMenu re-evaluates the go-to-current-track item.
				supportInvalidateOptionsMenu();

				// When the shown track is the one the service paused, the time starts blinking
				// right away instead of waiting for a state broadcast.
				boolean currentTrackPaused = audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.playbackState == PlaybackState.Paused;
				if (currentTrackPaused) {
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null
							&& currentTrack.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// Without a playlist of its own, this screen takes the service's playlist only if
				// the service uses player type 2 and the playlist records this activity. The match
				// is either the full class name or a class name containing the stored activity
				// name.
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String activityClassName = getClass().getName();
					if (activityClassName.equals(audioPlaylist.activityClassName)
							|| activityClassName
									.contains(audioPlaylist.activityName)) {
						playlist = audioPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
			audioService = null;
		}
	};

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Moves the seek bar and time text while the service is on this track. It posts itself again
	 * every 1000 ms only while playing, so a pause stops the loop after one update.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}

			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isAudioItemLoaded = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isAudioItemLoaded
						&& audioService.currentTrackIndex == trackIndex;
				if (isCurrentTrack) {
					int playPosition = audioService.getCurrentPosition();
					// A position of 0 or less is shown as 0:00 at the start of the bar.
					if (playPosition > 0) {
						seekBar.setProgress(playPosition);
						setCurrentTime(TimeFormatter.formatMillis(playPosition));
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

    @Override
    public void onBackPressed() {
        // The activity is finished before the base handler runs.
        finish();
        super.onBackPressed();
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
    
    /**
     * True only when the service holds an equal playlist and its current track index equals the
     * shown track index.
     */
    private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

	/**
	 * Handles the context menu built in onCreateContextMenu. Ids 11 to 19 match the items added
	 * there: download-and-play, download, cancel, stream, play, pause, stop, rewind and delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Download and play. A play PendingIntent for this track, with a new request code from
		// RequestCodes.next(), is handed to the download so that playback can start once the file
		// arrives.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					int requestCode = RequestCodes.next();
					PendingIntent autoplayIntent = Podcast_1602979823_3bdebe1598
							.createPlayPendingIntent(this, playlist,
									trackIndex, audioItem.title, requestCode);
					if (cacheService != null) {
						cacheService.download(getCurrentFile(), false,
								true, autoplayIntent);
					} else {
						// The cache service is not bound yet, so the same request is sent as a
						// DOWNLOAD intent. startService creates the service if needed, and it then
						// reads the URI and autoplay extras.
						Intent cacheIntent = new Intent(
							"com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(),
							AudioCacheService.class);
						cacheIntent.putExtra(
							"com.ixlerel.dev33120.app971323.extra.FROM_URI",
							getCurrentFile());
						cacheIntent.putExtra(
							"com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
						cacheIntent.putExtra(
							"com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT",
							autoplayIntent);
						startService(cacheIntent);
					}
					// break, not return, leads to the analytics call after the switch. Without an
					// audio item the case returns true without it.
					break;
				}
			}
			return true;
		case 12:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false);
			} else {
				Intent cacheIntent = new Intent(
						"com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(),
						AudioCacheService.class);
				cacheIntent.putExtra(
						"com.ixlerel.dev33120.app971323.extra.FROM_URI",
						getCurrentFile());
				cacheIntent.putExtra(
						"com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}
			return true;
		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
			case 14:
				// Stream forces STREAM whatever the preference is, while Play (15) uses the
				// preferred player source.
				startPlayback(PlayerType.STREAM);
				break;
			case 15:
				startPlayback(playerSource);
				break;
			case 16:
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP",
						null, getApplicationContext(),
						AudioService.class);
					startService(intent);
				}
				return true;
			// Rewind resets the player and the saved position of the service's current item to 0.
			// The seek bar is cleared only if that item is the shown track.
			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentTrack = playlist.getCurrentItem();
						if (currentTrack != null) {
							cacheService.setProgress(
									currentTrack.uri, 0);
						}
					}
					if (findSeekBar() != null
							&& isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
		case 19:
			if (cacheService != null) {
				// Deleting goes straight to the service when bound; otherwise a DELETE intent with
				// the same FROM_URI extra reaches it through startService.
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent cacheIntent = new Intent(
						"com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
						getApplicationContext(),
						AudioCacheService.class);
				cacheIntent.putExtra(
						"com.ixlerel.dev33120.app971323.extra.FROM_URI",
						getCurrentFile());
				startService(cacheIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Sets up the controls and menu registration. Loading the playlist and showing the track are
	 * left to onStart.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1602979823_3bdebe1598_activity_title);

		// Inflates the episode controls into the stub. NO_ID leaves the inflated root with the id
		// it has in its own layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
	        musicControlsStub.setInflatedId(ViewStub.NO_ID );
	        View musicControlsView = musicControlsStub.inflate();
	        if (musicControlsView == null) {
	        	musicControlsStub.setVisibility(View.GONE);
	        }
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// The play, pause and buttons views all open the same context menu, built in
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
		if (podcastCategoryId == -1) {
			podcastCategoryId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598");
		}
		if (savedInstanceState != null) {
			// getInt returns 0 when "Track" is missing from the bundle, so a bundle without it
			// selects the first track.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int intentTrackIndex = intent.getIntExtra(
							"TRACK_INDEX", -1);
					playlist = Podcast_1602979823_3bdebe1598_PlaylistManager
							.getCurrentPlaylist();
					showTrack(intentTrackIndex);
				}
			}
		}

        findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
        
        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
               
        // Passing white makes applyTintColor take the tint from the toolbar theme's text color.
        applyTintColor(Color.WHITE);
	}

	/**
	 * Builds the context menu from the current cache and playback state. Without both the cache
	 * service and a playlist, the menu has only its header.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download items apply only to a remote file that is not cached yet. Local, asset and
			// cached tracks go to the plain Play, Pause and Stop branches.
			boolean downloadAllowed = audioItem != null
					&& audioItem.isRemote() && !cacheService.hasCachedFile(getCurrentFile());

			if (downloadAllowed) {
                if (Podcast_1602979823_3bdebe1598_Episode.downloadEnabled
                        && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean streamAllowed = canStream(getCurrentFile());
				if (streamAllowed) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying()
								|| audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying()
								|| audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only when the seek bar is past 0 ms.
			if (seekBar != null) {
				int progress = seekBar.getProgress();
				if (progress > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}

			if (cacheService.hasCachedFile(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Inflates the options menu and keeps references to the items that refreshMenuItems and
	 * onPrepareOptionsMenu show and hide later.
	 */
	public boolean onCreateOptionsMenu(final Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled the share item always sits in the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
	}

	/**
	 * A new TRACK_INDEX from a relaunch is shown at once. The playlist is swapped only if the
	 * manager currently has one.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast_1602979823_3bdebe1598_PlaylistManager
					.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int intentTrackIndex = intent.getIntExtra(
					"TRACK_INDEX", -1);
			if (intentTrackIndex != -1) {
				showTrack(intentTrackIndex);
			}
		}
	}

	/**
	 * Handles the toolbar items. Download, delete and cancel act on the shown track's file; stop
	 * and rewind act only while the service holds this playlist.
	 */
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentFile());
			} else {
				Intent cacheIntent = new Intent(
						"com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
						getApplicationContext(),
						AudioCacheService.class);
				cacheIntent.putExtra(
						"com.ixlerel.dev33120.app971323.extra.FROM_URI",
						getCurrentFile());
				startService(cacheIntent);
			}
			return true;
		case R.id.download:
			if (cacheService != null) {
				cacheService.download(getCurrentFile(), false);
			} else {
				Intent cacheIntent = new Intent(
						"com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(),
						AudioCacheService.class);
				cacheIntent.putExtra(
						"com.ixlerel.dev33120.app971323.extra.FROM_URI",
						getCurrentFile());
				cacheIntent.putExtra(
						"com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}
			return true;
		case R.id.goto_current_track:
			if (playlist != null) {
				// getCurrentIndex is -1 when no track is current, and the user gets a toast
				// instead.
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null) {
						cacheService.setProgress(
								currentTrack.uri, 0);
					}
				}
				if (findSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.share:
			// Builds the share text. Example: title "Ep 5", artist "Host", album "Show" and a
			// parseable date give "Ep 5 (Host, Show, <date>) <uri>", inserted into the
			// listening_to string.
			String listeningStatus = "";

			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String trackTitle = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;

					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;

					// The parentheses are added only if at least one of artist, album or date is
					// non-empty. Album and date are joined with ", " after whatever comes before
					// them.
					if (hasArtist || hasAlbum || hasDate) {
						trackTitle += " (";
						if (hasArtist) {
							trackTitle += artist;
							if (hasAlbum) {
								trackTitle += ", " + album;
							}
							if (hasDate) {
								Date pubDate = DateParser.parse(date);
								if (pubDate != null) {
									trackTitle += ", "
											+ DateUtils
													.formatDateTime(
															this,
															pubDate
																	.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							trackTitle += album;
							if (hasDate) {
								Date pubDate = DateParser.parse(date);
								if (pubDate != null) {
									trackTitle += ", "
											+ DateUtils
													.formatDateTime(
															this,
															pubDate
																	.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date pubDate = DateParser.parse(date);
							if (pubDate != null) {
								trackTitle += DateUtils
										.formatDateTime(
												this,
												pubDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						trackTitle += ")";
					}

					listeningStatus = trackTitle + " " + audioItem.uri;
				}
			} else {
				listeningStatus = title;
			}
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningStatus));
			startActivity(intent);
			return true;
		case R.id.stop:
			// Stop is sent as an intent so the service handles it through its own STOP action, and
			// only while it holds this playlist.
			if (isPlaylistActive()) {
				Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP",
					null, getApplicationContext(),
					AudioService.class);
				startService(serviceIntent);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Runs on every menu rebuild. The go-to item shows only when the service holds this playlist
	 * and its current track differs from the shown one.
	 */
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean gotoCurrentTrackVisible = isPlaylistActive
						&& currentTrackIndex != -1
						&& currentTrackIndex != trackIndex;
				gotoCurrentTrackItem.setVisible(gotoCurrentTrackVisible);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

        if (Podcast_1602979823_3bdebe1598_Episode.downloadEnabled
                && cacheService != null && playlist != null) {
			String currentTrack = getCurrentFile();
			
			AudioItem audioItem = playlist.getItem(trackIndex);
			// The rules match refreshMenuItems, except that cancel here shows for QUEUED as well
			// as DOWNLOADING.
			boolean downloadAllowed = audioItem != null
					&& audioItem.isRemote() && !cacheService.hasCachedFile(currentTrack);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadAllowed
						&& canDownload(currentTrack));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadAllowed
						&& isQueuedOrDownloading(currentTrack));
			}
			if (deleteItem != null) {
				deleteItem
						.setVisible(audioItem != null && audioItem.isRemote() && cacheService.hasCachedFile(getCurrentFile()));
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

	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved after super so onCreate can restore the shown track; -1 is stored when nothing was
		// shown.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Order matters here. The playlist and track are shown first, the preferred source is read,
	 * then the services are bound and the receivers registered. Service callbacks and broadcasts
	 * can therefore refer to trackIndex and playlist.
	 */
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1602979823_3bdebe1598_PlaylistManager
					.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A track kept from earlier in this instance, or restored in onCreate, wins over the
			// intent's TRACK_INDEX extra.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int loadTrackIndex = intent.getIntExtra(
							"TRACK_INDEX", -1);
					if (loadTrackIndex != -1) {
						showTrack(loadTrackIndex);
					}
				}
			}
		}
        
        playerSource = PodcastPreferences.getPlayerType(this);
        
		// Binding sends a START intent with player type 2. BIND_AUTO_CREATE creates the service if
		// it is not running; the connection callback adopts or hands over the playlist.
		if (!audioBound && !serviceBindingPending) {
			serviceBindingPending = true;

			Intent serviceIntent = new Intent(
					"com.ixlerel.dev33120.app971323.audio.action.START", null,
					getApplicationContext(),
					AudioService.class);
			serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;

			// The cache service is started as well as bound, so it keeps running and can finish
			// downloads after onStop unbinds. BIND_IMPORTANT raises its priority while bound.
			Intent cacheIntent = new Intent(
					"com.ixlerel.dev33120.app971323.AudioCache.action.START", null,
					getApplicationContext(),
					AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.preloadFile("Podcast_1602979823_3bdebe1598_cache.dat");
		}

		// Set up a broadcast receiver
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Set up a broadcast receiver
		if (downloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
			intentFilter
					.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
			intentFilter
					.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
			intentFilter
					.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				localBroadcastManager.registerReceiver(downloadReceiver,
						intentFilter);
			}
		}

		// Set up a broadcast receiver
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
			intentFilter
					.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter
					.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter
					.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
			intentFilter
					.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver,
						intentFilter);
			}
		}

		// Called last so it can use whatever service is bound and whatever track is shown; it
		// finds the seek bar again, since onStop cleared it.
		setupSeekBar();
	}

	public void onStop() {
		super.onStop();

        // Asks the cache service to save its state while the reference is still set; it is cleared
        // just below.
        AudioCacheService.requestSave(this, cacheService);

		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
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
		// Dropping these view references makes the next start look them up again.
		statusText = null;
		seekBar = null;
	}

    private int toolbarColor;

    /**
     * A white swatch is ignored for backgrounds, so the themed colors stay. Other colors paint the
     * controls and header to match the toolbar. The tint is applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    private int tintColor = 0xDFFFFFFF;

    /**
     * White means "use the theme": the tint becomes the toolbar theme's text color when that
     * attribute resolves, and otherwise the field's current value is kept. Any other color is used
     * as given. The result recolors the play and pause icons and the text views.
     */
    private void applyTintColor(int swatchTintColor) {
        if (swatchTintColor == Color.WHITE) {
            int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeAttr);
                swatchTintColor = ThemeUtils.getTextColor(toolbarContext);
                tintColor = swatchTintColor;
            }
        } else {
            tintColor = swatchTintColor;
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.time_current);
        if (titleText != null) {
            titleText.setTextColor(tintColor);
        }
        TextView subTitleText = (TextView)findViewById(R.id.status_text);
        if (subTitleText != null) {
            subTitleText.setTextColor(tintColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(tintColor);
        }
        titleText = (TextView)findViewById(R.id.track_text);
        if (titleText != null) {
            titleText.setTextColor(tintColor);
        }
        titleText = (TextView)findViewById(R.id.date_text);
        if (titleText != null) {
            titleText.setTextColor(tintColor);
        }
    }

    /**
     * Looks the seek bar up lazily, because onStop clears the field.
     */
    private SeekBar findSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache service's status, and uses fallbackStatus when there is no service or its
	 * status is NONE. Example: not bound, fallback PLAYING, result PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileName,
			CacheItem.CacheStatus fallbackStatus) {
		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
		if (cacheService != null) {
			cacheStatus = cacheService.getStatus(fileName);
		}
		if (cacheStatus != CacheItem.CacheStatus.NONE) {
			return cacheStatus;
		} else {
			return fallbackStatus;
		}
	}

	/**
	 * startService keeps the audio service running beyond the binding. If already bound the
	 * connection callback will not run again, so the seek bar is set up here directly.
	 */
	private void startAudioIntent(Intent intent) {
		startService(intent);
		if (!audioBound) {
			// Bind the service
			serviceBindingPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Starts playback of the shown track. Local files and assets play directly. A remote non-live
	 * track plays from cache, streams, or is downloaded with autoplay, depending on cache state
	 * and playerType.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service receives this playlist and is marked active before the PLAY intent,
				// so the track index in the intent refers to it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				boolean playDirectly = audioItem.isLocalFile() || audioItem.isAsset();

				if (playDirectly) {
					Intent playIntent = new Intent(
							"com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
							getApplicationContext(),
							AudioService.class);
					playIntent.putExtra(
							"com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",
							trackIndex);
					playIntent.putExtra(
							"com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
					// The seek bar position is in milliseconds; it is sent as the start point and
					// saved as the file's progress for later resumes.
					int seekTo = getSeekPosition();
					playIntent.putExtra(
							"com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
					if (cacheService != null) {
						cacheService.setProgress(audioItem.uri, seekTo);
					}
					showCacheStatus(CacheItem.CacheStatus.PLAYING);
					startAudioIntent(playIntent);
				} else {
					if (!audioItem.isLiveStream() && audioItem.isRemote()) {
						if (cacheService != null) {
							if (cacheService.hasCachedFile(audioItem.uri)) {
								Intent playIntent = new Intent(
										"com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
										getApplicationContext(),
										AudioService.class);
								playIntent.putExtra(
										"com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",
										trackIndex);
								playIntent.putExtra(
										"com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								playIntent.putExtra(
										"com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
								cacheService.setProgress(audioItem.uri, seekTo);
								// The status reads PLAYING for a cached file unless the service is
								// already streaming this very file, in which case it reads
								// STREAMING.
								CacheItem.CacheStatus cacheStatus = audioService == null ? CacheItem.CacheStatus.PLAYING
										: isCurrentFile(audioService
												.getCurrentItem().uri)
												&& audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING
												: CacheItem.CacheStatus.PLAYING;
								showCacheStatus(cacheStatus);
								startAudioIntent(playIntent);
							} else if (playerType == PlayerType.STREAM) {
								Intent playIntent = new Intent(
										"com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
										getApplicationContext(),
										AudioService.class);
								playIntent.putExtra(
										"com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",
										trackIndex);
								playIntent.putExtra(
										"com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								playIntent.putExtra(
										"com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
								cacheService.setProgress(audioItem.uri, seekTo);
								// In stream mode the status reads STREAMING unless the service is
								// already playing this file from local storage.
								CacheItem.CacheStatus cacheStatus = audioService == null ? CacheItem.CacheStatus.STREAMING
										: isCurrentFile(audioService
												.getCurrentItem().uri)
												&& audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING
												: CacheItem.CacheStatus.STREAMING;
								showCacheStatus(cacheStatus);
								startAudioIntent(playIntent);
							} else {
								// Download mode. The seek position is saved first so that the
								// autoplay after the download starts there. A failed download
								// start or missing external storage is reported by toast.
								if (canDownload(audioItem.uri)) {
									if (audioItem.uri != null
											&& audioItem.uri.length() > 0) {
										if (StorageUtils.isAvailable()) {
											cacheService.setProgress(
												audioItem.uri,
												getSeekPosition());
											boolean success = cacheService
													.download(audioItem.uri, true);
											if (!success) {
												Toast.makeText(
														this,
														R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG)
														.show();
											}
										} else {
											Toast.makeText(
													this,
													R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Pauses only if the service is on this track. The cache entry is marked PAUSED before the
	 * PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(),
						CacheItem.CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE",
					null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * 0 ms when no seek bar can be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (findSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentFile(String fileName) {
		return fileName != null && fileName.length() > 0
				&& fileName.equals(getCurrentFile());
	}

	/**
	 * Streaming is offered unless the file is already streaming, downloading, downloaded, playing
	 * or paused. NONE, QUEUED, CANCELLED, ERROR and any other status allow it.
	 */
	private boolean canStream(String fileName) {
		CacheItem.CacheStatus cacheStatus = getCacheStatus(fileName);
		if (cacheStatus == CacheItem.CacheStatus.STREAMING
				|| cacheStatus == CacheItem.CacheStatus.DOWNLOADING
				|| cacheStatus == CacheItem.CacheStatus.DOWNLOADED
				|| cacheStatus == CacheItem.CacheStatus.PLAYING
				|| cacheStatus == CacheItem.CacheStatus.PAUSED) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * NONE while no cache service is bound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String fileName) {
		if (cacheService != null) {
			return cacheService.getStatus(fileName);
		} else {
			return CacheItem.CacheStatus.NONE;
		}
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fileName);
		return cacheStatus == CacheItem.CacheStatus.QUEUED
				|| cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isDownloading(String fileName) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fileName);
		return cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * false while no cache service is bound. Otherwise a download is allowed in any status except
	 * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example, PAUSED or ERROR allow it.
	 */
	private boolean canDownload(String fileName) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fileName);
		return cacheStatus != CacheItem.CacheStatus.QUEUED
				&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
				&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
				&& cacheStatus != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Reacts to file downloader broadcasts about the shown track only; events for other files are
	 * ignored. Progress updates the status text and bar; cancel and error hide the bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS"
					.equals(intentAction)) {
				String fileName = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				// getCurrentFile returns "" when nothing is shown, and the empty-name check keeps
				// an empty URI from matching it.
				if (fileName != null && fileName.length() > 0) {

					if (fileName
							.equals(getCurrentFile())) {
						long progressBytes = intent.getLongExtra(
								"com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra(
								"com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);
						// With a known total size, the "x of y" text and the progress bar are
						// shown, using values scaled by TimeFormatter.toProgressValue. The bar
						// hides itself once progress reaches the total. Without a total, only the
						// byte count is shown.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter
									.formatProgress(
											context,
											progressBytes,
											totalBytes,
											context.getString(R.string.downloading_x_of_y_bytesize)));
							int progressKb = TimeFormatter
									.toProgressValue(progressBytes);
							int totalKb = TimeFormatter
									.toProgressValue(totalBytes);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalKb);
								downloadProgress.setProgress(progressKb);
								downloadProgress
										.setVisibility(progressKb < totalKb ? View.VISIBLE
												: View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter
									.formatBytes(
											context,
											progressBytes,
											context.getString(R.string.downloading_x_bytesize)));
						}
						refreshMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED"
					.equals(intentAction)) {
				String fileName = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFile())) {

						showCacheStatus(CacheItem.CacheStatus.CANCELLED);

						hideDownloadProgress();

						refreshMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR"
					.equals(intentAction)) {
				String fileName = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFile())) {

						String errorMessage = intent
								.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(
									R.string.error_message, errorMessage));
						} else {
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}

						hideDownloadProgress();

						refreshMenuItems();
					}
				}
			}
		}
	}

    private void setTotalTime(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}
    
    /**
     * Reacts to cache service broadcasts about the shown track, keeping status text, download
     * progress and menu items current.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// A LOADED broadcast matters only for the two cache files this screen selects, and
			// then only the menu is refreshed.
			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(intentAction)) {

				String fileName = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
				if (fileName != null
						&& (fileName.equals("audio_cache.dat")
								|| fileName
								.equals("Podcast_1602979823_3bdebe1598_cache.dat"))) {
					refreshMenuItems();
				}

			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING"
					.equals(intentAction)) {
				String fileName = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFile())) {
						refreshMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED"
					.equals(intentAction)
					|| "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(intentAction)) {
				String fileName = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");

				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFile())) {

						hideDownloadProgress();

						refreshMenuItems();

						// The DOWNLOADED status is shown straight away. The later setStatus or
						// setProgress call records it in the cache entry.
						showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

						// After a download completes, the service's current position is stored
						// with the DOWNLOADED status. When the service is not on this track, only
						// the status is set, so the saved position is kept.
						if (cacheService != null && playlist != null) {
							int seekTo;
							if (isPlayingCurrentTrack()) {
								seekTo = audioService.getCurrentPosition();
							} else {
								seekTo = -1;
							}
							if (seekTo != -1) {
								cacheService.setProgress(fileName, seekTo,
										CacheItem.CacheStatus.DOWNLOADED);
							} else {
								cacheService.setStatus(fileName,
										CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED"
					.equals(intentAction)) {
				String fileName = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFile())) {

						// The deleted message stays for 4500 ms. Then the status is rebuilt from
						// the service: PLAYING or PAUSED if the service says so, otherwise the
						// cache status of the shown file.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheStatus(
													CacheItem.CacheStatus.PLAYING);
										} else {
											if (audioService.isPaused()) {
												showCacheStatus(
														CacheItem.CacheStatus.PAUSED);
											} else {
												if (cacheService != null) {
													CacheItem.CacheStatus cacheStatus = cacheService
															.getStatus(getCurrentFile());
													showCacheStatus(cacheStatus);
												}
											}
										}
									} else {
										if (cacheService != null) {
											CacheItem.CacheStatus cacheStatus = cacheService
													.getStatus(getCurrentFile());
											showCacheStatus(cacheStatus);
										}
									}
									refreshMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(
								Podcast_1602979823_3bdebe1598_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED"
					.equals(intentAction)) {
				String fileName = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFile())) {

						showCacheStatus(CacheItem.CacheStatus.CANCELLED);

						refreshMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR"
					.equals(intentAction)) {
				String fileName = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFile())) {

						String errorMessage = intent
								.getStringExtra(
										"com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(
									R.string.error_message, errorMessage));
						} else {
							showCacheStatus(CacheItem.CacheStatus.ERROR);
						}

						refreshMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE"
					.equals(intentAction)) {
				// This action carries the file under the FILE extra rather than FROM_URI. The
				// status name must match a CacheStatus constant, or Enum.valueOf throws
				// IllegalArgumentException.
				String fileName = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				if (fileName != null && fileName.length() > 0) {
					if (fileName.equals(getCurrentFile())) {
						String statusName = intent
								.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
						if (statusName != null) {
							CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus
									.valueOf(statusName);

							showCacheStatus(cacheStatus);

							refreshMenuItems();
						}
					}
				}
			}
		}
	}
    
    /**
     * Looks up the seek bar again each time. With the service prepared on this track it shows the
     * live position and duration and starts the progress loop; otherwise it shows the position
     * saved in the cache. It then attaches the drag listener and sets the play or pause button.
     */
    private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isAudioItemLoaded = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isAudioItemLoaded && audioService.currentTrackIndex == trackIndex;
			final boolean isTrackAvailable = audioService.isPrepared();

			if (isTrackAvailable && isCurrentTrack) {
				// Max and progress are both in milliseconds as reported by the service.
				seekBar.setMax(audioService.getDuration());

				int playPosition = audioService.getCurrentPosition();
				if (playPosition > 0) {
					seekBar.setProgress(playPosition);
					setCurrentTime(TimeFormatter.formatMillis(playPosition));
	            } else {
	    			seekBar.setProgress(0);
	    			setCurrentTime("0:00");
	            }

				int totalTime = audioService.getDuration();
		        // A duration of 0 or less is shown as 0:00.
		        setTotalTime(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
			    }
		        if (cacheService != null && audioItem != null) {
		        	// The saved position is in milliseconds, the same unit startPlayback sends as
		        	// SEEK_TO, so a later play resumes where the bar shows.
		        	int savedPosition = cacheService.getProgress(audioItem.uri);
		        	if (savedPosition > 0) {
		        		seekBar.setProgress(savedPosition);
		    			setCurrentTime(TimeFormatter.formatMillis(savedPosition));
		            } else {
		    			seekBar.setProgress(0);
		    			setCurrentTime("0:00");
		            }
		        } else {
		        	seekBar.setProgress(0);
		        }
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// User drags seek the player only when it is on this track. The time text and
					// the saved progress are updated either way, so the next play starts from the
					// dragged point.
					if (fromUser && audioService != null) {
						boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFile(),
									progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			boolean currentTrackPlaying = audioService.isPlaying() && isCurrentTrack;
			setPlayingState(currentTrackPlaying);
		}
	}

    /**
     * Makes offset the shown track and fills the title, position, date, description and cache
     * views. It then restores the saved position and duration, updates the menus and syncs with
     * the service. Offsets that do not resolve to an item leave trackIndex and the views
     * unchanged.
     */
    private void showTrack(final int offset) {
		if (playlist != null) {
			final AudioItem audioItem = playlist.getItem(offset);

			if (audioItem != null) {
				trackIndex = offset;

				String trackTitle = audioItem.title;
				String trackDescription = audioItem.description;

				String publicationDate = "";
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date pubDate = DateParser.parse(audioItem.date);
					Date today = new Date();
					if (pubDate != null) {
						// Relative time with a one-minute resolution, for example a few hours ago.
						// When the date cannot be parsed, the raw string is shown instead.
						publicationDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), today.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						publicationDate = audioItem.date;
					}
				}

				TextView trackTitleText = (TextView) findViewById(R.id.title_text);
				if (trackTitleText != null) {
					trackTitleText.setText(trackTitle);
				}
				
				TextView trackPositionText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position is 1-based for display: index 2 in a playlist of 10 reads as 3
					// of 10 in the x_of_y format.
					String trackPosition = getString(R.string.x_of_y,
							trackIndex + 1, playlist.size());
					if (trackPositionText != null) {
						trackPositionText.setText(trackPosition);
						trackPositionText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackPositionText != null) {
						trackPositionText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (publicationDate != null && publicationDate.length() > 0) {
					if (dateText != null) { 
						dateText.setText(publicationDate);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) { 
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null) {
					if (trackDescription == null) {
						trackDescription = getString(R.string.no_description);
					}
                    descriptionView.setText(trackDescription);
				}

				String trackArtist = "";

				TextView artistHeaderView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				if (trackArtist.length() > 0) {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

                updateCacheStatus(audioItem.uri);
                CacheItem.CacheStatus cacheStatus = getCacheStatus(audioItem.uri);
                // The progress bar stays only while a download is running; any other status hides
                // it.
                if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreDownloadProgress(audioItem.uri);
		        // The item's duration is in seconds, while the seek bar runs in milliseconds. A 90
		        // s episode gives a max of 90000.
		        if (audioItem.duration > 0) {
		        	setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
		        	if (findSeekBar() != null) {
		        		seekBar.setMax(audioItem.duration * 1000);
		        	}
		        }
				updateGotoItem();

				refreshMenuItems();

				syncWithService();

                getActivityTitleForAnalytics();
				StringBuilder label = new StringBuilder();
				label.append("Podcast (")
						.append(AppUtils.getAppName(this, podcastCategoryId))
						.append(")");
			}
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other status shows its label.
	 */
	private void showCacheStatus(CacheItem.CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheStatus == CacheItem.CacheStatus.STOPPED
					|| cacheStatus == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getLabel(this));
			}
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

    private void setCurrentTime(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

	/**
	 * Recomputes the visibility of the download, cancel and delete items and rebuilds the options
	 * menu only if one of them changed, which avoids a rebuild on every progress broadcast. Here
	 * cancel shows only while DOWNLOADING.
	 */
	private void refreshMenuItems() {
		boolean isChanged = false;

		if (cacheService != null && playlist != null) {
			String fileName = getCurrentFile();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadAllowed = audioItem != null
					&& audioItem.isRemote() && !cacheService.hasCachedFile(fileName);

			if (downloadItem != null) {
				boolean downloadVisible = downloadItem.isVisible();
				boolean canShowDownload = downloadAllowed
						&& canDownload(fileName);
				if (downloadVisible != canShowDownload) {
					isChanged = true;
					downloadItem.setVisible(canShowDownload);
				}
			}

			if (cancelDownloadItem != null) {
				boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
				boolean canShowCancelDownload = downloadAllowed
						&& isDownloading(fileName);
				if (cancelDownloadVisible != canShowCancelDownload) {
					isChanged = true;
					cancelDownloadItem.setVisible(canShowCancelDownload);
				}
			}

			if (deleteItem != null) {
				boolean deleteVisible = deleteItem.isVisible();
				boolean canShowDelete = audioItem != null && audioItem.isRemote()
						&& cacheService.hasCachedFile(getCurrentFile());
				if (deleteVisible != canShowDelete) {
					isChanged = true;
					deleteItem.setVisible(canShowDelete);
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				isChanged = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				isChanged = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				isChanged = true;
				deleteItem.setVisible(false);
			}
		}

		if (isChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The go-to item is shown when the service holds this playlist and its current index is not
	 * the shown track. The menu is rebuilt only when that visibility flips.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1
					&& isPlaylistActive()
					&& !isCurrentTrack();
			if (visible != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Moves the seek bar to the saved position only if it is above 0, so a fresh file keeps
	 * whatever the bar already shows.
	 */
	private void restoreDownloadProgress(String fileName) {
		if (cacheService != null) {
			int position = cacheService.getProgress(fileName);
			if (position > 0) {
				if (findSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
			}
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
	 * Returns the shown item's URI, or "" when there is no playlist or the index does not resolve.
	 * Callers compare against it, and non-empty names never match "".
	 */
	private String getCurrentFile() {
		String currentFile = "";
		if (playlist != null) {
			AudioItem currentTrack = playlist.getItem(trackIndex);
			if (currentTrack != null) {
				currentFile = currentTrack.uri;
			}
		}
		return currentFile;
	}

    /**
     * While playing, only the pause icon shows and the buttons area acts as pause; otherwise only
     * play shows and the area starts playback.
     */
    private void setPlayingState(boolean isPlaying) {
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

    private void updateCacheStatus(String fileName) {
		if (cacheService != null) {
			CacheItem.CacheStatus cacheStatus = cacheService
					.getStatus(fileName);
			showCacheStatus(cacheStatus);
		}
	}

    /**
     * Sets the screen from the service after a track is shown. If the service is on another track,
     * the screen resets to idle and returns; otherwise it follows the same per-state rules as the
     * STATE_CHANGED broadcast.
     */
    private void syncWithService() {
		if (audioService != null) {
			if (!isPlayingCurrentTrack()) {
				setPlayingState(false);
				setupSeekBar();
				stopBlinking();
				return;
			}
			boolean isPlaying = audioService.isPlaying();
			setPlayingState(isPlaying);

			PlaybackState playbackState = audioService
					.getPlaybackState();
			if (playbackState == PlaybackState.Playing) {
				setupSeekBar();

				stopBlinking();

				String fileName = getCurrentFile();
				CacheItem.CacheStatus cacheStatus = resolveCacheStatus(
					fileName, CacheItem.CacheStatus.PLAYING);
				showCacheStatus(cacheStatus);
			} else {
				if (playbackState == PlaybackState.Paused) {
					startBlinking();

					showCacheStatus(CacheItem.CacheStatus.PAUSED);
				} else {
					if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();

						stopBlinking();

						String fileName = getCurrentFile();
						CacheItem.CacheStatus cacheStatus = resolveCacheStatus(
							fileName, CacheItem.CacheStatus.STOPPED);
						showCacheStatus(cacheStatus);
					} else {
						if (playbackState == PlaybackState.Preparing) {
							stopBlinking();

							if (playlist != null) {
								AudioItem audioItem = playlist
										.getItem(trackIndex);
								if (audioItem != null) {
									if (audioItem.isRemote()) {
										// Buffering is reported only for a remote file not yet in
										// the cache; a missing cache service counts as not cached.
										boolean notInCache = cacheService == null
												|| !cacheService
														.hasCachedFile(audioItem.uri);
										if (notInCache) {
											setStatusMessage(getString(R.string.buffering));
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// When the time view has not been found yet there is nothing to restore, so the blinker is
		// left as is.
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Starts playback with the preferred source, then makes the analytics title call.
     */
    final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			startPlayback(playerSource);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Mirrors audio service broadcasts into this screen for the shown track only; broadcasts about
	 * other players or tracks reset the controls to idle.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioItem audioItem;

			String intentAction = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(intentAction)) {
				String fileName = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				if (isCurrentFile(fileName)) {
					int position = intent.getIntExtra(
							"com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
					if (findSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					// Each position broadcast is also saved as the file's progress, so leaving and
					// returning resumes at the last reported point.
					if (cacheService != null) {
						cacheService.setProgress(fileName, position);
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED"
					.equals(intentAction)) {
				String stateName = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
				int activePlayerType = intent.getIntExtra(
						"com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
				audioItem = intent
						.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
				// The broadcast counts as being about this screen only if it is from player type 2
				// and the playlist's current index is the shown track. The carried item must also
				// match that current item.
				boolean trackChanged = activePlayerType != 2
						|| playlist == null
						|| audioItem == null
						|| playlist.getCurrentIndex() != trackIndex
						|| !audioItem.isSameAs(playlist.getCurrentItem());
				if (!trackChanged) {
					PlaybackState playbackState = PlaybackState
							.valueOf(stateName);
					boolean currentTrackPlaying = playbackState == PlaybackState.Playing;
					setPlayingState(currentTrackPlaying);
					if (playbackState == PlaybackState.Playing) {
						setupSeekBar();

						stopBlinking();

						String fileName = getCurrentFile();
						CacheItem.CacheStatus cacheStatus = resolveCacheStatus(
							fileName, CacheItem.CacheStatus.PLAYING);
						showCacheStatus(cacheStatus);

						updateGotoItem();
					} else {
						if (playbackState == PlaybackState.Paused) {
							startBlinking();

							showCacheStatus(CacheItem.CacheStatus.PAUSED);
						} else {
							if (playbackState == PlaybackState.Stopped) {
								resetSeekBar();

								stopBlinking();

								String fileName = getCurrentFile();
								CacheItem.CacheStatus cacheStatus = resolveCacheStatus(
										fileName,
										CacheItem.CacheStatus.STOPPED);
								showCacheStatus(cacheStatus);
							} else if (playbackState == PlaybackState.Preparing) {
								stopBlinking();

								if (playlist != null) {
									audioItem = playlist.getItem(trackIndex);
									if (audioItem != null) {
										if (audioItem.isRemote()) {
											boolean notInCache = cacheService == null
													|| !cacheService
															.hasCachedFile(audioItem.uri);
											if (notInCache) {
												setStatusMessage(getString(R.string.buffering));
											}
										}
									}
								}
							}
						}
					}
				} else {
					resetSeekBar();
					setPlayingState(false);
					stopBlinking();
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(intentAction)) {
				// nothing to update
			} else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED"
					.equals(intentAction)) {
				int newTrackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",  -1);
				// The screen follows the player to its new track only while the service holds this
				// playlist and the index actually changed.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(intentAction)) {
				// Any audio service error shows the ERROR status, even without a file name in the
				// broadcast.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheStatus.ERROR);

				}
			}
		}
	}

}
