/*
 * Shows one podcast episode from the current playlist and drives its playback and offline caching.
 * In onStart the activity binds an audio playback service and an audio cache service and registers
 * three local broadcast receivers; onStop undoes all of this. The receivers push state, position,
 * track, download-progress and cache-status updates into the status text, seek bar, play/pause
 * buttons and menu items. trackIndex selects the shown playlist item. loadTrack fills the header
 * views, then syncs cache status, saved seek position, menu visibility and playback state. User
 * actions call a bound service directly, or send a startService intent when the cache service is
 * not bound.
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

public class Podcast_1602964891_c093b3ddc8_Episode extends AndromoActivity {

    /**
     * -1 means not yet resolved. onCreate looks the category id up once, and loadTrack passes it
     * to AppUtils.getAppName.
     */
    int activityId = -1;

    private LocalBroadcastManager localBroadcastManager;
	
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen; -1 means none has been loaded. loadTrack
	 * changes it only when the playlist returns an item for the new index, so a bad index leaves
	 * the previous episode showing. It is saved under "Track" and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * When true, the share item is shown as a toolbar action with an icon; when false it is
	 * removed from the options menu.
	 */
	private boolean showShareAction = true;
	
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Replaced in onStart by the stored preference and used by the play button and context item
	 * 15. In startPlayback it matters only for a remote item that is not cached: STREAM plays it
	 * at once, any other value downloads it with autoplay.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	/**
	 * Created on the main thread, so runnables posted from a receiver update views on that thread.
	 * It is used only to restore the status text a few seconds after a delete broadcast.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Set only inside the connection callback, while audioBindRequested is set just before
	 * bindService. Checking both in onStart keeps a second bind from being issued while the first
	 * is still pending. onStop clears both so the next onStart binds again.
	 */
	private boolean audioServiceConnected;
	private boolean audioBindRequested;
	
	/**
	 * Same pairing as the audio service flags: cacheBindRequested marks a pending bind, and
	 * cacheServiceBound marks a completed connection.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	
	/**
	 * Static, so it is shared by every instance. It gates the download entries in both the context
	 * menu and the options menu.
	 */
	private static boolean downloadsEnabled = true;
	
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	/**
	 * ARGB colour used for the control icons and texts. applyTintColor replaces it from the
	 * toolbar theme or from the toolbar swatch.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;
	
	private TextView statusText;
	private TextView timeTotal;
	private TextView timeCurrent;
	private ProgressBar downloadProgress;
	/**
	 * Blink phase flipped by statusBlinker. It controls the visibility of the current-time text,
	 * not of the status text.
	 */
	private boolean statusTextVisible;
	private SeekBar seekBar;
	

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

	
	/**
	 * Captured in onCreateOptionsMenu and null until the options menu exists, which is why every
	 * visibility updater checks them for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Static helper shared by all instances. It answers isParentReachable with the "material" key.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1602964891_c093b3ddc8_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * The numeric ids are the ones added in onCreateContextMenu. Most cases return directly. Cases
	 * 14 and 15, and case 11 when it finds an item, break out instead, so they reach the analytics
	 * call after the switch and still return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final Intent intent;
		switch (item.getItemId()) {
			case 14:
				startPlayback(PlayerType.STREAM);
				break;

            case 15:
                startPlayback(playbackMode);
                break;

			case 16:
				// Pauses only when the service holds this screen's track; pausePlayback repeats
				// the same check before sending PAUSE.
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
				
			case 17:
				// STOP goes to the audio service as a start intent, and only when the service is
				// playing this same playlist.
				if (isServicePlayingPlaylist()) {
					intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
				
			case 18:
				if (isServicePlayingPlaylist()) {
					// Rewind moves the player to 0 and clears the stored progress of the
					// playlist's current item, which may differ from trackIndex. The seek bar and
					// time text are reset only when this screen shows the active track.
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem item2 = playlist.getCurrentItem();
							if (item2 != null) {
								audioCacheService.setProgress(item2.uri, 0);
							}
						}
					}
					final SeekBar bar = getSeekBar();
					if (bar != null && isCurrentTrackActive()) {
						bar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
				
			case 12:
				// With the cache service bound the call is direct. Otherwise an intent carrying
				// FROM_URI and AUTOPLAY=false asks the service to start and download. In both
				// paths the download does not start playback.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentItemUrl(), false);
				} else {
					intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentItemUrl());
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

            case 11:
                // Download-and-play builds a PendingIntent for the playlist, track index and
                // title. The cache service is given it with autoplay set, either through the
                // direct call or as the AUTOPLAY_INTENT extra. With no playlist or no item it
                // returns true without doing anything.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pi = Podcast_1602964891_c093b3ddc8.buildPlayPendingIntent(this, playlist, trackIndex, item2.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentItemUrl(), false, true, pi);
                        } else {
                            intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentItemUrl());
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
				
			case 13:
				if (audioCacheService != null) {
					// Cancel has no intent fallback, so it does nothing while the cache service is
					// unbound.
					audioCacheService.cancelDownload(getCurrentItemUrl());
				}
				return true;
				
			case 19:
				// Delete mirrors download: a direct call when bound, otherwise a DELETE intent
				// naming the URI.
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentItemUrl());
				} else {
					intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentItemUrl());
					startService(intent);
				}
				return true;
				
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1602964891_c093b3ddc8_activity_title);
		
		// An inflated id of View.NO_ID lets the inflated controls keep the id from their own
		// layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			final View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The getters cache each view in its field. Registering the play button, the pause button
		// and their container means a long press on any of them opens the same context menu.
		getPlayButton();
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		getPauseButton();
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		getButtonsView();
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

        // Resolved only while still -1, so a value already set is kept.
        if (activityId == -1) {
            activityId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1602964891_c093b3ddc8");
        }

        // Restores the saved index. loadTrack runs here only if a playlist is already present;
        // otherwise onStart fetches the playlist and loads this index.
        if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				}
			}
		}
		// When no index was restored, the index comes from the TRACK_INDEX extra and the playlist
		// from the playlist manager.
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast_1602964891_c093b3ddc8_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTintColor to derive the tint from the toolbar theme, before any swatch
        // colour arrives.
        this.applyTintColor(-1);
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null || playlist == null) {
			return;
		}
		final AudioItem track = playlist.getItem(trackIndex);
		if (track != null && track.isRemote() && !audioCacheService.hasCachedFile(getCurrentItemUrl())) {
			if (downloadsEnabled && isDownloadable(getCurrentItemUrl())) {
				addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentItemUrl())) {
				addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			boolean isStreamable = false;
			if (audioCacheService != null) {
				final CacheStatus status = audioCacheService.getStatus(getCurrentItemUrl());
				// Streaming is offered only when the cache is not already streaming, downloading,
				// holding, playing or pausing the file. For example, QUEUED or NONE offers it,
				// while DOWNLOADING does not.
				isStreamable = (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING)
						&& (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING)
						&& (status != CacheStatus.PAUSED);
			}
			if (isStreamable) {
				addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
			}
		} else {
			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
			}
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		// Rewind needs the seek bar to be past 0, whether that position came from the player or
		// from stored progress.
		if (this.seekBar != null && this.seekBar.getProgress() > 0) {
			addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
		}
		// The earlier return guarantees the cache service is bound here.
		if (audioCacheService.hasCachedFile(getCurrentItemUrl())) {
			addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
		}
	}

    /**
     * Adds the item only when no item with that id is present yet, so an id already placed by the
     * superclass or by an earlier branch is not duplicated.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuItemId, int titleResId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, titleResId);
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		
		if (this.showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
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
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			final Playlist list = Podcast_1602964891_c093b3ddc8_PlaylistManager.getCurrentPlaylist();
			if (list != null) {
				this.playlist = list;
			}
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Download, cancel and delete behave like context items 12, 13 and 19, including the
			// intent fallbacks.
			case R.id.preferences:
				final Intent prefs = new Intent(this, PodcastPreferences.class);
				startActivity(prefs);
				return true;
				
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentItemUrl(), false);
				} else {
					final Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentItemUrl());
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
				
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentItemUrl());
				}
				return true;
				
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentItemUrl());
				} else {
					Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentItemUrl());
					startService(intent);
				}
				return true;
				
			case R.id.share:
				// The shared text is the title, then a parenthesised part, then the URI. Author
				// leads, and subtitle and date follow it with commas. Example: title "Ep 5",
				// artist "Ann", an empty album and a parsable date give "Ep 5 (Ann, <short date>)
				// <uri>".
				String text = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						text = item2.title;
						
						boolean haveAuthor = false;
						boolean haveSubtitle = false;
						boolean havePubDate = false;
						
						String author = item2.artist;
						if (author != null && author.length() > 0) {
							haveAuthor = true;
						}
						String subtitle = item2.album;
						if (subtitle != null && subtitle.length() > 0) {
							haveSubtitle = true;
						}
						String pubDate = item2.date;
						if (pubDate != null && pubDate.length() > 0) {
							havePubDate = true;
						}
						// Parentheses are added only when at least one of author, subtitle or date
						// is non-empty.
						if (haveAuthor || haveSubtitle || havePubDate) {
							text += " (";
							if (haveAuthor) {
								text += author;
								if (haveSubtitle) {
									text += ", " + subtitle;
								}
								if (havePubDate) {
									// A date is included only if DateParser returns a value, and
									// it is formatted as an abbreviated date without the time.
									final Date date = DateParser.parse(pubDate);
									if (date != null) {
										text += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (haveSubtitle) {
								text += subtitle;
								if (havePubDate) {
									final Date date = DateParser.parse(pubDate);
									if (date != null) {
										text += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (havePubDate) {
								// With neither author nor subtitle, the date opens the parenthesis
								// with no leading comma.
								final Date date = DateParser.parse(pubDate);
								if (date != null) {
									text += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							text += ")";
						}
						text += " ";
						text += item2.uri;
					}
					title = text;
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The text goes out as plain text through ACTION_SEND, wrapped in the listening_to
				// string format.
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);
				return true;
				
			case R.id.stop:
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
				
			case R.id.goto_current_track:
				// Jumps the view to the playlist's current index. A toast explains the case where
				// there is no current track or no playlist.
				if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						loadTrack(trackIndex);
						return true;
					} else {
						final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
						toast.show();
						return true;
					}
				} else {
					final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
					return true;
				}
				
			case R.id.rewind:
				// Same rewind sequence as context item 18.
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem item3 = playlist.getCurrentItem();
							if (item3 != null) {
								audioCacheService.setProgress(item3.uri, 0);
							}
						}
					}
					final SeekBar bar = getSeekBar();
					if (bar != null && isCurrentTrackActive()) {
						bar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean servicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int playlistTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(servicePlayingPlaylist && playlistTrackIndex != -1
						&& playlistTrackIndex != this.trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			final String url = getCurrentItemUrl();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean downloadable = (item != null) && item.isRemote()
					&& !audioCacheService.hasCachedFile(url);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(url));
			}
			if (cancelDownloadItem != null) {
				// Unlike updateDownloadMenuItems, this check also shows cancel for a QUEUED file.
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.hasCachedFile(getCurrentItemUrl()));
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
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so the same episode reloads after recreation.
		outState.putInt("Track", this.trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast_1602964891_c093b3ddc8_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}
		playbackMode = PodcastPreferences.getPlayerType(this);
		// Player type 2 is also written to audioService.playerType and sent in every PLAY intent.
		// The state receiver accepts only broadcasts carrying it.
		final int EXTERNAL_SERVICE = 2;
		
		if (!audioServiceConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent i = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
			i.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", EXTERNAL_SERVICE);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound. Because it is started, it keeps running
		// after onStop unbinds it. When it is already bound, the active file and preload file are
		// set again instead.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			final Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(),
					AudioCacheService.class);
			startService(intent);
			final int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(intent, audioCacheServiceConnection, flags);
		} else {
			if (cacheServiceBound && audioCacheService != null) {
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1602964891_c093b3ddc8_cache.dat");
			}
		}
		
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, so every start registers exactly once. Registration goes through
		// LocalBroadcastManager, so only broadcasts from this process arrive.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		
		if (audioCacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		bindSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
        // Progress is saved before the cache reference is dropped a few lines below.
        AudioCacheService.requestSave(this, audioCacheService);
		// Unbinding clears both connection flags and the service reference, so the next onStart
		// binds again and no callback reaches a stale service.
		if (audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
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
		// Clearing seekBar makes a pending progressUpdater run skip its work and stop
		// rescheduling. Clearing statusText forces the next status update to look the view up
		// again.
		this.statusText = null;
		this.seekBar = null;
	}

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout ml = (LinearLayout)findViewById(R.id.music_controls);
            if (ml != null) {
                ml.setBackgroundColor(this.toolbarColor);
            }
            ml = (LinearLayout)findViewById(R.id.episode_header);
            if (ml != null) {
                ml.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTintColor(textColor);
    }

    /**
     * For -1 the tint is the contrast colour of the toolbar theme colour. If that theme attribute
     * does not resolve, the previous tintColor is kept. SRC_IN recolours the play and pause icons
     * while keeping their shapes.
     */
    private void applyTintColor(int textColor) {
        if (textColor == -1) {
            int ta = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (ta != 0) {
                int id = ThemeUtils.getThemeColor(this, ta);
                this.tintColor = ThemeUtils.getContrastColor(id);
            }
        } else {
            this.tintColor = textColor;
        }
        ImageView im = (ImageView)findViewById(R.id.play);
        if (im != null) {
            im.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        im = (ImageView)findViewById(R.id.pause);
        if (im != null) {
            im.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.tintColor);
        }
        tv = (TextView)findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(this.tintColor);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.tintColor);
        }
        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(this.tintColor);
        }
        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(this.tintColor);
        }
    }

    /**
     * An empty or null URL never matches, so a broadcast without a FILE extra is ignored even when
     * getCurrentItemUrl returns "".
     */
    private boolean isCurrentItem(String url) {
		return (url != null && url.length() > 0 && url.equals(getCurrentItemUrl()));
	}
	
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * The item is toggled and the menu invalidated only when visibility actually changes, which
	 * avoids rebuilding the menu on every state broadcast.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			boolean currentState = gotoTrackItem.isVisible();
			boolean newState = this.audioService != null 
					&& this.trackIndex != -1
					&& isServicePlayingPlaylist() 
					&& !isViewingCurrentTrack();
			if (currentState != newState) {
				gotoTrackItem.setVisible(newState);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private boolean isViewingCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * True only when the service holds the same playlist and its current track index equals the
	 * one shown here. Pause, stop, rewind UI and position handling all depend on it.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) 
				&& audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * Same rules as onPrepareOptionsMenu, except that cancel needs DOWNLOADING rather than
	 * queued-or-downloading. Unlike onPrepareOptionsMenu it ignores downloadsEnabled. With no
	 * cache service or playlist, every visible item is hidden. It invalidates the menu once only
	 * if something changed.
	 */
	private void updateDownloadMenuItems() {
		boolean itemVisibilityChanged = false;
		if (audioCacheService != null && playlist != null) {
			final String url = getCurrentItemUrl();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean downloadable = (item != null) && item.isRemote() 
					&& !audioCacheService.hasCachedFile(url);
			if (downloadItem != null) {
				final boolean currentState = downloadItem.isVisible();
				final boolean newState = downloadable && isDownloadable(url);
				if (currentState != newState) {
					downloadItem.setVisible(newState);
					itemVisibilityChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean currentState = cancelDownloadItem.isVisible();
				final boolean newState = downloadable && isDownloading(url);
				if (currentState != newState) {
					cancelDownloadItem.setVisible(newState);
					itemVisibilityChanged = true;
				}
			}
			if (deleteItem != null) {
				final boolean currentState = deleteItem.isVisible();
				final boolean newState = (item != null) && item.isRemote() && audioCacheService.hasCachedFile(getCurrentItemUrl());
				if (currentState != newState) {
					deleteItem.setVisible(newState);
					itemVisibilityChanged = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				itemVisibilityChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				itemVisibilityChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				itemVisibilityChanged = true;
			}
		}
		if (itemVisibilityChanged) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Plays with the mode read from preferences in onStart.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}
	
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Receivers compare incoming
	 * URIs against this value, so its result decides which broadcasts apply to this screen.
	 */
	private String getCurrentItemUrl() {
		if (this.playlist != null) {
			final AudioItem item = playlist.getItem(this.trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

    /**
     * Reports NONE while the cache service is unbound.
     */
    private CacheStatus getCacheStatus(String url) {
        if (this.audioCacheService != null) {
            return this.audioCacheService.getStatus(url);
        }
        return CacheStatus.NONE;
    }

    /**
     * Shows free text such as buffering or byte counts, whereas setStatusText shows the label of a
     * cache status.
     */
    private void setStatusMessage(String message) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(message);
        }
    }

	/**
	 * Looks the view up lazily, because onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}

	private void setTotalTimeText(String totalTime) {
		if (this.timeTotal == null) {
            this.timeTotal = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.timeTotal != null) {
			this.timeTotal.setText(totalTime);
		}
	}

    private void setCurrentTimeText(String currentTime) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText(currentTime);
        }
    }

	private ImageButton getPlayButton() {
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		return this.playButton;
	}

	private ImageButton getPauseButton() {
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		return this.pauseButton;
	}

	private View getButtonsView() {
		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		return this.buttonsView;
	}

    /**
     * Prefers the cache's own status and falls back to the given default only for NONE. For
     * example, a DOWNLOADED file shows DOWNLOADED while playing, and an unknown one shows PLAYING.
     */
    private CacheStatus resolveCacheStatus(String url, CacheStatus defaultValue) {
        CacheStatus cs = CacheStatus.NONE;
        if (this.audioCacheService != null) {
            cs = this.audioCacheService.getStatus(url);
        }
        if (cs != CacheStatus.NONE) {
            return cs;
        }
        return defaultValue;
    }

	/**
	 * Nothing changes when the index has no item. The date is shown relative to now with minute
	 * resolution, or as the raw string if it cannot be parsed. The track text is 1-based: index 0
	 * in a list of 12 shows 1 of 12.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;
				final String title = item.title;
				final String description = item.description;
				String artist = "";
				String time = "";
				
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						time = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						time = item.date;
					}
				}
				TextView headingText = (TextView)findViewById(R.id.title_text);
				if (headingText != null) {
					headingText.setText(title);
				}
				TextView valueText;
				valueText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (valueText != null) {
						valueText.setText(trackText);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}
				valueText = (TextView)findViewById(R.id.date_text);
				if (time != null && time.length() > 0) {
					if (valueText != null) {
						valueText.setText(time);
						valueText.setVisibility(View.VISIBLE);
					}
				} else {
					if (valueText != null) {
						valueText.setVisibility(View.GONE);
					}
				}
				valueText = (TextView)findViewById(R.id.description_text);
				if (valueText != null) {
					if (description == null) {
						valueText.setText(R.string.no_description);
					} else {
						valueText.setText(description);
					}
				}
				final TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
				final View artistViewLine = this.findViewById(R.id.artist_line);
				final TextView artistView = (TextView) this.findViewById(R.id.artist_text);
				// The artist heading, divider and text are shown only for a non-empty artist;
				// otherwise all three are hidden.
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistViewLine != null) {
						artistViewLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistViewLine != null) {
						artistViewLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				updateStatusFor(item.uri);
				CacheStatus status = getCacheStatus(item.uri);
				// The download bar stays visible only while the cache reports DOWNLOADING; the
				// progress receiver shows it again.
				if (status != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				// Stored progress is restored before the seek bar's max is set from the item
				// duration. The max is in milliseconds (duration × 1000, so 90 s gives 90000),
				// matching the player positions and formatMillis values used elsewhere.
				restoreSeekProgress(item.uri);
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					SeekBar bar = getSeekBar();
					if (bar != null) {
						bar.setMax(item.duration * 1000);
					}
				}
				// The menus and buttons are refreshed last, so they see the new trackIndex.
				updateGotoMenuItem();
				updateDownloadMenuItems();
				syncPlaybackState();
				getActivityTitleForAnalytics();
				String msg = "Podcast (";
				msg += AppUtils.getAppName(this, activityId);
				msg += ")";
			}
		}
	}
	
	/**
	 * Position in milliseconds from the seek bar, or 0 when there is none. startPlayback sends it
	 * as SEEK_TO.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return this.seekBar.getProgress();
		}
		return 0;
	}

    private void stopStatusBlink() {
        if (this.statusBlinker != null) {
            this.statusBlinker.stop();
        }
    }

    /**
     * Starts only once timeCurrent has been found by setCurrentTimeText, and makes the time
     * visible first.
     */
    private void startStatusBlink() {
        if (statusBlinker != null && timeCurrent != null) {
            statusBlinker.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * STOPPED and READY clear the text; every other status shows its label.
	 */
	private void setStatusText(CacheStatus statusText) {
		if (this.statusText == null) {
			this.statusText = (TextView)this.findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			if (statusText == CacheStatus.STOPPED || statusText == CacheStatus.READY) {
				this.statusText.setText("");
			} else {
				this.statusText.setText(statusText.getLabel(this));
			}
		}
	}
	
	/**
	 * startService keeps the player running on its own. Binding happens only when not yet
	 * connected; an existing connection just refreshes the seek bar.
	 */
	private void startAudioService(Intent i) {
		startService(i);
		if (!audioServiceConnected) {
			audioBindRequested = true;
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// already connected
			bindSeekBar();
		}
	}

	/**
	 * Reads the live state from the service. When another track is active, this screen shows play,
	 * binds the seek bar and blinks. When this track is active, it applies the same per-state
	 * rules as applyPlaybackState.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
            if (!isCurrentTrackActive()) {
                updatePlayPauseButtons(false);
                bindSeekBar();
                startStatusBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());
			final AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                bindSeekBar();
                startStatusBlink();
                setStatusText(resolveCacheStatus(getCurrentItemUrl(), CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopStatusBlink();
                setStatusText(CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startStatusBlink();
                setStatusText(resolveCacheStatus(getCurrentItemUrl(), CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startStatusBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(this.trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            // Buffering is shown only for a remote item with no cached copy,
                            // because a cached file needs no network wait.
                            if (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
		}
	}

	/**
	 * Used with the state name from a STATE_CHANGED broadcast. Playing rebinds the seek bar,
	 * Paused stops the blink, Stopped resets to zero, and Preparing shows buffering for an
	 * uncached remote file.
	 */
	private void applyPlaybackState(AudioService.PlaybackState state) {
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
		if (state == AudioService.PlaybackState.Playing) {
			bindSeekBar();
			startStatusBlink();
			setStatusText(resolveCacheStatus(getCurrentItemUrl(), CacheStatus.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			stopStatusBlink();
			setStatusText(CacheStatus.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startStatusBlink();
			setStatusText(resolveCacheStatus(getCurrentItemUrl(), CacheStatus.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			startStatusBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(this.trackIndex);
				if (item != null && item.isRemote()
						&& (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}
	
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Swaps the two buttons and points the container's click at pause while playing and at play
	 * otherwise, so a tap on the bar always does the opposite of the current state.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		getPlayButton();
		getPauseButton();
		getButtonsView();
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

    private void updateStatusFor(String filename) {
        if (this.audioCacheService != null) {
            CacheStatus status = this.audioCacheService.getStatus(filename);
            setStatusText(status);
        }
    }

    /**
     * Only a positive stored position is applied; zero leaves the bar as it is.
     */
    private void restoreSeekProgress(String url) {
        if (this.audioCacheService != null) {
            int seekPos = this.audioCacheService.getProgress(url);
            if (seekPos > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
            }
        }
    }

	/**
	 * The view is always looked up again, because onStop nulls it. A prepared player holding this
	 * track supplies the max, position and total time, and starts the one-second updater if
	 * playing. Otherwise the cache's stored progress is shown.
	 */
	private void bindSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null && audioService != null) {
			final boolean matchingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			final boolean matchingTrack = matchingPlaylist && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && matchingTrack) {
				seekBar.setMax(audioService.getDuration());
				int seekPos = audioService.getCurrentPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					int seekPos = audioCacheService.getProgress(item.uri);
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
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
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act here. The player seeks only when it holds this track,
					// but the position is always stored in the cache, so a later play resumes from
					// the dragged point.
					if (fromUser && audioService != null) {
						final boolean matchingPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						final boolean matchingTrack = matchingPlaylist && audioService.currentTrackIndex == trackIndex;
						if (matchingTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentItemUrl(), progress);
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
			// Buttons show pause only when the player is playing this exact track.
			boolean isPlaying = audioService.isPlaying() && matchingTrack;
			updatePlayPauseButtons(isPlaying);
		}
	}
	
	private boolean isDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		final CacheStatus status = audioCacheService.getStatus(url);
		return status == CacheStatus.DOWNLOADING;
	}
	
	/**
	 * False while the cache service is unbound, so download entries stay hidden until it connects.
	 * For example, NONE or CANCELLED is downloadable, while QUEUED or PLAYING is not.
	 */
	private boolean isDownloadable(String url) {
		if (audioCacheService == null) {
			return false;
		}
		final CacheStatus status = audioCacheService.getStatus(url);
		return (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING)
				&& (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
	}
	
	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		final CacheStatus status = audioCacheService.getStatus(url);
		return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
	}
	
	/**
	 * The cache status is marked PAUSED before the PAUSE intent is sent, so the status text has a
	 * value to show for this file.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (playing) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentItemUrl(), CacheStatus.PAUSED);
				}
				final Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}		
	}

	/**
	 * Checks run in order. An invalid index does nothing. Local and asset items play directly.
	 * Live or non-remote items stop there. Without the cache service a toast is shown. Cached
	 * files play from the cache. STREAM mode plays remotely. Any other mode downloads with
	 * autoplay. Each play intent carries the track index, player type 2 and the seek bar position,
	 * which is also stored as progress.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The service gets this playlist before any intent is sent, so the TRACK_INDEX extra
		// refers to the same list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocalFile() || item.isAsset()) {
			// local items are played directly
			Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekTo);
			}
			setStatusText(CacheStatus.PLAYING);
			startAudioService(intent);
			return;
		}
		if (item.isLiveStream() || !item.isRemote()) {
			return;
		}
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioCacheService.hasCachedFile(item.uri)) {
			Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
			audioCacheService.setProgress(item.uri, seekTo);
			// STREAMING is shown only when the service is already streaming this same item;
			// otherwise PLAYING.
			setStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming()
					? CacheStatus.STREAMING : CacheStatus.PLAYING);
			startAudioService(intent);
			return;
		}
		if (playerType == PlayerType.STREAM) {
			Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
			audioCacheService.setProgress(item.uri, seekTo);
			setStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
					? CacheStatus.PLAYING : CacheStatus.STREAMING);
			startAudioService(intent);
			return;
		}
		// A download needs a downloadable status, a non-empty URL and available storage. The seek
		// position is stored first so autoplay can resume there, and a false return from download
		// shows a toast.
		if (isDownloadable(item.uri)) {
			final String url = item.uri;
			if (url != null && url.length() > 0) {
				if (StorageUtils.isAvailable()) {
					audioCacheService.setProgress(item.uri, getSeekPosition());
					if (!audioCacheService.download(url, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

    /**
     * The binder exposes the service through a reference; if that is null, the connection is not
     * marked as made. Existing state is reconciled next.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioServiceConnected = true;
			bindSeekBar();
			
			// The activity adopts the service's instance when both hold the same playlist. It
			// pushes its own playlist when the service's is empty or idle (not preparing, playing
			// or paused), so a busy player keeps its list.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
							&& servicePlaylist.state != AudioService.PlaybackState.Playing
							&& servicePlaylist.state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
                // When this track is paused in the player, the blink stops so the paused time
                // stays visible.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem pi = playlist.getCurrentItem();
                    if (pi != null && pi.isSameAs(audioService.getCurrentItem())) {
                        stopStatusBlink();
                    }
                }
			} else {
				// With no playlist of its own, the activity adopts the service's playlist only if
				// the player type is 2 and the playlist names this activity class or a matching
				// activity name. It then shows that playlist's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String ourActivityName = Podcast_1602964891_c093b3ddc8_Episode.this.getClass().getName();
                    if (ourActivityName.equals(servicePlaylist.activityClassName) || ourActivityName.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service can connect after loadTrack ran, so the status, seek progress and
			// download menu items are refreshed here.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1602964891_c093b3ddc8_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						// the player reports the position itself while it holds this track
						if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex)) {
							restoreSeekProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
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
	 * STATE_CHANGED is applied only for player type 2 when the broadcast item is the playlist's
	 * current item and that item is the shown one. Any other state change resets this screen to
	 * idle. The STATE extra must name a PlaybackState constant, because valueOf throws otherwise.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
				final String sState = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					applyPlaybackState(AudioService.PlaybackState.valueOf(sState));
					if (AudioService.PlaybackState.valueOf(sState) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
                    resetSeekBar();
					updatePlayPauseButtons(false);
                    startStatusBlink();
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are in milliseconds. Each one moves the seek bar and is also stored as
				// cache progress, so it survives leaving the screen.
				final String fileUrl = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				if (isCurrentItem(fileUrl)) {
					final int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
					final SeekBar seekBar = getSeekBar();
					if (seekBar != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileUrl, seekPosition);
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the player to its new track only while it plays this playlist.
				final int newTrackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isServicePlayingPlaylist()) {
					loadTrack(newTrackIndex);
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action) && audioService != null) {
				setStatusText(CacheStatus.ERROR);
			}
		}
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
	        // Applies only to the shown item's URI. With a known total, the bar shows progress and
	        // hides once progress reaches the total. With a total of 0, only the byte count is
	        // shown.
	        if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					final long progressBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, 
								progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						final int progress = TimeFormatter.toProgressValue(progressBytes);
						final int totalProgress = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalProgress);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < totalProgress ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
	        } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
	        } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				// A non-empty error message from the downloader is shown verbatim; otherwise the
				// generic ERROR label is used.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					String error = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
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
	 * Every branch applies only when the broadcast URI equals the shown item's URI, except LOADED,
	 * which reacts to either of the two cache file names set in onStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1602964891_c093b3ddc8_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) 
					|| "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);
					// The player's position is stored with the DOWNLOADED status when the player
					// holds this track. Otherwise, pos stays -1 and only the status is set.
					if (audioCacheService != null && playlist != null) {
						int pos = -1;
						if (isCurrentTrackActive()) {
							pos = audioService.getCurrentPosition();
						}
						if (pos != -1) {
							audioCacheService.setProgress(fromUri, pos, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					// The deleted message stays for 4.5 seconds. Then the runnable shows PLAYING
					// or PAUSED from the player, or the cache's status, and refreshes the menus.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheStatus.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentItemUrl()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentItemUrl()));
								}
								updateDownloadMenuItems();
							}							
						}, 4500L);
					}
					Toast.makeText(Podcast_1602964891_c093b3ddc8_Episode.this, 
							context.getString(R.string.downloaded_file_deleted), 
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					setStatusText(CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl())) {
					String error = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentItemUrl())) {
					// The STATUS extra must be a CacheStatus name for valueOf; a null extra is
					// skipped.
					String statusText = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
					if (statusText != null) {
						setStatusText(CacheStatus.valueOf(statusText));
						updateDownloadMenuItems();
					}
				}
			}
	    }
	}
	
	/**
	 * Reschedules itself every second only while playing, so it stops once playback pauses or
	 * ends, or once onStop clears seekBar. The bar moves only for the matching track, but
	 * rescheduling continues regardless.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean playlistMatch = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean trackMatch = playlistMatch && audioService.currentTrackIndex == trackIndex;
				if (playlistMatch && trackMatch) {
					int seekPos = audioService.getCurrentPosition();
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

    /**
     * Each run flips the current-time text between VISIBLE and INVISIBLE. INVISIBLE keeps its
     * layout space, so the controls do not shift while blinking.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(statusTextVisible ? View.VISIBLE : View.INVISIBLE);
                statusTextVisible = !statusTextVisible;
            }
        }
    });
}
