/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download or delete its cached audio. In onStart the activity binds to two services, an
 * audio playback service and an audio cache service, keeping them in audioService and
 * audioCacheService until onStop drops them. Playback and download events reach the screen through
 * three local broadcast receivers. Each receiver narrows most messages to the displayed track's
 * URI before it updates the status text, seek bar, play/pause buttons and menu items. Either
 * service may connect after the track is already shown, so most helpers accept a null service, and
 * the connection callbacks sync the UI again once a service arrives.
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

import com.ixlerel.dev33120.app971323.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for a single episode: trackIndex selects the item in playlist, and URI checks in
 * this class compare against that item's uri through getCurrentFileUri.
 */
public class Podcast_1602964710_e94e02a9a0_Episode extends AndromoActivity {

	// --------------------------------------------------------------------------------------------
	// Static field declarations
	// --------------------------------------------------------------------------------------------

	private static boolean downloadEnabled = true;

	/**
	 * One checker is shared by every instance of this activity; isParentReachable asks it whether
	 * the parent screen can be reached for the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Context menu item ids
	private static final int CTX_MENU_CACHE_REQUEST = 11;
	/**
	 * Ids 11 to 19 tag the context menu entries added in onCreateContextMenu and are dispatched in
	 * onContextItemSelected, so each value must stay distinct.
	 */
	private static final int CTX_MENU_CACHE_REQUEST_DOWNLOAD = 12;
	private static final int CTX_MENU_CACHE_CANCEL_DOWNLOAD = 13;
	private static final int CTX_MENU_STREAM = 14;
	private static final int CTX_MENU_PLAY = 15;
	private static final int CTX_MENU_PAUSE = 16;
	private static final int CTX_MENU_STOP = 17;
	private static final int CTX_MENU_REWIND = 18;
	private static final int CTX_MENU_DELETE_CACHE_FILE = 19;

	/** Key of the track index in the saved instance state */
	private static final String SAVE_TRACK = "Track";

	/** Intent extra holding the track index to show */
	private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

	// --------------------------------------------------------------------------------------------
	// Instance field declarations
	// --------------------------------------------------------------------------------------------

	/** Android activity ID. This is set in onCreate() */
	int activityId = -1;

	/** Playlist in use */
	private Playlist playlist;

	/** Current track index within the playlist */
	private int trackIndex = -1;

	/** True if sharing of this activity using the action bar item is enabled */
	private boolean shareEnabled = true;

	/** Determines how the player will attempt to play a remote audio source.
	 * Read from the podcast preferences in onStart(). */
	private PlayerType playerMode = PlayerType.STREAM;

	/** Handler that executes delayed tasks in the main thread */
	private final Handler handler = new Handler();

	/** Current text color. */
	private int accentColor = 0xdfffffff;

	// Stored menu items
	private MenuItem goToCurrentTrackItem, downloadMenuItem, cancelDownloadMenuItem, deleteMenuItem;

	//  Store some repeatedly accessed children in private variables once they are discovered
	private TextView statusText, currentTimeText, totalTimeText;
	/**
	 * Like the other cached views here, this is found lazily on first use; onStop clears only
	 * statusText and seekBar, so the remaining view references persist across stop and start.
	 */
	private ProgressBar downloadProgressBar;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	/**
	 * Container around the buttons; updatePlayPauseButtons swaps its click listener, so a tap
	 * anywhere on it plays or pauses depending on the current state.
	 */
	private View buttonsView;

	// Click listeners of the play and pause buttons
	private PlayClickListener playListener = new PlayClickListener();
	/**
	 * Both listeners are created once per instance, so updatePlayPauseButtons and onCreate switch
	 * between the same two objects.
	 */
	private PauseClickListener pauseListener = new PauseClickListener();

	// Receivers for local broadcasts
	private AudioServiceReceiver audioStateReceiver;
	/**
	 * Each receiver is non-null only while it is registered: onStart creates and registers it when
	 * the field is null, and onStop unregisters it and sets the field back to null.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	// Service connection state
	private boolean serviceConnected, serviceBindRequested;
	/**
	 * serviceBindRequested keeps onStart from binding again while a bind is pending;
	 * serviceConnected becomes true only in onServiceConnected. onStop resets both after
	 * unbinding.
	 */
	private AudioService audioService;

	/**
	 * cacheServiceStarted marks that the cache service was started and a bind was requested;
	 * cacheServiceBound turns true once its onServiceConnected runs. onStop resets both after
	 * unbinding.
	 */
	private boolean cacheServiceStarted, cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Flipped on every blinker tick so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible;
	/**
	 * Holds the last swatch color passed to onToolbarSwatchReady that was not -1; it is used as
	 * the background of the controls and the header.
	 */
	private int toolbarColor;
	/**
	 * Obtained in onCreate. All three receivers register and unregister through it, so they
	 * receive only broadcasts sent inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// --------------------------------------------------------------------------------------------
	// Constructor
	// --------------------------------------------------------------------------------------------

	public Podcast_1602964710_e94e02a9a0_Episode() {}

	// --------------------------------------------------------------------------------------------
	// Private helper methods
	// --------------------------------------------------------------------------------------------

	private SeekBar getSeekBar() {
		// Looks up the seek bar once and caches it in seekBar; callers then use the field directly
		// after a non-null check. onStop clears the field, so the next call looks it up again.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Returns the cache service's status for uri unless the service is unbound or reports NONE; in
	 * those cases defaultStatus is returned. For example, a streamed track with no cache entry
	 * shows the PLAYING default.
	 */
	private CacheStatus getCacheStatusOrDefault(String uri, CacheStatus defaultStatus) {
		CacheStatus status = audioCacheService != null
				? audioCacheService.getStatus(uri) : CacheStatus.NONE;
		if (status != CacheStatus.NONE) {
			return status;
		} else {
			return defaultStatus;
		}
	}

