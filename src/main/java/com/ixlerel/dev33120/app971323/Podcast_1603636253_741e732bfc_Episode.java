/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline download
 * through two bound services. onStart binds an AudioService and an AudioCacheService and registers
 * three local broadcast receivers. onStop saves the cache, unbinds both services and unregisters
 * the receivers, so the service fields are non-null only between those calls. The service
 * connections match the activity's playlist with the one the audio service already holds. After
 * that, broadcasts about playback state, position and download progress update the play/pause
 * buttons, seek bar, status text and menu visibility, but only when they concern the displayed
 * track (trackIndex) or its URL. User actions from the buttons, context menu and options menu
 * reach the services by direct calls while bound, or by startService intents otherwise.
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

public class Podcast_1603636253_741e732bfc_Episode extends AndromoActivity {

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * When false, the download entries are left out of the context menu and hidden in the options
	 * menu.
	 */
	private static boolean sDownloadEnabled = true;

	/**
	 * Set when a cache-service bind has been requested and cleared in onStop; together with
	 * cacheBound it keeps onStart from binding a second time.
	 */
	private boolean cacheBindPending = false;

	/**
	 * Non-null only while the cache connection is live, so every use below checks it for null
	 * first.
	 */
	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	private AudioCacheServiceReceiver audioCacheReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	private TextView currentTimeText;

	/**
	 * Toggled by the blinker runnable on each tick so the current-time text alternates between
	 * visible and invisible while playback is paused.
	 */
	private boolean blinkVisible;
	/**
	 * Taken from the playlist manager, or replaced by the audio service's own instance when both
	 * describe the same playlist, so that current index and state are shared.
	 */
	private Playlist playlist;

	private int toolbarColor;

	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getCategoryId.
	 */
	int activityId = -1;

	/**
	 * Index of the displayed episode in playlist; -1 means no episode has been shown yet, and
	 * getCurrentFileUrl then yields an empty string.
	 */
	private int trackIndex = -1;

	private boolean shareEnabled = true;

	private MenuItem goToTrackItem;

	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	/**
	 * Reloaded from PodcastPreferences on every onStart. For a remote item that is not cached,
	 * playTrack streams it only when this is STREAM; otherwise it downloads first.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	private TextView statusText;

	private ImageButton pauseButton;

	private ImageButton playButton;

	private View buttonsView;

	private LocalBroadcastManager localBroadcastManager;

	private ProgressBar downloadProgress;

	private final Handler handler = new Handler();

	private AudioService audioService;

	private boolean audioBound;

	private boolean audioBindPending;

	/**
	 * Tint for the play/pause icons and the time, status, track and date texts. applyColor
	 * replaces it, and it keeps this starting value only if the toolbar theme cannot be resolved.
	 */
	private int controlColor = -536870913;

	private SeekBar seekBar;

