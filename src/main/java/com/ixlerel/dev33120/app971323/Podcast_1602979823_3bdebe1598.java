/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through two bound
 * services, an audio service and an audio cache service. The playlist is either built at once from
 * resource arrays or, when expandable, loaded and expanded by the playlist manager service, whose
 * broadcasts then replace the playlist field. onStart binds both services and registers four local
 * broadcast receivers, and onStop undoes each of these; cacheService is cleared in onStop and
 * audioService in onDestroy, so handlers test both for null. Menu choices and player buttons
 * become Intents for the audio service, while a background CacheSyncTask reconciles each episode's
 * cache record with files on disk and the live playback state.
 */
package com.ixlerel.dev33120.app971323;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click listener for the player buttons and as the adapter's episode-click and
 * context-menu callback, so PlaylistAdapter calls back into onEpisodeClick and
 * onCreateItemContextMenu with row positions.
 */
public class Podcast_1602979823_3bdebe1598 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	@Override
	public void onEpisodeClick(final int position) {
		// A negative position is not a row in the list, so nothing is launched.
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598_Episode.class);
		// If an episode screen is already in the task, the activities above it are cleared so it
		// comes back to the top instead of a second copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		Podcast_1602979823_3bdebe1598_PlaylistManager.setCurrentPlaylist(playlist);

		// The launch is wrapped in a Runnable and handed to AdManager.runAfterAd instead of
		// calling startActivity directly.
		AdManager.runAfterAd(this, new IntentRunnable(this, intent));
	}


	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// With no playlist or an out-of-range row the menu stays empty, without even a header or
		// Share.
		if (playlist == null || !playlist.isValidIndex(position)) return;

		final AudioItem item = playlist.getItem(position);
		// Falls back to a generic header string when the row has no item.
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Without a bound cache service no playback or download entries are added; only Share can
		// still appear further down.
		if (cacheService != null) {
			// gather info on item
			final boolean qualifiesForCaching = item != null && item.isRemote()
					&& !item.isLocalFile()
					&& !cacheService.hasCachedFile(item.uri);

			// qualifiesForCaching holds for a remote item that is not a local file and has no
			// cached copy; a remote episode that is already downloaded therefore drops to the else
			// branch and is treated like a local file.
			if (qualifiesForCaching) {
				final String uri = item.uri;

				if (downloadActionsEnabled) {
					CacheItem.CacheStatus status;
					// status is assigned inside the condition so the following comparisons all
					// test the same lookup; download entries appear only when the item is in none
					// of QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
					boolean isNotDownloading = cacheService != null && (status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;

					// Download and play is left out while the item is streaming, but Download
					// alone is still offered in that state.
					if (isNotDownloading) {
						// show Download and play item
						if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(GroupKeys.DOWNLOAD_AND_PLAY,
									position,
									0,
									R.string.audio_context_menu_download_and_play);
						}

						// show Download this item
						menu.add(GroupKeys.DOWNLOAD_ONLY,
								position,
								0,
								R.string.audio_context_menu_download);
					}
				}

				// Cancel appears only while the status is DOWNLOADING; a QUEUED item gets neither
				// Download nor Cancel, and only Stream from the check below.
				boolean isDownloading = cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
				if (isDownloading) {
					// show Cancel download
					menu.add(GroupKeys.CANCEL_DOWNLOAD,
							position,
							0,
							R.string.audio_context_menu_cancel_download);
				}

				// show stream only if file is not being streamed, downloaded, already downloaded, or playing
				CacheItem.CacheStatus streamStatus;
				// Same assign-in-condition pattern as above: Stream is offered unless the item is
				// already streaming, downloading, downloaded or playing.
				final boolean canJustStream = cacheService != null && (streamStatus = cacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
						&& streamStatus != CacheItem.CacheStatus.PLAYING;
				if (canJustStream) {
					// show Stream
					menu.add(GroupKeys.STREAM,
							position,
							0,
							R.string.audio_context_menu_stream);
				}

				// Pause, Stop and Rewind depend on the service holding this same playlist with
				// this row as its current index; isPlayingThisItem implies audioService is
				// non-null, so the calls below can dereference it.
				final boolean isPlayingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean isPlayingThisItem = isPlayingThisPlaylist && playlist.isCurrentIndex(position);

				// Pause uses the live service flag, so a current item that is paused gets Stop and
				// possibly Rewind but no Pause.
				if (isPlayingThisItem && audioService.isPlaying()) {
					// show Pause
					menu.add(GroupKeys.PAUSE,
							position,
							0,
							R.string.audio_context_menu_pause);

				}

				if (isPlayingThisItem && (audioService.isPlaying() || audioService.isPaused())) {
					// show Stop and Rewind
					menu.add(GroupKeys.STOP,
							position,
							0,
							R.string.audio_context_menu_stop);

					// Rewind for the current track is offered only once the player position is
					// past zero.
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(GroupKeys.REWIND,
								position,
								0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					// For a row that is not the service's current track, Rewind is offered when
					// the cache service reports saved progress above zero for its URI.
					if (cacheService.getProgress(item.uri) > 0) {
						// show Rewind if there's a saved position
						menu.add(GroupKeys.REWIND,
								position,
								0,
								R.string.audio_context_menu_rewind);
					}
				}
			} else {
				// check if we're currently playing it
				final boolean isPlayingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean isPlayingThisItem = isPlayingThisPlaylist && playlist.isCurrentIndex(position);
				// This branch reads the state stored on the playlist, which
				// syncWithServicePlaylist copies from the service, rather than the live service
				// flags used in the branch above.
				final AudioService.PlaybackState state = playlist.state;

				// Example: the current item in state Paused gets Play (not Playing), no Pause
				// (neither Playing nor Preparing), Stop (not Stopped) and Rewind if the position
				// is above zero.
				if (!isPlayingThisItem || state != AudioService.PlaybackState.Playing) {
					// if not current or not playing, show Play
					menu.add(GroupKeys.PLAY,
							position,
							0,
							R.string.audio_context_menu_play);
				}

				if (isPlayingThisItem) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						// if playing or preparing, show Pause
						menu.add(GroupKeys.PAUSE,
								position,
								0,
								R.string.audio_context_menu_pause);
					}

					if (state != AudioService.PlaybackState.Stopped) {
						// if not stopped, show Stop
						menu.add(GroupKeys.STOP,
								position,
								0,
								R.string.audio_context_menu_stop);
					}

					if (audioService != null && audioService.getCurrentPosition() > 0) {
						// show Rewind if past the start
						menu.add(GroupKeys.REWIND,
								position,
								0,
								R.string.audio_context_menu_rewind);
					}

				} else {
					if (cacheService.getProgress(item.uri) > 0) {
						// show Rewind if there's a saved position
						menu.add(GroupKeys.REWIND,
								position,
								0,
								R.string.audio_context_menu_rewind);
					}
				}

				// Delete appears only when a cached file exists for the item, so local resources
				// never show it.
				if (item != null && cacheService.hasCachedFile(item.uri)) {
					// show Delete cached file
					menu.add(GroupKeys.DELETE,
							position,
							0,
							R.string.audio_context_menu_delete);
				}
			}
		}

		// Share is independent of the cache service and is added whenever sharing is enabled.
		if (shareEnabled) {
			menu.add(GroupKeys.SHARE,
					position,
					0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The analytics title reuses the same string resource that onCreate puts in the toolbar.
		return getString(R.string.Podcast_1602979823_3bdebe1598_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
		return false;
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				// Both pending values at -1 mean no request is waiting, so nothing is resumed.
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					handleRingtoneRequest(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;

		final int viewId = v.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				// The service is given this playlist before the play Intent so playback starts
				// from this list; the track sent is the playlist's current index, or 0 when there
				// is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				// Commands are Intents built from the action string the service reports and its
				// runtime class, delivered through startService so they reach the running service
				// instance.
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
				startService(intent);

				final String eventName = getEventName();
				final String eventLabel = getActivityTitleForAnalytics();

			}

			return;
		}

		if (viewId == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

			return;
		}

		if (viewId == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}

			return;
		}

		if (viewId == R.id.prev) {
			// When the service is playing this playlist, Previous goes to the service; otherwise
			// only the list's current index moves and the rows are redrawn, without starting
			// playback.
			boolean ready = isPlayingThisPlaylist();

			if (ready) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return;
		}

		if (viewId == R.id.next) {
			// Mirrors Previous; the local fallback advances with AdvanceReason.MANUAL.
			boolean ready = isPlayingThisPlaylist();

			if (ready) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return;
		}

		// Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL; the
		// toast confirms the new state.
		if (viewId == R.id.indicator_shuffle) {
			String message;
			Playlist.ShuffleMode mode = getPlaybackOrder();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(mode, message);

			return;
		}

		// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle starts
		// from OFF, so the first tap selects ONE_TRACK.
		if (viewId == R.id.indicator_repeat) {
			String message = null;
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;

				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;

				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
			}

			return;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		final int id = aItem.getItemId();
		// Entries without a row position carry id -1 and are left to the base class.
		if (id == -1) return super.onContextItemSelected(aItem);

		final int group = aItem.getGroupId();

		// Stream and Play share one path through playTrack, which also restores the saved
		// position.
		if (group == GroupKeys.STREAM || group == GroupKeys.PLAY) {
			playTrack(id);

			final String eventName = getEventName();
			final String eventLabel = getActivityTitleForAnalytics();

		} else if (group == GroupKeys.PAUSE) {
			// The menu can be stale by the time an entry is picked, so Pause acts only if the row
			// is still the service's current track in this playlist.
			boolean ready = audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(id);

			if (ready) {
				// The player type and active flag are set on the service before each command is
				// sent.
				audioService.playerType = 2;
				audioService.setActive(true);

				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (group == GroupKeys.STOP) {
			boolean ready = audioService != null
					&& playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(id);

			if (ready) {
				audioService.playerType = 2;
				audioService.setActive(true);

				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}

		} else if (group == GroupKeys.REWIND) {
			// For the current track the player seeks to 0 and the saved progress is cleared; for
			// any other row only the saved progress is cleared, so playTrack later sends no
			// earlier position.
			boolean ready = audioService != null && playlist != null;
			boolean needRefresh = false;

			if (ready) {
				// if this is the current track, rewind it in the player and reset its saved position
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
					}
					needRefresh = true;
				} else {
					// if this is not the current track, reset its saved position
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
						needRefresh = true;
					}
				}

				if (needRefresh) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}

		} else if (group == GroupKeys.DOWNLOAD_ONLY) {
			// Live streams and non-remote items are never downloaded. With the cache service bound
			// the call is direct; otherwise a DOWNLOAD Intent with AUTOPLAY false starts the cache
			// service with the request.
			boolean ready = playlist != null;
			if (ready) {
				final AudioItem selectedItem = playlist.getItem(id);
				ready = selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream();
				if (ready) {
					if (cacheService != null) {
						cacheService.download(selectedItem.uri, false);
					} else {
						final Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);

						startService(intent);
					}
				}
			}

		} else if (group == GroupKeys.CANCEL_DOWNLOAD) {
			boolean ready = playlist != null && cacheService != null;
			if (ready) {
				final AudioItem selectedItem = playlist.getItem(id);
				ready = selectedItem != null;
				if (ready) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}

		} else if (group == GroupKeys.DOWNLOAD_AND_PLAY) {
			boolean ready = playlist != null;
			if (ready) {
				final AudioItem selectedItem = playlist.getItem(id);
				ready = selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream();

				if (ready) {
					// A fresh request code from RequestCodes.next() keeps this PendingIntent
					// distinct; with flags 0 a matching earlier PendingIntent would be returned
					// unchanged, carrying another episode's extras.
					final int requestCode = RequestCodes.next();
					final PendingIntent pendingIntent = Podcast_1602979823_3bdebe1598.createPlayPendingIntent(this, playlist, id, selectedItem.title, requestCode);

					// The play PendingIntent goes along with the download, either through the
					// bound service or as the AUTOPLAY_INTENT extra; a null PendingIntent aborts
					// with an error toast.
					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, true, pendingIntent);
						} else {
							final Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pendingIntent);

							startService(intent);
						}

						final String eventName = getEventName();
						final String eventLabel = getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
		} else if (group == GroupKeys.DELETE) {
			boolean ready = playlist != null;
			if (ready) {
				final AudioItem selectedItem = playlist.getItem(id);
				ready = selectedItem != null;
				if (ready) {
					// Deletes through the bound service, or through a DELETE Intent that starts
					// the cache service when it is not bound.
					if (cacheService != null) {
						cacheService.deleteCachedFile(selectedItem.uri);
					} else {
						final Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
				}
			}
		} else if (group == GroupKeys.TRACK_INFO) {
			// Stores the item and opens the progress dialog; onPrepareDialog for
			// GET_TRACK_INFO_DIALOG then starts the background lookup on trackInfoItem.
			boolean ready = playlist != null;
			if (ready) {
				final AudioItem selectedItem = playlist.getItem(id);
				if (selectedItem != null) {
					trackInfoItem = selectedItem;
					showDialog(GET_TRACK_INFO_DIALOG);
				}
			}

		} else if (group == GroupKeys.SHARE) {
			// Shares a plain-text line through ACTION_SEND; a missing playlist or row yields an
			// error toast and no share sheet.
			if (shareEnabled) {
				Intent shareIntent = null;
				boolean ready = playlist != null;
				if (ready) {
					final AudioItem selectedItem = playlist.getItem(id);
					ready = selectedItem != null;
					if (ready) {
						String message = describeAudioItem(selectedItem);

						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						final int messageId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				} else {
					final int messageId = R.string.error_no_playlist;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
		} else if (group == GroupKeys.RINGTONE) {
			// The three sound actions share one path: with permission to write system settings the
			// request proceeds, otherwise requestWriteSettings parks it and sends the user to the
			// settings screen.
			if (ringtonePermitted) {
				if (canWriteSettings()) {
					handleRingtoneRequest(GroupKeys.RINGTONE, id);
				} else {
					requestWriteSettings(GroupKeys.RINGTONE, id);
				}
			}

		} else if (group == GroupKeys.NOTIFICATION_SOUND) {
			if (notificationPermitted) {
				if (canWriteSettings()) {
					handleRingtoneRequest(GroupKeys.NOTIFICATION_SOUND, id);
				} else {
					requestWriteSettings(GroupKeys.NOTIFICATION_SOUND, id);
				}
			}

		} else if (group == GroupKeys.ALARM) {
			if (alarmPermitted) {
				if (canWriteSettings()) {
					handleRingtoneRequest(GroupKeys.ALARM, id);
				} else {
					requestWriteSettings(GroupKeys.ALARM, id);
				}
			}
		} else {
			return super.onContextItemSelected(aItem);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager is needed by onStart, which registers the receivers, so it is
		// fetched first.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1602979823_3bdebe1598_activity_title);

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// -1 marks an accent colour not yet chosen, so a category id is looked up only on the
		// first creation.
		if (accentColor == -1) {
			accentColor = AppUtils.getCategoryId(this);
		}

		boolean restoringTrackInfo = false;
		// Restores what onSaveInstanceState wrote; the keys here must match those used there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				// A lookup that was running when state was saved also counts as restoring track
				// info.
				restoringTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// A status line shown before the restart is put back in the title view.
				showStatus(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		boolean isFreshInstance = savedInstanceState == null;

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launching Intent named no track to autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of the first track only applies to a fresh launch that did not come from a
		// notification, so a rotation or a tap on the playback notification does not restart
		// playback.
		autoPlayFirst = isFreshInstance && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from its JSON file and
		// arrives later through PLAYLIST_LOADED (or PLAYLIST_NOT_LOADED, which starts an expand);
		// a fixed playlist is built from resource arrays immediately.
		if (!Podcast_1602979823_3bdebe1598_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1602979823_3bdebe1598_track_types, R.array.Podcast_1602979823_3bdebe1598_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				// max age of the saved playlist; none while track info is being shown or fetched
				long expirationTime = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				// The 86400000 passed as MAX_AGE_MILLISECS is 24 hours (24 × 3600 × 1000 ms).
				final Intent autoLoadIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.action.LOAD", null, this, Podcast_1602979823_3bdebe1598_PlaylistManager.class);
				autoLoadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602979823_3bdebe1598_playlist.json");
				autoLoadIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);

				startService(autoLoadIntent);
			} else {
				// The folder set here is the assets prefix that onPrepareDialog and setRingtone
				// use to find each track file.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Podcast_1602979823_3bdebe1598/podcast_playlist_31";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Podcast_1602979823_3bdebe1598_track_files,
						R.array.Podcast_1602979823_3bdebe1598_track_titles,
						R.array.Podcast_1602979823_3bdebe1598_track_descriptions,
						R.array.Podcast_1602979823_3bdebe1598_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598_Episode";
				// audioService is still null in a new activity, so refreshAdapter only draws the
				// rows here; autoplay waits for the service connection.
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, a fresh instance works out expandability itself, and a
			// restored one keeps the saved flags; the playlist arrives later through the manager's
			// broadcasts.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1602979823_3bdebe1598_track_types, R.array.Podcast_1602979823_3bdebe1598_track_files);
				refreshNeeded = playlistExpandable;
			}
			// if Playlist Manager is expanding, get progress indicator going
			if (Podcast_1602979823_3bdebe1598_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final View contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// Records the display rotation at creation time in screenRotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case GET_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling only acts while a lookup task exists; once the task has
						// finished, its callback has already replaced this dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});

				break;

			case SHOW_TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, which stops
								// onPrepareDialog from refilling the view and onSaveInstanceState
								// from saving its scroll offset.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final View contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.preferences:
				Intent intent = new Intent(this, com.ixlerel.dev33120.app971323.PodcastPreferences.class);
				startActivity(intent);
				result = true;
				break;

			// With an active service the text is built from its now-playing text, unless empty or
			// equal to the no_track string, plus the current item's URI; otherwise the list's
			// current item is described. Example: now-playing "Ep 5" and URI u give
			// listening_to("Ep 5") + " " + u.
			case R.id.share: {
				String message = "";

				boolean ready = audioService != null && audioService.isActive();
				if (ready) {
					String trackName = audioService.getNowPlayingText();

					if (trackName != null
							&& trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackName);
					}

					final AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null) {
						if (message.length() > 0) message += " ";
						message += trackItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						message = describeAudioItem(playlist.getCurrentItem());
					}

				}

				// With nothing to describe, the app name is shared instead.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				result = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;

			// Uses the same visibility test as onPrepareOptionsMenu, so the toast only appears if
			// the menu is stale; unlike onEpisodeClick this launch skips the ad step.
			case R.id.goto_current_track:
				boolean valid = playlist != null && audioService != null;
				boolean isPlayingThisPlaylist = valid && playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = valid ? playlist.getCurrentIndex() : -1;

				if (valid && isPlayingThisPlaylist && currentTrackIndex != -1) {
					intent = new Intent(this, Podcast_1602979823_3bdebe1598_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrackIndex);

					Podcast_1602979823_3bdebe1598_PlaylistManager.setCurrentPlaylist(playlist);

					startActivity(intent);

					result = true;
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

					result = true;
				}
				break;

			// The shuffle and repeat items need a playlist; without one they fall through to the
			// base class.
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
					result = true;
				} else {
					return super.onOptionsItemSelected(item);
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
					result = true;
				} else {
					return super.onOptionsItemSelected(item);
				}
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					result = true;
				} else {
					return super.onOptionsItemSelected(item);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					result = true;
				} else {
					return super.onOptionsItemSelected(item);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					result = true;
				} else {
					return super.onOptionsItemSelected(item);
				}
				break;

			// The scroll position is saved first because refreshAdapter restores it once the
			// expanded playlist arrives.
			case R.id.refresh:
				saveScrollPosition();
				startPlaylistExpand();

				final String eventName = getEventName();
				final String eventLabel = getActivityTitleForAnalytics();

				result = true;
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case SHOW_TRACK_INFO_DIALOG:
				// The view is filled only while the info dialog is meant to be visible and its
				// view exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackTitle != null && trackTitle.length() > 0) {
							titleView.setText(trackTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					// we hide any lines that do not have text

					// show artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each field is a heading, separator line and text trio; all three are shown
					// together when the value is non-empty and hidden with GONE otherwise, so no
					// blank rows remain.
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistView != null) {
							artistView.setText(trackArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					// show album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumView != null) {
							albumView.setText(trackAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					// show year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearView != null) {
							yearView.setText(trackYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					// show shoutcast info
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null) {
							shoutcastView.setText(trackShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					// show description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionView != null) {
							descriptionView.setText(trackDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// scroll
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after layout, when the ScrollView has
								// its content height; this restores the offset saved before a
								// rotation.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}

				}
				break;

			case GET_TRACK_INFO_DIALOG:
				if (trackInfoItem != null) {
					final AudioItem item = trackInfoItem;

					// Live streams get stream metadata instead of tag info; a fetch starts only
					// when isNewHtml reports the URI differs from lastHtml, otherwise the dialog
					// opens with empty metadata.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;

							InfoCallback callback = new InfoCallback() {
								@Override
								public void onMetadata(StreamMetadata metadata) {
									showTrackInfo(item, metadata);
								}
							};

							final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							// The running task is stored so the progress dialog's cancel and
							// onDestroy can stop it.
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
						break;
					}

					trackInfoItem = item;

					// Completion handler for file lookups: clears the task and item, removes the
					// progress dialog and opens the info dialog. Example: a null info gives the
					// playlist title and empty album, artist and year; the description always
					// comes from the playlist item.
					InfoCallback listener = new InfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);

							trackTitle = info != null && info.title.length() > 0 ? info.title : item.title;
							trackAlbum = info != null ? info.album : "";
							trackArtist = info != null ? info.artist : "";
							trackYear = info != null ? info.year : "";
							trackShoutcast = "";
							trackDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;

							showDialog(SHOW_TRACK_INFO_DIALOG);
						}
					};

					// Assets are read through a file descriptor; e.g. folder F and item uri
					// "a.mp3" open "F/a.mp3", while an empty folder opens "a.mp3" as is.
					if (item.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							final AssetFileDescriptor fd = getAssets().openFd(fileName);
							assetInfoTask.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						// Any item that is neither a live stream nor an asset is looked up by URL.
						final UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
						this.trackInfoTask = urlInfoTask;
						urlInfoTask.execute(item.uri);
					}
				} else {
					// With no item to look up, the progress dialog is removed on the next turn of
					// the main loop instead of from within its own preparation.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GET_TRACK_INFO_DIALOG);
							}
						});
					}
				}

				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrack != null) {
			boolean valid = playlist != null && audioService != null;
			boolean isPlayingThisPlaylist = valid && playlist.isSamePlaylist(audioService.getPlaylist());
			int currentTrackIndex = valid ? playlist.getCurrentIndex() : -1;

			gotoCurrentTrack.setVisible(valid && isPlayingThisPlaylist && currentTrackIndex != -1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case GroupKeys.RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case GroupKeys.NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case GroupKeys.ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reads the player type from the podcast preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent bindIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);

			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent bindIntent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			// BIND_IMPORTANT asks the system to treat the cache service with this screen's
			// priority while bound.
			final int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;

			// Starting the cache service before binding keeps it running after onStop unbinds, so
			// queued downloads can continue.
			startService(bindIntent);

			bindService(bindIntent, cacheConnection, flags);
		} else {
			if (cacheBound && cacheService != null) {
				cacheService.setActiveFile("audio_cache.dat");
				cacheService.preloadFile("Podcast_1602979823_3bdebe1598_cache.dat");
			}
		}

		// Each receiver is created and registered once; onStop unregisters it and nulls the field
		// so the next onStart registers it again.
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast_1602979823_3bdebe1598_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		// The adapter drops its cache reference before the cache service is unbound, and
		// requestSave receives the service before cacheService is nulled.
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}

		AudioCacheService.requestSave(this, cacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached view references are cleared so the receivers and playTrack look them up again
		// after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int bodyTextColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Static switch read by onCreateItemContextMenu; when false, no Download entries are added.
	 */
	private static boolean downloadActionsEnabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Reacts to cache service broadcasts: redraws rows on a status change, toasts when a deleted
	 * file belongs to this playlist, starts a cache sync when one of this screen's cache files
	 * finishes loading, and toasts error messages.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();

			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uriString = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uriString);
					}
				}

			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
				String uriString = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOfUri(uriString) != -1) {
							Toast.makeText(Podcast_1602979823_3bdebe1598.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}

			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
				// Only the two files passed to setActiveFile and preloadFile trigger a sync; load
				// events for other cache files are ignored.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1602979823_3bdebe1598_cache.dat"))) {
					startCacheSync();

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}

			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
				// A null or empty error message produces no toast.
				if (errorMessage != null) {
					if (errorMessage.length() > 0) {
						Toast.makeText(Podcast_1602979823_3bdebe1598.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}

			}
		}

	}

	/**
	 * Updates the list and seek bar from audio service broadcasts, but only while the service is
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			final boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
			if (!isPlayingThisPlaylist) {
				return;
			}

			if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
				int type = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}

			// The seek bar's maximum is refreshed from the service duration on every position
			// update, and the time label shows the position in milliseconds formatted by
			// TimeFormatter.
			if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int newPos = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);

					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(newPos);

					if (timeView == null) {
						timeView = (TextView) findViewById(R.id.time_current);
					}
					if (timeView != null) {
						timeView.setText(TimeFormatter.formatMillis(newPos));
					}
				}
				return;
			}

			if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}

			if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// Playback errors go to the title area through showStatus, which also saves the text
			// across restarts.
			if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					showStatus(errorMessage);
				}
				return;
			}
		}
	}

	/**
	 * Applies the playlist manager's results to this screen: a loaded or expanded playlist
	 * replaces the field, a missing saved playlist triggers an expand, and an expand error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasCurrentPlaylist and the shuffle mode are read before the field is replaced,
				// since afterwards both would test the new list; e.g. a service holding the old
				// list, or no list, keeps playing the reloaded one.
				boolean wasCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				final Playlist currentPlaylist = Podcast_1602979823_3bdebe1598_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before refreshAdapter so the current index and state from the service
					// are in place when the rows are drawn.
					syncWithServicePlaylist(playlist);

					refreshAdapter();
					// Only a loaded playlist is saved here; an expanded one is saved by the
					// manager because the expand Intent asks for SAVE_AFTER_EXPANDING.
					savePlaylist();
					// if it was current playlist, set it again
					if (wasCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				return;
			}

			if ("com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
				return;
			}

			if ("com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean wasCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				final Playlist currentPlaylist = Podcast_1602979823_3bdebe1598_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshAdapter();
					if (wasCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
				return;
			}

			if ("com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusKey = intent.getStringExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.STATUS");
				if (statusKey != null) {
					// valueOf throws IllegalArgumentException for a key that names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusKey);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}

				return;
			}
		}
	}

	/**
	 * Background task that reconciles each item's cache record with the files on disk and the
	 * service's playback state; it returns true when any record changed so onPostExecute redraws
	 * the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			// The cache service is copied into a local at the start, so onStop nulling the field
			// does not affect a loop already running.
			final AudioCacheService cacheService = Podcast_1602979823_3bdebe1598.this.cacheService;

			if (playlist != null && cacheService != null) {
				final boolean storageReadable = StorageUtils.isAvailable();
				final boolean canDownload = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();

					// Cancellation is checked before each item, so onStop's cancel stops the loop
					// between items.
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String fromUri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);

							if (cacheService.isInCache(fromUri)) {
								final CacheItem cacheItem = cacheService.getCacheItem(fromUri);

								// A record flagged as downloaded whose file is missing, or whose
								// storage is unreadable, loses the flag.
								if (cacheItem.downloaded) {
									final boolean isCached = storageReadable && isCachedFilePresent(cacheService, cacheItem.fileName);

									// file is gone, so it is no longer downloaded
									if (!isCached) {
										cacheService.setFlag(fromUri, false);
										result = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// check file
									final boolean isCached = storageReadable && isCachedFilePresent(cacheService, cacheItem.fileName);

									if (isCached) {
										cacheService.setFlag(fromUri, true);
									} else {
										cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}

									result = true;
								}

								// if file was in queue, we might have to finish the job
								CacheItem.CacheStatus status = cacheItem.status;

								// A download left QUEUED is restarted when downloads are allowed,
								// except for non-remote items and live streams.
								if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else {
									// items marked playing or streaming must really be the current item
									if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
										if (!(isPlayingThisPlaylist && isCurrentItem)) {
											cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
											result = true;
										}
									}
								}
							}

							// The current item's status is set from the live service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
									} else {
										cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
									}
									result = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// audioService is null so we can't check for playing or streaming
					final int count = playlist.size();

					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String fromUri = item.uri;

							if (cacheService.isInCache(fromUri)) {
								final CacheItem cacheItem = cacheService.getCacheItem(fromUri);

								if (cacheItem.downloaded) {
									final boolean isCached = storageReadable && isCachedFilePresent(cacheService, cacheItem.fileName);

									// file is gone, so it is no longer downloaded
									if (!isCached) {
										cacheService.setFlag(fromUri, false);
									} else {
										continue;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									// check file
									final boolean isCached = storageReadable && isCachedFilePresent(cacheService, cacheItem.fileName);

									if (isCached) {
										cacheService.setFlag(fromUri, true);
									} else {
										cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
								} else {
									continue;
								}

								result = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}

			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The background result arrives as an Object and is unboxed here; a cancelled task
			// leaves the rows as they are.
			boolean mustUpdateAdapter = (Boolean) result;
			if (!isCancelled()) {
				if (mustUpdateAdapter) {
					if (trackList != null) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.ixlerel.dev33120.app971323.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * When the audio service connects, playlists are reconciled: if the service holds a non-empty
	 * copy of this same list, the activity adopts the service's instance so both share index and
	 * state; if it holds none or an empty one, it receives ours; a different non-empty list is
	 * left playing.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance comes from the reference held by the ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;

			if (playlist != null) {
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist != null && audioPlaylist.size() != 0) {
						// the service already has this playlist, so take over its state
						if (playlist.isSamePlaylist(audioPlaylist)) {
							playlist = audioPlaylist;
							audioService.playerType = 2;
							audioService.setActive(true);

							PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioPlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setActive(true);
					}

					// whether or not it's playing a different playlist, we need to start the syncing for our playlist
					startCacheSync();

					// Autoplay happens at most once per launch. An explicit track from the
					// launching intent wins over the first track. Both flags are cleared, so a
					// later rebind does not start playback again. As in refreshAdapter, autoplay
					// never interrupts playback.
					boolean canAutoPlay = audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
					// Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
					// plays; if the service is playing, nothing starts, but both autoplay flags
					// are still cleared.
					if (autoPlayTrack >= 0) {
						if (canAutoPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlayFirst = false;
					}
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			audioBound = false;
		}

	};

	/**
	 * When the cache service connects, it selects the shared cache file and preloads this screen's
	 * file, the adapter gets the service for its row states, and a cache sync starts.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.setActiveFile("audio_cache.dat");
			cacheService.preloadFile("Podcast_1602979823_3bdebe1598_cache.dat");

			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The adapter drops its cache reference, so rows stop querying a service that is gone.
			cacheBound = false;

			listener = null;

			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}

	};

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Group ids for the context menu entries; RINGTONE, NOTIFICATION_SOUND and ALARM are also used
	 * as permission request codes, so they must stay distinct from each other and from
	 * WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
	 */
	static final class GroupKeys {
		public static final int DOWNLOAD_AND_PLAY = 11;
		public static final int DOWNLOAD_ONLY = 12;
		public static final int CANCEL_DOWNLOAD = 13;
		public static final int STREAM = 14;
		public static final int PLAY = 15;
		public static final int PAUSE = 16;
		public static final int STOP = 17;
		public static final int REWIND = 18;
		public static final int DELETE = 19;
		public static final int TRACK_INFO = 6;
		public static final int RINGTONE = 1;
		public static final int NOTIFICATION_SOUND = 2;
		public static final int ALARM = 3;
		public static final int SHARE = 4;
	}

	/**
	 * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;
	private static final String EXPAND_PLAYLIST_ACTION = "com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.action.EXPAND";
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
	/**
	 * Wraps the play Intent in a service PendingIntent with the caller's request code and flags 0.
	 */
	static PendingIntent createPlayPendingIntent(Context c, Playlist playlist, int trackIndex, String episodeTitle, int pendingRequestCode) {
		final Intent playIntent = createPlayIntent(c, playlist, trackIndex, episodeTitle);
		return PendingIntent.getService(c, pendingRequestCode, playIntent, 0);
	}
	/**
	 * Builds the PLAY Intent for a track, with the playlist id, the manager's action prefix and an
	 * optional title, plus a nested PendingIntent that loads the saved playlist JSON; that one
	 * gets its own request code from RequestCodes.next().
	 */
	private static Intent createPlayIntent(Context c, Playlist playlist, int trackIndex, String episodeTitle) {
		final Intent playIntent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, c, AudioService.class);

		playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1602979823_3bdebe1598_PlaylistManager.getActionPrefix());

		// An empty or null title is left out rather than sent as an empty extra.
		if (episodeTitle != null && !episodeTitle.isEmpty()) {
			playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.TITLE", episodeTitle);
		}

		// pending intent to load the playlist
		Intent loadIntent = Podcast_1602979823_3bdebe1598_PlaylistManager.createLoadIntent(c, "Podcast_1602979823_3bdebe1598_playlist.json");
		final PendingIntent cacheIntent = PendingIntent.getService(c, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYLIST_LOAD_INTENT", cacheIntent);

		return playIntent;
	}
	/**
	 * Last text passed to showStatus; it is saved and shown again after a restart.
	 */
	private String statusText;
	/**
	 * Sound request and row parked while a permission is requested; -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private TextView titleView;
	private int lastNoticeFlags = -536870913;
	private int prevNoticeFlags = -536870913;
	/**
	 * audioBound is true while connected, and audioBinding while a bind is in flight; onStart
	 * checks both to avoid a second bind.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private boolean ringtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private View trackInfoView;
	/**
	 * -1 until onCreate picks a category id.
	 */
	int accentColor = -1;
	int trackInfoScrollY;
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	AudioItem trackInfoItem;
	/**
	 * Running track info lookup, kept so it can be cancelled from the progress dialog or
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URI compared by isNewHtml; saved and restored with the instance state.
	 */
	volatile String lastHtml;
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch and cleared once autoplay has been considered.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * starts it later.
	 */
	private boolean progressPending;
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean cacheBound;
	private boolean cacheBinding;
	private CacheSyncTask cacheSyncTask;
	private CacheSnapshot listener;
	private int toolbarColor;
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private TextView timeView;
	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
	 * passes there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	private int screenRotation = -1;
	private int autoPlayTrack = -1;
	/**
	 * Starts playback of a row: sets the list index, looks the item up through the adapter (no
	 * adapter means nothing plays), and sends PLAY with SEEK_TO taken from the saved progress.
	 * Example: saved progress 42000 sends SEEK_TO 42000; a negative value sends no seek.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
				if (cacheService != null) {
					int seekTo = cacheService.getProgress(item.uri);
					if (seekTo >= 0) {
						intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
					}
				}
				startService(intent);

				// Clearing the cached title view makes showStatus look it up again.
				titleView = null;

				// If the service is not bound yet, the same play Intent is used to bind, so
				// audioConnection adopts the service once it connects.
				if (!audioBound) {
					audioBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE is
		// treated as a device without one.
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Both buttons share one listener, which tells them apart by the button argument; cancelling
	 * the dialog reaches the separate cancel listener.
	 */
	private void showPermissionRationale(String s, DialogInterface.OnClickListener o, DialogInterface.OnCancelListener c) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(s)
				.setPositiveButton(android.R.string.ok, o)
				.setNegativeButton(android.R.string.cancel, o)
				.setOnCancelListener(c)
				.create()
				.show();
	}
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
	 * and phone service for ringtones; each failure shows a toast. Otherwise SetRingtoneService
	 * gets the item, the playlist folder and the sound type.
	 */
	private void setRingtone(int itemId, int ringtoneType) {
		boolean ready = isExternalStorageMounted();
		if (ready) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlerel.dev33120.app971323.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				int messageId = R.string.error_no_playlist;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps a RingtoneManager type to its label for toasts; setRingtone only receives the three
	 * types handled here, and any other value throws.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int typeResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeResId);
	}
	/**
	 * Parks the request first so a permission result or the rationale dialog can resume it.
	 * Without storage permission it asks (after a rationale if the system suggests one) and
	 * returns; with it, the sound is set at once and the parked request is cleared.
	 */
	private void handleRingtoneRequest(int requestCode, final int itemId) {
		this.pendingRequestCode = requestCode;
		this.pendingItemId = itemId;

		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

			// The rationale's OK button requests the permission with pendingRequestCode, which
			// equals requestCode here, so the result reaches the matching case in
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String msg = getString(R.string.file_save_permission_request);
				showPermissionRationale(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// request permission
								ActivityCompat.requestPermissions(Podcast_1602979823_3bdebe1598.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
			}
			return;
		}

		switch (requestCode) {
			case GroupKeys.RINGTONE:
				setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case GroupKeys.NOTIFICATION_SOUND:
				setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case GroupKeys.ALARM:
				setRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}
	/**
	 * Order of precedence: the playlist's shuffle mode, then the service's, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}
	/**
	 * Scrolls to the row index stored by saveScrollPosition, or to row 0 when none was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/**
	 * If the refresh menu item does not exist yet, progressPending stays true and
	 * onCreateOptionsMenu starts the spinner once it does.
	 */
	private void startRefreshAnimation() {
		progressPending = true;
		if (refreshItem != null) {
			progressPending = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}
	/**
	 * Stores the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
	 * state and current index; commit writes synchronously.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Creates the adapter on the first call and afterwards only swaps in the playlist and cache,
	 * then restores the scroll position. Autoplay runs only when the service is stopped, or paused
	 * on another playlist, so it never interrupts playback of this list.
	 */
	private void refreshAdapter() {
		PlaylistAdapter adapter;
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1602979823_3bdebe1598);
				trackList.setAdapter(adapter);
			} else {
				adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (cacheService != null) {
						adapter.setCache(cacheService);
					}
				}
			}
		} else {
			return;
		}

		restoreScrollPosition();

		// Example: with autoPlayTrack 2 and a stopped service, track 2 plays and autoPlayTrack and
		// autoPlayFirst are cleared; when neither autoplay applies, the method returns without
		// touching the flags.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayFirst = false;
		}
	}
	/**
	 * Seeds the manager's current-playlist slot with an empty list carrying this screen's folder,
	 * modes and episode activity, then asks the manager to expand the resource arrays into it and
	 * save the result; PLAYLIST_EXPANDED or an ERROR broadcast later stops the spinner.
	 */
	private void startPlaylistExpand() {
		final Intent expandIntent = new Intent(EXPAND_PLAYLIST_ACTION, null, getApplicationContext(), Podcast_1602979823_3bdebe1598_PlaylistManager.class);

		// default playlist handed to the Playlist Manager before expanding
		final Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.folder = "Podcast_1602979823_3bdebe1598/podcast_playlist_31";
		pb.source = Playlist.PlaylistSource.MANUAL;
		pb.shuffleMode = getPlaybackOrder();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.activityClassName = "com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598_Episode";
		Podcast_1602979823_3bdebe1598_PlaylistManager.setCurrentPlaylist(pb.build());

		expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1602979823_3bdebe1598_track_files);
		expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1602979823_3bdebe1598_track_titles);
		expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1602979823_3bdebe1598_track_descriptions);
		expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1602979823_3bdebe1598_track_types);
		expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602979823_3bdebe1598_playlist.json");
		expandIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshAnimation();
	}
	/**
	 * Each call starts a new task and keeps it in cacheSyncTask, the one onStop cancels.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) cacheSyncTask.execute();
	}
	// carries the service's current track and state over to a freshly loaded playlist
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Only a service playlist that is the same list as newPlaylist can lend its current track;
		// a different list makes the method return before the service is switched.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// When the service already holds the activity's own playlist object, the index
				// needs no transfer and only the state is copied below.
				if (!audioPlaylist.equals(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = audioPlaylist.getCurrentIndex();

					// if bad index or different item under that index, get index from current item
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that cannot be recovered (-1) leaves the new list's current index
					// as loaded.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.state = audioService.getPlaybackState();
			}

			// The service is switched to the new list so it and the activity share one instance.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	/**
	 * Applies the repeat mode to the service and the playlist and stores its name under
	 * REPEAT_MODE in a shared preferences file. One Toast is reused so quick taps replace its text
	 * instead of queueing new toasts; a null or empty message shows none.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		// set playlist preference
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev33120.app971323.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * The play order goes to the service and the playlist, as setRepeatMode does with the repeat
	 * mode. The same toast is reused; a null or empty message shows none.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * True only when both the service and the playlist exist and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * A null or empty file name counts as not present, without touching the file system.
	 */
	private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	/**
	 * The playlist goes through the manager's static slot and the Intent names only the file to
	 * write.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.ixlerel.dev33120.app971323.Podcast_1602979823_3bdebe1598.PlaylistManager.action.SAVE", null, this, Podcast_1602979823_3bdebe1598_PlaylistManager.class);
		saveIntent.putExtra("com.ixlerel.dev33120.app971323.PlaylistManager.extra.FILENAME", "Podcast_1602979823_3bdebe1598_playlist.json");
		Podcast_1602979823_3bdebe1598_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * Each run flips the time label between visible and invisible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and time label from the service's position and reposts itself every
	 * 1000 ms while playing, so it stops once playback stops; a position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int newPos = audioService.getCurrentPosition();
					if (newPos != -1) {
						seekBar.setProgress(newPos);
						if (timeView == null) {
							timeView = (TextView) findViewById(R.id.time_current);
						}
						if (timeView != null) {
							timeView.setText(TimeFormatter.formatMillis(newPos));
						}
					} else {
						seekBar.setProgress(newPos);
						if (timeView == null) {
							timeView = (TextView) findViewById(R.id.time_current);
						}
						if (timeView != null) {
							timeView.setText("0:00");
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
	 * Builds the share text. Example: title "T", album "A", artist "R" and no date give "T (A, R)
	 * " followed by the URI; without a title only the URI is used. The result is always wrapped in
	 * the listening_to string.
	 */
	private String describeAudioItem(final AudioItem item) {
		String message = "";

		if (item != null) {
			String trackTitle = item.title;

			if (trackTitle == null || trackTitle.length() <= 0) {
				trackTitle = item.uri;
				if (trackTitle != null && trackTitle.length() > 0) {
					message = item.uri;
				}
			} else {
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.date;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				String infoAppend = "";
				if (hasAlbum || hasArtist || hasYear) {
					infoAppend += " (";
					if (hasAlbum) {
						infoAppend += trackAlbum;
						if (hasArtist) {
							infoAppend += ", " + trackArtist;
						}
						if (hasYear) {
							// Dates are parsed with DateParser and formatted as an abbreviated
							// date through DateUtils.
							Date date = DateParser.parse(trackYear);
							infoAppend += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasArtist) {
						infoAppend += trackArtist;
						if (hasYear) {
							Date date = DateParser.parse(trackYear);
							infoAppend += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(trackYear);
						infoAppend += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}

					infoAppend += ")";
				}

				message = trackTitle + infoAppend;
				if (message.length() > 0) {
					message += " ";
				}
				message += item.uri;
			}
		}

		return getString(R.string.listening_to, message);
	}

	/**
	 * The text is stored before display so onSaveInstanceState can carry it across a restart even
	 * if the view is not found.
	 */
	private void showStatus(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	boolean isNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}
	/**
	 * Fills the info dialog fields for a live stream. With metadata the song title goes below the
	 * item title after a blank line and the stream block lists status, listeners and bitrate;
	 * without it only the title is set. Artist, album and year are always blank, and the
	 * description comes from the item.
	 */
	private void fillStreamTrackInfo(AudioItem item, StreamMetadata meta) {
		String shoutCast;

		// Metadata is compared by reference with StreamMetadata.empty(), so only that exact
		// instance counts as no metadata.
		if (meta != null && meta != StreamMetadata.empty()) {
			String eol = System.getProperty("line.separator");

			if (meta.getSongTitle().length() > 0) {
				trackTitle = item.title + eol + eol + meta.getSongTitle();
			} else {
				trackTitle = item.title;
			}

			// A non-zero status is shown as online and zero as offline.
			shoutCast = getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

			shoutCast += eol + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners);
			shoutCast += eol + getString(R.string.metadata_peak_listeners, meta.peakListeners);
			shoutCast += eol + getString(R.string.metadata_max_listeners, meta.maxListeners);
			shoutCast += eol + getString(R.string.metadata_bitrate, meta.bitrate);
		} else {
			trackTitle = item.title;
			shoutCast = "";
		}

		trackShoutcast = shoutCast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}
	/**
	 * Can be called from a lookup callback or from onPrepareDialog, so the dialog swap is posted
	 * to the main-thread handler; the task and item are cleared at once so a cancel no longer
	 * finds them.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata meta) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);

					fillStreamTrackInfo(item, meta);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(SHOW_TRACK_INFO_DIALOG);

					isNewHtml(item.uri);
				}
			});
		}
	}
	/**
	 * Parks the request, then explains why write-settings access is needed; OK opens the system
	 * screen for this package, and the result comes back to onActivityResult with code 50, which
	 * resumes or drops the parked request.
	 */
	private void requestWriteSettings(int requestCode, final int itemId) {
		this.pendingRequestCode = requestCode;
		this.pendingItemId = itemId;

		String msg = getString(R.string.write_settings_permission_request);
		showPermissionRationale(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.ixlerel.dev33120.app971323"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}
}