	/**
	 * Applies the given color to the accent elements in the activity.
	 * @param color font color, or -1 to use the text color of the toolbar theme
	 */
	private void applyAccentColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			// A resolved attribute of 0 means the theme defines no toolbar theme, so accentColor
			// keeps its previous value, initially 0xdfffffff.
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		// SRC_IN tints the icon so that the accent color replaces its pixels while the icon's own
		// alpha shape is kept.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(accentColor);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}

	/**
	 * Start and bind the AudioService
	 * @param serviceIntent Service start Intent
	 */
	private void startAndBindService(Intent serviceIntent) {
		// startService always runs first so the intent's action, such as PLAY, is delivered. The
		// bind is only requested when not yet connected; when already connected, the seek bar is
		// refreshed here because onServiceConnected will not run again.
		startService(serviceIntent);
		if (!serviceConnected) {
			serviceBindRequested = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Adds the item only when its id is absent, so branches of onCreateContextMenu with
	 * overlapping conditions cannot create duplicate entries.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int resourceId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, resourceId);
		}
	}

	private void setStatusText(final CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the status line; every other status shows its label. An idle
			// or ready track therefore shows no text at all.
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	private void showDownloadProgress(int progress, int max) {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setMax(max);
			downloadProgressBar.setProgress(progress);
			// The bar hides itself once progress reaches max: 500 of 1000 stays visible, and 1000
			// of 1000 is gone.
			downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows exactly one of the two buttons: pause while isPlaying is true, play otherwise. It also
	 * points the buttons container at the matching listener.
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
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false while the cache service is unbound. Otherwise a download is allowed unless the
	 * file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so statuses such as CANCELLED or ERROR
	 * permit a retry.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(uri);
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}

	/**
	 * Makes trackIndex the displayed track and refreshes the screen from that playlist item:
	 * title, position text, date, description, artist rows, cache status, saved position,
	 * duration, menu items and play state. When playlist.getItem returns null for the index, it
	 * returns before changing trackIndex.
	 */
	private void showTrack(int trackIndex) {
		if (null == playlist) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (null == item) {
			return;
		}

		// Store currently displayed track index
		this.trackIndex = trackIndex;

		// Get information about the track that needs to be shown
		String title = item.title;
		String description = item.description;
		String formattedDate = "";

		String dateStr = item.date;
		// A parsable date is shown relative to now at one-minute (60000 ms) resolution with
		// abbreviated units; a string DateParser cannot parse is shown exactly as stored.
		if (dateStr != null && dateStr.length() > 0) {
			Date date = DateParser.parse(dateStr);
			Date now = new Date();
			if (date != null) {
				CharSequence formatted = DateUtils.getRelativeTimeSpanString(date.getTime(),
						now.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				formattedDate = formatted.toString();
			} else {
				formattedDate = dateStr;
			}
		}

		String artist = "";

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		// Update track text if available
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			String trackStr = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackStr);
				trackText.setVisibility(View.VISIBLE);
			}
		} else if (trackText != null) {
			trackText.setVisibility(View.GONE);
		}

		// Update date text if available
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (formattedDate != null && formattedDate.length() > 0) {
			if (dateText != null) {
				dateText.setText(formattedDate);
				dateText.setVisibility(View.VISIBLE);
			}
		} else if (dateText != null) {
			dateText.setVisibility(View.GONE);
		}

		// Update episode description text if available
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			// A missing description falls back to the no_description string instead of leaving the
			// view blank.
			if (description == null) {
				description = getString(R.string.no_description);
			}
			descriptionText.setText(description);
		}

		// Show artist heading if it applies
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		if (artist != null && artist.length() > 0) {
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

		updateCacheStatus(item.uri);

		// The progress bar stays visible only while the cache reports DOWNLOADING. Afterwards,
		// restoreDownloadProgress puts any saved position above zero onto the seek bar and time
		// text.
		if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreDownloadProgress(item.uri);

		// item.duration is in seconds while the seek bar uses milliseconds, hence the factor 1000:
		// a 90-second episode gives a max of 90000. A duration of 0 or less leaves the previous
		// max and total time unchanged.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		// Menu state and play state are refreshed last, after trackIndex and the cache status are
		// set, because both compare against the displayed track.
		updateGoToCurrentTrackItem();
		updateMenuItems();

		// Sync the play state with the service
		syncWithService();

		String displayTitle = getActivityTitleForAnalytics();
		displayTitle = "Podcast (" + AppUtils.getAppName(this, activityId) + ")";
	}

	/**
	 * True when the bound audio service holds the same playlist as this screen, whichever track it
	 * is on.
	 */
	private boolean isPlaylistActiveInService() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		return audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares against the playlist's own current index, whereas isPlayingCurrentTrack uses the
	 * service's currentTrackIndex.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Used for the cancel option; unlike isDownloading, it also counts a download that is still
	 * queued.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(uri);
		return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
	}

	/**
	 * True only when the service is bound, holds this playlist and is positioned on the displayed
	 * track; it does not check whether audio is actually playing.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty argument never matches, so a broadcast with no file name cannot match the
	 * empty URI that getCurrentFileUri returns when no item is shown.
	 */
	private boolean isCurrentFile(final String s) {
		return s != null && s.length() > 0 && s.equals(getCurrentFileUri());
	}

	private CacheStatus getCacheStatus(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		} else {
			return CacheStatus.NONE;
		}
	}

	/**
	 * Acts only when the service holds this playlist and is on the displayed track, so pausing
	 * from this screen never pauses some other track. The cache status is set to PAUSED before the
	 * PAUSE action is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentTrackIndex == this.trackIndex) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
				}
				Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Returns the seek bar position in milliseconds, or 0 without a seek bar; startPlayback sends
	 * this value as the SEEK_TO start point.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Writes free text into the same view that setStatusText uses, so the next status update
	 * replaces messages such as buffering, download progress or errors.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns the displayed item's uri, or an empty string when there is no playlist or trackIndex
	 * selects no item; the receivers compare incoming URIs against this value.
	 */
	private String getCurrentFileUri() {
		String uri;

		AudioItem item = null;
		if (playlist != null) {
			item = playlist.getItem(trackIndex);
			uri = item != null ? item.uri : "";
		} else {
			uri = "";
		}

		return uri;
	}

	/**
	 * Does nothing until the cache service is bound; cacheServiceConnection calls it again once
	 * binding completes.
	 */
	private void updateCacheStatus(String link) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(link);
			setStatusText(status);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Puts the playback position the cache service stored for uri onto the seek bar and the
	 * current-time text; a stored value of 0 or less leaves both unchanged.
	 */
	private void restoreDownloadProgress(String uri) {
		// Restore the saved playback position if there is one
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				String timeString = TimeFormatter.formatMillis(progress);
				setCurrentTime(timeString);
			}
		}
	}

	/**
	 * The item is visible only when the service plays this playlist and the displayed track is not
	 * the playlist's current track. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGoToCurrentTrackItem() {
		if (goToCurrentTrackItem != null) {
			boolean oldVisible = goToCurrentTrackItem.isVisible();
			boolean newVisible = false;

			if (audioService != null && this.trackIndex != -1) {
				if (isPlaylistActiveInService()) {
					if (!isCurrentTrack()) {
						newVisible = true;
					}
				}
			}

			if (oldVisible != newVisible) {
				goToCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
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
	 * Applies download, cancel and delete visibility rules close to those of onPrepareOptionsMenu,
	 * but flips only items whose visibility changes and invalidates the menu once if any did.
	 * Without a bound cache service or a playlist, all three items are hidden.
	 */
	private void updateMenuItems() {
		boolean needsUpdate = false;

		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUri();

			AudioItem item = playlist.getItem(trackIndex);
			// True only for a remote item that is not cached yet; download and cancel need it, while
			// delete is shown for a cached remote item.
			boolean isRemoteNotCached = item != null && item.isRemote() && !audioCacheService.hasCachedFile(uri);

			if (downloadMenuItem != null) {
				boolean oldVisible = downloadMenuItem.isVisible();
				boolean newVisible = false;

				// For a remote, uncached file with status NONE, download shows and cancel stays
				// hidden; once the status becomes DOWNLOADING, canDownload is false and
				// isDownloading is true, so the two items swap.
				if (isRemoteNotCached) {
					if (canDownload(uri)) {
						newVisible = true;
					}
				}

				if (oldVisible != newVisible) {
					downloadMenuItem.setVisible(newVisible);
					needsUpdate = true;
				}
			}

			if (cancelDownloadMenuItem != null) {
				boolean oldVisible = cancelDownloadMenuItem.isVisible();
				boolean newVisible = false;

				if (isRemoteNotCached) {
					if (isDownloading(uri)) {
						newVisible = true;
					}
				}

				// Control visibility of cancel item
				if (oldVisible != newVisible) {
					cancelDownloadMenuItem.setVisible(newVisible);
					needsUpdate = true;
				}
			}

			if (deleteMenuItem != null) {
				boolean oldVisible = deleteMenuItem.isVisible();
				boolean newVisible = false;

				// Delete applies only to remote items with a cached file; local files and assets
				// never show it.
				if (item != null && item.isRemote()) {
					if (audioCacheService.hasCachedFile(getCurrentFileUri())) {
						newVisible = true;
					}
				}

				// Control visibility of delete item
				if (oldVisible != newVisible) {
					deleteMenuItem.setVisible(newVisible);
					needsUpdate = true;
				}
			}
		} else {
			if ((downloadMenuItem != null) && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				needsUpdate = true;
			}
			if ((cancelDownloadMenuItem != null) && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				needsUpdate = true;
			}
			if ((deleteMenuItem != null) && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				needsUpdate = true;
			}
		}

		// Update action bar if there were visibility changes
		if (needsUpdate) {
			supportInvalidateOptionsMenu();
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
	 * Reads the bound audio service and repaints the buttons, seek bar, blinking and status for
	 * the displayed track. If the service is on another track or playlist, the screen falls back
	 * to the idle play button and the stored position. The state branches mirror the STATE_CHANGED
	 * handling in AudioServiceReceiver.
	 */
	private void syncWithService() {
		if (audioService != null) {
			if (!isPlayingCurrentTrack()) {
				updatePlayPauseButtons(false);
				setupSeekBar();
				stopBlinking();
				return;
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);

			AudioService.PlaybackState state = audioService.getPlaybackState();
			CacheStatus status;

			// Playing restarts the seek bar updater and shows the cache status, with PLAYING as
			// the fallback. Paused makes the time blink and shows PAUSED. Stopped zeroes the
			// displayed progress.
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				stopBlinking();
				status = getCacheStatusOrDefault(getCurrentFileUri(), CacheStatus.PLAYING);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				status = CacheStatus.PAUSED;
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				status = getCacheStatusOrDefault(getCurrentFileUri(), CacheStatus.STOPPED);
			} else {
				// Preparing and any other state return without setting a status label; only a
				// remote track with no cached file shows the buffering message.
				if (state == AudioService.PlaybackState.Preparing) {
					stopBlinking();
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isRemote()) {
							// If remote audio is not stored in cache...
							if (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri)) {
								// ...show buffering message
								String message = getString(R.string.buffering);
								setStatusMessage(message);
							}
						}
					}
				}
				return;
			}

			setStatusText(status);
		}
	}

	/**
	 * Zeroes the seek bar and the current time on screen only; the position stored in the cache
	 * service is left as it is.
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
	 * Always looks up the seek bar view again. When the service is prepared on this track, it
	 * copies the service's duration and position and starts the one-second updater if audio is
	 * playing; otherwise it shows the position stored in the cache. It then reattaches the change
	 * listener and sets the buttons, but returns before any of this while the audio service is
	 * unbound.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				&& audioService.currentTrackIndex == trackIndex;

		// Both values come from the service in milliseconds here, so a prepared 30-minute track
		// gets a max of 1800000.
		if (audioService.isPrepared() && isCurrentTrack) {
			// Duration
			seekBar.setMax(audioService.getDuration());

			// Current position
			int position = audioService.getCurrentPosition();
			String text;
			if (position > 0) {
				seekBar.setProgress(position);
				text = TimeFormatter.formatMillis(position);
			} else {
				seekBar.setProgress(0);
				text = "0:00";
			}
			setCurrentTime(text);

			// Total time
			int duration = audioService.getDuration();
			if (duration > 0) {
				text = TimeFormatter.formatMillis(duration);
			} else {
				text = "0:00";
			}
			setTotalTime(text);

			// Start progress updating if we are playing
			if (audioService.isPlaying()) {
				// Starts the one-second refresh loop; progressUpdater reposts itself only while
				// the service reports playing, so the loop ends on pause or stop.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}

			if (audioCacheService != null && item != null) {
				int progress = audioCacheService.getProgress(item.uri);
				String progressString;
				if (progress > 0) {
					seekBar.setProgress(progress);
					progressString = TimeFormatter.formatMillis(progress);
				} else {
					seekBar.setProgress(0);
					progressString = "0:00";
				}
				setCurrentTime(progressString);
			} else {
				seekBar.setProgress(0);
			}
		}

		// Add a listener to keep track of where the user is seeking to
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// Only user drags act here. setProgress calls made by code report fromTouch as
				// false, so updates coming from the service or the updater never seek the player.
				if (fromTouch && audioService != null) {
					boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							&& audioService.currentTrackIndex == trackIndex;
					// The service seeks only if it is on this track; in every case the new
					// position is stored in the cache, so a later play can start there through
					// SEEK_TO.
					if (isCurrentTrack) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatMillis(progress));

					// Keep track of playback position in cache
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFileUri(), progress);
					}
				}
			}
		});

		// Show the pause button only if this track is playing
		boolean isPlaying = audioService.isPlaying();
		// Pause shows only when the service is playing and is on this track; while a different
		// track plays, this screen shows play.
		boolean showPause = isPlaying && isCurrentTrack;

		updatePlayPauseButtons(showPause);
	}

	/**
	 * Refreshes the seek bar and time text from the service position while it plays or is paused.
	 * Views change only for the displayed track, and the runnable reposts itself one second later
	 * only while playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// Leaves without reposting once onStop has cleared seekBar or the service is unbound,
			// which ends the loop.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean showCurrentTime = false;
				int position = 0;

				// If current file is loaded in the UI
				boolean inPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentTrack = inPlaylist && audioService.currentTrackIndex == trackIndex;
				if (isCurrentTrack) {
					showCurrentTime = true;
					// Get current position
					position = audioService.getCurrentPosition();
				}

				if (showCurrentTime) {
					if (position > 0) {
						seekBar.setProgress(position);
						String text = TimeFormatter.formatMillis(position);
						setCurrentTime(text);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// If is playing, start progress updating again at next second
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Starts the blinker, whose runnable, defined at the end of the class, toggles the
	 * current-time text; it is used while playback is paused.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * After stopping, the time text is forced back to VISIBLE so a blink cannot leave it hidden;
	 * both steps are skipped while currentTimeText has not been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles cache service broadcasts. Apart from LOADED, every branch first requires the
	 * broadcast's URI to equal the displayed track's URI, so events for other episodes are
	 * ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) { // Loaded
				String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
				if (filename == null) {
					return;
				}
				// Only the two cache files this screen uses trigger a menu refresh; they are the
				// same names passed to setActiveFile and preloadFile.
				if (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast_1602964710_e94e02a9a0_cache.dat")) {
					updateMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) { // Download started
				// Get link from Intent
				String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (uri == null || uri.length() == 0) {
					return;
				}

				// If the link is current active link
				String activeUri = getCurrentFileUri();
				if (uri.equals(activeUri)) {
					// Update menu for cancel download functionality
					updateMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) || // Download complete
					"com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) { // Item was already in cache
				// Get link from Intent
				String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (uri == null || uri.length() == 0) {
					return;
				}

				// If the link is current active link
				String activeUri = getCurrentFileUri();
				if (uri.equals(activeUri)) {
					// Hide progress bar
					hideDownloadProgress();

					// Hide cancel download menu and show download menu item
					updateMenuItems();

					setStatusText(CacheStatus.DOWNLOADED);

					// Update playback progress
					if (uri != null && audioCacheService != null && playlist != null) {
						// Position stays -1 when the audio service is not on this track; then only
						// the status is stored, leaving the saved position unchanged.
						int position = -1;
						if (isPlayingCurrentTrack()) {
							position = audioService.getCurrentPosition();
						}
						if (position != -1) {
							audioCacheService.setProgress(uri, position, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) { // File deleted
				// Get link from Intent
				String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (uri == null || uri.length() == 0) {
					return;
				}

				// If the link is current active link
				String activeUri = getCurrentFileUri();
				if (uri.equals(activeUri)) {
					// Shows the deleted message now and, 4500 ms later, replaces it with a status
					// derived from playback: PLAYING or PAUSED from the audio service, otherwise
					// the cache status. A Toast also reports the deletion.
					String deletedMsg = context.getString(R.string.status_deleted);
					// Show deleted message
					setStatusMessage(deletedMsg);

					// After delay, restore normal status display
					if (handler != null) {
						// handler was created with the activity on the main thread, so the delayed
						// runnable can update views directly.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// Status text based on playback state
								if (audioService != null) {
									if (audioService.isPlaying()) { // Playing
										setStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) { // Paused
										setStatusText(CacheStatus.PAUSED);
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
										}
									}
								} else {
									if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
									}
								}

								// Update menu (visibility of download/cancel/delete download items)
								updateMenuItems();
							}
						}, 4500);
					}

					// Show Toast informing user of deleted file
					Toast.makeText(Podcast_1602964710_e94e02a9a0_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG)
					.show();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) { // Cancelled download
				// Get link from Intent
				String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (uri == null || uri.length() == 0) {
					return;
				}

				// If the link is current active link
				String activeUri = getCurrentFileUri();
				if (uri.equals(activeUri)) {
					setStatusText(CacheStatus.CANCELLED);

					// Hide cancel download menu and show download menu item
					updateMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) { // Error
				// Get link from Intent
				String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (uri == null || uri.length() == 0) {
					return;
				}

				// If the link is current active link
				String activeUri = getCurrentFileUri();
				if (uri.equals(activeUri)) {
					String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// A non-empty error text is wrapped in the error_message format; without
						// one, the generic ERROR label is shown.
						errorMessage = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(errorMessage);
					} else {
						setStatusText(CacheStatus.ERROR);
					}

					// Make sure visibility of (cancel)download/delete items is up-to-date
					updateMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) { // Status change
				String link = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				if (link == null || link.length() == 0) {
					return;
				}

				String activeUri = getCurrentFileUri();
				if (link.equals(activeUri)) {
					final String statusStr = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
					if (statusStr != null) {
						// CacheStatus.valueOf accepts only an exact enum constant name; any other
						// string throws IllegalArgumentException.
						final CacheStatus status = CacheStatus.valueOf(statusStr);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles playback service broadcasts: state changes, position updates, track changes and
	 * errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
				int playerMode = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
				boolean validPlayerMode = playerMode == 2;
				// A state change is applied only for player type 2, when the playlist's current
				// index is the displayed track and the broadcast's item matches that playlist
				// item. Every other case falls through and resets the screen to a stopped state
				// with play shown.
				if (validPlayerMode && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex) {
					AudioItem currentPlaylistItem = playlist.getCurrentItem();
					if (currentItem.isSameAs(currentPlaylistItem)) {
						AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateText);
						// The buttons switch before the state branches, so Preparing, which
						// returns early, still shows play.
						updatePlayPauseButtons(currentState == AudioService.PlaybackState.Playing);
						CacheStatus status;
						if (currentState == AudioService.PlaybackState.Playing) {
							setupSeekBar();
							stopBlinking();
							status = getCacheStatusOrDefault(getCurrentFileUri(), CacheStatus.PLAYING);
						} else if (currentState == AudioService.PlaybackState.Paused) {
							startBlinking();
							status = CacheStatus.PAUSED;
						} else if (currentState == AudioService.PlaybackState.Stopped) {
							resetProgress();
							stopBlinking();
							status = getCacheStatusOrDefault(getCurrentFileUri(), CacheStatus.STOPPED);
						} else {
							if (currentState == AudioService.PlaybackState.Preparing) {
								stopBlinking();
								if (playlist != null) {
									AudioItem item = playlist.getItem(trackIndex);
									if (item != null && item.isRemote()) {
										// If remote audio is not stored in cache...
										if (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri)) {
											// ...show buffering message
											String message = getString(R.string.buffering);
											setStatusMessage(message);
										}
									}
								}
							}
							return;
						}
						setStatusText(status);
						// Only the Playing state refreshes the go-to-current-track item.
						if (currentState == AudioService.PlaybackState.Playing) {
							updateGoToCurrentTrackItem();
						}
						return;
					}
				}
				// Reached when the broadcast concerns another player type, track or item; the
				// displayed track is then treated as not playing.
				resetProgress();
				updatePlayPauseButtons(false);
				stopBlinking();
			} else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				// Only the displayed file's position is applied. The value is in milliseconds and
				// is also stored in the cache so it outlasts this screen.
				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						String timeText = TimeFormatter.formatMillis(position);
						setCurrentTime(timeText);
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, position);
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored
			} else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
				int position = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it plays this playlist; an index
				// equal to the displayed one is skipped, which avoids redrawing the same track.
				if (position != trackIndex && isPlaylistActiveInService()) {
					showTrack(position);
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
				// Shows the ERROR label for whichever track is displayed, with no URI check, as
				// long as the service is bound.
				if (audioService != null) {
					CacheStatus status = CacheStatus.ERROR;
					setStatusText(status);
				}
			}
		}
	}

	/**
	 * Shows download progress and end states for the displayed track only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0L);
					// With a known total, the status shows "x of y" and the bar receives both byte
					// counts converted by toProgressValue. With a total of 0, only the bytes
					// received so far are shown and the bar is left unchanged.
					if (totalBytes > 0L) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						showDownloadProgress(TimeFormatter.toProgressValue(progressBytes),
								TimeFormatter.toProgressValue(totalBytes));
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Starts the displayed track with the player mode that onStart read from the preferences.
	 */
	final class PlayClickListener implements android.view.View.OnClickListener {

		@Override
		public final void onClick(View v) {
			startPlayback(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the service is on the displayed track of this playlist, as pausePlayback
	 * checks.
	 */
	final class PauseClickListener implements android.view.View.OnClickListener
	{

		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	// --------------------------------------------------------------------------------------------
	// Protected methods
	// --------------------------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1602964710_e94e02a9a0_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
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
		// finish runs before the default back handling, so the activity ends regardless of what
		// the superclass does with the press.
		finish();
		super.onBackPressed();
	}

	// --------------------------------------------------------------------------------------------
	// Public methods
	// --------------------------------------------------------------------------------------------

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every handled case returns true and unknown ids go to the superclass. Download, delete
		// and download-and-play use the bound cache service directly; when it is unbound, they
		// fall back to an explicit start intent that carries the same URI.
		Intent i;
		switch (item.getItemId()) {
		case CTX_MENU_CACHE_REQUEST:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// The request code from RequestCodes.next is passed to buildPlayPendingIntent;
					// the platform tells PendingIntents apart by request code, not by their
					// extras.
					int requestCode = RequestCodes.next();
					PendingIntent onDownloadIntent = Podcast_1602964710_e94e02a9a0.buildPlayPendingIntent(this,
							playlist, trackIndex, audioItem.title, requestCode);
					if (audioCacheService != null) {
						// Download-and-play hands the PendingIntent to the cache service. This is
						// the same request that the fallback intent spells out with AUTOPLAY and
						// AUTOPLAY_INTENT.
						audioCacheService.download(getCurrentFileUri(), false, true, onDownloadIntent);
					} else {
						i = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUri());
						i.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
						i.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", onDownloadIntent);
						startService(i);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case CTX_MENU_CACHE_REQUEST_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			} else {
				i = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUri());
				i.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
				startService(i);
			}
			return true;
		case CTX_MENU_CACHE_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case CTX_MENU_STREAM:
			// Stream forces PlayerType.STREAM whatever the preference, so startPlayback streams an
			// uncached remote file instead of downloading it.
			startPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case CTX_MENU_PLAY:
			startPlayback(playerMode);
			getActivityTitleForAnalytics();
			return true;
		case CTX_MENU_PAUSE:
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		case CTX_MENU_STOP:
			if (isPlaylistActiveInService()) {
				Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			return true;
		case CTX_MENU_REWIND:
			// Rewind current position to beginning
			if (isPlaylistActiveInService()) {
				// Seeks the service to 0 and stores 0 as the saved position of the playlist's
				// current item; the seek bar is zeroed only when that item is also the displayed
				// track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null) {
						audioCacheService.setProgress(playlistItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case CTX_MENU_DELETE_CACHE_FILE:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				i = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUri());
				startService(i);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the episode controls into the music_controls stub, wires the buttons and their
		// context menus, and applies the theme's accent color. Services and receivers are set up
		// later, in onStart.
		super.onCreate(savedInstanceState);

		// Get instance of LocalBroadcastManager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Podcast_1602964710_e94e02a9a0_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			// NO_ID leaves the inflated root with the id defined in its own layout.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Set up the play and pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Determine activity id
		if (activityId == -1) {
			// Looked up once per instance; -1 marks the id as not yet known.
			activityId = AppUtils.getCategoryId(this,
					"com.ixlerel.dev33120.app971323.Podcast_1602964710_e94e02a9a0");
		}

		if (savedInstanceState != null) {
			// Get current the track index
			trackIndex = savedInstanceState.getInt(SAVE_TRACK);
			// Load the current track if track index was restored and playlist is available
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// If a playlist is provided but track index is not yet set, try to get it from the calling
		// intent
		if (playlist != null && trackIndex == -1) {
			Intent i = getIntent();
			if (i != null) {
				// Get track index
				int index = i.getIntExtra(EXTRA_TRACK_INDEX, -1);
				playlist = Podcast_1602964710_e94e02a9a0_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// Set stream type that the volume buttons should control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the UI
		applyAccentColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (null == menu) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item == null || !item.isRemote() || audioCacheService.hasCachedFile(getCurrentFileUri())) {
				// If instance audio service/player is not created yet
				if (audioService == null) {
					// With no audio service, isPlayingCurrentTrack is false, so the condition
					// short-circuits before audioService is dereferenced and play is always
					// offered.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
					}
				} else { // Instance audio service/player is available
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ) {
						addMenuItemIfMissing(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			} else {
				// Download option
				if (downloadEnabled && canDownload(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, CTX_MENU_CACHE_REQUEST,
							R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, CTX_MENU_CACHE_REQUEST_DOWNLOAD,
							R.string.audio_context_menu_download);
				}
				// Cancel download option
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, CTX_MENU_CACHE_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}
				// Stream option only if file is not in STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED state
				boolean playable = audioCacheService != null;
				final String uri = getCurrentFileUri();
				if (audioCacheService != null) {
					final CacheStatus status = audioCacheService.getStatus(uri);
					if ((status == CacheStatus.STREAMING) || (status == CacheStatus.DOWNLOADING) ||
							(status == CacheStatus.DOWNLOADED) || (status == CacheStatus.PLAYING) ||
							(status == CacheStatus.PAUSED)) {
						playable = false;
					}
				}
				// Stream option
				if (playable) {
					addMenuItemIfMissing(menu, CTX_MENU_STREAM, R.string.audio_context_menu_stream);
				}
				// A true isPlayingCurrentTrack guarantees audioService is non-null when isPlaying
				// is called here.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ) {
					addMenuItemIfMissing(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			// Rewind
			if (seekBar != null) {
				// Rewind appears only when the seek bar shows a position past 0.
				if (seekBar.getProgress() > 0) {
					addMenuItemIfMissing(menu, CTX_MENU_REWIND, R.string.audio_context_menu_rewind);
				}
			}
			// Delete
			if (audioCacheService.hasCachedFile(getCurrentFileUri())) {
				addMenuItemIfMissing(menu, CTX_MENU_DELETE_CACHE_FILE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		// Inflate overflow menu
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references stay null until the menu is first created; updateMenuItems and
		// onPrepareOptionsMenu check for null before toggling them.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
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
		if (null == intent) {
			return;
		}
		setIntent(intent);
		// Get latest playlist and show the track
		Playlist pl = Podcast_1602964710_e94e02a9a0_PlaylistManager.getCurrentPlaylist();
		if (null != pl) {
			playlist = pl;
		}
		// Get track index
		int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (trackIndex != -1) {
			showTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent i;
		switch (menuItem.getItemId()) {
		case R.id.preferences:
			i = new Intent(this, PodcastPreferences.class);
			startActivity(i);
			return true;
		case R.id.rewind:
			// Rewind current position to beginning
			if (isPlaylistActiveInService()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null) {
						audioCacheService.setProgress(playlistItem.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					if (isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			} else {
				i = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUri());
				i.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
				startService(i);
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				i = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentFileUri());
				startService(i);
			}
			return true;
		case R.id.stop:
			if (isPlaylistActiveInService()) {
				Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			return true;
		case R.id.share:
			// Builds the shared title with an optional suffix in parentheses: artist, album and
			// formatted date in that order, comma-joined, with missing parts skipped. For example,
			// an artist "A" and a date give "Title (A, date)"; an unparsable date is omitted. The
			// item uri follows after a space.
			String title = getTitle().toString();
			String desc = "";
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					title = item.title;
					String artist = item.artist;
					String album = item.album;
					String dateStr = item.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = dateStr != null && dateStr.length() > 0;
					if (hasArtist || hasAlbum || hasDate) {
						title += " (";
						if (hasArtist) {
							title += artist;
							if (hasAlbum) {
								title += ", " + album;
							}
							if (hasDate) {
								Date date = DateParser.parse(dateStr);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							title += album;
							if (hasDate) {
								Date date = DateParser.parse(dateStr);
								if (date != null) {
									title += ", " + DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date date = DateParser.parse(dateStr);
							if (date != null) {
								title += DateUtils.formatDateTime(this, date.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}
					desc += " " + item.uri;
				} else {
					// With a playlist but no item at trackIndex, the shared title is empty.
					title = "";
				}
			}
			i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			// ACTION_SEND with text/plain lets the user choose any app that accepts text;
			// listening_to wraps the title and link into the shared sentence.
			i.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.listening_to, title + desc));
			startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			boolean isPlaylistActive = false;
			int currentTrackIndex = -1;

			if (playlist != null && audioService != null) {
				isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrackIndex = playlist.getCurrentIndex();
				boolean notActiveTrack = currentTrackIndex != trackIndex;
				// Show 'Go to currently playing track' option only if it makes sense to do so
				if (isPlaylistActive && (currentTrackIndex != -1) && notActiveTrack) {
					goToCurrentTrackItem.setVisible(true);
				} else {
					goToCurrentTrackItem.setVisible(false);
				}
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// Control visibility (including availability) of download and cancel menu items
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			boolean isRemoteNotCached = true;
			AudioItem item = playlist.getItem(trackIndex);
			// A missing item, a non-remote item or an already cached file all count as not
			// remote-and-uncached, which hides download and cancel.
			if (item == null || !item.isRemote() || audioCacheService.hasCachedFile(uri)) {
				isRemoteNotCached = false;
			}

			if (downloadMenuItem != null) {
				boolean v = false;
				if (isRemoteNotCached) {
					if (canDownload(uri)) {
						v = true;
					}
				}
				downloadMenuItem.setVisible(v);
			}
			if (cancelDownloadMenuItem != null) {
				boolean v = false;
				if (isRemoteNotCached) {
					if (isQueuedOrDownloading(uri)) {
						v = true;
					}
				}
				cancelDownloadMenuItem.setVisible(v);
			}

			if (deleteMenuItem != null) {
				boolean v = false;
				if (item != null && item.isRemote()) {
					if (audioCacheService.hasCachedFile(getCurrentFileUri())) {
						v = true;
					}
				}
				deleteMenuItem.setVisible(v);
			}
		} else {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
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
		// Only the track index is saved; onStart fetches the playlist again from the playlist
		// manager.
		outState.putInt(SAVE_TRACK, trackIndex);
	}

	@Override
	public void onStart() {
		// Shows the playlist and track first, then reads the preferences, binds both services and
		// registers the receivers. setupSeekBar runs last but returns early while the audio
		// service is still unbound; onServiceConnected calls it again.
		super.onStart();

		// Get the Playlist
		if (playlist == null) {
			playlist = Podcast_1602964710_e94e02a9a0_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			int position = -1;
			// An index that is already set, whether restored or shown earlier, takes precedence
			// over the intent's TRACK_INDEX extra.
			if (this.trackIndex != -1) {
				position = this.trackIndex;
				showTrack(position);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					position = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
					if (position != -1) {
						showTrack(position);
					}
				}
			}
		}

		// Read on every start, so a change made in PodcastPreferences applies on returning from
		// that screen.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Set up service
		if (!serviceConnected && !serviceBindRequested) {
			// The playback service is only bound here, not started; startAndBindService starts it
			// later with a PLAY intent. The flag keeps a second bind from being requested while
			// this one is pending.
			serviceBindRequested = true;

			Intent serviceStartIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			serviceStartIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up cache service
		if (!cacheServiceBound && !cacheServiceStarted) {
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds it; BIND_IMPORTANT raises its priority while bound.
			cacheServiceStarted = true;
			Intent serviceStartIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(serviceStartIntent);
			bindService(serviceStartIntent, cacheServiceConnection,
					Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheServiceBound) {
			// When the cache service is already bound, the active and preloaded cache files are
			// set again, just as cacheServiceConnection does.
			if (audioCacheService != null) {
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1602964710_e94e02a9a0_cache.dat");
			}
		}

		if (audioStateReceiver == null) {
			IntentFilter audioStateFilter =
					new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
			audioStateFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioStateFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
			audioStateFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
			audioStateFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
			audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
			if (audioStateReceiver != null) {
				// The filter lists the actions AudioServiceReceiver handles;
				// NOW_PLAYING_TEXT_CHANGED is accepted but ignored in onReceive.
				localBroadcastManager.registerReceiver(audioStateReceiver, audioStateFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter downloadFilter =
					new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				// FileDownloaderReceiver acts on PROGRESS, CANCELLED and ERROR for the displayed
				// track.
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter cacheFilter =
					new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}

		setupSeekBar();
	}

	@Override
	public void onStop() {
		// Asks the cache service to save while audioCacheService is still set, then unbinds both
		// services and unregisters all receivers. It also forgets statusText and seekBar, so the
		// next start looks them up again; the cleared seekBar also ends progressUpdater at its
		// next tick.
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		// Unbind from the audio service
		if (serviceConnected) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}

		// Unbind from the cache service
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		if (audioStateReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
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

	// --------------------------------------------------------------------------------------------
	// Protected methods
	// --------------------------------------------------------------------------------------------

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		// -1 means no swatch color, so the backgrounds keep their colors; bodyTextColor is still
		// applied, and there -1 again means "use the toolbar theme".
		if (color != -1) {
			toolbarColor = color;
			LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
			if (buttons != null) {
				buttons.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyAccentColor(bodyTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	// --------------------------------------------------------------------------------------------
	// Private methods
	// --------------------------------------------------------------------------------------------

	private void startPlayback(PlayerType pType) {
		// Chooses how to play the displayed track. Assets and local files play directly; remote
		// files play from the cache when cached, stream when pType is STREAM, or else start a
		// download; live streams do nothing here. Each play path stores the seek position and
		// sends PLAY with TRACK_INDEX and SEEK_TO.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The playlist goes to the bound service before the PLAY intent, so TRACK_INDEX refers to
		// this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		if (item.isAsset()) {
			Intent i = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			i.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
			i.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			i.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);

			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			setStatusText(CacheStatus.PLAYING);
			startAndBindService(i);

			return;
		}

		if (item.isLocalFile()) {
			Intent i = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			i.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
			i.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			i.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);

			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			setStatusText(CacheStatus.PLAYING);
			startAndBindService(i);
			return;
		}

		if (item.isLiveStream()) {
			return;
		}

		if (item.isRemote()) {
			// Both the cached and the streaming paths for a remote track need the cache service,
			// so a Toast reports when it is unbound.
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
				return;
			}

			if (audioCacheService.hasCachedFile(item.uri)) {
				Intent i = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				i.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				i.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);

				audioCacheService.setProgress(item.uri, seekPosition);
				// STREAMING is shown when the service is already streaming this same file;
				// otherwise PLAYING is shown.
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
						&& audioService.isStreaming()) {
					setStatusText(CacheStatus.STREAMING);
				} else {
					setStatusText(CacheStatus.PLAYING);
				}
				startAndBindService(i);
				return;
			} else if (pType == PlayerType.STREAM) {
				Intent i = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				i.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				i.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);

				audioCacheService.setProgress(item.uri, seekPosition);
				// If the service already holds this file and plays it from local storage, PLAYING
				// is shown; in every other case STREAMING.
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
					if (audioService.isPlayingLocalFile())
						setStatusText(CacheStatus.PLAYING);
					else
						setStatusText(CacheStatus.STREAMING);
				} else {
					setStatusText(CacheStatus.STREAMING);
				}
				startAndBindService(i);
				return;
			}

			// Download path for an uncached remote file when the mode is not STREAM: the seek
			// position is stored, then a download is requested. A Toast reports a download that
			// cannot start or missing storage; nothing happens when canDownload is false.
			if (canDownload(item.uri)) {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					if (StorageUtils.isAvailable()) {
						// Store latest playback position
						audioCacheService.setProgress(item.uri, getSeekPosition());

						// Download
						boolean v = audioCacheService.download(url, true);
						if (!v) {
							Toast.makeText(this, R.string.error_unable_to_start_download,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available,
								Toast.LENGTH_LONG).show();
					}
				}
				return;
			}

		}
	}

	// --------------------------------------------------------------------------------------------
	// Service connections
	// --------------------------------------------------------------------------------------------

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; if it yields null, the connection is
			// not marked as connected.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (null == audioService) {
				return;
			}

			serviceConnected = true;

			setupSeekBar();

			// With its own playlist, the activity adopts the service's copy when it is the same
			// playlist. It pushes its own into the service when the service has none or is idle on
			// another one, and leaves a service that is preparing, playing or paused another
			// playlist alone.
			if (playlist != null) {
				// Get current playlist from AudioService
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
					} else {
						// If the service's playlist is in another state than Preparing, Playing or
						// Paused, replace it with our own playlist. Otherwise, do nothing.
						if (newPlaylist.state == AudioService.PlaybackState.Preparing ||
							newPlaylist.state == AudioService.PlaybackState.Playing ||
							newPlaylist.state == AudioService.PlaybackState.Paused) {
							// don't change the service's playlist
						} else {
							// passed-in playlist becomes the new active playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else {
					// if the AudioService didn't have a playlist, we pass it the one we have
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				if (audioService != null) {
					boolean hasPlaylistInService = playlist.getCurrentIndex() == trackIndex;
					// A service paused on this same item makes the time text blink at once, as a
					// Paused state broadcast would.
					if (hasPlaylistInService && audioService.playbackState == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}

			} else {
				// If we have no playlist, set the Activity's Playlist to the AudioService's
				// current Playlist and fill in track information.
				Playlist newPlaylist = audioService.getPlaylist();
				// Without its own playlist, the activity adopts the service's playlist only for
				// player type 2 and only when the playlist's activity names match this class; it
				// then shows that playlist's current track.
				if (newPlaylist != null && newPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String thisSourceName = getClass().getName();
						if (thisSourceName.equals(newPlaylist.activityClassName) ||
								thisSourceName.contains(newPlaylist.activityName)) {
							playlist = newPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the reference so the helpers treat the audio service as unbound.
			serviceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Selects the active and preloaded cache files, then refreshes the status, the saved
			// position and the menu for the displayed track.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			if (audioCacheService != null) {
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1602964710_e94e02a9a0_cache.dat");

				// Update status if needed
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						// When the audio service is on this very track, setupSeekBar supplies its
						// live position, so restoring the stored position is skipped.
						boolean syncChangedTrackIndex = false;
						if (audioService != null) {
							boolean hasPlaylistInService = playlist.isSamePlaylist(audioService.getPlaylist());
							if (hasPlaylistInService && audioService.currentTrackIndex == trackIndex) {
								syncChangedTrackIndex = true;
							}
						}

						// Load the saved position unless this track is the service's current track
						if (!syncChangedTrackIndex) {
							restoreDownloadProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick alternates currentTimeText between VISIBLE and INVISIBLE; stopBlinking forces it
	 * back to VISIBLE.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
}