	private TextView totalTimeText;

	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Pauses only if the audio service is on this playlist at the displayed track; see
	 * pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	};

	/**
	 * Plays the displayed track with the mode from the preferences, not forcing streaming.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	};

	/**
	 * Both listeners are kept as fields so updatePlayPauseButtons can swap the click handler of
	 * the whole buttons area between play and pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Runs once the AudioService binding completes. It settles which playlist object both sides
	 * use, then brings the seek bar, menu and blinking in line with the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only carries a reference to the service; if that reference is empty the
			// connection is left unmarked and audioBound stays false.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();

			if (audioService == null) {
				return;
			}

			audioBound = true;

			// Set up the seek bar first, so that it shows either the live position or the saved
			// one before the playlist is matched.
			setupSeekBar();
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no playlist simply takes ours. 2 is the player type this activity
				// sends in every START and PLAY intent and tests for in the branch below and in
				// AudioServiceReceiver.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// For the same playlist, adopt the service's instance so that getCurrentIndex
					// here reflects the track the service actually moved to.
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
					} else {
						// A different playlist is only replaced while the service is not
						// preparing, playing or paused, so playback started elsewhere keeps
						// running until it ends or stops.
						if (currentPlaylist.state != AudioService.PlaybackState.Preparing
								&& currentPlaylist.state != AudioService.PlaybackState.Playing
								&& currentPlaylist.state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// The go-to-track and download items depend on the binding just made, so the
				// options menu is rebuilt.
				supportInvalidateOptionsMenu();
				// If the service sits paused on the displayed track and its current item matches,
				// the time text starts blinking as it does after a Paused broadcast.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null
							&& item.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// With no playlist of our own, adopt the service's playlist only if it is
				// non-empty, uses player type 2 and was started by this activity class (exact
				// class name, or a name containing its activityName), then show its current track.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String className = Podcast_1603636253_741e732bfc_Episode.this
							.getClass().getName();
					if (className.equals(currentPlaylist.activityClassName)
							|| className
									.contains(currentPlaylist.activityName)) {
						playlist = currentPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Only called when the service process dies unexpectedly; the normal unbind path is in
		// onStop.
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Runs once the cache service is bound. It activates the shared cache file and preloads this
	 * podcast's file, then shows the cached status and saved position of the displayed episode.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// The same setActiveFile/preloadFile pair is repeated in onStart when the cache is
				// already bound, so a restarted screen sees the same files.
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1603636253_741e732bfc_cache.dat");
				if (playlist != null) {
					// getItem may return null here, for example while trackIndex is still -1, in
					// which case only the menu is refreshed.
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						refreshCacheStatus(currentItem.uri);
						boolean audioServiceTrackPlaying = false;
						// When the service is already on this track, setupSeekBar has shown its
						// live position; restoring the saved position would overwrite it, so that
						// step is skipped.
						if (audioService != null
								&& playlist.isSamePlaylist(audioService
										.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex) {
							audioServiceTrackPlaying = true;
						}
						if (!audioServiceTrackPlaying) {
							restoreSeekProgress(currentItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Handles cache-service broadcasts. Every branch acts only when the broadcast's URL equals the
	 * displayed episode's URL; because empty URLs are rejected first, the empty string from
	 * getCurrentFileUrl never matches.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A load only matters for the two file names this activity activates and preloads;
			// other file names are ignored.
			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast_1603636253_741e732bfc_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// A download has started for this episode, so the menu swaps the download item for
				// cancel.
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) 
					|| "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Both a finished download and a file already cached end the same way: progress
				// bar hidden, menu refreshed, status DOWNLOADED stored and shown.
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);
						if (audioCacheService != null && playlist != null) {
							// A position of -1 means no player is on this track. The status is then
							// stored without overwriting the saved progress.
							int position = -1;
							// isCurrentTrackPlaying has already checked that audioService is
							// non-null, so reading its position here does not need another check.
							if (isCurrentTrackPlaying()) {
								position = audioService.getCurrentPosition();
							}
							if (position != -1) {
								audioCacheService.setProgress(url, position,
										CacheItem.CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setStatus(url,
										CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED"
					.equals(action)) {
				// After a delete, a transient deleted message is shown and a toast is raised. The
				// normal status comes back later.
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// After 4500 ms the status is chosen in priority order: PLAYING if the
							// service plays, PAUSED if paused, otherwise whatever the cache
							// service now reports for the current URL. The menu is refreshed at
							// that point as well.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheStatus.PAUSED);
										} else if (audioCacheService != null) {
											setStatusText(audioCacheService
													.getStatus(getCurrentFileUrl()));
										}
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService
												.getStatus(getCurrentFileUrl()));
									}
									updateMenuItems();
								}
							}, 4500L);
						}
						Toast.makeText(
								Podcast_1603636253_741e732bfc_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				// A cancelled cache download shows the CANCELLED label and brings back the
				// download item.
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
				// A non-empty message from the service is formatted into error_message; an empty
				// or missing one falls back to the generic ERROR label.
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				// This broadcast carries its URL under the FILE extra rather than FROM_URI.
				// CacheStatus.valueOf needs the exact constant name, and any other non-null string
				// throws IllegalArgumentException.
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						String statusName = intent
								.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
						if (statusName != null) {
							CacheItem.CacheStatus status = CacheItem.CacheStatus
									.valueOf(statusName);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles byte-level progress, cancel and error broadcasts from the file downloader for the
	 * displayed episode's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						long progress = intent
								.getLongExtra(
										"com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES",
										0L);
						long total = intent.getLongExtra(
								"com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0L);
						// A known total gives "x of y" text and a determinate bar. An unknown
						// total (0 or less) gives only the byte count so far and leaves the bar
						// untouched.
						if (total > 0) {
							String message = TimeFormatter
									.formatProgress(
											context,
											progress,
											total,
											context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(message);
							setProgress(TimeFormatter.toProgressValue(progress),
									TimeFormatter.toProgressValue(total));
						} else {
							String message = TimeFormatter
									.formatBytes(
											context,
											progress,
											context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(message);
						}
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						String errorMessage = intent
								.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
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
	 * Mirrors AudioService playback onto this screen. The state branch only applies when the
	 * broadcast concerns the displayed track; otherwise the controls fall back to idle.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent
						.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");

				// The broadcast counts as this screen's track only when it comes from player type
				// 2, the playlist's current index is trackIndex and the broadcast item is the
				// playlist's current item.
				boolean servicePlaylistTrackPlaying = false;
				if (playerType == 2 && playlist != null
						&& currentItem != null) {
					servicePlaylistTrackPlaying = playlist.getCurrentIndex() == trackIndex
							&& currentItem.isSameAs(playlist
									.getCurrentItem());
				}
				if (servicePlaylistTrackPlaying) {
					// The state name must be an exact PlaybackState constant; the same name is
					// parsed again below to decide on the go-to-track update.
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateName);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						stopBlinking();
						String url = getCurrentFileUrl();
						// resolveStatus keeps a meaningful cache status such as DOWNLOADED or
						// STREAMING and only falls back to PLAYING when the cache reports NONE.
						CacheItem.CacheStatus status = resolveStatus(url,
								CacheItem.CacheStatus.PLAYING);
						setStatusText(status);
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						String url = getCurrentFileUrl();
						CacheItem.CacheStatus status = resolveStatus(url,
								CacheItem.CacheStatus.STOPPED);
						setStatusText(status);
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						// Buffering is shown only for remote items without a cached copy; a cached
						// file plays from storage and keeps its existing status text.
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								if (audioCacheService == null
										|| !audioCacheService.hasCachedFile(item.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// The service is busy with another track or playlist, so this episode's seek
					// bar, buttons and blinking return to the stopped look.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED"
					.equals(action)) {
				String url = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				// Each position update moves the seek bar and is also saved to the cache, which is
				// where restoreSeekProgress and setupSeekBar later read it from.
				if (isCurrentFile(url)) {
					int position = intent.getIntExtra(
							"com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(url, position);
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// nothing to update for this broadcast
			} else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
				// The local trackIndex shadows the field, hence the qualified this.trackIndex. The
				// screen follows the service to the new track only when the service plays this
				// activity's playlist.
				int trackIndex = intent.getIntExtra(
						"com.ixlerel.dev33120.app971323.extra.TRACK_INDEX",
						-1);
				if (trackIndex != Podcast_1603636253_741e732bfc_Episode.this.trackIndex && isCurrentPlaylistActive()) {
					showTrack(trackIndex);
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
				// Playback errors show the ERROR label only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1603636253_741e732bfc_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Class names of screens that may act as this activity's parent, read from the
	 * activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray () {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
	 * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 11:
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					// The pending intent is handed to the cache service with autoplay so that it
					// can start playback of this track, by title and index, once the download
					// completes.
					final PendingIntent resultPendingIntent = Podcast_1603636253_741e732bfc
							.createPlayPendingIntent(this, playlist, trackIndex,
									currentItem.title, RequestCodes.next());
					// When bound the download is requested directly; otherwise a DOWNLOAD intent
					// with the same autoplay extras starts the cache service, so the request is
					// not dropped while unbound.
					if (audioCacheService != null) {
						audioCacheService.download(
								getCurrentFileUrl(), false, true,
								resultPendingIntent);
					} else {
						Intent intent = new Intent(
								"com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
								getCurrentFileUrl());
						intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
						intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT",
								resultPendingIntent);
						startService(intent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12:
			if (audioCacheService != null) {
				// A plain download: autoplay is false on both the direct and the intent path.
				audioCacheService.download(getCurrentFileUrl(), false);
			} else {
				Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
						getCurrentFileUrl());
				intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13:
			if (audioCacheService != null) {
				// Cancelling has no intent fallback, so it only takes effect while the cache
				// service is bound.
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		case 14:
			// Forces streaming whatever the stored preference, unlike item 15, which uses
			// playMode.
			playTrack(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case 15:
			playTrack(playMode);
			getActivityTitleForAnalytics();
			return true;
		case 16:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		case 18:
			// Rewind seeks the service to 0 and saves 0 for the playlist's current item, which is
			// the service's track and not necessarily the displayed one. The bar is reset only
			// when the displayed track is the service's track.
			if (isCurrentPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 17:
			// Stop is sent as an intent rather than a direct call, and only while the service
			// plays this activity's playlist.
			if (isCurrentPlaylistActive()) {
				Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case 19:
			// Deletion goes directly through the bound service or, when unbound, through a DELETE
			// intent carrying the URL.
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
			} else {
				Intent intent = new Intent(
						"com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
						getCurrentFileUrl());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the controls and restores the track index. Binding, receivers and playlist lookup
	 * happen later in onStart, so most service-dependent work here is guarded by null checks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1603636253_741e732bfc_activity_title);

		// The stub becomes the episode_controls layout. NO_ID lets the inflated root keep its own
		// id; if nothing is inflated the placeholder is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons and the buttons area are all registered for the context menu,
		// so a long press on any of them opens the playback and download menu.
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

		if (activityId == -1) {
			activityId = AppUtils.getCategoryId(this,
					"com.ixlerel.dev33120.app971323.Podcast_1603636253_741e732bfc");
		}

		// The index saved under "Track" in onSaveInstanceState comes back here. showTrack only
		// runs now if a playlist is already set; otherwise onStart shows the restored index.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState
					.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// On a first launch with a playlist present, the index comes from the TRACK_INDEX extra
		// and the playlist is refreshed from the manager before showing it.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra(
						"TRACK_INDEX", -1);
				playlist = Podcast_1603636253_741e732bfc_PlaylistManager
						.getCurrentPlaylist();
				showTrack(index);
			}
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// Hardware volume keys adjust the music stream while this screen is in front, even before
		// playback starts.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyColor for the toolbar theme's text color, until onToolbarSwatchReady
		// supplies a tint.
		applyColor(-1);
	}

	/**
	 * Rebuilt on every long press from the current cache and playback state. Beyond the header,
	 * nothing is added unless the cache service is bound and a playlist exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Remote episodes not yet cached get download, cancel, stream, pause and stop choices.
			// Play (15) is not offered here; stream or download-and-play take its place.
			if (item != null && item.isRemote()
					&& !audioCacheService.hasCachedFile(getCurrentFileUrl())) {
				if (sDownloadEnabled && canDownload(getCurrentFileUrl())) {
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}
				boolean allowStream = false;
				String url = getCurrentFileUrl();
				if (audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(url);
					// Streaming is offered only when the cache reports none of STREAMING,
					// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED, for example NONE, QUEUED,
					// CANCELLED or ERROR.
					allowStream = status != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING
							&& status != CacheItem.CacheStatus.PAUSED;
				}
				if (allowStream) {
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// isCurrentTrackPlaying is false whenever audioService is null, so in this branch
				// Play is always added and isPlaying is never reached.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears whenever the bar shows progress, including a position restored from
			// the cache while nothing is playing.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);
			}

			// Delete is offered for any cached copy, whichever branch above ran.
			if (audioCacheService.hasCachedFile(getCurrentFileUrl())) {
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * References to the go-to-track, download, cancel and delete items are kept so that
	 * updateMenuItems and onPrepareOptionsMenu can toggle them without inflating again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled the share action is forced onto the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		final boolean hasMenuItems = super.onCreateOptionsMenu(inflater, menu,
				true);
		return hasMenuItems;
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
	 * A new launch intent swaps in the manager's current playlist if there is one and shows the
	 * requested index; an index of -1 leaves the displayed track unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast_1603636253_741e732bfc_PlaylistManager
					.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int trackIndex = intent.getIntExtra(
					"TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		// Jumps to the playlist's current index, meaning the track the service moved to, with a
		// toast if there is no current track or no playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.share:
			// The share text starts as the activity title but is replaced whenever a playlist
			// exists; if the displayed item is missing it becomes an empty string.
			String shareText = "";
			shareText = getTitle().toString();
			if (playlist != null) {
				String itemText = "";
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					String title = currentItem.title;
					String artist = currentItem.artist;
					String album = currentItem.album;
					String date = currentItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					// The bracket lists the present parts in the order artist, album, date. For
					// example artist "A", album "B" and no date give "T (A, B) " followed by the
					// URI.
					if (hasArtist || hasAlbum || hasDate) {
						title += " (";
						if (hasArtist) {
							title += artist;
							if (hasAlbum) {
								title += ", " + album;
							}
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									title += ", "
											+ DateUtils
													.formatDateTime(
															this,
															d.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							title += album;
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									title += ", "
											+ DateUtils
													.formatDateTime(
															this,
															d.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date d = DateParser.parse(date);
							if (d != null) {
								title += DateUtils
										.formatDateTime(
												this,
												d.getTime(),
												DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}
					title += " ";
					title += currentItem.uri;
					itemText = title;
				}
				shareText = itemText;
			}
			// The composed text is wrapped in the listening_to string and offered to any app that
			// accepts plain text.
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, shareText));
			startActivity(intent);
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false);
			} else {
				intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
						getCurrentFileUrl());
				intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		// Same behaviour as context item 18: seek to 0, save 0 for the playlist's current item,
		// and reset the bar only when the displayed track is the service's track.
		case R.id.rewind:
			if (isCurrentPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.stop:
			if (isCurrentPlaylistActive()) {
				intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
			} else {
				intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
						getCurrentFileUrl());
				startService(intent);
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputed each time the menu is prepared. Go-to-track shows only when the service holds
	 * this playlist, has a current index and that index differs from the displayed one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(playlistActive
						&& currentIndex != -1
						&& currentIndex != trackIndex);
			} else {
				goToTrackItem.setVisible(false);
			}
		}

		// Without downloads enabled, a bound cache or a playlist, there is nothing to download,
		// cancel or delete, so all three items are hidden.
		if (!sDownloadEnabled
				|| audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			String url = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// downloadable and not yet in the cache
			boolean visible = item != null && item.isRemote()
					&& !audioCacheService.hasCachedFile(url);
			if (downloadItem != null) {
				// Download needs a remote, uncached item whose status allows a new download; see
				// canDownload.
				downloadItem.setVisible(visible && canDownload(url));
			}
			if (cancelDownloadItem != null) {
				// Here cancel covers both QUEUED and DOWNLOADING, while updateMenuItems checks
				// DOWNLOADING only.
				cancelDownloadItem
						.setVisible(visible && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem
						.setVisible(item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentFileUrl()));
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

	/**
	 * Read back in onCreate under the same "Track" key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Runs on every return to the foreground. It resolves the playlist and displayed track,
	 * rereads the play mode, binds both services once, registers the receivers and sets up the
	 * seek bar.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1603636253_741e732bfc_PlaylistManager
					.getCurrentPlaylist();
		}
		if (playlist != null) {
			// The local trackIndex shadows the field. A stored index wins over the launch intent's
			// TRACK_INDEX, so a rotated or returning screen keeps its episode.
			int trackIndex = -1;
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra(
							"TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayerType(this);

		// The pending flag stops repeated onStart calls from binding again before the first
		// connection callback has arrived.
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			// The START intent carries player type 2, the same value used in every PLAY intent and
			// service check in this class.
			serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE",
					2);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound. A started service keeps running after
			// onStop unbinds it, so downloads can go on in the background.
			startService(serviceIntent);
			bindService(serviceIntent, audioCacheServiceConnection,
					BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound) {
			// Already bound, so no callback will come; the active and preloaded files are
			// reapplied here instead.
			if (audioCacheService != null) {
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1603636253_741e732bfc_cache.dat");
			}
		}

		// Receivers are created only when missing. onStop unregisters them and sets them to null,
		// so each onStart registers a fresh set.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(
						fileDownloaderReceiver, filter);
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

		setupSeekBar();
	}

	/**
	 * The order matters: the cache save is requested while the service reference is still set,
	 * then both services are unbound and the receivers removed. The cached views are cleared so
	 * that later calls look them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);
		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindPending = false;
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

	/**
	 * A swatch of -1 leaves the backgrounds alone; the control tint is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int controlTint) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout playbackControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playbackControls != null) {
				playbackControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColor(controlTint);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * True when the audio service holds this activity's playlist, whatever track it is on.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares with the playlist's current index, which follows the service once both share the
	 * playlist instance, not with the service directly.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Despite the name, this is true whenever the service holds this playlist at the displayed
	 * index, whether playing, paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Pauses only when the service is on the displayed track. The PAUSED status is stored in the
	 * cache before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean servicePlaylistActive = playlist
					.isSamePlaylist(audioService.getPlaylist());
			boolean trackPlaying = servicePlaylistActive
					&& audioService.currentTrackIndex == trackIndex;
			if (trackPlaying) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUrl(),
							CacheItem.CacheStatus.PAUSED);
				}
				Intent paused = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(paused);
			}
		}
	}

	private boolean isCurrentFile(String url) {
		return url != null && url.length() > 0
				&& url.equals(getCurrentFileUrl());
	}

	/**
	 * Looks the bar up once and caches it; onStop clears the cache, so it is found again after a
	 * restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * STOPPED and READY show as empty text; every other status uses its label.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED
					|| status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				String text = status.getLabel(this);
				statusText.setText(text);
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
	 * For example, 400 of 1000 shows the bar at 40 percent; at 1000 of 1000 progress is no longer
	 * below max, so the bar is hidden.
	 */
	private void setProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE
					: View.GONE);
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

	/**
	 * Only positive saved positions are applied; 0 leaves the bar and time text as they are.
	 */
	private void restoreSeekProgress(String url) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(url);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or the index has no item. The receivers and
	 * isCurrentFile reject empty URLs, so "" never matches a broadcast.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				return currentItem.uri;
			}
		}
		return "";
	}

	/**
	 * Adds an item only if its id is not present yet, so one id never appears twice in the context
	 * menu.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, stringId);
		}
	}

	/**
	 * False while the cache is unbound. Otherwise a new download is blocked only by QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING, so CANCELLED or ERROR allow a retry.
	 */
	private boolean canDownload(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(url);
		return status != CacheItem.CacheStatus.QUEUED
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING;
	}

	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheItem.CacheStatus.QUEUED
				|| status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private void refreshCacheStatus(String url) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(url);
			setStatusText(status);
		}
	}

	/**
	 * Unlike getSeekBar, this always looks the view up again. It shows the live position and
	 * duration when the service is prepared on the displayed track, and the saved cache position
	 * otherwise. It also installs the drag listener and syncs the buttons.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean servicePlaylistActive = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			boolean trackPlaying = servicePlaylistActive
					&& audioService.currentTrackIndex == trackIndex;
			// The service's duration and positions are in milliseconds, so the bar works in
			// milliseconds; polling through progressUpdater starts only while the service is
			// actually playing.
			if (audioService.isPrepared() && trackPlaying) {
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
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && currentItem != null) {
					int progress = audioCacheService
							.getProgress(currentItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// The listener is replaced on each call. Only user drags act: they seek the service if
			// it is on this track, and always save the position so that a later playTrack starts
			// from it.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromTouch) {
					if (fromTouch && audioService != null) {
						boolean servicePlaylistActive = playlist != null
								&& playlist.isSamePlaylist(audioService
										.getPlaylist());
						boolean trackPlaying = servicePlaylistActive
								&& audioService.currentTrackIndex == trackIndex;
						if (trackPlaying) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									getCurrentFileUrl(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button shows only when the service is playing and is on the displayed
			// track.
			boolean audioServiceTrackPlaying = audioService.isPlaying()
					&& trackPlaying;
			updatePlayPauseButtons(audioServiceTrackPlaying);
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

	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Only a real change in visibility triggers a menu rebuild, avoiding needless invalidation on
	 * every Playing broadcast.
	 */
	private void updateGotoTrackItem() {
		if (goToTrackItem != null) {
			boolean visible = goToTrackItem.isVisible();
			boolean show = audioService != null && trackIndex != -1
					&& isCurrentPlaylistActive() && !isCurrentTrack();
			if (visible != show) {
				goToTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Displays the episode at the given index and makes it current. If the index has no item,
	 * nothing changes, including trackIndex.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;

				String title = item.title;
				String description = item.description;
				String artist = "";
				String date = "";
				// A parsable date becomes a relative span such as minutes or days ago, with
				// abbreviations; an unparsable one is shown as the raw string.
				if (item.date != null && item.date.length() > 0) {
					Date d = DateParser.parse(item.date);
					Date now = new Date();
					if (d != null) {
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The index shown to the user is 1-based: index 0 in a playlist of 12 items is
					// formatted with 1 and 12.
					String trackInfo = getString(R.string.x_of_y,
							this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackInfo);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					String descriptionLabel = description;
					if (descriptionLabel == null) {
						descriptionLabel = getString(R.string.no_description);
					}
					descriptionText.setText(descriptionLabel);
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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

				// Cache status first, then the progress bar hidden unless a download of this URL
				// is running, then the saved position.
				refreshCacheStatus(item.uri);
				if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreSeekProgress(item.uri);

				// Item durations are in seconds and the bar uses milliseconds, so 90 seconds
				// becomes a max of 90000. Items with no duration keep the previous max.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// After the views, the menus and then the live service state are brought in line
				// with the newly shown track.
				updateGotoTrackItem();
				updateMenuItems();
				syncWithService();

				getActivityTitleForAnalytics();
				StringBuilder sb = new StringBuilder();
				sb.append("Podcast").append(" (")
						.append(AppUtils.getAppName(this, activityId))
						.append(")");
			}
		}
	}

	/**
	 * Pulls the same state handling as AudioServiceReceiver straight from the service, so a track
	 * switch shows the right controls without waiting for the next broadcast.
	 */
	private void syncWithService() {
		if (audioService != null) {
			// When the service is on another track, this episode is shown as idle, with the saved
			// position from setupSeekBar.
			if (!isCurrentTrackPlaying()) {
				updatePlayPauseButtons(false);
				setupSeekBar();
				stopBlinking();
				return;
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
			String url;
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopBlinking();
				url = getCurrentFileUrl();
				CacheItem.CacheStatus status = resolveStatus(url,
						CacheItem.CacheStatus.PLAYING);
				setStatusText(status);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				url = getCurrentFileUrl();
				CacheItem.CacheStatus status = resolveStatus(url,
						CacheItem.CacheStatus.STOPPED);
				setStatusText(status);
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (audioCacheService == null
								|| !audioCacheService.hasCachedFile(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Called on Stopped and for other tracks; the saved progress in the cache is left untouched.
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

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stopping only happens once the time view has been found, and the time is made visible again
	 * so it does not stay hidden after an odd number of blinks.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick shows or hides the current time according to blinkVisible and then flips it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText
						.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second. It reschedules itself only while playing, so after a pause
	 * it does one last update and stops until setupSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				boolean isPlaying = audioService.isPlaying();
				boolean isPaused = audioService.isPaused();
				if (isPlaying || isPaused) {
					boolean servicePlaylistActive = playlist != null
							&& playlist.isSamePlaylist(audioService
									.getPlaylist());
					boolean trackPlaying = servicePlaylistActive
							&& audioService.currentTrackIndex == trackIndex;
					if (trackPlaying) {
						int pos = audioService.getCurrentPosition();
						if (pos > 0) {
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormatter.formatMillis(pos));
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
		}
	};

	/**
	 * Keeps the options menu in step with cache events without waiting for the menu to open. It
	 * changes only items whose visibility differs and rebuilds the menu only if one did.
	 */
	private void updateMenuItems() {
		boolean menuChanged = false;
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		} else {
			String url = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// downloadable and not yet in the cache
			boolean visible = item != null && item.isRemote()
					&& !audioCacheService.hasCachedFile(url);
			if (downloadItem != null) {
				boolean show = visible && canDownload(url);
				if (downloadItem.isVisible() != show) {
					downloadItem.setVisible(show);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				// Here the cancel item follows DOWNLOADING only; a QUEUED download shows cancel
				// only once onPrepareOptionsMenu runs.
				boolean show = visible && isDownloading(url);
				if (cancelDownloadItem.isVisible() != show) {
					cancelDownloadItem.setVisible(show);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean show = item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentFileUrl());
				if (deleteItem.isVisible() != show) {
					deleteItem.setVisible(show);
					menuChanged = true;
				}
			}
		}

		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * For example, with the cache reporting DOWNLOADED the result is DOWNLOADED. With NONE, or
	 * with the cache unbound, it is the given default such as PLAYING.
	 */
	private CacheItem.CacheStatus resolveStatus(String url,
			CacheItem.CacheStatus defStatus) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(url);
		}
		if (status == CacheItem.CacheStatus.NONE) {
			status = defStatus;
		}
		return status;
	}

	private CacheItem.CacheStatus getCacheStatus(String url) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(url);
		}
		return status;
	}

	/**
	 * Play and pause are mutually exclusive: exactly one is visible, and the buttons area click
	 * goes to pause when playing and to play otherwise.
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener
					: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * -1 takes the text color of the toolbar theme; if that theme attribute resolves to 0, the
	 * previous controlColor is kept. Any other value is used as the tint directly.
	 */
	private void applyColor(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int value = ThemeUtils.getTextColor(ThemeUtils
						.createThemedContext(this, theme));
				controlColor = value;
			}
		} else {
			controlColor = color;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView time_current = (TextView) findViewById(R.id.time_current);
		if (time_current != null) {
			time_current.setTextColor(controlColor);
		}

		TextView status_text = (TextView) findViewById(R.id.status_text);
		if (status_text != null) {
			status_text.setTextColor(controlColor);
		}

		TextView time_total = (TextView) findViewById(R.id.time_total);
		if (time_total != null) {
			time_total.setTextColor(controlColor);
		}

		TextView track_text = (TextView) findViewById(R.id.track_text);
		if (track_text != null) {
			track_text.setTextColor(controlColor);
		}

		TextView date_text = (TextView) findViewById(R.id.date_text);
		if (date_text != null) {
			date_text.setTextColor(controlColor);
		}
	}

	/**
	 * Chooses how to start the displayed episode: local files and assets play at once, cached
	 * remote files play from the cache, uncached remote files stream in STREAM mode and are
	 * otherwise downloaded with autoplay, and live streams get no action here.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			// The service is given this playlist and made active before any PLAY intent, so its
			// track index refers to the same list.
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocalFile() || item.isAsset()) {
			Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE",
					2);
			// The bar position in milliseconds becomes the start point and is saved too, so a
			// paused or dragged position carries over.
			int position = getSeekPosition();
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", position);
			
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, position);
			}
			setStatusText(CacheItem.CacheStatus.PLAYING);
			startAudioService(intent);
		} else if (!item.isLiveStream()) {
			// Remote items need the bound cache to tell cached from uncached; without it the user
			// gets a toast and nothing starts.
			if (item.isRemote()) {
				boolean cached = false;
				if (audioCacheService != null) {
					cached = audioCacheService.hasCachedFile(item.uri);
				} else {
					Toast.makeText(this, R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
					return;
				}
				if (cached) {
					Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE",
							2);
					int position = getSeekPosition();
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", position);

					audioCacheService.setProgress(item.uri, position);
					// The status shows STREAMING instead of PLAYING when the service is already
					// streaming this same file.
					CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
					if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) 
							&& (audioService.isStreaming())) {
						status = CacheItem.CacheStatus.STREAMING;
					}
					setStatusText(status);
					startAudioService(intent);
				} else if (playerType == PlayerType.STREAM) {
					// The status shows PLAYING instead of STREAMING when the service is already
					// playing a local copy of this same file.
					Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE",
							2);
					int position = getSeekPosition();
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", position);

					audioCacheService.setProgress(item.uri, position);
					CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
					if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) 
							&& (audioService.isPlayingLocalFile())) {
						status = CacheItem.CacheStatus.PLAYING;
					}
					setStatusText(status);
					startAudioService(intent);
				} else {
					// The seek position is saved before the download starts, so autoplay after
					// download can resume there. Storage must be available, and a download that
					// does not start gets a toast.
					if (canDownload(item.uri)) {
						final String url = item.uri;
						if (url != null && url.length() > 0) {
							boolean isExternalStorageAvailable = StorageUtils.isAvailable();
							if (isExternalStorageAvailable) {
								audioCacheService.setProgress(item.uri, getSeekPosition());
								boolean started = audioCacheService.download(url, true);
								if (!started) {
									Toast.makeText(this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 0 when the seek bar view cannot be found.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * The service is always started so playback outlives this screen. If not yet bound it is also
	 * bound so that the connection callback sets up the controls; if bound, the seek bar is
	 * refreshed at once.
	 */
	private void startAudioService(Intent serviceIntent) {
		startService(serviceIntent);
		if (!audioBound) {
			audioBindPending = true;
			bindService(serviceIntent, audioServiceConnection,
					BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

}
