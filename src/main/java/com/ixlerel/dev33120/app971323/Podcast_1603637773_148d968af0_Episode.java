/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, an audio playback service and an audio cache service. onStart
 * resolves the playlist, loads the episode at trackIndex into the views, binds both services and
 * registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters them
 * again. Play, pause and menu actions reach the services either through direct calls or through
 * intents, and the receivers turn player state, position, download and cache broadcasts into
 * button, seek bar, status text and menu updates for the shown episode. Either service reference
 * can be null at any time, so nearly every method checks it first.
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

public class Podcast_1603637773_148d968af0_Episode extends AndromoActivity {
	/**
	 * startService delivers the intent's action to the service as a start command. Binding follows
	 * only when no connection exists yet; audioBindRequested is set so onStart does not bind a
	 * second time. When already connected, onServiceConnected will not run again, so the seek bar
	 * is refreshed here instead.
	 */
	private void startAudioService(Intent serviceIntent) {
		startService(serviceIntent);
		
		// Bind to the service unless already connected
		if (!audioConnected) {
			audioBindRequested = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}
	
	/**
	 * Picks how to play the episode at trackIndex. Local files and assets play straight away. A
	 * remote item plays its cached copy if the cache has one, whatever playerType says. Otherwise
	 * it streams when playerType is STREAM, or asks the cache service to download it when
	 * canDownload allows. Every PLAY intent carries the track index, the player type value 2 and
	 * the seek bar position as its start point.
	 */
	private void startTrack(PlayerType playerType) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				if (audioService != null) {
					// Hands this activity's playlist to the bound service and sets the same player
					// type value, 2, that the PLAY intents carry and that AudioServiceReceiver
					// checks before applying state broadcasts.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				
				AudioItem audioItem = playlist.getItem(trackIndex);
				
				if (audioItem != null) {
					// Remote items go through the cache and stream logic below; local files and
					// assets skip it and use the else branch further down, where the cache service
					// is optional.
					if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
						Intent serviceIntent;
						
						if (!audioItem.isLiveStream()) {
							if (audioItem.isRemote()) {
								// A remote item is neither streamed nor downloaded while the cache
								// service is unbound; the user only sees the toast in the else
								// branch.
								if (cacheService != null) {
									if (cacheService.hasCachedFile(audioItem.uri)) {
										// Start the media player service, if necessary, to start this playlist item
										serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
										serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
										serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
										// The seek bar holds milliseconds, so a bar at 90000 sends
										// SEEK_TO 90000 and also stores 90000 as this URL's
										// progress in the cache.
										int seekTo = getSeekPosition();
										serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
										
										cacheService.setProgress(audioItem.uri, seekTo);
										
										// Shows STREAMING only when the service's current item is
										// this URL and it is still streaming; any other case,
										// including an unbound service, shows PLAYING because a
										// cached copy is about to play.
										updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
										
										startAudioService(serviceIntent);
									} else {
										// Play the track in streaming mode
										if (playerType == PlayerType.STREAM) {
											// Start the media player service, if necessary, to start this playlist item
											serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
											serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
											serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
											int seekTo = getSeekPosition();
											serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
											
											cacheService.setProgress(audioItem.uri, seekTo);
											
											// The reverse of the cached case: the label is PLAYING
											// only if the service already plays this URL from a
											// local file, otherwise STREAMING.
											updateStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
											
											startAudioService(serviceIntent);
										} else if (canDownload(audioItem.uri)) {
											// Download the track
											String url = audioItem.uri;
											// An item with a null or empty URL does nothing and
											// shows no message.
											if ((url != null) && (url.length() > 0)) {
												if (StorageUtils.isAvailable()) {
													// The current seek position is stored against the
													// URL before the download is requested; a false
													// return from download only produces a toast.
													cacheService.setProgress(audioItem.uri, getSeekPosition());
													boolean success = cacheService.download(url, true);
													if (!success) {
														Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
													}
												} else {
													Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
												}
											}
										}
									}
								} else {
									Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Start the media player service, if necessary, to start this playlist item
						Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
						
						// Local and asset items still record their start position in the cache
						// when it is bound, but play even when it is not.
						if (cacheService != null) {
							cacheService.setProgress(audioItem.uri, seekTo);
						}
						
						updateStatus(CacheItem.CacheStatus.PLAYING);
						
						startAudioService(serviceIntent);
					}
				}
			}
		}
	}
	
	/**
	 * True when the bound service holds the same playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Narrower than isPlaylistActive: the service must also be on the episode shown here.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * Uses only the playlist's own current index, so it can be true while the service is unbound.
	 */
	private boolean isCurrentTrackActive() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * Null or empty URLs never match, and getCurrentUrl returns an empty string when no item
	 * exists, so an unloaded screen never treats a broadcast as its own.
	 */
	private boolean isCurrentFile(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentUrl());
	}
	
