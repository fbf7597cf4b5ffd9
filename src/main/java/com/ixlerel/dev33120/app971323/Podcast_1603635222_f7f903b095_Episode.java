/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download
 * through two bound services. In onStart the activity binds AudioService for playback and
 * AudioCacheService for cached files, per-file status and saved positions, and registers three
 * local broadcast receivers; onStop saves the cache, unbinds both services and unregisters the
 * receivers. The receivers turn state, position, download and cache broadcasts into updates of the
 * seek bar, status text, play/pause buttons and menu items, mostly filtered by the shown track's
 * URI or index. trackIndex picks the playlist item that every helper reads through getCurrentUri,
 * and loadTrack switches it and refreshes the whole screen. View fields are looked up lazily and
 * some are cleared in onStop, so helpers find them again before use.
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

public class Podcast_1603635222_f7f903b095_Episode
		extends AndromoActivity
{
	/**
	 * Background colour stored by onToolbarSwatchReady when it is not -1 and applied to the player
	 * controls and the episode header.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play/pause icons and the time, status, track and date texts; applyControlColor
	 * replaces it with a given colour or with the toolbar theme's text colour.
	 */
	private int controlColor = 0xDFFFFFFF;

	/**
	 * Stays -1 until onCreate fills it with the category id from AppUtils.getCategoryId; loadTrack
	 * passes it to AppUtils.getAppName.
	 */
	int themeResId = -1;
	/**
	 * Index of the shown episode within playlist; -1 means no track is loaded yet, and it is saved
	 * under "Track" in onSaveInstanceState.
	 */
	private int trackIndex = -1;
	/**
	 * Flipped by the blinker on each tick, so the current time text alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible;

	/**
	 * Set in audioConnection.onServiceConnected and cleared on disconnect and in onStop, so every
	 * use is guarded by a null check or by isPlayingTrack/isServicePlayingPlaylist.
	 */
	private AudioService audioService;
	private boolean audioServiceConnected;
	/**
	 * Set before bindService so onStart does not bind again while a bind is still waiting for its
	 * callback; onStop resets it.
	 */
	private boolean audioBindRequested;

	/**
	 * Supplies per-file cache status, saved playback positions and download control; null until
	 * cacheConnection connects and again after onStop.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceConnected;
	/**
	 * Set in onStart before binding the cache service so a second onStart before the callback does
	 * not bind twice; reset in onStop.
	 */
	private boolean cacheBindRequested;

	/**
	 * The view fields below are filled lazily by findViewById the first time a helper needs them;
	 * onStop clears statusText and seekBar so they are looked up again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;

	/**
	 * Captured in onCreateOptionsMenu and null until the options menu is inflated, which is why
	 * updateGotoTrackItem, updateMenuItems and onPrepareOptionsMenu check each for null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * When true, onCreateOptionsMenu forces the share item into the toolbar with an icon; when
	 * false it removes the item.
	 */
	private boolean showShareAction = true;
	/**
	 * Start mode for the play button and the context "play" entry; starts as STREAM and is
	 * replaced in onStart from PodcastPreferences.
	 */
	private PlayerType	playbackMode = PlayerType.STREAM;

	/**
	 * Shared by all instances and used by isParentReachable to decide whether up-navigation has a
	 * parent.
	 */
	private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created during construction on the main thread and used to post the delayed status restore
	 * after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Gates the download entries of the context menu and the download/cancel/delete items in
	 * onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Without the cache service nothing can be downloaded; otherwise a file may be downloaded in
	 * any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so for example NONE,
	 * CANCELLED or ERROR allow a new download.
	 */
	private boolean canDownload(String filePath) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(filePath);
		return  (status != CacheItem.CacheStatus.QUEUED
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING
				);
	}

	/**
	 * Used to offer "cancel download" in the context menu and options menu, so a download that is
	 * still waiting in the queue can be cancelled too.
	 */
	private boolean isQueuedOrDownloading(String filePath) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(filePath);
		return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Narrower than isQueuedOrDownloading: a QUEUED file returns false here; updateMenuItems uses
	 * this for the cancel item.
	 */
	private boolean isDownloading(String filePath) {
		if (audioCacheService == null) {
			return false;
		}
		return (audioCacheService.getStatus(filePath) == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Receives AudioService broadcasts while the activity is started and mirrors playback state,
	 * position, track changes and errors onto the screen.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A state change counts for this screen only when it comes from player type 2 (the
			// value this activity sends in its intents) and the playlist's current item is the
			// shown track; any other state change resets the controls to idle.
			if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");

				if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
					// Enum.valueOf throws if STATE is missing or is not the name of a
					// PlaybackState constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					// The four branches match the ones in syncWithService, so the screen looks the
					// same whether the state arrives by broadcast or is read after binding.
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						// resolveCacheState keeps a known cache status such as DOWNLOADED or
						// STREAMING on screen and falls back to PLAYING only when the cache has
						// NONE or is not bound.
						showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						showStatus(CacheItem.CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								if (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri)) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(stateName);
					// Only a Playing state can move the playlist's current track away from or onto
					// the shown one, so the "go to current track" item is rechecked here.
					if (s == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
				else {
					// Another player, another track or a missing item: the shown episode is not
					// the one playing, so it shows position 0 with the play button and no
					// blinking.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
				String filePath = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				if (isCurrentFile(filePath)) {
					int position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						// The seek bar maximum is set in milliseconds (from getDuration or
						// duration * 1000), so the position is used unchanged; 65000 shows as 1:05
						// via formatMillis.
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}

					// save playback position
					if (audioCacheService != null) {
						audioCacheService.setProgress(filePath, position);
					}
				}
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing index gives -1; the screen only follows the new track while the
				// service is playing this same playlist, so browsing another playlist's episode is
				// not replaced.
				int track = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
				if (track != trackIndex && isServicePlayingPlaylist()) {
					loadTrack(track);
				}
			}
			else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
				// The error is only shown while bound; the broadcast carries no file, so it is not
				// matched to the shown track.
				if (audioService != null) {
					showStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Receives progress, cancellation and error broadcasts from the file downloader and applies
	 * those for the shown episode's URI to the status text, progress bar and menu.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				// getCurrentUri returns an empty string when no track is loaded, and the length
				// check keeps an empty URI from ever matching.
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					long progressBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);

					// With a known size the text reads "x of y" and the progress bar is shown; a
					// total of 0 means the size is unknown, so only the downloaded byte count is
					// shown and the bar is untouched.
					if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatProgress(
								context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)
						));

						// Both byte counts go through the same TimeFormatter.toProgressValue
						// conversion so the bar's maximum and progress share one scale.
						int kbDownloadedBytes = TimeFormatter.toProgressValue(progressBytes);
						int kbTotalBytes = TimeFormatter.toProgressValue(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(kbTotalBytes);
							downloadProgress.setProgress(kbDownloadedBytes);
							// The bar disappears once progress reaches the total, e.g. equal
							// converted values hide it.
							downloadProgress.setVisibility(kbDownloadedBytes < kbTotalBytes ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusText(TimeFormatter.formatBytes(
								context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)
						));
					}

					// A running download changes which of download, cancel and delete should be
					// visible.
					updateMenuItems();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					showStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// A non-empty message from the downloader is shown inside the
						// error_message format; otherwise the generic ERROR label is used.
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showStatus(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Receives AudioCacheService broadcasts and keeps status text, progress bar and menu items in
	 * step with the cache entry of the shown episode.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
				// Only the two cache files this activity selects in cacheConnection and onStart
				// trigger a menu refresh, because their contents decide the download and delete
				// items.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1603635222_f7f903b095_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fileUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {

					// A finished or already cached file needs no progress bar, and the menu
					// switches from download/cancel to delete.
					hideDownloadProgress();
					updateMenuItems();

					showStatus(CacheItem.CacheStatus.DOWNLOADED);

					// isPlayingTrack being true guarantees audioService is bound before its
					// current position is read.
					if (audioCacheService != null && playlist != null) {
						// A position of -1 means the audio service is not on this track. Then only
						// the status is marked DOWNLOADED and any stored position is left as it was.
						int currentPosition = (isPlayingTrack() ? audioService.getCurrentPosition() : -1);
						if (currentPosition != -1) {
							audioCacheService.setProgress(fileUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					// The "deleted" text is temporary: after 4.5 seconds the runnable below puts
					// back the status that fits the playback or cache state at that time.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable(){
							@Override
							public void run() {
								// Order of choice: without the audio service the cache status is
								// shown; with it, PLAYING or PAUSED win over the cache status. If
								// both services are gone by then, only updateMenuItems runs and it
								// hides the download items.
								if (audioService == null) {
									if (audioCacheService != null) {
										showStatus(audioCacheService.getStatus(getCurrentUri()));
									}
								}
								else {
									if (audioService.isPlaying()) {
										showStatus(CacheItem.CacheStatus.PLAYING);
									}
									else if (audioService.isPaused()) {
										showStatus(CacheItem.CacheStatus.PAUSED);
									}
									else if (audioCacheService != null) {
										showStatus(audioCacheService.getStatus(getCurrentUri()));
									}
								}

								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(
							Podcast_1603635222_f7f903b095_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG
					).show();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					showStatus(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showStatus(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names the file in the FILE extra, not FROM_URI like the other
				// cache broadcasts.
				String fileUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri())) {
					String statusName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
					if (statusName != null) {
						// Enum.valueOf throws if the STATUS name is not a CacheStatus constant; a
						// missing name is skipped by the null check above.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
						showStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Shows the cache service's stored status for the file; does nothing while the cache service
	 * is unbound.
	 */
	private void updateCacheStatus(String filePath) {
		if (audioCacheService != null) {
			showStatus(audioCacheService.getStatus(filePath));
		}
	}

	/**
	 * Click handler for the play button and, while stopped or paused, the whole buttons container;
	 * it starts playback in the preferred mode.
	 */
	final class PlayClickListener
		implements View.OnClickListener
	{
		@Override
		public final void onClick(View v) {
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Click handler for the pause button and, while playing, the buttons container.
	 */
	final class PauseClickListener
		implements View.OnClickListener
	{
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons and points the container's click at the
	 * matching action, so tapping anywhere on it toggles playback.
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
			buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	// makes the current time text blink while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {

		// Called repeatedly by Blinker while paused; each call applies blinkVisible and then flips
		// it, so the time text alternates between shown and hidden.
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Finds the seek bar on first use and keeps it until onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Used as the start position for playback; 0 when there is no seek bar, so playback then
	 * starts from the beginning.
	 */
	private int getSeekBarProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Looks up the seek bar again on every call and does nothing until the audio service is bound.
	 * While the service is prepared on this track it shows live duration and position; otherwise
	 * it shows the position stored in the cache for the shown item.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isServicePlayingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean onThisTrack = (isServicePlayingPlaylist && audioService.currentTrackIndex == trackIndex);

			// if the selected audio item does not match current playback track, then just show the cached progress
			if (audioService.isPrepared() && onThisTrack) {
				// Maximum and position both come from the service, so they share its millisecond
				// scale.
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getCurrentPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

				// Starts the once-per-second progressUpdater loop; the loop re-posts itself only
				// while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// The service is on another track or not prepared, so the last saved position is
				// shown; the next play sends it as SEEK_TO through getSeekBarProgress.
				AudioItem audioItem = (playlist != null ? playlist.getItem(trackIndex) : null);
				if (audioCacheService != null && audioItem != null) {
					int progress = audioCacheService.getProgress(audioItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// With no cache entry the bar goes to 0 but the time text is left as it was.
					seekBar.setProgress(0);
				}
			}

			// The listener acts on user drags only; programmatic setProgress calls from broadcasts
			// and the updater pass fromUser false and are ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						// Seeking the service is limited to the case where it plays this exact
						// track; otherwise only the stored position moves, so the next play starts
						// from the dragged point.
						if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));

						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

			});

			// The pause button shows only when the service is playing this track, not merely any
			// track.
			updatePlayPauseButtons(audioService.isPlaying() && onThisTrack);
		}
	}

	/**
	 * startService always delivers the intent to AudioService. If not yet bound it also binds, and
	 * onServiceConnected later refreshes the seek bar; if already bound the seek bar is refreshed
	 * now.
	 */
	private void startPlayerService(Intent i) {
		startService(i);
		if (!audioServiceConnected) {
			audioBindRequested = true;
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Chooses how to play the shown track. Local files and assets play directly; remote non-live
	 * items play their cached file if one exists, otherwise stream in STREAM mode or are queued
	 * for download in the other mode. Live streams and items that are none of these are left
	 * alone, and nothing happens without a valid trackIndex.
	 */
	private void startPlayback(PlayerType startMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service gets this playlist before the PLAY intent so the TRACK_INDEX sent
				// with it refers to the same list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isAsset()) {
					Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
					// The seek bar's position becomes the start point and is also saved, e.g. a
					// bar at 90000 starts playback at 1:30 and stores 90000 for the file.
					int seekTo = getSeekBarProgress();
					playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekTo);
					}
					showStatus(CacheItem.CacheStatus.PLAYING);
					startPlayerService(playIntent);
				}
				else if (!item.isLiveStream() && item.isRemote()) {
					// Without the cache service it cannot be told whether a cached copy exists, so
					// the user gets an error toast and playback does not start.
					if (audioCacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
					// if cached file is found, then play it immediately
					else if (audioCacheService.hasCachedFile(item.uri)) {
						Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekBarProgress();
						playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
						audioCacheService.setProgress(item.uri, seekTo);
						// STREAMING is shown only when the service is already on this file and
						// still streaming it; a fresh start from the cached file shows PLAYING.
						showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
								? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
						startPlayerService(playIntent);
					}
					else if (startMode == PlayerType.STREAM) {
						Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekBarProgress();
						playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
						audioCacheService.setProgress(item.uri, seekTo);
						// Shows PLAYING if the service is already playing this file from a local
						// copy, otherwise STREAMING.
						showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
								? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
						startPlayerService(playIntent);
					}
					else if (canDownload(item.uri)) {
						String uri = item.uri;
						if (uri != null && uri.length() > 0) {
							if (StorageUtils.isAvailable()) {
								// The current seek position is saved before the download so
								// playback after it can resume from there.
								audioCacheService.setProgress(item.uri, getSeekBarProgress());
								if (!audioCacheService.download(uri, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Pauses only when the service is on this track. PAUSED is written to the cache first; the
	 * button and blink changes follow from the STATE_CHANGED broadcast sent by the service.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			}
			Intent pauseIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Reads playback state directly from the bound service rather than waiting for a broadcast;
	 * loadTrack calls it so a newly shown track reflects the live state at once.
	 */
	private void syncWithService() {
		if (audioService != null) {
			// The service is busy elsewhere or idle: show play, the cached position through
			// updateSeekBar, and no blinking.
			if (!isPlayingTrack()) {
				updatePlayPauseButtons(false);
				updateSeekBar();
				stopBlink();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());

			// also update the status
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				showStatus(CacheItem.CacheStatus.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlink();
				showStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()) {
						if (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri)) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Prefers the cache's stored status and uses failOverState only when there is none: with the
	 * cache reporting DOWNLOADED the result is DOWNLOADED, with NONE or no cache service the given
	 * fallback.
	 */
	private CacheItem.CacheStatus resolveCacheState(String filePath, CacheItem.CacheStatus failOverState) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(filePath);
		}
		return (status != CacheItem.CacheStatus.NONE ? status : failOverState);
	}

	/**
	 * True when the bound service holds this playlist and its track index equals the shown one,
	 * whether it is playing, paused or stopped.
	 */
	private boolean isPlayingTrack() {
		return (audioService != null && playlist != null &&
				(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));
	}

	/**
	 * Posted on the seek bar every second while playing; in the paused state it updates once and
	 * stops, and after onStop clears seekBar the first check ends the loop.
	 */
	private Runnable progressUpdater =
			new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean serviceIsPlayingPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean indexesEqual = (serviceIsPlayingPlaylist && audioService.currentTrackIndex == trackIndex);
				// Ticks still run while another track of the playlist is playing, but only a match
				// with the shown track moves the bar.
				if (indexesEqual) {
					int progress = audioService.getCurrentPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// schedule next update in 1 sec
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Sets free text in the status line, e.g. "buffering", download progress or an error message.
	 */
	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * STOPPED and READY leave the status line empty; every other status shows its label from
	 * CacheStatus.getLabel.
	 */
	private void showStatus(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Hides the download progress bar, looking it up first if needed.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Writes the current time text; the view is cached until the activity is destroyed.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Starts the blink of the current time text while paused.
	 */
	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Requires the time view to have been found; after stopping the blinker the text is forced
	 * visible, since a blink tick may have left it hidden.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or no item at
	 * trackIndex; callers treat the empty string as "no file".
	 */
	private String getCurrentUri() {
		String uri = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				uri = item.uri;
			}
		}
		return uri;
	}

	/**
	 * True only for a non-empty URI equal to the shown track's URI.
	 */
	private boolean isCurrentFile(String fileUri) {
		return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri()));
	}

	/**
	 * Puts the seek bar to 0 and the time to "0:00", used when playback stops.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Switches the screen to the given index. An index with no item leaves everything unchanged;
	 * otherwise trackIndex is updated, all text views are filled, cache status and saved position
	 * are applied, and finally menu items and live service state are synced.
	 */
	private void loadTrack(int randomTrack) {
		if(playlist != null) {
			AudioItem track = playlist.getItem(randomTrack);
			if (track != null) {

				trackIndex = randomTrack;

				String title = track.title;
				String description = track.description;
				String artist = "";
				String date = "";
				// A parsable date becomes a relative span measured to the minute from now; a date
				// that DateParser cannot read is shown as stored.
				if (track.date != null && track.date.length() > 0) {
					Date date1 = DateParser.parse(track.date);
					Date now = new Date();
					if (date1 != null) {
						date = DateUtils.getRelativeTimeSpanString(date1.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = track.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if(trackIndex != -1 && playlist != null) {
					// The label is 1-based: trackIndex 0 in a 10-item playlist is formatted with 1
					// and 10.
					String trackTxt = getString(R.string.x_of_y,
							(trackIndex + 1),
							playlist.size()
					);
					if (trackText != null) {
						trackText.setText(trackTxt);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);
				if(date != null && date.length() > 0) {
					if(dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if(descriptionText != null) {
					// A null description shows the no_description string instead.
					descriptionText.setText(description != null ? description : getString(R.string.no_description));
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				// artist starts empty and nothing in this method sets it, so the else branch hides
				// the artist heading, line and text.
				if(artist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Status and saved position depend on the cache service; while it is unbound these
				// calls do nothing and cacheConnection applies them later.
				updateCacheStatus(track.uri);

				// The progress bar stays only when this file is actively downloading;
				// getCacheState returns NONE without the cache service, which hides it.
				if (getCacheState(track.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreCacheProgress(track.uri);

				// Duration is in seconds while the seek bar works in milliseconds: 125 s shows as
				// the total from formatSeconds and sets the maximum to 125000. A duration of 0
				// leaves both unchanged.
				if (track.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(track.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(track.duration * 1000);
					}
				}

				updateGotoTrackItem();
				updateMenuItems();
				// Syncing with the service comes last so a live position or state overrides the
				// cached values set above.
				syncWithService();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppUtils.getAppName(this, themeResId)).append(")");
			}
		}
	}

	/**
	 * Returns NONE when the cache service is not bound.
	 */
	private CacheItem.CacheStatus getCacheState(String filePath) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(filePath);
		}
		return CacheItem.CacheStatus.NONE;
	}

	/**
	 * Only a positive saved position moves the bar; 0 or no entry leaves the bar as it is.
	 */
	private void restoreCacheProgress(String fileUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileUri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/**
	 * The item shows when the service plays this playlist and the playlist's current track is not
	 * the shown one; the menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean wasItVisible = gotoCurrentTrackItem.isVisible();
			boolean isItVisible = (audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isOnCurrentTrack());
			if (wasItVisible != isItVisible) {
				gotoCurrentTrackItem.setVisible(isItVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Compares with the playlist's current index, not the service's currentTrackIndex.
	 */
	private boolean isOnCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the bound service holds a playlist equal to this one by isSamePlaylist, whatever
	 * track it is on.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Updates download, cancel and delete visibility and invalidates the options menu only when
	 * one of them changed, which keeps frequent progress broadcasts from rebuilding the menu each
	 * time.
	 */
	private void updateMenuItems() {
		if (audioCacheService != null && playlist != null) {
			boolean downloadAvailable = false;

			String fileUri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			// A download is possible only for a remote item without a cached file.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(fileUri)) {
				downloadAvailable = true;
			}

			boolean invalidate = false;
			if (downloadItem != null) {
				boolean wasItVisible = downloadItem.isVisible();
				boolean isItVisible = downloadAvailable && canDownload(fileUri);
				if (wasItVisible != isItVisible) {
					downloadItem.setVisible(isItVisible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasItVisible = cancelDownloadItem.isVisible();
				boolean isItVisible = downloadAvailable && isDownloading(fileUri);
				if (wasItVisible != isItVisible) {
					cancelDownloadItem.setVisible(isItVisible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean wasItVisible = deleteItem.isVisible();
				// Delete is offered for a remote item that already has a cached file.
				boolean isItVisible = audioItem != null && audioItem.isRemote() && audioCacheService.hasCachedFile(getCurrentUri());
				if (wasItVisible != isItVisible) {
					deleteItem.setVisible(isItVisible);
					invalidate = true;
				}
			}

			if (invalidate) {
				supportInvalidateOptionsMenu();
			}
		}
		else {
			// Without the cache service or a playlist none of the cache actions apply, so all
			// three items are hidden.
			boolean invalidate = false;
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
			if (invalidate) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * A colour of -1 means "use the toolbar theme's text colour"; if that theme attribute does not
	 * resolve, the previous controlColor is kept. The result tints the buttons and colours the
	 * time, status, track and date texts.
	 */
	private void applyControlColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else {
			controlColor = color;
		}
		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(controlColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null) {
			statusText.setTextColor(controlColor);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null) {
			totalTimeView.setTextColor(controlColor);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if(trackTextView != null) {
			trackTextView.setTextColor(controlColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if(dateText != null) {
			dateText.setTextColor(controlColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1603635222_f7f903b095_activity_title);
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
		// Up-navigation depends on the shared checker finding a reachable parent for the
		// "material" setting.
		return navigationChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activities come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Inflates audio_episode_main, which holds the music_controls stub expanded in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor(){
		return false;
	}

	/**
	 * A toolbar colour of -1 leaves the backgrounds unchanged; controlColor is passed on as is, so
	 * -1 there means the theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout playerHeader = (LinearLayout) findViewById(R.id.music_controls);
			if (playerHeader != null) {
				playerHeader.setBackgroundColor(this.toolbarColor);
			}

			LinearLayout headerCard = (LinearLayout) findViewById(R.id.episode_header);
			if (headerCard != null) {
				headerCard.setBackgroundColor(this.toolbarColor);
			}
		}

		applyControlColor(controlColor);
	}

	/**
	 * Runs once per instance: inflates the player controls, wires buttons and context menus,
	 * resolves the category id and keeps a restored track index. The playlist itself is fetched
	 * and the track loaded in onStart, and services are bound there too.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1603635222_f7f903b095_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated view keeps the id declared in its own layout instead of
			// being given one by the stub.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on the play, pause or container view opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (themeResId == -1) {
			themeResId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1603635222_f7f903b095");
		}

		if(savedInstanceState != null) {

			// Only the index is restored here; onStart sees trackIndex != -1 and loads that track
			// once it has the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent selectedIntent = getIntent();
			if(selectedIntent != null) {
				// A missing TRACK_INDEX extra gives -1, which leaves the screen empty.
				int track = selectedIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1603635222_f7f903b095_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Starts with the theme's text colour; onToolbarSwatchReady may replace it later.
		applyControlColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	/**
	 * Shared by the buttons and the container; updatePlayPauseButtons swaps which one the
	 * container uses.
	 */
	private View.OnClickListener playClickListener = new PlayClickListener();
	private View.OnClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Handles the AudioService binding and reconciles this screen's playlist with the one the
	 * service holds.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// If the binder's reference yields no service, the callback ends and
			// audioServiceConnected stays false, so a later startPlayerService binds again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) return;
			audioServiceConnected = true;

			updateSeekBar();

			// Same playlist: adopt the service's instance so both share its current index.
			// Different playlist: hand ours over only if the service is not preparing, playing or
			// paused. Empty or missing service playlist: hand ours over.
			if(playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// same playlist is currently playing
						playlist = currentPlaylist;
					}
					else if (currentPlaylist.state != AudioService.PlaybackState.Preparing &&
							currentPlaylist.state != AudioService.PlaybackState.Playing && currentPlaylist.state != AudioService.PlaybackState.Paused){
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The go-to-current-track item depends on the service, so the options menu is
				// rebuilt after binding.
				supportInvalidateOptionsMenu();

				// A bind while paused on this track receives no new STATE_CHANGED, so the blink is
				// restarted here.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}
			}
			else {
				// No playlist yet: the screen takes over the service's podcast playlist when it
				// was started by this activity class, matched by full class name or by containing
				// the stored activity name, and loads its current track.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					// the service already holds a podcast playlist
					String activityClassName = Podcast_1603635222_f7f903b095_Episode.this.getClass().getName();
					if (activityClassName.equals(currentPlaylist.activityClassName) || activityClassName.contains(currentPlaylist.activityName)) {
						// this activity takes over the service's playlist
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Clears the reference so later calls fall back to their unbound paths.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Handles the AudioCacheService binding: selects the cache files and then applies the shown
	 * track's status and saved position.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceConnected = true;
			if (audioCacheService != null) {
				audioCacheService.setActiveFile("audio_cache.dat"); // may have been unloaded before
				audioCacheService.preloadFile("Podcast_1603635222_f7f903b095_cache.dat"); // may have been unloaded before

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						// When the service is on this track its live position wins, so the stored
						// one is not restored over it.
						boolean targetFileIsPlayingOrDownloading = (audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex);

						if (!targetFileIsPlayingOrDownloading) {
							restoreCacheProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Fetches the playlist and loads the track, reads the preferred player mode, binds both
	 * services if needed, registers the three receivers and refreshes the seek bar. Services bind
	 * asynchronously, so status and position arrive in the connection callbacks.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast_1603635222_f7f903b095_PlaylistManager.getCurrentPlaylist();
		}
		if(playlist != null) {
			int track = -1;
			// A track already on screen or restored in onCreate takes precedence over the
			// launching intent's TRACK_INDEX.
			if (trackIndex != -1) {
				track = trackIndex;
			}
			else {
				Intent selectedIntent = getIntent();
				if (selectedIntent != null) {
					track = selectedIntent.getIntExtra("TRACK_INDEX", -1);
				}
			}
			if (track != -1) {
				loadTrack(track);
			}
		}

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!audioServiceConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			// The audio service is only bound here, with BIND_AUTO_CREATE; startPlayerService
			// starts it with startService when playback begins.
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, and BIND_IMPORTANT raises its priority
			// while bound.
			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceConnected && audioCacheService != null) {
			audioCacheService.setActiveFile("audio_cache.dat"); // may have been unloaded before
			audioCacheService.preloadFile("Podcast_1603635222_f7f903b095_cache.dat"); // may have been unloaded before
		}

		// Receivers are created only when absent; onStop unregisters and nulls them, so each start
		// registers one fresh set.
		if (audioReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, stateFilter);
		}
		if (downloadReceiver == null) {

			IntentFilter downloadFilter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// Shows the live position right away when the audio service was still bound from before.
		updateSeekBar();
	} // @onStart

	/**
	 * Saves cache data while the service reference is still held, then unbinds both services and
	 * unregisters the receivers; clearing statusText and seekBar also stops progressUpdater.
	 */
	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		// audio service
		if(audioServiceConnected) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		// cache service
		if(cacheServiceConnected) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		statusText = null;
		seekBar = null;
	} // @onStop

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Keeps the items that updateGotoTrackItem, updateMenuItems and onPrepareOptionsMenu later
		// show or hide.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			final int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
			if(item != null) {
				item.setShowAsAction(showAsAction);
				if(item != null) {
					item.setShowAsAction(showAsAction);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Builds the long-press menu for the play controls from the current cache and playback state,
	 * using item ids 11 to 19 that onContextItemSelected handles; addMenuItem keeps each id at
	 * most once.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist the menu has only its header.
		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Remote and not yet cached: offer download, cancel, stream, pause and stop as the
			// state allows.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(getCurrentUri())) {
				// add download options
				if (downloadsEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// add stream option
				boolean canStream = false;
				String uri = getCurrentUri();
				if (audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
					// Streaming is offered unless the file is already streaming, downloading,
					// downloaded, playing or paused; a status of NONE allows it, PAUSED does not.
					canStream = (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
							status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING &&
							status != CacheItem.CacheStatus.PAUSED);
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// add audio service options
				if (isPlayingTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null) {
				if (!(isPlayingTrack() && audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else {
				if (!(isPlayingTrack() && audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only when the bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.hasCachedFile(getCurrentUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds the item only if its id is not yet present, so several branches can request the same
	 * entry safely.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringResId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, stringResId);
		}
	}

	/**
	 * Handles the context menu ids added in onCreateContextMenu; most cases return at once, while
	 * stream, play and a successful download-and-play break out to the trailing analytics call.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code from RequestCodes.next keeps this PendingIntent
						// apart from ones made with other codes, since the system matches
						// PendingIntents by request code.
						int requestCode = RequestCodes.next();
						PendingIntent startIntent = Podcast_1603635222_f7f903b095.createServicePendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.download(getCurrentUri(), false, true, startIntent);
						}
						else {
							// Unbound: the same download-and-play request is sent to the cache
							// service as a DOWNLOAD intent carrying the URI, autoplay flag and
							// PendingIntent.
							Intent targetService = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							targetService.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
							targetService.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
							targetService.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", startIntent);
							startService(targetService);
						}
						break;
					}
				}
				return true;
			case 12: // download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				}
				else {
					// Unbound: a plain download is requested by intent with autoplay off.
					Intent targetService = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					targetService.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
					targetService.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
					startService(targetService);
				}
				return true;
			case 13: // cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case 14: // stream
				startPlayback(PlayerType.STREAM);
				break;
			case 15: // play
				startPlayback(playbackMode);
				break;
			case 16: // pause
				if (isPlayingTrack()) {
					pausePlayback();
				}
				return true;
			case 17: // stop
				if (isServicePlayingPlaylist()) {
					Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case 18: // rewind
				// Seeks the service to 0 and clears the stored position of the playlist's current
				// item, which may differ from the shown one; the bar itself is reset only when the
				// shown track is the one playing.
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19: // delete
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else {
					Intent targetIntent = new Intent(
							"com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class
					);
					targetIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
					startService(targetIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Recomputes visibility of the go-to, download, cancel and delete items from scratch each time
	 * the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoCurrentTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoCurrentTrackItem.setVisible(false);
			}
			else {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackInService = playlist.getCurrentIndex();
				// The item shows when the service holds this playlist and its current index is set
				// and differs from the shown track.
				gotoCurrentTrackItem.setVisible(playlistsMatch && currentTrackInService != -1 && currentTrackInService != trackIndex);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			boolean downloadAvailable = false;

			String fileUri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(fileUri)) {
				downloadAvailable = true;
			}

			if (downloadItem != null) {
				downloadItem.setVisible(downloadAvailable && canDownload(fileUri));
			}
			if (cancelDownloadItem != null) {
				// Unlike updateMenuItems, a queued download also shows the cancel item here.
				cancelDownloadItem.setVisible(downloadAvailable && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.hasCachedFile(getCurrentUri()));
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
	 * Handles the options menu: share, go to current track, rewind, stop, download, cancel, delete
	 * and preferences; only preferences falls through to the startActivity below.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;

		switch (item.getItemId()) {
			case R.id.share:{

			// Share text is "Title (Artist, Album, Date) Uri" with missing parts left out, e.g.
			// title T with artist A and album B gives "T (A, B) uri"; a date is added only when
			// DateParser can read it.
			String shareText = "";
			String defaultText = this.getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {

					// format: Title (Artist, Album, Date) Uri

					String itemText = audioItem.title;
					String artistName = audioItem.artist;
					String albumName = audioItem.album;
					String dateString = audioItem.date;

					boolean withArtist = (artistName != null && artistName.length() > 0);
					boolean withAlbum = (albumName != null && albumName.length() > 0);
					boolean withDate = (dateString != null && dateString.length() > 0);

					if (withArtist || withAlbum || withDate) {
						itemText += " (";
						if (withArtist) {
							itemText += artistName;
							if (withAlbum) {
								itemText += ", " + albumName;
							}
							if (withDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (withAlbum) {
							itemText += albumName;
							if (withDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (withDate) {
							Date date = DateParser.parse(dateString);
							if (date != null) {
								itemText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						itemText += ")";
					}
					shareText = itemText + " " + audioItem.uri;
				}
				// With a playlist the built text replaces the window title, even when no item was
				// found and the text is empty.
				defaultText = shareText;
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// The text is wrapped in the listening_to format and offered to any app that accepts
			// plain text.
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, defaultText));
			startActivity(sendIntent);

			return true;
		}

		case R.id.goto_current_track:
		{
			int toastMsgResId;
			if (playlist != null) {
				// Loads the playlist's current track; -1 or a missing playlist gives an
				// explanatory toast instead.
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					loadTrack(currentTrack);
					return true;
				}
				else {
					toastMsgResId = R.string.no_current_track;
				}
			}
			else {
				toastMsgResId = R.string.error_no_playlist;
			}
			Toast.makeText(this, toastMsgResId, Toast.LENGTH_LONG).show();
			return true;
		}

		case R.id.rewind:
			// Same as the context menu rewind: service to 0, the playlist's current item's stored
			// position cleared, bar reset only for the playing track.
			if (isServicePlayingPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;

		case R.id.stop:
			if (isServicePlayingPlaylist()) {
				Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;

		case R.id.download:
			// Bound: download directly without autoplay; unbound: send a DOWNLOAD intent to the
			// cache service.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false);
			}
			else {
				Intent targetService = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				targetService.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
				targetService.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
				startService(targetService);
			}
			return true;

		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;

		case R.id.delete:
			// Bound: delete through the service; unbound: send a DELETE intent, and the DELETED
			// broadcast then updates the screen.
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			}
			else {
				Intent targetIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				targetIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUri());
				startService(targetIntent);
			}
			return true;

		case R.id.preferences:
			// The only case that breaks out of the switch; the intent is started after it.
			i = new Intent(this, PodcastPreferences.class);
			break;

			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(i);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Finishes the activity before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A new intent for the running activity replaces the stored one, refreshes the playlist from
	 * the playlist manager when it has one, and shows the requested track; -1 leaves the current
	 * track on screen.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast_1603635222_f7f903b095_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				loadTrack(track);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "Track" so onCreate can restore the shown index; -1 is saved when no track
		// was loaded.
		outState.putInt("Track", trackIndex);
	}
}
