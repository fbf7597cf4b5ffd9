/*
 * Shows one episode of a playlist and lets the user stream, download, play, pause, rewind, stop,
 * share or delete it. The screen binds to AudioService for playback and to AudioCacheService for
 * downloads and saved positions. Both references live in fields that the service connections set
 * and onStop clears, so the helpers check them for null before use. Three local broadcast
 * receivers, registered in onStart and removed in onStop, feed state, position, track, download
 * and cache changes into the status text, seek bar, play and pause buttons and menu items.
 * trackIndex selects the shown episode: showTrack sets it and refreshes the view, and most other
 * methods compare it with the service's current track to decide whether the shown episode is the
 * one playing.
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

public class Podcast_1602979408_b7d26b4cce_Episode extends AndromoActivity {

	/**
	 * Resolved in onCreate from the category name while it is still -1.
	 */
	int podcastCategoryId = -1;
	/**
	 * Index of the shown episode in playlist; -1 means none is shown. It is saved under "Track"
	 * across recreation, and onStart prefers it over the intent's TRACK_INDEX.
	 */
	private int trackIndex = -1;
	private AudioServiceReceiver audioReceiver;
	private Playlist playlist;
	/**
	 * Set once a bind to the audio service is requested and cleared only in onStop, so onStart
	 * does not bind a second time while a connection is already requested.
	 */
	private boolean serviceBindingPending;
	private ProgressBar downloadProgress;
	private int toolbarColor;
	private boolean shareEnabled = true;
	/**
	 * Static, so it is shared by all instances of this screen. When false, onPrepareOptionsMenu
	 * hides download, cancel and delete, and the context menu leaves out both download items.
	 */
	private static boolean downloadEnabled = true;
	private LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloadReceiver;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private TextView statusText;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Player choice used by the play button and context item 15; onStart replaces it with the
	 * value from PodcastPreferences.
	 */
	private PlayerType playerSource = PlayerType.STREAM;
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Set when the cache service has been started and a bind requested; together with
	 * cacheServiceBound it keeps onStart from starting and binding it again.
	 */
	private boolean cacheServiceStarted;
	private boolean cacheServiceBound;
	/**
	 * Tint for the control icons and time texts; applyTintColor keeps the current value when it
	 * gets -1 and the toolbar theme attribute cannot be resolved.
	 */
	private int tintColor = 0xDFFFFFFF;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Shared listener instances, so updatePlayPauseButtons can switch the click action of the
	 * buttons area without creating new objects.
	 */
	private Podcast_1602979408_b7d26b4cce_Episode.PlayClickListener playClickListener = new Podcast_1602979408_b7d26b4cce_Episode.PlayClickListener();
	private Podcast_1602979408_b7d26b4cce_Episode.PauseClickListener pauseClickListener = new Podcast_1602979408_b7d26b4cce_Episode.PauseClickListener();
	private boolean audioServiceBound;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Current phase of the visibility toggle that blinker flips on each tick.
	 */
	private boolean blinkOn;

	/**
	 * Lazy lookup. onStop clears seekBar, so the next call finds the view again. Callers read the
	 * field seekBar directly once this returns non-null.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Returns the cache service's status for filename, but returns defaultStatus when that status
	 * is NONE or the service is not bound. For example, while the service plays a track the cache
	 * has no entry for, passing PLAYING shows the playing label instead of the NONE label.
	 */
	private CacheItem.CacheStatus getCacheStatus(String filename, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (cacheService != null)
			status = cacheService.getStatus(filename);

		return (status != CacheItem.CacheStatus.NONE) ? status : defaultStatus;
	}

	/**
	 * A color of -1 asks for the text color of the toolbar theme attribute; if that attribute
	 * resolves to 0, the current tintColor stays. The result tints the play and pause icons with
	 * SRC_IN, which keeps each icon's shape and replaces its color, and it colors the time,
	 * status, track and date texts. Views missing from the layout are skipped.
	 */
	private void applyTintColor(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
				tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
		} else
			tintColor = color;

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(tintColor,
					android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(tintColor,
					android.graphics.PorterDuff.Mode.SRC_IN);

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setTextColor(tintColor);
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(tintColor);
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(tintColor);
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(tintColor);
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(tintColor);
	}

	/**
	 * On connect this adopts or hands over the playlist, syncs the seek bar and, if this track is
	 * paused in the service, starts blinking the time.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			ServiceBinder serviceBinder = (ServiceBinder) iBinder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			// If the binder no longer yields a service, the screen stays unbound and
			// audioServiceBound stays false.
			if (audioService == null)
				return;

			audioServiceBound = true;
			bindSeekBar();
			if (playlist != null) {
				// only hand the playlist to the service if it isn't already playing
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean playlistStarted;
				// An idle service with no tracks takes this screen's playlist.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// When both describe the same playlist, the service's instance replaces the
					// local one, so the current index and state come from the object the service
					// updates.
					if (playlist.isSamePlaylist(currentPlaylist))
						playlist = currentPlaylist;
					else {
						// A different playlist that is Preparing, Playing or Paused is left alone,
						// so opening this screen does not interrupt other playback; only an idle
						// one is replaced.
						playlistStarted = currentPlaylist.state == AudioService.PlaybackState.Preparing
								|| currentPlaylist.state == AudioService.PlaybackState.Playing
								|| currentPlaylist.state == AudioService.PlaybackState.Paused;

						if (!playlistStarted) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// The menu is rebuilt so onPrepareOptionsMenu can decide on the
				// go-to-current-track item now that the service is known.
				supportInvalidateOptionsMenu();
				// blink the time display if this track is paused

				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					// The blink also needs the playlist's current item to be the service's current
					// item, so a matching index alone does not start it.
					if (audioService.playbackState == AudioService.PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null &&
								currentItem.isSameAs(audioService.getCurrentItem()))
							startStatusBlink();
					}
				}
			} else {
				// Without a playlist of its own, the screen adopts the service's playlist only if
				// that playlist was started from this activity class: the stored class name must
				// equal this class's name, or this class's name must contain the stored activity
				// name. showTrack then shows the service's current track.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0 &&
						audioService.getPlayerType() == 2) {
					String classNames = getClass().getName();
					if (classNames.equals(currentPlaylist.activityClassName) ||
							classNames.contains(currentPlaylist.activityName)) {
						playlist = currentPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference makes the null checks skip all playback calls until the next
			// bind.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, the cache service gets the shared audio_cache.dat as its active file and
	 * preloads this podcast's own cache file. Then the shown track's status, saved position and
	 * menu items are refreshed.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			ServiceBinder serviceBinder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) serviceBinder
					.serviceRef.get();
			// Bound is set even when serviceRef yields null, so onStop still unbinds.
			cacheServiceBound = true;
			if (cacheService != null) {
				cacheService.setActiveFile("audio_cache.dat");
				cacheService.preloadFile("Podcast_1602979408_b7d26b4cce_cache.dat");
				if (playlist != null) {
					AudioItem currentTrack = playlist.getItem(trackIndex);
					if (currentTrack!= null) {
						updateCacheStatus(currentTrack.uri);

						// restore the saved position unless this track is the one playing
						boolean playingCurrent = audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						// When this track is the one playing, bindSeekBar takes the position from
						// the audio service; restoring the cached value here would move the bar
						// back.
						if (!playingCurrent)
							restoreDownloadProgress(currentTrack.uri);
					}

					// Download, cancel and delete depend on the cache service, which was unknown
					// when the menu was first prepared.
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * startService keeps the service running apart from this screen's binding and delivers the
	 * intent. When already bound, onServiceConnected will not run again, so the seek bar is
	 * resynced here instead.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			serviceBindingPending = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			bindSeekBar();
		}
	}

	/**
	 * The context menu is rebuilt on each long press; the lookup keeps an id from being added
	 * twice. Items use group 0 and order 0, so they appear in the order they are added.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int stringId) {
		if (menu.findItem(menuId) == null) {
			menu.add(0, menuId, 0, stringId);
		}
	}

	/**
	 * STOPPED and READY blank the status line; any other status shows its own label from getLabel.
	 */
	private void setStatusText(CacheItem.CacheStatus cacheStatus) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null) {
			if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Entry point for play requests. Local files and assets go to the audio service at once. A
	 * remote, non-live track plays from the cache if a copy exists, streams when STREAM is asked
	 * for, and otherwise is queued for download with autoplay. Each play intent carries the track
	 * index, player type 2 and the seek bar position. That position is also stored as the track's
	 * cache progress, so a later resume starts there. Nothing happens without a playlist or with
	 * an index outside it.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The playlist is handed to the service first, so the TRACK_INDEX in the intent refers
			// to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				if (!track.isLocalFile() && !track.isAsset()) {
					if (!track.isLiveStream() && track.isRemote()) {
						if (cacheService != null) {
							// A cached copy is played. The label reads STREAMING only if the
							// service is already streaming this very uri; otherwise it reads
							// PLAYING.
							if (cacheService.hasCachedFile(track.uri)) {
								Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekProgress();
								playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
								cacheService.setProgress(track.uri, seekTo);
								setStatusText(audioService != null
										&& isCurrentUri(audioService.getCurrentItem().uri)
										&& audioService.isStreaming()
										? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								startAudioService(playIntent);
								return;
							}

							// Streaming skips the cache. The label reads PLAYING instead if the
							// service already plays a local file for this uri.
							if (playerType == PlayerType.STREAM) {
								Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekProgress();
								playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
								cacheService.setProgress(track.uri, seekTo);
								setStatusText(audioService != null
										&& isCurrentUri(audioService.getCurrentItem().uri)
										&& audioService.isPlayingLocalFile()
										? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
								startAudioService(playIntent);
								return;
							}

							// Download path. It runs only when the track is not queued,
							// downloading, downloaded or playing; otherwise the call ends without
							// action. The seek position is stored before the download starts, and
							// download(uri, true) asks for autoplay.
							if (isDownloadable(track.uri)) {
								String uri = track.uri;
								if (uri != null && uri.length() > 0) {
									// Without available storage no download is tried, and a toast
									// explains why.
									if (StorageUtils.isAvailable()) {
										cacheService.setProgress(track.uri, getSeekProgress());
										if (!cacheService.download(uri, true)) {
											Toast.makeText(this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							// A remote track cannot be played here without the cache service,
							// because both the cached-copy check and the stream path call it.
							Toast.makeText(this,
									R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Local files and assets need no cache lookup; their progress is still saved
					// when the cache service is bound.
					Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
					if (cacheService != null)
						cacheService.setProgress(track.uri, seekTo);
					setStatusText(CacheItem.CacheStatus.PLAYING);
					startAudioService(playIntent);
				}
			}
		}
	}

	/**
	 * When playing, the pause button shows, and a tap anywhere on the buttons area pauses.
	 * Otherwise the play button shows and the area plays. The views are looked up once and kept in
	 * fields.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			View.OnClickListener listener = playing ?
					pauseClickListener : playClickListener;
			buttonsView.setOnClickListener(listener);
		}
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * True for any cache status other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE,
	 * CANCELLED or ERROR allow a new download. Returns false when the cache service is not bound.
	 */
	private boolean isDownloadable(String uri) {
		if (cacheService == null) return false;
		CacheItem.CacheStatus status = cacheService.getStatus(uri);
		return (status != CacheItem.CacheStatus.QUEUED &&
				status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED &&
				status != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * Switches the screen to the track at index and refreshes the view. An index the playlist has
	 * no item for changes nothing, trackIndex included. After the texts it refreshes the cache
	 * status and saved position, sets the seek range, updates the menus and finally syncs the
	 * buttons and status with the service.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			final AudioItem track = playlist.getItem(index);
			if (track != null) {
				trackIndex = index;

				String itemTitle = track.title;
				String itemDescription = track.description;
				String itemDate = "";
				if (track.date != null
						&& track.date.length() > 0) {
					// A date the parser accepts is shown relative to now, at minute resolution
					// with abbreviated month and relative words. A date it cannot parse is shown
					// as the raw string.
					Date date = DateParser.parse(track.date);
					Date now = new Date();
					if (date != null)
						itemDate = DateUtils
								.getRelativeTimeSpanString(
										date.getTime(), now.getTime(),
										DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_MONTH
												| DateUtils.FORMAT_ABBREV_RELATIVE)
								.toString();
					else
						itemDate = track.date;
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(itemTitle);

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 &&
						playlist != null) {
					// The position is shown 1-based: index 0 in a five-track playlist is formatted
					// with the arguments 1 and 5.
					String trackText1 = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackText1);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (itemDate != null && itemDate.length() > 0) {
					if (dateText != null) {
						dateText.setText(itemDate);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null)
						dateText.setVisibility(View.GONE);
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null)
					descriptionText.setText(itemDescription != null ? itemDescription : getString(R.string.no_description));

				TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if ("".length() > 0) {
					if (artistHeader != null)
						artistHeader.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null)
						artistHeader.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				updateCacheStatus(track.uri);
				CacheItem.CacheStatus cacheStatus = getCacheStatus(track.uri);
				// The download bar stays only while the cache says DOWNLOADING;
				// FileDownloaderReceiver then keeps it updated.
				if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				restoreDownloadProgress(track.uri);

				// duration is in seconds while the seek bar works in milliseconds, so 300 s gives
				// a max of 300000. A duration of 0 or less leaves the previous range and total
				// time text in place.
				if (track.duration > 0) {
					String totalTime = TimeFormatter.formatSeconds(track.duration);
					setTotalTimeText(totalTime);

					if (getSeekBar() != null) {
						seekBar.setMax(track.duration * 1000);
					}
				}

				updateGotoTrackItem();
				updateCacheMenuItems();

				// Runs last, so a playing or paused state from the service overrides the cache
				// status set just above.
				syncPlaybackState();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (")
						.append(AppUtils.getAppName(this, podcastCategoryId)).append(")");
			}
		}
	}

	/**
	 * True when the service is on this screen's playlist, whatever track it is on.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Only DOWNLOADING counts; QUEUED does not.
	 */
	private boolean isDownloading(String uri) {
		if (cacheService == null) return false;
		CacheItem.CacheStatus cacheStatus = cacheService.getStatus(uri);
		return cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares with the playlist's current index, not the service's track, so it can be true while
	 * the service is idle.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Used for the cancel items that should also appear before a queued download starts.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) return false;
		CacheItem.CacheStatus cacheStatus = cacheService.getStatus(uri);
		return cacheStatus == CacheItem.CacheStatus.QUEUED
				|| cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Stricter than isPlayingPlaylist: the service must be on this screen's playlist and on this
	 * exact track.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty uri never matches, so broadcasts that carry no file never touch the shown
	 * track.
	 */
	private boolean isCurrentUri(String uri) {
		return uri != null &&
				uri.length() > 0 &&	uri.equals(getCurrentUri());
	}

	private CacheItem.CacheStatus getCacheStatus(String fromUri) {
		return (cacheService != null) ? cacheService.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
	}

	/**
	 * Acts only when the service plays this exact track. The cache entry is marked PAUSED before
	 * the PAUSE intent is sent, so the cache label matches the paused state.
	 */
	private void pausePlayback() {
		if (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex) {
			if (cacheService != null)
				cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);

			Intent pauseIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	private int getSeekProgress() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void setStatusMessage(String statusMessage) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	/**
	 * Uri of the shown track, or an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentUri() {
		String uri = "";
		if (playlist != null) {
			AudioItem currentTrack = playlist.getItem(trackIndex);
			if (currentTrack != null) uri = currentTrack.uri;
		}

		return uri;
	}

	private void updateCacheStatus(String uri) {
		if (cacheService != null) {
			CacheItem.CacheStatus cacheStatus = cacheService.getStatus(uri);
			setStatusText(cacheStatus);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the cache service's stored progress for uri, a position in milliseconds. When it is
	 * above 0, the seek bar and the current time move there; 0 leaves both unchanged.
	 */
	private void restoreDownloadProgress(String uri) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/**
	 * Shows the go-to-current-track item when the service plays this playlist and its current
	 * index is another track. The menu is invalidated only when the visibility actually changes.
	 * The item is null until onCreateOptionsMenu has run.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean gotoTrackEnabled = gotoTrackItem.isVisible();
			boolean showTrackItem = audioService != null &&
					trackIndex != -1 &&
					isPlayingPlaylist() &&
					!isCurrentTrack();
			if (gotoTrackEnabled != showTrackItem) {
				gotoTrackItem.setVisible(showTrackItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Download and cancel items require a remote track not yet cached. Without a cache
	 * service or playlist, all three are hidden. The menu is invalidated once, and only if
	 * something changed.
	 */
	private void updateCacheMenuItems() {
		boolean invalidate = false;

		if (cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();

			AudioItem audioItem = playlist.getItem(trackIndex);
			// A track counts as downloadable only when it is remote and has no cached file yet;
			// both download and cancel require this.
			boolean downloadable = audioItem != null &&
					audioItem.isRemote() &&
					!cacheService.hasCachedFile(currentUri);

			if (downloadItem != null) {
				boolean itemEnabled = downloadItem.isVisible();
				boolean enableItem = downloadable &&
						isDownloadable(currentUri);
				if (itemEnabled != enableItem) {
					downloadItem.setVisible(enableItem);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean itemEnabled = cancelDownloadItem.isVisible();
				// Here only a DOWNLOADING track gets the cancel item; onPrepareOptionsMenu also
				// shows it for a QUEUED one.
				boolean enableItem = downloadable && isDownloading(currentUri);
				if (itemEnabled != enableItem) {
					cancelDownloadItem.setVisible(enableItem);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean itemEnabled = deleteItem.isVisible();
				// Delete needs a remote track whose file is already in the cache.
				boolean enableItem = audioItem != null && audioItem.isRemote() &&
						cacheService.hasCachedFile(getCurrentUri());
				if (itemEnabled != enableItem) {
					deleteItem.setVisible(enableItem);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String currentTimeStr) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setText(currentTimeStr);
		}
	}

	/**
	 * Copies the service state onto this screen. If the service is not on this track, the screen
	 * shows the play button, the cached position and no blink. Otherwise the state picks the
	 * status: Playing shows the cache status or PLAYING, Paused blinks and shows PAUSED, Stopped
	 * resets to 0:00 and shows the cache status or STOPPED, and Preparing shows buffering when a
	 * remote file must be fetched.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			if (!isPlayingCurrentTrack()) {
				updatePlayPauseButtons(false);
				bindSeekBar();
				stopStatusBlink();
				return;
			}
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);

			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				bindSeekBar();
				stopStatusBlink();
				String currentUri = getCurrentUri();
				CacheItem.CacheStatus cacheStatus = getCacheStatus(currentUri,
						CacheItem.CacheStatus.PLAYING);
				setStatusText(cacheStatus);
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startStatusBlink();
				CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.PAUSED;
				setStatusText(cacheStatus);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopStatusBlink();
				String currentUri = getCurrentUri();
				CacheItem.CacheStatus cacheStatus = getCacheStatus(currentUri,
						CacheItem.CacheStatus.STOPPED);
				setStatusText(cacheStatus);
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopStatusBlink();

				if (playlist != null) {
					AudioItem currentTrack = playlist.getItem(trackIndex);
					if (currentTrack != null) {
						// Buffering is shown only for a remote track with no cached copy, or when
						// the cache service is unknown; a cached or local file prepares without
						// the message.
						boolean needsBuffering = currentTrack.isRemote()
								&& (cacheService == null || !cacheService
										.hasCachedFile(currentTrack.uri));
						if (needsBuffering) {
							String statusMessage = getString(R.string.buffering);
							setStatusMessage(statusMessage);
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the bar to 0 and the text to "0:00"; the progress saved in the cache is not changed.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	final class PlayClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View v) {
			// Uses the player type read from preferences in onStart, so tapping play may stream or
			// download depending on that setting.
			playTrack(playerSource);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Looks up the seek bar again and, when the service has prepared this track, fills it from the
	 * service: range and total from the duration, position and text from the current position, and
	 * a refresh loop if playing. Otherwise it shows the position saved in the cache, or 0. It then
	 * replaces the change listener and updates the buttons. It does nothing without a bar or a
	 * bound service.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {

			// check if playing track is the current track
			boolean playingCurrent = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex;

			// Duration and position are read from the service only once it is prepared and on this
			// track; otherwise the cached progress is used.
			if (audioService.isPrepared() && playingCurrent) {
				int max = audioService.getDuration();
				seekBar.setMax(max);

				int progress = audioService.getCurrentPosition();
				String seekTime;
				if (progress > 0) {
					seekBar.setProgress(progress);
					seekTime = TimeFormatter.formatMillis(progress);
				} else {
					seekBar.setProgress(0);
					seekTime = "0:00";
				}
				setCurrentTimeText(seekTime);

				int totalSeconds = audioService.getDuration();
				if (totalSeconds > 0) {
					seekTime = TimeFormatter.formatMillis(totalSeconds);
				} else {
					seekTime = "0:00";
				}
				setTotalTimeText(seekTime);
				// Posting progressUpdater here starts its loop, which then reschedules itself.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentTrack = null;
				if (playlist != null) {
					currentTrack = playlist.getItem(trackIndex);
				}
				if (cacheService != null && currentTrack != null) {
					int progress = cacheService.getProgress(currentTrack.uri);
					String seekTime;
					if (progress > 0) {
						seekBar.setProgress(progress);
						seekTime = TimeFormatter.formatMillis(progress);
					} else {
						seekBar.setProgress(0);
						seekTime = "0:00";
					}
					setCurrentTimeText(seekTime);
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					// Only drags by the user act; setProgress calls from the updater and receivers
					// also reach this callback, but with fromUser false. The service is seeked
					// only when it is on this track, but the position goes into the cache either
					// way, so a later play starts from the dragged point through getSeekProgress.
					if (fromUser && audioService != null) {
						boolean playingCurrent = playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						if (playingCurrent)
							audioService.seekTo(progress);

						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (cacheService != null)
							cacheService.setProgress(getCurrentUri(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button shows only when the service is playing and on this track.
			updatePlayPauseButtons(audioService.isPlaying() && playingCurrent);
		}
	}

	final class PauseClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Refreshes the position every 1000 ms. The loop continues only while the service is playing:
	 * on pause it runs once more and stops, and the next bindSeekBar starts it again. While
	 * another track plays, the bar is left alone but the loop keeps going.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {

				boolean playingCurrent = playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.currentTrackIndex == trackIndex;

				if (playingCurrent) {
					int progress = audioService.getCurrentPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Each tick hides or shows the current time text, which makes the paused blink; it does
	 * nothing before that text view has been looked up.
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

	private void startStatusBlink() {
		if (blinker != null)
			blinker.start();
	}

	private void stopStatusBlink() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			// Stopping leaves the text visible, whatever phase the blink was in.
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives the audio service's local broadcasts for state, now-playing text, position, track
	 * and error, as registered in onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
				// A state change applies only for player type 2 when the playlist's current index
				// is this track and its item is the one the broadcast names. Any other state
				// change puts this screen back to idle: 0:00, play button and no blink.
				if (playerType == 2 &&
						playlist != null &&
						currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem())) {
					// The state extra must be the name of an AudioService.PlaybackState constant
					// for valueOf.
					boolean playing = AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing;
					updatePlayPauseButtons(playing);

					if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
						bindSeekBar();
						stopStatusBlink();
						String currentUri = getCurrentUri();
						CacheItem.CacheStatus cacheStatus = getCacheStatus(currentUri,
								CacheItem.CacheStatus.PLAYING);
						setStatusText(cacheStatus);
					} else if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Paused) {
						startStatusBlink();
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.PAUSED;
						setStatusText(cacheStatus);
					} else if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopStatusBlink();
						String currentUri = getCurrentUri();
						CacheItem.CacheStatus cacheStatus = getCacheStatus(currentUri,
								CacheItem.CacheStatus.STOPPED);
						setStatusText(cacheStatus);
					} else if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Preparing) {
						stopStatusBlink();

						if (playlist != null) {
							AudioItem currentTrack = playlist.getItem(trackIndex);
							if (currentTrack != null) {
								boolean needsBuffering = currentTrack.isRemote()
										&& (cacheService == null || !cacheService
										.hasCachedFile(currentTrack.uri));
								if (needsBuffering) {
									String statusMessage = getString(R.string.buffering);
									setStatusMessage(statusMessage);
								}
							}
						}
					}

					if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
						// The go-to-current-track item can change when playback starts.
						updateGotoTrackItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopStatusBlink();
				}

			} else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
				// update seek bar position
				String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				// Only the shown track's position is applied. It is also saved to the cache, so
				// leaving and coming back resumes there.
				if (isCurrentUri(uri)) {
					int position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}

					if (cacheService != null) cacheService.setProgress(uri, position);
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIdx = intent.getIntExtra(
						"com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track only when the service plays this
				// playlist and the index differs, so it keeps showing what plays.
				if (trackIdx != trackIndex && isPlayingPlaylist())
					showTrack(trackIdx);
			} else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)
					&& audioService != null) {
				// Playback errors are shown only while the audio service is bound.
				setStatusText(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	/**
	 * Handles the downloader's progress, cancel and error broadcasts; broadcasts for any uri other
	 * than the shown track's are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					long progressBytes = intent
							.getLongExtra(
									"com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES",
									0);
					long total = intent
							.getLongExtra(
									"com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows the downloaded and total sizes, and the
					// progress bar follows; the bar hides once progress reaches the total. Both
					// byte counts go through the same toProgressValue conversion before setMax and
					// setProgress. With a total of 0 only the downloaded size is shown.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context,
								progressBytes, total, context
										.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toProgressValue(progressBytes);
						int totalInt = TimeFormatter.toProgressValue(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalInt);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < totalInt
									? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context,
								progressBytes, context
										.getString(R.string.downloading_x_bytesize)));
					}

					// Progress can change which of download and cancel is visible.
					updateCacheMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String uri = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();

					updateCacheMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (uri != null && uri.length() > 0
						&& uri.equals(getCurrentUri())) {
					String errorMessage = intent
							.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
					// A non-empty error message is shown inside the error_message string;
					// otherwise the ERROR label is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message,				errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();

					updateCacheMenuItems();
				}
			}
		}

	}

	/**
	 * Handles the cache service's local broadcasts; most branches act only when the broadcast's
	 * uri is the shown track's.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
				// LOADED matters only for the two cache files this screen sets active and
				// preloads.
				if (fileName != null
						&& (fileName.equals("audio_cache.dat") || fileName
						.equals("Podcast_1602979408_b7d26b4cce_cache.dat")))
					updateCacheMenuItems();
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					updateCacheMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateCacheMenuItems();

					// ALREADY_IN_CACHE shares this branch, so it also shows DOWNLOADED.
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);

					// The position is taken from the service when it plays this track; -1 stands
					// for any other case, and then only the status is stored.
					if (fromUri != null && cacheService != null && playlist != null) {
						int position = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
						if (position != -1)
							cacheService.setProgress(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
						else
							cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					// The deleted message stays for 4500 ms. Then the status is rebuilt: PLAYING
					// or PAUSED when the service is playing or paused, otherwise the cache status
					// of the shown track, and the menus are refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Both services are checked when the delayed task runs, because
								// either may have been unbound during the delay.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheStatus.PAUSED);
									} else if (cacheService != null) {
										CacheItem.CacheStatus cacheStatus = cacheService.getStatus(getCurrentUri());
										setStatusText(cacheStatus);
									}
								} else if (cacheService != null) {
									CacheItem.CacheStatus cacheStatus = cacheService.getStatus(getCurrentUri());
									setStatusText(cacheStatus);
								}

								updateCacheMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast_1602979408_b7d26b4cce_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);

					updateCacheMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& fromUri.equals(getCurrentUri())) {
					String errorMessage = intent
							.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}

					updateCacheMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				String fileName = intent
						.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				// This broadcast names the file in the FILE extra, not FROM_URI.
				if (fileName != null && fileName.length() > 0
						&& fileName.equals(getCurrentUri())) {
					String statusStr = intent
							.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
					if (statusStr != null) {
						// The status arrives as an enum name string and is turned back with
						// valueOf; a missing status is ignored.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
						setStatusText(status);

						updateCacheMenuItems();
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1602979408_b7d26b4cce_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the controls and header backgrounds unchanged. The text color
		// goes to applyTintColor, where -1 falls back to the toolbar theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyTintColor(textColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receivers are registered through this local manager, so only broadcasts sent inside
		// the app reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1602979408_b7d26b4cce_activity_title);

		// The controls layout is inflated into the stub. An inflated id of View.NO_ID lets
		// the inflated root keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedStub = stub.inflate();
			if (inflatedStub == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the buttons area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastCategoryId == -1) {
			podcastCategoryId = AppUtils.getCategoryId(this,
					"com.ixlerel.dev33120.app971323.Podcast_1602979408_b7d26b4cce");
		}

		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 for a missing key; onSaveInstanceState writes this key.
			trackIndex = savedInstanceState.getInt("Track");

			// do not wait for the onStart event
			if (playlist != null &&
				trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				// This local index shadows the field; showTrack writes the field only if the
				// playlist has an item there.
				int trackIndex = intent.getIntExtra(
						"TRACK_INDEX", -1);

				playlist = Podcast_1602979408_b7d26b4cce_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Tints with the toolbar theme color until onToolbarSwatchReady supplies one.
		applyTintColor(-1);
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

	@Override
	public void onNewIntent(Intent intent) {
		// A new intent replaces the playlist only when the manager has one, and switches track
		// only for an index other than -1.
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast_1602979408_b7d26b4cce_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX",
					-1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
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
		// Read back in onCreate under the same key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility is recomputed each time the menu is shown. The rules match
		// updateCacheMenuItems, except that cancel here also covers QUEUED and downloadEnabled can
		// hide all three cache items.
		if (gotoTrackItem != null) {
			if (playlist != null &&
					audioService != null) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int current = playlist.getCurrentIndex();
				// The go-to item needs the service on this playlist and a current index that is
				// set and differs from the shown track.
				gotoTrackItem.setVisible(playingPlaylist && current != -1
						&& current != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled &&
				cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadable = audioItem != null &&
					audioItem.isRemote() && !cacheService.hasCachedFile(currentUri);
			if (downloadItem != null)
				downloadItem.setVisible(downloadable
						&& isDownloadable(currentUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable
						&& isQueuedOrDownloading(currentUri));
			if (deleteItem != null)
				deleteItem.setVisible(audioItem != null && audioItem.isRemote()
						&& cacheService.hasCachedFile(getCurrentUri()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references stay null until this runs; updateGotoTrackItem and updateCacheMenuItems
		// skip null items.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing on, the share item always shows in the toolbar with the share icon;
		// otherwise it is removed.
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
	public void onStart() {
		// Loads the playlist if needed, shows the saved or requested track, reads the player
		// preference, binds both services, registers the three receivers and syncs the seek bar.
		// onStop undoes the bindings and registrations, so this runs them again each time the
		// screen becomes visible.
		super.onStart();
		if (playlist == null) {
			playlist = Podcast_1602979408_b7d26b4cce_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// use trackIndex from onSaveInstanceState if available
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra(
							"TRACK_INDEX", -1);

					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playerSource = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !serviceBindingPending) {
			serviceBindingPending = true;

			// The audio service is only bound here, not started; startAudioService starts it when
			// a play is requested.
			Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running apart from this
		// screen, and BIND_IMPORTANT raises the binding's priority. When it is already bound, only
		// the active and preloaded files are set again.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;

			Intent load = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(load);

			bindService(load, audioCacheConnection, BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.preloadFile("Podcast_1602979408_b7d26b4cce_cache.dat");
		}

		// Receivers are created only when null; onStop nulls them, so each start registers new
		// ones.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver,
						filter);
		}

		if (downloadReceiver == null) {
			IntentFilter downloadIntentFilter = new IntentFilter(
					"com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter
					.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter
					.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter
					.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				localBroadcastManager.registerReceiver(
						downloadReceiver, downloadIntentFilter);
		}

		if (cacheReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter(
					"com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter
					.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter
					.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter
					.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
			cacheIntentFilter
					.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter
					.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver,
						cacheIntentFilter);
		}

		// Runs last. Before the audio service connects it returns at once, and
		// audioServiceConnection calls it again on connect.
		bindSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache service is asked to save before its reference is cleared below.
		AudioCacheService.requestSave(this, cacheService);

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			// Both flags reset, so onStart binds again.
			serviceBindingPending = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(audioCacheConnection);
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

		// Cached view references are dropped, so the next lookups find the views again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Shows the playlist's current index, or a toast when none is set or there is no
				// playlist.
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
				// With a track, the text is the title, then in brackets whichever of artist, album
				// and parsed date exist, then the uri; title T, artist A, album B and a parsable
				// date give "T (A, B, date) uri". An unparsable date is left out. Without a
				// playlist, the activity title is shared; with a playlist but no item at
				// trackIndex, the text is empty.
				String shareText = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String playerTitle = audioItem.title;
						final String artist = audioItem.artist;
						final String category = audioItem.album;
						final String pubDateStr = audioItem.date;
						boolean hasAuthor = artist != null && artist.length() > 0;
						boolean hasCategory = category != null && category.length() > 0;
						boolean hasDate = pubDateStr != null && pubDateStr.length() > 0;
						if (hasAuthor || hasCategory || hasDate) {
							playerTitle += " (";
							if (hasAuthor) {
								playerTitle += artist;
								if (hasCategory)
									playerTitle += ", " + category;
								if (hasDate) {
									final Date date = DateParser.parse(pubDateStr);
									if (date != null) {
										final StringBuilder builder = new StringBuilder();
										builder.append(playerTitle);
										builder.append(", ");
										builder.append(					DateUtils.formatDateTime(
										this,
										date.getTime(),
										DateUtils.FORMAT_SHOW_DATE
																		| DateUtils.FORMAT_ABBREV_ALL));
										playerTitle = builder.toString();
									}
								}
							}
							else if (hasCategory) {
								playerTitle += category;
								if (hasDate) {
									final Date date = DateParser.parse(pubDateStr);
									if (date != null) {
										final StringBuilder builder = new StringBuilder();
										builder.append(playerTitle);
										builder.append(", ");
										builder.append(					DateUtils.formatDateTime(
										this,
										date.getTime(),
										DateUtils.FORMAT_SHOW_DATE
																		| DateUtils.FORMAT_ABBREV_ALL));
										playerTitle = builder.toString();
									}
								}
							}
							else if (hasDate) {
								final Date date = DateParser.parse(pubDateStr);
								if (date != null) {
									playerTitle += DateUtils
											.formatDateTime(this,
													date.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							playerTitle += ")";
						}
						playerTitle += " ";
						playerTitle += audioItem.uri;

						shareText = playerTitle;
					}

					title = shareText;
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, title));
				startActivity(sendIntent);

				return true;

			case R.id.rewind:
				// Seeks the service to 0 and clears the saved progress of the playlist's current
				// item, which may not be the shown track; the bar here resets only when the shown
				// track is the one playing.
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentTrack = playlist.getCurrentItem();
						if (currentTrack != null) {
							cacheService.setProgress(currentTrack.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;

			case R.id.stop:
				// STOP is sent only when the service plays this playlist.
				if (isPlayingPlaylist()) {
					Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP",
							null, getApplicationContext(),
							AudioService.class);
					startService(stopIntent);
				}

				return true;

			case R.id.download: {
				// Without a bound cache service, the download is requested through a DOWNLOAD
				// intent carrying the uri and AUTOPLAY false.
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false);
				} else {
					Intent load = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					load.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
							getCurrentUri());
					load.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
					startService(load);
				}

				return true;
			}

			case R.id.cancel_download:
				if (cacheService != null) {
					// Cancel does nothing without a bound cache service.
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;

			case R.id.delete:
				if (cacheService != null) {
					// Without a bound cache service, deletion is requested through a DELETE intent
					// carrying the uri.
					cacheService.deleteCachedFile(getCurrentUri());
				} else {
					Intent clear = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					clear.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
							getCurrentUri());
					startService(clear);
				}
				return true;

			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// Ids 11 to 19 are the ones onCreateContextMenu adds.
		switch (item.getItemId()) {
		case 14:
			// stream
			playTrack(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;

		case 15:
			playTrack(playerSource);
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// pause playback
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}

			return true;

		case 17:
			// stop playlist playback
			if (isPlayingPlaylist()) {
				intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}

			return true;

		case 18:
			// rewind current track playback to beginning
			if (isPlayingPlaylist()) {
				// Same rewind as the toolbar item: the service goes to 0 and the playlist's
				// current item's saved progress is cleared.
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null) {
						cacheService.setProgress(currentTrack.uri, 0);
					}
				}

				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;

		case 11:
			// download and play
			if (playlist != null) {
				AudioItem currentTrack = playlist.getItem(trackIndex);
				if (currentTrack != null) {
					// A new request code keeps this PendingIntent from matching an earlier one. It
					// is handed to the download as the autoplay intent.
					int requestId = RequestCodes.next();
					PendingIntent playIntent = Podcast_1602979408_b7d26b4cce
							.createPlayPendingIntent(this,
									playlist, trackIndex,
									currentTrack.title,
									requestId);
					if (cacheService != null) {
						cacheService.download(getCurrentUri(), false, true, playIntent);
					} else {
						Intent load = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						load.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
								getCurrentUri());
						load.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
						load.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", playIntent);
						startService(load);
					}
					getActivityTitleForAnalytics();
				}

			}

			return true;

		case 12:
			// download
			if (cacheService != null) {
				// Same download request as the toolbar item, without autoplay.
				cacheService.download(getCurrentUri(), false);
			} else {
				Intent load = new Intent(
						"com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(),
						AudioCacheService.class);
				load.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
						getCurrentUri());
				load.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
				startService(load);
			}

			return true;

		case 13:
			// cancel download
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;

		case 19:
			// delete from cache
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent clear = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				clear.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
						getCurrentUri());
				startService(clear);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Built on each long press; without the cache service and a playlist only the header is
		// set. A remote, uncached track offers download, cancel, stream, pause and stop by state;
		// any other track offers play, pause and stop. Rewind needs a bar position above 0, and
		// delete needs a cached file.
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			final AudioItem currentTrack = playlist.getItem(trackIndex);
			boolean downloadable = currentTrack != null
					&& currentTrack.isRemote()
					&& !cacheService.hasCachedFile(getCurrentUri());
			if (downloadable) {
				if (downloadEnabled && isDownloadable(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheStatus cacheStatus;
				String fromUri = getCurrentUri();
				// Stream is offered unless the cache says the file is streaming, downloading,
				// downloaded, playing or paused.
				boolean canBeStreamed = cacheService != null
						&& ((cacheStatus = cacheService.getStatus(fromUri)) != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
								&& cacheStatus != CacheItem.CacheStatus.PLAYING && cacheStatus != CacheItem.CacheStatus.PAUSED);

				if (canBeStreamed) {
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack()) {
					if (audioService.isPlaying()) {
						// pause playback
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}
				}

				if (isPlayingCurrentTrack()) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						// stop playlist playback
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				}

			} else {
				// With no service bound, isPlayingCurrentTrack is false, so play is added and
				// isPlaying is never reached.
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}
				} else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						// pause playback
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack()) {
						if (audioService.isPlaying() || audioService.isPaused()) {
							// stop playlist playback
							addMenuItem(menu, 17,
									R.string.audio_context_menu_stop);
						}
					}
				}
			}

			// The field is read without a lookup, so rewind is offered only once the bar has been
			// found and shows a position past 0.
			if (this.seekBar != null && this.seekBar.getProgress() > 0) {
				// rewind current track playback to beginning
				addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);
			}

			if (cacheService.hasCachedFile(getCurrentUri())) {
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}

		}
	}

}