	/**
	 * Views are looked up lazily and cached in fields. playButtonHidden means playing: the pause
	 * button shows, the play button hides, and a tap on the whole buttons area pauses instead of
	 * plays, so exactly one of the two actions is offered.
	 */
	private void updatePlayPauseButtons(boolean playButtonHidden) {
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
			buttonsView.setOnClickListener(playButtonHidden ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playButtonHidden ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playButtonHidden ? View.VISIBLE : View.GONE);
		}
	}
	
	private void updateStatus(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the status line; every other status shows its label.
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Returns 0 when there is no seek bar. The value is in the seek bar's units, milliseconds,
	 * since both loadTrack and setupSeekBar set its maximum in milliseconds.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		
		return seekPosition;
	}
	
	/**
	 * False when the cache service is unbound.
	 */
	private boolean isDownloading(String url) {
		boolean result = false;
		
		if (cacheService != null) {
			result = cacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
		}
		
		return result;
	}
	
	/**
	 * Counts a queued download as well as a running one; used for the cancel entries.
	 */
	private boolean isQueuedOrDownloading(String url) {
		boolean result = false;
		
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(url);
			result = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
		}
		
		return result;
	}
	
	/**
	 * With the cache service unbound this is false, so download entries stay hidden. Any status
	 * other than the four excluded ones, for example NONE, CANCELLED or ERROR, allows a new
	 * download.
	 */
	private boolean canDownload(String url) {
		boolean result = false;
		
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(url);
			result = status != CacheItem.CacheStatus.QUEUED &&
					status != CacheItem.CacheStatus.DOWNLOADING &&
					status != CacheItem.CacheStatus.DOWNLOADED &&
					status != CacheItem.CacheStatus.PLAYING;
		}
		
		return result;
	}
	
	/**
	 * Leaves the seek bar maximum and total time as they are; only the position and the elapsed
	 * time go back to zero.
	 */
	private void resetProgress() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex, which the URL
	 * checks elsewhere treat as "no current file".
	 */
	private String getCurrentUrl() {
		String result = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				result = audioItem.uri;
			}
		}
		
		return result;
	}
	
	/**
	 * NONE stands for an unbound cache service, so callers can compare without a null check.
	 */
	private CacheItem.CacheStatus getCacheStatus(String url) {
		CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;
		
		if (cacheService != null) {
			result = cacheService.getStatus(url);
		}
		
		return result;
	}
	
	/**
	 * With the cache service unbound the status text keeps whatever it showed before.
	 */
	private void updateCacheStatus(String url) {
		if (cacheService != null) {
			updateStatus(cacheService.getStatus(url));
		}
	}
	
	/**
	 * Acts only when the service is on this episode. The cache entry is marked PAUSED before the
	 * PAUSE intent goes out, so a cache broadcast or later status read already sees the paused
	 * state.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			// Update the cache to reflect that this item is paused
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
			}
			
			startService(new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * An index with no item is ignored and trackIndex keeps its old value. trackIndex is assigned
	 * first because every helper called afterwards reads the field rather than the argument. Order
	 * matters: text views first, then cache status and stored progress, then duration, menus and
	 * finally syncWithService, which may overwrite the stored progress with the live player
	 * position.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			
			if (audioItem != null) {
				this.trackIndex = trackIndex;
				
				String title = audioItem.title;
				String description = audioItem.description;
				String date = "";
				if (audioItem.date != null && audioItem.date.length() > 0) {
					// A parsable date is shown relative to now in abbreviated form; a date the
					// parser rejects is shown as the raw string.
					Date dateValue = DateParser.parse(audioItem.date);
					Date today = new Date();
					
					if (dateValue != null) {
						date = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					} else {
						date = audioItem.date;
					}
				}
				
				// Now read the title, track, date, description (remove track if not a legit value)
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackText != null) {
					String track = null;
					if (this.trackIndex != -1) {
						if (playlist != null) {
							// The position is one-based: index 0 in a 12-item playlist passes 1
							// and 12 to the x_of_y string.
							track = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
						}
					}
					
					if (track != null) {
						trackText.setText(track);
						trackText.setVisibility(View.VISIBLE);
					} else {
						trackText.setVisibility(View.GONE);
					}
				}
				
				// If there is a date value load it
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}
				
				// Show the description for this episode
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					// Only a null description gets the placeholder text; an empty one is shown as
					// empty.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionText.setText(description);
				}
				
				// Load the artist information
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artist = "";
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
				
				// Update the cache status
				updateCacheStatus(audioItem.uri);
				
				// Hide the download progress
				if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				// Restore the progress for this episode
				restoreProgress(audioItem.uri);
				
				// Item durations are in seconds while the player reports milliseconds, so 1800
				// seconds sets a seek bar maximum of 1800000. A zero duration leaves the maximum
				// and total time untouched.
				if (audioItem.duration > 0) {
					String totalTime = TimeFormatter.formatSeconds(audioItem.duration);
					setTotalTimeText(totalTime);
					
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}
				
				updateGotoTrackItem();
				
				updateMenuItems();
				
				syncWithService();
				
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppUtils.getAppName(this, activityIndex)).append(")");
			}
		}
	}
	
	/**
	 * With the service unbound nothing changes. If the service is on another playlist or track,
	 * this screen shows the idle look with the play button and stored progress. Otherwise buttons,
	 * seek bar, blinking and status mirror the service's playback state; the time text blinks only
	 * while paused.
	 */
	private void syncWithService() {
		if (audioService != null) {
			if (!isCurrentTrackPlaying()) {
				updatePlayPauseButtons(false);
				setupSeekBar();
				stopBlinking();
				return;
			}
			// Now update the play/pause buttons
			boolean playButtonHidden = audioService.isPlaying();
			updatePlayPauseButtons(playButtonHidden);

			// Sync to the current state of the player
			AudioService.PlaybackState state = audioService.getPlaybackState();

			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				
				stopBlinking();
				// resolveStatus prefers the cache's own status, so a cached episode that is
				// playing can read DOWNLOADED rather than PLAYING.
				updateStatus(resolveStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				updateStatus(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				
				stopBlinking();
				updateStatus(resolveStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinking();
				
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Buffering is only shown for remote items with no cached copy; preparing
						// a local or cached file leaves the status as it was.
						if (audioItem.isRemote() && (cacheService == null || !cacheService.hasCachedFile(audioItem.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the cache status for the URL and falls back to the given status only when that is
	 * NONE or the cache service is unbound; for example a DOWNLOADING item stays DOWNLOADING even
	 * when PLAYING is passed in.
	 */
	private CacheItem.CacheStatus resolveStatus(String url, CacheItem.CacheStatus status) {
		CacheItem.CacheStatus result = (cacheService != null ? cacheService.getStatus(url) : CacheItem.CacheStatus.NONE);
		if (result == CacheItem.CacheStatus.NONE) {
			result = status;
		}
		
		return result;
	}
	
	/**
	 * Mirrors audio service broadcasts in this screen. State changes are applied only for player
	 * type 2 when the playlist's current index is this episode and the broadcast item matches the
	 * playlist's current item; any other state change puts the screen into its idle look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Player state changed, so reflow the UI
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
					// name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
					final boolean isPlaying = state == AudioService.PlaybackState.Playing;

					updatePlayPauseButtons(isPlaying);

					if (state == AudioService.PlaybackState.Playing) {
						setupSeekBar();
						
						stopBlinking();
						updateStatus(resolveStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();

						updateStatus(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						
						stopBlinking();
						updateStatus(resolveStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								if (audioItem.isRemote() && (cacheService == null || !cacheService.hasCachedFile(audioItem.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The goto-track menu item is refreshed only when playback starts.
					if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// Any state change for another item, track or player type resets progress,
					// shows the play button and stops blinking here.
					resetProgress();
					updatePlayPauseButtons(false);

					stopBlinking();
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				if (isCurrentFile(url)) {
					// Positions arrive in milliseconds; they are also written to the cache so the
					// episode resumes there after the screen or service goes away.
					int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}
					
					if (cacheService != null) {
						cacheService.setProgress(url, seekPosition);
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored
			} else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
				
				// Follows the service to a new track only while it plays this activity's playlist
				// and the index differs from the one shown.
				if (trackIndex != Podcast_1603637773_148d968af0_Episode.this.trackIndex && isPlaylistActive()) {
					loadTrack(trackIndex);
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// Player errors are shown only while the service is bound.
					updateStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Reacts to downloader broadcasts for the URL of the shown episode only; broadcasts for other
	 * URLs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						long progressBytesLong = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0L);
						long totalBytesLong = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0L);
						// A known total shows "x of y" text and a progress bar; an unknown total
						// of 0 shows only the byte count.
						if (totalBytesLong > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytesLong, totalBytesLong,
									context.getString(R.string.downloading_x_of_y_bytesize)));
							
							// ProgressBar takes int values, so both long byte counts pass through
							// the same conversion before being used as progress and maximum.
							int progressBytes = TimeFormatter.toProgressValue(progressBytesLong);
							int totalBytes = TimeFormatter.toProgressValue(totalBytesLong);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalBytes);
								downloadProgress.setProgress(progressBytes);
								// The bar stays visible while progress is below the total and
								// hides once they meet, for example visible at 5 of 20 units and
								// gone at 20 of 20.
								downloadProgress.setVisibility(progressBytes < totalBytes ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatBytes(context, progressBytesLong,
									context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						updateStatus(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						// Show the status
						String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatus(CacheItem.CacheStatus.ERROR);
						}
						
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors cache service broadcasts for the shown episode in the status text, progress bar and
	 * menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
				if (fileName != null) {
					// Only the shared cache file and this feed's own cache file trigger a menu
					// refresh; loads of other cache files are ignored.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1603637773_148d968af0_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						hideDownloadProgress();
						updateMenuItems();
						// Both a finished download and a file already in the cache mark this
						// episode DOWNLOADED and hide the progress bar.
						updateStatus(CacheItem.CacheStatus.DOWNLOADED);
						
						// Update the cache status for this item
						if (cacheService != null && playlist != null) {
							// -1 means the audio service is not bound or is on another track. In
							// that case only the status is written and the stored position is kept.
							int positionMs = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
							if (positionMs != -1) {
								// With the player at 125000 ms on this track, the cache records
								// both that position and the DOWNLOADED status in one call.
								cacheService.setProgress(url, positionMs, CacheItem.CacheStatus.DOWNLOADED);
							} else {
								cacheService.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						// Show the status
						setStatusMessage(context.getString(R.string.status_deleted));
						
						// Now reset the status back to normal
						if (handler != null) {
							// The runnable reads the services when it runs, not when posted, so it
							// reflects any change made during the delay; with both services
							// unbound by then it only refreshes the menu.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatus(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatus(CacheItem.CacheStatus.PAUSED);
										} else if (cacheService != null) {
											updateStatus(cacheService.getStatus(getCurrentUrl()));
										}
									} else if (cacheService != null) {
										updateStatus(cacheService.getStatus(getCurrentUrl()));
									}
									
									updateMenuItems();
								}
							}, 1000 * 4 + 500); // Wait 4.5 seconds
						}
						
						// Show toast
						Toast.makeText(Podcast_1603637773_148d968af0_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						updateStatus(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (url.equals(getCurrentUrl())) {
						// Show the status message
						String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatus(CacheItem.CacheStatus.ERROR);
						}
						
						updateMenuItems();
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes carry the URL in the FILE extra, unlike the other cache
				// broadcasts, which use FROM_URI.
				String url = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
						String statusText = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
						if (statusText != null) {
							// Enum.valueOf throws if STATUS is not a CacheStatus name.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
							updateStatus(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Stays -1 until onCreate looks up the category id for this feed.
	 */
	int activityIndex = -1;
	/**
	 * Gates the download entries in the context menu and the download, cancel and delete options
	 * menu items.
	 */
	private static boolean downloadsEnabled = true;
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
	
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	/**
	 * The Requested flags are set when bindService is called and the Connected flags when the
	 * callback arrives; onStop clears both, and onStart binds only when both are false, which
	 * prevents double binding.
	 */
	private boolean audioConnected;
	private boolean audioBindRequested;
	private AudioService audioService;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean cacheConnected;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;

	/**
	 * -1 means no episode is loaded; the value is saved under "Track" across recreation.
	 */
	private int trackIndex = -1;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private Playlist playlist;
	private boolean shareVisible = true;

	/**
	 * Created with the activity and used to post the delayed status reset after a cached file is
	 * deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flipped on every blinker tick, so the current time alternates between visible and invisible
	 * while paused.
	 */
	private boolean blinkVisible;
	/**
	 * The tick does nothing until the current time view has been looked up.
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

	// Stops blinking and leaves the current time visible
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeText != null) {
				blinker.stop();
				// The blinker may stop while the text is invisible, so visibility is forced back
				// on.
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	// Starts blinking the current time
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentReachability.isReachable(this, "material");
	}
	
	/**
	 * Plays with playbackMode, the player type read from preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			startTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * STREAM until onStart reads the user's preference.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;

	private SeekBar seekBar;

	/**
	 * Refreshes the seek bar from the player and reschedules itself every 1000 ms for as long as
	 * the service reports playing; pausing or stopping ends the chain and setupSeekBar starts it
	 * again. The bar is updated only when the service is on this episode, but the rescheduling
	 * continues while another track plays.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
						// Update the progress
						int position = audioService.getCurrentPosition();
						// Zero or negative positions show as 0:00.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatMillis(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					
					if (audioService.isPlaying()) {
						// Schedule the next update in one second
						seekBar.postDelayed(progressUpdater, 1000 * 1);
					}
				}
			}
		}
	};

	/**
	 * Looked up once and cached; onStop does not clear this field.
	 */
	private void setCurrentTimeText(String timeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}

	/**
	 * onStop clears statusText, so the next call after a restart looks the view up again.
	 */
	private void setStatusMessage(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	/**
	 * Lazily finds the seek bar; onStop sets the field to null so a restarted activity finds it
	 * again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Always looks the seek bar up afresh and does nothing while the audio service is unbound. If
	 * the player is prepared on this episode, maximum, position and total time come from the
	 * player and the one-second updater is started; otherwise the bar shows the cache's stored
	 * progress. The change listener is replaced on every call, and the buttons finally show pause
	 * only when this episode is playing.
	 */
	private void setupSeekBar() {
		// If the bar changes, then update the current track time and elapsed seconds
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean sameItem = false;
				if (playlist != null) {
					sameItem = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				}
				
				if (audioService.isPrepared() && sameItem) {
					// The player is ready
					seekBar.setMax(audioService.getDuration());

					int position = audioService.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Update the seek bar duration
					int duration = audioService.getDuration();
					if (duration > 0) {
						setTotalTimeText(TimeFormatter.formatMillis(duration));
					} else {
						setTotalTimeText("0:00");
					}
					
					// Start updating the time text if actually playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000 * 1);
					}
				} else {
					// The player is not ready
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
					}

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
						// Without the cache service or an item, the bar resets to 0 but the time
						// text keeps its old value.
						seekBar.setProgress(0);
					}
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Programmatic setProgress calls from the updater and broadcasts also
						// reach this callback, but with fromUser false, so they are never sent
						// back as seeks.
						if (fromUser) {
							if (audioService != null) {
								boolean sameItem = false;
								if (playlist != null) {
									sameItem = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
								}
								
								// A drag seeks the player only when it is on this episode;
								// otherwise the position is just stored, and startTrack later
								// reads it from the seek bar as the start point.
								if (sameItem) {
									audioService.seekTo(progress);
								}

								// Update the time text to the current progress
								setCurrentTimeText(TimeFormatter.formatMillis(progress));

								// Update the progress in the cache
								if (cacheService != null) {
									cacheService.setProgress(getCurrentUrl(), progress);
								}
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying() && sameItem);
			}
		}
	}
	
	/**
	 * A color of -1 derives the tint as the contrast color of the toolbar theme; if the theme
	 * attribute cannot be resolved, tintColor keeps its previous value. The tint goes to the play
	 * and pause icons and the time, status, track and date texts. Views are looked up into locals
	 * here, so the cached view fields are not filled by this method.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			// Derive the tint from the toolbar theme
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeResId));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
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
		
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	// Connection to the AudioService
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Cast the IBinder and get the service object
			ServiceBinder binder = (ServiceBinder) service;
			// If the binder's reference yields null, the connection is ignored and audioConnected
			// stays false.
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioConnected = true;

			setupSeekBar();
			
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// The service's playlist is reconciled with this one. A matching playlist replaces
				// ours with the service's instance, so the current index and state are shared with
				// the service.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the playlists are the same, use the one in the service
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (!(servicePlaylist.state == AudioService.PlaybackState.Preparing || servicePlaylist.state == AudioService.PlaybackState.Playing || servicePlaylist.state == AudioService.PlaybackState.Paused)) {
						// Load the playlist and update the player type
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					// The service has no playlist yet
					// Load the playlist and update the player type
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// Menu visibility depends on the service, so the options menu is rebuilt now that
				// it is bound.
				supportInvalidateOptionsMenu();
				
				if (audioService != null) {
					if (playlist.getCurrentIndex() == trackIndex) {
						// Reconnecting to a service paused on this episode resumes the blinking
						// time text.
						if (audioService.playbackState == AudioService.PlaybackState.Paused) {
							AudioItem contextItem = playlist.getCurrentItem();
							if (contextItem != null) {
								if (contextItem.isSameAs(audioService.getCurrentItem())) {
									startBlinking();
								}
							}
						}
					}
				}
			} else {
				// Without a playlist of its own, the screen adopts the service's playlist when the
				// player type is 2 and the playlist names this activity, then loads that
				// playlist's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						// This may be our playlist if our class or package name matches
						String className = getClass().getName();
						if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityName)) {
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Called when the connection with the service has been unexpectedly disconnected
			audioConnected = false;
			// Only the references are cleared; audioBindRequested stays set, so onStart will not
			// issue a second bind while the binding is still held.
			audioService = null;
		}
	};

	// Connection to the AudioCacheService
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the IBinder and get the service object
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			// cacheConnected is set even when the reference yields null; every later use checks
			// cacheService itself.
			cacheConnected = true;
			// Load the cache now
			if (cacheService != null) {
				// Reload the cache files
				cacheService.setActiveFile("audio_cache.dat");
				cacheService.preloadFile("Podcast_1603637773_148d968af0_cache.dat");
				
				// Show cache status
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);
					
						// Restore the progress for this episode
						boolean sameItem = audioService == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						// Stored progress is applied only when the player is not on this episode;
						// otherwise setupSeekBar already shows the live position.
						if (!sameItem) {
							restoreProgress(audioItem.uri);
						}
					}
					
					// Update the menu items
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheConnected = false;
			cacheService = null;
		}
	};
	
	/**
	 * Shows "go to current track" while the service plays this playlist on a different track than
	 * the one shown; the menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean newValue = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrackActive();
			if (visible != newValue) {
				gotoTrackItem.setVisible(newValue);
				supportInvalidateOptionsMenu();
			}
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
	 * Only positive stored progress is applied; zero leaves the bar as it was, unlike
	 * setupSeekBar, which resets it to 0.
	 */
	private void restoreProgress(String url) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(url);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}
	
	/**
	 * Recomputes download, cancel and delete visibility and invalidates the menu only if at least
	 * one of them changed. Here only DOWNLOADING shows the cancel item, while onPrepareOptionsMenu
	 * also counts QUEUED when the menu is rebuilt.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		
		if (cacheService != null && playlist != null) {
			String url = getCurrentUrl();
			
			// Determine if the item is downloadable
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Downloadable means a remote item with no cached copy yet.
			boolean downloadable = audioItem != null && audioItem.isRemote() && !cacheService.hasCachedFile(url);
			
			// Update the download/delete/cancel items
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newValue = downloadable && canDownload(url);
				if (visible != newValue) {
					downloadItem.setVisible(newValue);
					invalidate = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newValue = downloadable && isDownloading(url);
				
				if (visible != newValue) {
					cancelDownloadItem.setVisible(newValue);
					invalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				// Delete is offered only for remote items that already have a cached copy.
				boolean newValue = audioItem != null && audioItem.isRemote() && cacheService.hasCachedFile(getCurrentUrl());
				
				if (visible != newValue) {
					deleteItem.setVisible(newValue);
					invalidate = true;
				}
			}
		} else {
			// With no cache service or no playlist, all three cache items are hidden.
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
	
	/**
	 * Stores the menu items that updateMenuItems, updateGotoTrackItem and onPrepareOptionsMenu
	 * toggle; until this runs those fields are null and the toggles do nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// When sharing is on, the share item always sits in the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the share menu item
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1603637773_148d968af0_activity_title);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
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
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected void setContentView() {
		// Supplies the episode layout that holds the music_controls stub filled in onCreate.
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Looked up lazily by the download receivers and hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Every receiver is registered with and removed from this local broadcast manager, so only
		// broadcasts sent within this app arrive.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1603637773_148d968af0_activity_title);
		
		// Inflate the playback controls
		ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (audioControlsStub != null) {
			// The stub is replaced by the episode controls layout, which holds the play and pause
			// buttons and the seek bar looked up below.
			audioControlsStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated layout keeps its own root id.
			audioControlsStub.setInflatedId(View.NO_ID);
			View inflated = audioControlsStub.inflate();
			if (inflated == null) {
				audioControlsStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons for context menus makes a long press open
			// onCreateContextMenu with the play, download and cache actions.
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
		
		if (activityIndex == -1) {
			// The category id is found by the feed's class name and used later for the app name.
			activityIndex = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1603637773_148d968af0");
		}
		
		// Restore the saved track
		if (savedInstanceState != null) {
			// The saved index goes into the field so that onStart's trackIndex check reloads the
			// same episode.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				}
			}
		}
		
		// Get the playlist for this activity
		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					
					playlist = Podcast_1603637773_148d968af0_PlaylistManager.getCurrentPlaylist();
					
					loadTrack(index);
				}
			}
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// Volume buttons for media adjustment and not system
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarColor to derive the tint from the toolbar theme until a swatch
		// arrives.
		applyToolbarColor(-1);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		// Order matters: the playlist and track are loaded before binding, so the callbacks can
		// compare the service's playlist with this one and reach the right track.
		super.onStart();
		
		if (playlist == null) {
			// Determine the playlist that was used as the source for this activity
			playlist = Podcast_1603637773_148d968af0_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			// Load the track based on the source
			if (trackIndex != -1) {
				// A restored index wins over the launching intent's TRACK_INDEX.
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);

					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
		
		// Read on every start, so a preference changed in the preferences screen applies on
		// return.
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		// Establish a connection with the mediaplayer service
		if (!audioConnected && !audioBindRequested) {
			// The audio service is only bound here; it is started once a PLAY intent goes out
			// through startAudioService.
			audioBindRequested = true;
			Intent audioServiceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Establish a connection with the cache service
		if (!cacheConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheServiceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, with BIND_IMPORTANT raising the
			// priority of its process while bound.
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheConnected) {
			if (cacheService != null) {
				// Reload the cache files
				cacheService.setActiveFile("audio_cache.dat");
				cacheService.preloadFile("Podcast_1603637773_148d968af0_cache.dat");
			}
		}
		
		// The null checks keep each receiver registered once; onStop unregisters them and sets the
		// fields back to null.
		if (audioReceiver == null) {
			IntentFilter ifs = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
			ifs.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
			ifs.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
			ifs.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
			ifs.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
			ifs.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, ifs);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			// Create a new receiver
			IntentFilter ifs = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
			ifs.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
			ifs.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
			ifs.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
			ifs.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, ifs);
			}
		}
		
		if (cacheReceiver == null) {
			// Create a new receiver
			IntentFilter ifs = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
			ifs.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
			ifs.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
			ifs.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
			ifs.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
			ifs.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
			ifs.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, ifs);
			}
		}
		
		// Right after onStop cleared audioService this does nothing; the audio connection callback
		// calls it again once bound.
		setupSeekBar();
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the control and header backgrounds unchanged; the foreground
		// is always passed on, with -1 meaning theme-derived.
		if (backgroundColor != -1) {
			accentColor = backgroundColor;
			LinearLayout bottomAccentView = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomAccentView != null) {
				bottomAccentView.setBackgroundColor(accentColor);
			}
			LinearLayout topAccentView = (LinearLayout) findViewById(R.id.episode_header);
			if (topAccentView != null) {
				topAccentView.setBackgroundColor(accentColor);
			}
		}

		applyToolbarColor(foregroundColor);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache is saved before unbinding, while cacheService still refers to the bound
		// instance.
		AudioCacheService.requestSave(this, cacheService);
		
		// Detach from the running service
		if (audioConnected) {
			// Each flag pair is reset together with the reference, so the next onStart binds
			// afresh.
			unbindService(audioConnection);
			audioConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		
		// Detach from the running cache service
		if (cacheConnected) {
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Dropping these cached views makes the next start look them up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		// The new intent replaces the old one so later TRACK_INDEX lookups read it. A newer
		// playlist from the manager replaces the current one, and the track loads only when the
		// intent names one.
		if (newIntent != null) {
			// Store the new intent as the intent for this activity to get its data
			setIntent(newIntent);
			
			// Determine the playlist that was used as the source for this activity
			Playlist newPlaylist = Podcast_1603637773_148d968af0_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			
			// Load the track based on the source
			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// finish is called before the default back handling.
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Download and play: the PendingIntent built by the feed activity is handed to the cache
		// service to fire once the download completes. A request code from RequestCodes.next keeps
		// it from matching an earlier PendingIntent, which would otherwise be reused. Without a
		// bound cache service the same request goes out as a DOWNLOAD intent with autoplay extras.
		case MENU_PLAY_START_ID:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null) {
					int requestCode = RequestCodes.next();
					PendingIntent intent = Podcast_1603637773_148d968af0.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					
					if (cacheService != null) {
						cacheService.download(getCurrentUrl(), false, true, intent);
					} else {
						// Start the cache service and ask it to download the file
						Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						String url = getCurrentUrl();
						serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", url);
						// Indicate to the service that we want to autoplay the item after the file has downloaded
						serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", intent);
						startService(serviceIntent);
					}
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case MENU_PLAY_ID:
			// Uses the preferred player type, the same as a tap on the play button.
			startTrack(playbackMode);
			getActivityTitleForAnalytics();
			return true;
		case MENU_STREAM_START_ID:
			// Forces streaming for an uncached item; startTrack still plays a cached copy first if
			// one exists.
			startTrack(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case MENU_PAUSE_ID:
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;
		case MENU_STOP_ID:
			// Stops whatever track the service plays, as long as it is this playlist.
			if (isPlaylistActive()) {
				// Start the media player service, if necessary, and stop any active media playback
				Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			return true;
		case MENU_REWIND_ID:
			// Seeks the service to 0 and clears the stored progress of the playlist's current
			// item, which may differ from the episode shown. With episode 3 shown while 5 plays,
			// episode 5's progress becomes 0 and episode 3's seek bar stays as it is.
			if (isPlaylistActive()) {
				// Reset the player service's position back to the beginning of the track
				audioService.seekTo(0);
				
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setProgress(audioItem.uri, 0);
					}
				}
				
				// Reset the seekbar progress if possible
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
		case MENU_DOWNLOAD_ID:
			// Plain download with no autoplay; without a bound cache service the request is sent
			// as a DOWNLOAD intent.
			if (cacheService != null) {
				cacheService.download(getCurrentUrl(), false);
			} else {
				// Start the cache service and ask it to download the file
				Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				String url = getCurrentUrl();
				serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", url);
				// Don't autoplay the item after the file has downloaded
				serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			return true;
		case MENU_CANCEL_DOWNLOAD_ID:
			// Cancelling does nothing while the cache service is unbound.
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		case MENU_DELETE_ID:
			// Deletes the cached copy directly, or asks the cache service to do it through a
			// DELETE intent when unbound.
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentUrl());
			} else {
				// Start the cache service and ask it to delete the file
				Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				String url = getCurrentUrl();
				serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", url);
				startService(serviceIntent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Ids for context menu entries, shared by addMenuItem and the switch in onContextItemSelected,
	 * so each value must stay distinct.
	 */
	private static final int MENU_PLAY_START_ID = 11;
	private static final int MENU_DOWNLOAD_ID = 12;
	private static final int MENU_CANCEL_DOWNLOAD_ID = 13;
	private static final int MENU_STREAM_START_ID = 14;
	private static final int MENU_PLAY_ID = 15;
	private static final int MENU_PAUSE_ID = 16;
	private static final int MENU_STOP_ID = 17;
	private static final int MENU_REWIND_ID = 18;
	private static final int MENU_DELETE_ID = 19;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService == null || playlist == null) {
			// Menu is not available
			return;
		}
		
		String url = getCurrentUrl();
		
		// Determine if the item is downloadable and supports the caching functionality
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null && audioItem.isRemote() && !cacheService.hasCachedFile(getCurrentUrl())) {
			if (downloadsEnabled && canDownload(url)) {
				addMenuItem(menu, MENU_PLAY_START_ID, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_DOWNLOAD_ID, R.string.audio_context_menu_download);
			}
			
			// Cancel the queued or current download
			if (isQueuedOrDownloading(url)) {
				addMenuItem(menu, MENU_CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
			}

			// Offer streaming only if the file is not already streaming, downloading, downloaded, playing or paused
			CacheItem.CacheStatus status = getCacheStatus(url);
			// Stream is offered only outside these five statuses; a QUEUED item therefore shows
			// both cancel and stream.
			boolean showStreamStart = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
			if (showStreamStart) {
				addMenuItem(menu, MENU_STREAM_START_ID, R.string.audio_context_menu_stream);
			}
			
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, MENU_PAUSE_ID, R.string.audio_context_menu_pause);
			}
			
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_STOP_ID, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			// isCurrentTrackPlaying is false without a service, so the || stops before
			// audioService is dereferenced and Play is always added.
			if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				addMenuItem(menu, MENU_PLAY_ID, R.string.audio_context_menu_play);
			}
		} else {
			if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				addMenuItem(menu, MENU_PLAY_ID, R.string.audio_context_menu_play);
			}
			
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, MENU_PAUSE_ID, R.string.audio_context_menu_pause);
			}
			
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_STOP_ID, R.string.audio_context_menu_stop);
			}
		}

		// Add rewind if the track has progressed
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, MENU_REWIND_ID, R.string.audio_context_menu_rewind);
		}

		// Delete any downloaded file from the cache
		if (cacheService.hasCachedFile(getCurrentUrl())) {
			addMenuItem(menu, MENU_DELETE_ID, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Adds an entry only if its id is absent, so the menu never holds the same action twice.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemString) {
		if (menu.findItem(menuItemId) == null) {
			menu.add(0, menuItemId, 0, menuItemString);
		}
	}
	
	// This method is called once the menu is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean success = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps to the playlist's own current index; -1 means nothing is current and only
				// a toast appears.
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					loadTrack(currentTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		case R.id.rewind:
			// Same rewind logic as the context menu entry.
			if (isPlaylistActive()) {
				// Reset the player service's position back to the beginning of the track
				audioService.seekTo(0);
				
				if (cacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						cacheService.setProgress(audioItem.uri, 0);
					}
				}
				
				// Reset the seekbar progress if possible
				if (getSeekBar() != null) {
					if (isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
		case R.id.stop:
			// Same stop logic as the context menu entry.
			if (isPlaylistActive()) {
				// Start the media player service, if necessary, and stop any active media playback
				Intent stopIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		case R.id.download:
			// Same download request as the context menu entry, without autoplay.
			if (cacheService != null) {
				cacheService.download(getCurrentUrl(), false);
			} else {
				// Start the cache service and ask it to download the file
				Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				String url = getCurrentUrl();
				serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", url);
				// Don't autoplay the item after the file has downloaded
				serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			return true;
		case R.id.cancel_download:
			// Same cancel logic as the context menu entry, which also does nothing while unbound.
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		case R.id.delete:
			// Same delete logic as the context menu entry.
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentUrl());
			} else {
				// Start the cache service and ask it to delete the file
				Intent serviceIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				String url = getCurrentUrl();
				serviceIntent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", url);
				startService(serviceIntent);
			}
			return true;
		case R.id.share:
			// The share text defaults to the activity title; with a playlist it becomes "title
			// (artist, album, date) url", leaving out missing parts. For example, title "Ep 1"
			// with artist "A" and no album or date gives "Ep 1 (A) " plus the URL. With a playlist
			// but no item at trackIndex, the text is empty.
			String text = "";
			String format = getTitle().toString();
			
			// Format the headline and date
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					
					boolean includeArtist = artist != null && artist.length() > 0;
					boolean includeAlbum = album != null && album.length() > 0;
					boolean includeDate = date != null && date.length() > 0;
					
					if (includeArtist || includeAlbum || includeDate) {
						title += " (";
						if (includeArtist) {
							title += artist;
							if (includeAlbum) {
								title += ", " + album;
							}
							if (includeDate) {
								Date dateValue = DateParser.parse(date);
								if (dateValue != null) {
									title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (includeAlbum) {
							title += album;
							if (includeDate) {
								Date dateValue = DateParser.parse(date);
								if (dateValue != null) {
									title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (includeDate) {
							Date dateValue = DateParser.parse(date);
							if (dateValue != null) {
								title += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						
						title += ")";
					}
					
					// Add the link
					title += " ";
					title += audioItem.uri;
					
					text = title;
				}
				format = text;
			}
			
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The composed text is wrapped in the listening_to string and sent as plain text to
			// any app that accepts ACTION_SEND.
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, format));
			startActivity(shareIntent);
			return true;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}
		
		return success;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hide the goto track item if necessary
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(sameItem && trackIndex != -1 && trackIndex != this.trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String url = getCurrentUrl();
			
			// Determine if the item is downloadable and supports the caching functionality
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadable = audioItem != null && audioItem.isRemote() && !cacheService.hasCachedFile(url);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.hasCachedFile(getCurrentUrl()));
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
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Null until onCreateOptionsMenu runs; every toggle checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Set from the toolbar swatch and used as the background of the controls and header.
	 */
	private int accentColor;
	/**
	 * Default tint for icons and text, kept when the theme-derived tint cannot be resolved.
	 */
	private int tintColor = 0xDFFFFFFF;
}
