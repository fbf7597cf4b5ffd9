/*
 * Shows one podcast episode from a shared playlist and drives its playback, streaming, download
 * and cache controls. In onStart it loads the playlist and track, binds to the audio and cache
 * services and registers three local broadcast receivers, and onStop undoes each of these steps.
 * Button taps and context and options menu choices become service calls or service intents. The
 * receivers and the two service connections push state back into the play/pause buttons, seek bar,
 * time texts, status line and download menu items. The shown track index, the playlist and the two
 * bound service references are the state that most methods read, and most actions do little until
 * the services have connected.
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
 * Displays all the details and controls for one episode in the podcast playlist.
 */
public class Podcast_1603637947_767cc5b3e7_Episode extends AndromoActivity {

    // parent class names
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string-array resource
		// rather than from code.
		return this.getResources().getStringArray (R.array.activity_000_classes);
		}
    
    /**
     * Compile-time switch for downloads: when false, onPrepareOptionsMenu hides the download,
     * cancel and delete items and onCreateContextMenu skips the download entries.
     */
    private static final boolean downloadEnabled = true;

    /**
     * One static checker is shared by every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
         return parentChecker.isReachable(this, "material");
    }

    /**
     * Fixed answers to the base activity: this is a detail screen with a toolbar, and it does not
     * handle a custom window color.
     */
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
    
	/**
	 * Context menu item ids, matched in onContextItemSelected. addMenuItem checks for an existing
	 * id before adding, so each id appears at most once per menu.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_SAVED_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
    // From context menu.
    int podcastCategoryId = -1;

	/**
	 * Playlist position shown on screen, -1 until showTrack accepts an item. It is saved under
	 * "Track" and compared with the audio service's currentTrackIndex to decide whether this
	 * screen owns the playing track.
	 */
	private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item; otherwise the item is pinned to the
     * toolbar with a share icon.
     */
    private boolean shareEnabled = true;

	/**
	 * Playlist being browsed. It may be replaced by the audio service's own instance when
	 * isSamePlaylist matches, so from then on both refer to the same object.
	 */
	private Playlist playlist;
	/**
	 * Non-null only between onServiceConnected and unbinding or disconnection. Callers check for
	 * null or rely on isPlayingThisPlaylist and isPlayingThisTrack, which return false when it is
	 * null.
	 */
	private AudioService audioService;

	/**
	 * Set when a bind to AudioService is issued, from onStart or startPlaybackIntent. It keeps
	 * onStart from binding a second time while the first connection has not yet arrived.
	 */
	private boolean serviceBindingPending; 
	private boolean audioServiceBound;
	/**
	 * Source used by the play button and MENU_SAVED_PLAY. It starts as STREAM and is read again
	 * from PodcastPreferences in every onStart.
	 */
	private PlayerType playerSource = PlayerType.STREAM;
	/**
	 * Options menu items captured in onCreateOptionsMenu. Each is null until the menu exists, so
	 * every updater checks it before use.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentTrackItem;
	/**
	 * Created with the activity and used to post the delayed status restore after a DELETED
	 * broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set when onStart starts and binds the cache service. onStop clears it together with
	 * cacheServiceBound, and together the two flags stop onStart from binding twice.
	 */
	private boolean cacheServiceStarted;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop,
     * so a null field means the receiver is not registered.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Views looked up lazily on first use and then cached. statusText and seekBar are cleared in
     * onStop, so they are looked up again after a restart.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    // Blinking
    private boolean blinkOn;
    // Text fields
    private TextView statusText;
    /**
     * Also the view the blinker toggles. Until setCurrentTimeText has looked it up, blinking and
     * stopBlinking have no effect.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Shown while FileDownloader PROGRESS broadcasts report fewer bytes than the total. It is
     * hidden on completion, cancel or error, and when showTrack finds the item not downloading.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    /**
     * Swatch color from onToolbarSwatchReady, painted behind the controls and the episode header.
     */
    private int toolbarColor;
    /**
     * Tint for the play/pause icons and the time, status, track and date texts. It keeps this
     * starting value when applyTintColor(-1) cannot resolve a toolbar theme.
     */
    private int tintColor = -536870913;

    /**
     * Both listener instances are reused: updatePlayPauseButtons swaps them on the buttons
     * container according to the playback state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Toggles the current time text on and off while paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility. With blinkOn true the text is shown and blinkOn turns
            // false, so the next tick hides it.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Looks the seek bar up once and caches it. Callers check the return value and then use the
     * seekBar field directly; updateSeekBar and resetProgress also assign this field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Called when the user clicks the play button when we are not playing. Start, resume, stream,
     * or download playback as needed.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Uses the preferred source read in onStart. For a remote item that is not cached,
            // STREAM starts streaming and any other source queues a download when one is allowed.
            playEpisode(playerSource);
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Called when the user clicks the pause button when we are playing. Pause playback as needed.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // pausePlayback acts only when the service holds this playlist and is on this track;
            // any other press does nothing.
            pausePlayback();
        }
    }

    /**
     * Prefers the cache service's status and falls back to def when the service is unbound or
     * reports NONE. For example, a downloaded file shows DOWNLOADED instead of the PLAYING
     * default.
     */
    private CacheStatus resolveCacheStatus(String fileName, CacheStatus def) {
        CacheStatus cacheStatus = (cacheService != null ? cacheService.getStatus(fileName) : CacheStatus.NONE);
        return cacheStatus != CacheStatus.NONE ? cacheStatus : def;
    }

	/**
	 * A color of -1 means derive the tint: resolve the toolbar theme attribute and take a contrast
	 * color of that theme's color. If the attribute resolves to 0, the previous tintColor stays.
	 * Any other value is used as given. The views are looked up again on each call rather than
	 * taken from the cached fields.
	 */
	private void applyTintColor(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				tintColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarThemeId));
			}
		} else {
			tintColor = color;
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}
	
    /**
     * The binder hands the service over through serviceRef. If that yields null, nothing is marked
     * bound and the connection callback returns early.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
    	
        @Override
        public final void onServiceConnected(ComponentName componentName,
                IBinder iBinder) {
        	audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
        	if (audioService == null) {
        		return;
			}
            audioServiceBound = true;
            // Refreshes the seek bar, time texts and play/pause buttons from the service as soon
            // as it becomes available.
            updateSeekBar();

			// Ensure the current playlist is set.
			if (playlist != null) {
				// Adopts the service's instance when it is the same playlist. It replaces the
				// service's playlist with this one only when the service is not preparing, playing
				// or paused, so another playlist's playback is left running. It hands this
				// playlist over when the service has none or an empty one.
				Playlist playerPlaylist = audioService.getPlaylist();
				if (playerPlaylist != null && playerPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(playerPlaylist)) {
						playlist = playerPlaylist;
					} else if ((playerPlaylist.state != AudioService.PlaybackState.Preparing)
	    					&& (playerPlaylist.state != AudioService.PlaybackState.Playing)
							&& (playerPlaylist.state != AudioService.PlaybackState.Paused)){
						audioService.setPlaylist(playlist);
						// Player type 2 is the same value this activity puts in its PLAYER_TYPE
						// extras and checks in STATE_CHANGED broadcasts.
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
                // Menu visibility depends on the service, so the options menu is invalidated and
                // rebuilt through onPrepareOptionsMenu.
                supportInvalidateOptionsMenu();
				// Restores the blinking paused look when the shown track is the playlist's current
				// one, the service is paused and the service's item matches that track.
				if (audioService != null) {
					if ((playlist.getCurrentIndex() == trackIndex)
							&& (audioService.playbackState == AudioService.PlaybackState.Paused)) {
						AudioItem currentAudioItem = playlist.getCurrentItem();
						if (currentAudioItem != null
								&& currentAudioItem.isSameAs(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's non-empty playlist
				// only if it was started with player type 2 and records this activity. The match
				// is either the full class name or a class name containing activityName. The
				// screen then shows that playlist's current track.
				Playlist playerPlaylist = audioService.getPlaylist();
				if (playerPlaylist != null) {
					if (playerPlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							// Only adopt the service's playlist if it belongs to this activity.
							String name = getClass().getName();
							if (name.equals(playerPlaylist.activityClassName)
									|| name.contains(playerPlaylist.activityName)) {
								playlist = playerPlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the reference so later calls treat the service as gone. Binding happens again
            // only through onStart or startPlaybackIntent.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName componentName,
													 IBinder iBinder) {
					cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
					cacheServiceBound = true;
					if (cacheService != null) {
						// Selects the shared cache file as active and preloads this podcast's own
						// file; onStart repeats the same pair when the service is already bound.
						// AudioCacheServiceReceiver recomputes the menu items when a LOADED
						// broadcast names either file.
						cacheService.setActiveFile("audio_cache.dat");
						cacheService.preloadFile("Podcast_1603637947_767cc5b3e7_cache.dat");

						if (playlist == null) {
							return;
						}

						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String filename = audioItem.uri;

							updateCacheStatus(filename);

							// Restores the saved position unless the audio service is on this very
							// track, where updateSeekBar shows the live position instead. For
							// example, if the service plays track 4 of this playlist and the
							// screen shows track 4, the restore is skipped; on track 5 the screen
							// restores track 5's saved position. Without the audio service the
							// restore always happens.
							boolean restoreCachedProgress = true;

							if (audioService != null) {
								Playlist playerPlaylist = audioService.getPlaylist();
								restoreCachedProgress = playlist.isSamePlaylist(playerPlaylist) == false
										|| audioService.currentTrackIndex != trackIndex;
							}

							if (restoreCachedProgress) {
								restoreCachedProgress(filename);
							}
						}

						// Cache state is known now, so the download, cancel and delete visibility
						// can be computed.
						updateDownloadMenuItems();
					}
				}

				@Override
				public final void onServiceDisconnected(ComponentName name) {
					// Only the cache reference and its flag are cleared; cacheServiceStarted stays
					// set until onStop.
					cacheServiceBound = false;
					cacheService = null;
				}
			};

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1603637947_767cc5b3e7_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Shows one of play and pause and hides the other. The buttons container gets the matching
     * listener, so a tap on it pauses while playing and plays otherwise. Each view is looked up
     * once and cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
    	if (playButton == null) {
    		playButton = ((ImageButton) findViewById(R.id.play));
    	}
    	if (pauseButton == null) {
    		pauseButton = ((ImageButton) findViewById(R.id.pause));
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
     * False without a cache service. Otherwise true for any status other than queued, downloading,
     * downloaded or playing, so for example NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean isDownloadable(String filename) {
        if (cacheService == null) {
        	return false;
		}
        CacheStatus cacheStatus = cacheService.getStatus(filename);
        return (cacheStatus != CacheStatus.QUEUED
				&& cacheStatus != CacheStatus.DOWNLOADING
				&& cacheStatus != CacheStatus.DOWNLOADED
				&& cacheStatus != CacheStatus.PLAYING);
    }

    /**
     * Switches the screen to the given index when the playlist has an item there; otherwise
     * nothing changes, including this.trackIndex. It fills the title, position, date, description,
     * cache status and saved position, and then refreshes the menu items and playback state.
     */
    private void showTrack(int trackIndex) {
    	if (playlist != null) {
    		AudioItem audioItem = playlist.getItem(trackIndex);
    		if (audioItem != null) {
    			this.trackIndex = trackIndex;
    			String title = audioItem.title;
    			String description = audioItem.description;
    			String datePublishedRelativeText = "";
    			// A parsed date becomes relative text at minute resolution with an abbreviated
    			// month, and an unparseable date is shown as the raw string. A null or empty date
    			// leaves the text empty, so the date view is hidden below.
    			if (audioItem.date != null && audioItem.date.length() > 0) {
    				Date date = DateParser.parse(audioItem.date);
    				Date now = new Date();
    				if (date != null) {
    					datePublishedRelativeText =
    							DateUtils.getRelativeTimeSpanString(
    									date.getTime(),
    									now.getTime(),
    									DateUtils.MINUTE_IN_MILLIS,
    									DateUtils.FORMAT_ABBREV_RELATIVE
    											| DateUtils.FORMAT_ABBREV_MONTH).toString();
    				} else {
    					datePublishedRelativeText = audioItem.date;
    				}
    			}
    			TextView titleTextView = (TextView) findViewById(R.id.title_text);
    			if (titleTextView != null) {
    				titleTextView.setText(title);
    			}
    			TextView textView = (TextView) findViewById(R.id.track_text);
    			if (this.trackIndex != -1 && playlist != null) {
    				// Positions are shown one-based: index 2 in a 10-item playlist passes 3 and 10
    				// to x_of_y.
    				String trackText =
    						getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
    				if (textView != null) {
    					textView.setText(trackText);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}

    			textView = (TextView) findViewById(R.id.date_text);
    			if (datePublishedRelativeText != null
    					&& datePublishedRelativeText.length() > 0) {
    				if (textView != null) {
    					textView.setText(datePublishedRelativeText);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (textView != null) {
    					textView.setVisibility(View.GONE);
    				}
    			}
    			// A missing description falls back to the no_description string so the field never
    			// shows empty.
    			if (description == null) {
    				description = getString(R.string.no_description);
    			}
    			textView = (TextView) findViewById(R.id.description_text);
    			if (textView != null) {
    				textView.setText(description);
    			}

    			// Artist views are shown only when artistText is non-empty; otherwise the heading,
    			// divider line and text are all set to GONE.
    			String artistText = "";
    			TextView artistHeadingTextView =
    					(TextView) findViewById(R.id.artist_heading);
    			View artistLineView =
    					findViewById(R.id.artist_line);
    			if (artistText.length() > 0) {
    				if (artistHeadingTextView != null) {
    					artistHeadingTextView.setVisibility(View.VISIBLE);
    				}
    				if (artistLineView != null) {
    					artistLineView.setVisibility(View.VISIBLE);
    				}
    				TextView artistTextView =
    						(TextView) findViewById(R.id.artist_text);
    				if (artistTextView != null) {
    					artistTextView.setText(artistText);
    					artistTextView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (artistHeadingTextView != null) {
    					artistHeadingTextView.setVisibility(View.GONE);
    				}
    				if (artistLineView != null) {
    					artistLineView.setVisibility(View.GONE);
    				}
    				TextView artistTextView =
    						(TextView) findViewById(R.id.artist_text);
    				if (artistTextView != null) {
    					artistTextView.setVisibility(View.GONE);
    				}
    			}

    			// The cache status is shown first. If the file is not currently downloading, its
    			// progress bar is hidden, which also clears a bar left over from another track.
    			updateCacheStatus(audioItem.uri);
    			if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING) {
    				hideDownloadProgress();
    			}

    			// A saved position greater than 0 is placed on the seek bar; updateSeekBar may
    			// overwrite it later with the live position.
    			restoreCachedProgress(audioItem.uri);
    			// Item duration is in seconds while the seek bar counts milliseconds. For example,
    			// 95 seconds sets a maximum of 95000. A zero or negative duration leaves both the
    			// text and the maximum untouched.
    			if (audioItem.duration > 0) {
    				setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
    				if (getSeekBar() != null) {
    					seekBar.setMax(audioItem.duration*1000);
    				}
    			}

    			// Menu items and playback state depend on the new trackIndex, so they are
    			// refreshed last.
    			updateGotoCurrentTrackItem();
    			updateDownloadMenuItems();
    			syncPlaybackState();
    			getActivityTitleForAnalytics();
    			String name = "Podcast (" + AppUtils.getAppName(this, podcastCategoryId) + ")";
    		}
    	}
    }
    
    private void setCurrentTimeText(String time) {
    	if (currentTimeText == null) {
    		currentTimeText = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeText != null) {
    		currentTimeText.setText(time);
    	}
    }
    
    private void setTotalTimeText(String time) {
    	if (totalTimeText == null) {
    		totalTimeText = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeText != null) {
    		totalTimeText.setText(time);
    	}
    }

    /**
     * True when the service holds the same playlist, whichever track it is on. It is false
     * whenever the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
     	return (audioService != null && playlist != null
         		&& playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Adds the condition that the service's current index equals the shown track.
     */
    private boolean isPlayingThisTrack() {
     	return (audioService != null && playlist != null
         		&& playlist.isSamePlaylist(audioService.getPlaylist()))
         			&& (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * The item's uri serves as the cache key everywhere in this activity. An empty string is
     * returned when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileName() {
    	if (playlist != null) {
    		AudioItem audioItem = playlist.getItem(trackIndex);
    		if (audioItem != null) {
    		    return audioItem.uri;
    		}
	    }
    	return "";
    }

    /**
     * Null or empty names never match, so a broadcast without a file name cannot match an empty
     * current file name.
     */
    private boolean isCurrentFile(String filename) {
    	boolean result = false;

    	if (filename != null && filename.length() > 0) {
    		String targetFilename = getCurrentFileName();
    		result = filename.equals(targetFilename);
		}
		
    	return result;
    }

    private boolean isDownloading(String filename) {
    	if (cacheService == null) {
    		return false;
    	}
    	return cacheService.getStatus(filename) == CacheStatus.DOWNLOADING;
    }

    /**
     * Wider than isDownloading, because QUEUED also counts. It is used for the cancel entries in
     * the context menu and in onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String filename) {
    	if (cacheService == null) {
    		return false;
    	}
    	CacheStatus cacheStatus = cacheService.getStatus(filename);
    	return cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * Returns NONE when the service is unbound, the same value resolveCacheStatus treats as no
     * information.
     */
    private CacheStatus getCacheStatus(String filename) {
    	if (cacheService != null) {
    		return cacheService.getStatus(filename);
		}
    	return CacheStatus.NONE;
    }

    /**
     * Compares with the playlist's own current index, not with the service's currentTrackIndex.
     */
    private boolean isPlaylistCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Assets and local files always play through AudioService. Remote items that are not live
     * streams play from the cache if a copy is there, stream when source is STREAM, or are
     * otherwise queued for download. Live streams and items that match neither case do nothing. A
     * bound service first receives this playlist and is made active.
     */
    private void playEpisode(PlayerType source) {
    	if (playlist != null) {
	    	if (playlist.isValidIndex(trackIndex)) {
		    	if (audioService != null) {
		    		audioService.setPlaylist(playlist);
		    		audioService.playerType = 2;
		    		audioService.setActive(true);
		    	}
		    	AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.isAsset() || audioItem.isLocalFile()) {
						Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY",
								null, getApplicationContext(), AudioService.class);
		                intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
		                intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
		                // Playback starts at the seek bar position, which is also stored as the
		                // cache progress so the chosen point is kept.
		                int seekTo = getSeekProgress();
		                intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
						if (cacheService != null) {
							cacheService.setProgress(audioItem.uri, seekTo);
						}
						showCacheStatus(CacheStatus.PLAYING);
						startPlaybackIntent(intent);
					} else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
						// Try to get it from the cache etc.
						if (cacheService != null) {
							if (cacheService.hasCachedFile(audioItem.uri)) {
								Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY",
										null, getApplicationContext(), AudioService.class);
				                intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
				                intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekProgress();
								intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
								cacheService.setProgress(audioItem.uri, seekTo);
								// The label follows what the service already does with this file:
								// STREAMING if it is streaming the current file, otherwise
								// PLAYING.
								boolean isCurrentFile = false;
								if (audioService != null) {
									isCurrentFile =
											isCurrentFile(audioService.getCurrentItem().uri);
								}

								CacheStatus cacheStatus = CacheStatus.PLAYING;
								if (isCurrentFile && audioService.isStreaming()) {
									cacheStatus = CacheStatus.STREAMING;
								}
								showCacheStatus(cacheStatus);
								startPlaybackIntent(intent);
								return;
							} else if (source == PlayerType.STREAM) {
								Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY",
										null, getApplicationContext(), AudioService.class);
				                intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
				                intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekProgress();
								intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekTo);
								cacheService.setProgress(audioItem.uri, seekTo);
								boolean isCurrentFile = false;
								if (audioService != null) {
									isCurrentFile =
											isCurrentFile(audioService.getCurrentItem().uri);
								}
								CacheStatus cacheStatus = CacheStatus.STREAMING;
								if (isCurrentFile && audioService.isPlayingLocalFile()) {
									cacheStatus = CacheStatus.PLAYING;
								}
								showCacheStatus(cacheStatus);
								startPlaybackIntent(intent);
								return;
							} else if (isDownloadable(audioItem.uri)) {
								String saveAs = audioItem.uri;
								if (saveAs != null && saveAs.length() > 0) {
									if (StorageUtils.isAvailable()) {
										cacheService.setProgress(audioItem.uri,
												getSeekProgress());
										boolean result = cacheService.download(saveAs, true);
										if (!result) {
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
						} else {
							// Remote items need the cache service even to stream, so without it
							// only a toast is shown.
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
     * Marks the file PAUSED in the cache before sending the PAUSE intent to the service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null
        		&& (playlist.isSamePlaylist(audioService.getPlaylist())
        				&& audioService.currentTrackIndex == trackIndex)) {
        	if (cacheService != null) {
        		cacheService.setStatus(getCurrentFileName(), CacheStatus.PAUSED);
        	}
            startService(new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE",
            		null, getApplicationContext(), AudioService.class));
        }
    }

	/**
	 * Returns 0 when the seek bar view is missing.
	 */
	private int getSeekProgress() {
		int result = 0;
		if (getSeekBar() != null) {
			result = seekBar.getProgress();
		}
		return result;
	}
	
    /**
     * Stops the blinker and leaves the time visible. It needs currentTimeText, so it does nothing
     * before that view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
        	blinker.stop();
    		currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
        	blinker.start();
        }
    }

    private void setStatusMessage(String message) {
    	if (statusText == null) {
    		statusText = ((TextView) findViewById(R.id.status_text));
    	}
        if (statusText != null) {
	    	statusText.setText(message);
        }
    }

    /**
     * The same intent starts the service and, if it is not yet bound, binds to it;
     * onServiceConnected then refreshes the seek bar. When already bound, the refresh happens
     * here.
     */
    private void startPlaybackIntent(Intent intent) {
        startService(intent);
		if (!audioServiceBound) {
			serviceBindingPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
    /**
     * Looks the seek bar up on each call. For the service's current track after preparation, it
     * shows the live position and duration in milliseconds and schedules progressUpdater while
     * playing. Otherwise it shows the cache's saved position, or 0. It then reinstalls the change
     * listener and sets the play/pause state.
     */
    private void updateSeekBar() {
    	seekBar =
    			(SeekBar) findViewById(R.id.seekbar);

    	if (seekBar == null) {
    		return;
    	}

    	if (audioService == null) {
    		return;
    	}
		AudioItem audioItem = null;
    	boolean isCurrentTrack =
				(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						&& audioService.currentTrackIndex == trackIndex;

		if (audioService.isPrepared() && isCurrentTrack) {
	    	seekBar.setMax(audioService.getDuration());

			String timeDisplay = "0:00";
	    	// For example, a position of 0 or less shows 0:00 with progress 0, while a position of
	    	// 65000 shows formatMillis(65000) with progress 65000.
	    	int duration = 1;
	    	int currentPosition = audioService.getCurrentPosition();
	    	if (currentPosition > 0) {
	    		// It is possible that we still don't know the current position.
	    		seekBar.setProgress(currentPosition);
				timeDisplay = TimeFormatter.formatMillis(currentPosition);
	    	} else {
				seekBar.setProgress(0);
			}
	    	setCurrentTimeText(timeDisplay);

	    	duration = audioService.getDuration();
			timeDisplay = "0:00";
	    	if (duration > 0) {
				timeDisplay = TimeFormatter.formatMillis(duration);
			}
	    	setTotalTimeText(timeDisplay);

	    	// The updater runs only while playing and then reschedules itself.
	    	if (audioService.isPlaying()) {
	    		seekBar.postDelayed(progressUpdater, 1000);
	    	}
		} else {
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (cacheService != null && audioItem != null) {
				int cachedPosition =
						cacheService.getProgress(audioItem.uri);
				String cachedPositionText = "0:00";
				if (cachedPosition > 0) {
					seekBar.setProgress(cachedPosition);
					cachedPositionText = TimeFormatter.formatMillis(cachedPosition);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(cachedPositionText);
			} else {
				seekBar.setProgress(0);
			}
		}

    	// A drag by the user seeks the service only on its current track. On other tracks the new
    	// position is just shown and stored in the cache, and playEpisode later starts from it.
    	// Nothing happens while the service is unbound.
    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					if (audioService != null) {
						boolean isCurrentTrack =
								(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
										&& audioService.currentTrackIndex == trackIndex;
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFileName(), progress);
						}
					}
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
    	});

		// The pause button shows only when the service is playing this very track.
		boolean isPlaying = audioService.isPlaying() && isCurrentTrack;
    	updatePlayPauseButtons(isPlaying);
    }

    /**
     * Runs from the seek bar's message queue about once a second. It moves the bar only for this
     * screen's track, keeps rescheduling while the service plays anything, and stops after a pause
     * or once the bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
        	if (seekBar != null && audioService != null) {
        		if (audioService.isPlaying() || audioService.isPaused()) {
        			boolean isCurrentTrack =
            				(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
              				&& audioService.currentTrackIndex == trackIndex;
        			if (isCurrentTrack) {
	                	int currentPosition = audioService.getCurrentPosition();
	            		String timeDisplay = "0:00";
	                	if (currentPosition > 0) {
	            			seekBar.setProgress(currentPosition);
	                		timeDisplay = TimeFormatter.formatMillis(currentPosition);
	                	} else {
	            			seekBar.setProgress(0);
	                	}
	                	setCurrentTimeText(timeDisplay);
        			}

        	    	if (audioService.isPlaying()) {
        	    		// Keep updating while playing.
            			seekBar.postDelayed(this, 1000);
        	    	}
        		}
        	}
        }
    };

    /**
     * Sets the bar and time text back to zero when playback stops or the state change concerns
     * another track.
     */
    private void resetProgress() {
    	if (seekBar == null) {
    		seekBar =
    				(SeekBar) findViewById(R.id.seekbar);
    	}
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
    }

    /**
     * Without a cache service or playlist all three items are hidden. Otherwise download shows for
     * a remote, uncached, downloadable file, cancel for a remote, uncached, downloading file, and
     * delete for a remote, cached file. The menu is invalidated only when some visibility really
     * changed, because this runs on every download progress broadcast.
     */
    private void updateDownloadMenuItems() {
    	if (cacheService == null || playlist == null) {
            boolean needsInvalidate = false;
    		if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					needsInvalidate = true;
				}
			}
    		if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					needsInvalidate = true;
				}
			}
       		if (deleteItem != null) {
    			if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					needsInvalidate = true;
				}
			}
			if (needsInvalidate) {
				supportInvalidateOptionsMenu();
			}
    		return;
    	}

        String filename = getCurrentFileName();
		AudioItem audioItem = playlist.getItem(trackIndex);
    	boolean isPodcastEpisode =
				(audioItem != null && audioItem.isRemote());
		isPodcastEpisode = isPodcastEpisode
				&& !cacheService.hasCachedFile(filename);
		boolean needsInvalidate = false;
		if (downloadItem != null) {
			boolean visibility = downloadItem.isVisible();
			boolean visible = isPodcastEpisode && isDownloadable(filename);
			if (visibility != visible) {
				downloadItem.setVisible(visible);
				needsInvalidate = true;
			}
		}
		if (cancelDownloadItem != null) {
			boolean visibility = cancelDownloadItem.isVisible();
			boolean visible = isPodcastEpisode && isDownloading(filename);				
			if (visibility != visible) {
				cancelDownloadItem.setVisible(visible);
				needsInvalidate = true;
			}
		}
   		if (deleteItem != null) {
			boolean visibility = deleteItem.isVisible();
   			boolean iscached = audioItem != null && audioItem.isRemote()
   					&& cacheService.hasCachedFile(getCurrentFileName());
   			if (visibility != iscached) {
   				deleteItem.setVisible(iscached);
   				needsInvalidate = true;
   			}
		}

		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}

    }

	/**
	 * Visible when the service holds this playlist and the shown track is not the playlist's
	 * current index, offering a jump back to the current track.
	 */
	private void updateGotoCurrentTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean initialVisibility = gotoCurrentTrackItem.isVisible();
			boolean isPlayingThisPlaylist = (audioService != null
					&& trackIndex != -1
					&& isPlayingThisPlaylist());
			boolean resultingVisibility =
					isPlayingThisPlaylist && !isPlaylistCurrentTrack();
			if (initialVisibility != resultingVisibility) {
				gotoCurrentTrackItem.setVisible(resultingVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

    private void updateCacheStatus(String filename) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getStatus(filename));
        }
    }

    /**
     * STOPPED and READY show an empty line; every other status shows its label.
     */
    private void showCacheStatus(CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheStatus != CacheStatus.STOPPED
                    && cacheStatus != CacheStatus.READY) {
                statusText.setText(cacheStatus.getLabel(this));
            } else {
                statusText.setText("");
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
	 * A saved position of 0 or less leaves the seek bar and time text as they are.
	 */
	private void restoreCachedProgress(String filename) {
		if (cacheService == null) {
			return;
		}
		int progress = cacheService.getProgress(filename);
		if (progress > 0) {
			if (getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/**
	 * Skips ids already in the menu, so the repeated checks in onCreateContextMenu cannot add an
	 * entry twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		MenuItem menuItem = menu.findItem(id);
		if (menuItem == null) {
			menu.add(0, id, 0, titleId);
		}
	}

    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_episode_main);
    }

    /**
     * Builds the controls, wires the listeners and context menus, and resolves the category.
     * Loading the playlist and binding the services are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {	
        super.onCreate(savedInstanceState);
        
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1603637947_767cc5b3e7_activity_title);
        
        // The stub is replaced by episode_controls. With View.NO_ID the inflated layout keeps its
        // own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.episode_controls);
        	stub.setInflatedId(View.NO_ID);
    		View inflated = stub.inflate();
    		if (inflated == null) {
    			stub.setVisibility(View.GONE);
    		}
        }

        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
		// A long press on play, pause or the buttons area opens the menu built in
		// onCreateContextMenu.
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

        // Determine the podcastCategoryId.
        if (podcastCategoryId == -1) {
            // Category id looked up by this podcast's class-name key and read by showTrack.
            podcastCategoryId = AppUtils.getCategoryId(
            		this, "com.ixlerel.dev33120.app971323.Podcast_1603637947_767cc5b3e7");
        }

        if (savedInstanceState != null) {
            // The restored index is kept, and onStart shows that track once the playlist has been
            // loaded.
            trackIndex = savedInstanceState.getInt("Track");
       		if (playlist != null) {
		        if (this.trackIndex != -1) {
		            showTrack(trackIndex);
		        }
       		}
        }

        // Ensure latest playlist.
        if (playlist != null) {
	        if (trackIndex == -1) {
		        Intent i = getIntent();
		        if (i != null) {
		        	int index = i.getIntExtra("TRACK_INDEX", -1);
		        	playlist = Podcast_1603637947_767cc5b3e7_PlaylistManager.getCurrentPlaylist();
		            showTrack(index);
		        }
	        }
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();

        // Hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    // An argument of -1 makes applyTintColor derive the tint from the toolbar theme;
	    // onToolbarSwatchReady may override it later.
	    applyTintColor(-1);
    }

    /**
     * A remote, uncached file offers download-and-play, download, cancel, stream, pause and stop
     * as its state allows. A cached or non-remote file offers play, pause and stop. Rewind appears
     * when the seek position is above zero, and delete when a cached copy exists. Until both the
     * cache service and the playlist exist, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
    	if (cacheService != null && playlist != null) {
    		AudioItem audioItem = playlist.getItem(trackIndex);
    		
	        if (audioItem != null && audioItem.isRemote()
	        		&& !cacheService.hasCachedFile(getCurrentFileName())) {
	        	if (downloadEnabled) {
		        	if (isDownloadable(getCurrentFileName())) {
		        		addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
		        		addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
		        	}
	        	}

	        	if (isQueuedOrDownloading(getCurrentFileName())) {
	        		addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
	        	}

                String filename = getCurrentFileName();
                CacheStatus cacheStatus = null;
                boolean streamable = true;
                if (cacheService != null) {
                    cacheStatus = cacheService.getStatus(filename);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    streamable = streamable && (cacheStatus != CacheStatus.STREAMING
                            && cacheStatus != CacheStatus.DOWNLOADING
                            && cacheStatus != CacheStatus.DOWNLOADED
                            && cacheStatus != CacheStatus.PLAYING
                            && cacheStatus != CacheStatus.PAUSED);
                }

                if (streamable) {
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
		        if (isPlayingThisTrack()
		        		&& audioService.isPlaying()) {
		            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
		        }
		        if (isPlayingThisTrack()
				        && (audioService.isPlaying()
				        		|| audioService.isPaused())) {
		            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);	        	
		        }
	        } else {
	        	// Without the service, isPlayingThisTrack is false, so the condition holds and
	        	// only play is offered.
	        	if (audioService == null) {
		        		if (!isPlayingThisTrack()
		        				|| !audioService.isPlaying()) {
		        				addMenuItem(menu, MENU_SAVED_PLAY, R.string.audio_context_menu_play);
		        		}
	        	} else {
		        		if (!isPlayingThisTrack()
		        				|| !audioService.isPlaying()) {
		        				addMenuItem(menu, MENU_SAVED_PLAY, R.string.audio_context_menu_play);
		        		}
		        		if (isPlayingThisTrack()
		        				&& audioService.isPlaying()) {
		        			addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
		        		}
		        		if (isPlayingThisTrack()
				        		&& (audioService.isPlaying() || audioService.isPaused())) {
		        			addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);		        	
		        		}
	        	}
	        }
	        if (seekBar != null && seekBar.getProgress() > 0) {
	        	addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
	        }

            if (cacheService.hasCachedFile(getCurrentFileName())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
	    }
    }

    /**
     * Download and delete use the bound cache service when available and otherwise send an
     * AudioCacheService intent carrying the file uri.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code from RequestCodes goes into the play PendingIntent,
						// which is handed over as the autoplay intent of the download.
						int requestCode = RequestCodes.next();
						PendingIntent playPendingIntent = Podcast_1603637947_767cc5b3e7.createPlayPendingIntent(
								this, playlist, trackIndex, audioItem.title, requestCode);
						if (cacheService != null) {
							cacheService.download(getCurrentFileName(), false, true, playPendingIntent);
						} else {
							Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
			                intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
			                		getCurrentFileName());
			                intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", true);
			                intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT",
			                		playPendingIntent);
			                startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case MENU_DOWNLOAD:
				if (cacheService != null) {
					cacheService.download(getCurrentFileName(), false);
				} else {
					Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
							getCurrentFileName());
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case MENU_CANCEL_DOWNLOAD:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			case MENU_STREAM:
	            playEpisode(PlayerType.STREAM);
				getActivityTitleForAnalytics();
	            return true;
			case MENU_SAVED_PLAY:
	            playEpisode(playerSource);
				getActivityTitleForAnalytics();
				return true;
			case MENU_PAUSE:
	            if (isPlayingThisTrack()) {
	            	pausePlayback();
	            }
	        	return true;
			case MENU_STOP:
				// Stop applies to the whole playlist held by the service, not only to the shown
				// track.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP",
							null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case MENU_REWIND:
				// Rewind seeks the service to 0 and clears the saved position of the playlist's
				// current item. The shown seek bar is reset only when it belongs to that track.
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingThisTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case MENU_DELETE:
	            if (cacheService != null) {
	                cacheService.deleteCachedFile(getCurrentFileName());
	            } else {
					Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
							getCurrentFileName());
					startService(intent);
	            }
	        	return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

    /**
     * Captures the download, cancel, delete and goto items for later visibility updates;
     * onPrepareOptionsMenu sets their visibility each time the menu is invalidated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Set up the goto current track menu item.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        boolean handled = super.onCreateOptionsMenu(menuInflater, menu, true);

        return handled;
    }

    /**
     * Copies the service state onto the screen for this track. Another track or playlist means the
     * play button, the saved position and no blinking. Playing shows progress and cache status,
     * paused blinks the time, stopped resets to 0:00, and preparing shows buffering for a remote
     * file not yet fully cached. Nothing happens without the service.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            if (!isPlayingThisTrack()) {
                updatePlayPauseButtons(false);
                updateSeekBar();
                stopBlinking();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                CacheStatus cacheStatus =
                        resolveCacheStatus(getCurrentFileName(), CacheStatus.PLAYING);
                showCacheStatus(cacheStatus);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();
                showCacheStatus(CacheStatus.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                CacheStatus cacheStatus =
                        resolveCacheStatus(getCurrentFileName(), CacheStatus.STOPPED);
                showCacheStatus(cacheStatus);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem trackAudioItem = playlist.getItem(trackIndex);
                    if (trackAudioItem != null && trackAudioItem.isRemote()
                            && (cacheService == null
                            || !cacheService.hasCachedFile(trackAudioItem.uri))) {
                        // the cached file is not yet complete
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
                AudioItem remoteAudioItem = (AudioItem) intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
                // A state change applies to this screen only with player type 2, the broadcast
                // item matching the playlist's current item, and that index being the shown track.
                // Any other state change resets this screen to a not-playing look.
                boolean isCurrentTrack = (playerType == 2)
                        && playlist != null
                        && remoteAudioItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && remoteAudioItem.isSameAs(playlist.getCurrentItem());
                if (isCurrentTrack) {
                    // Same handling as syncPlaybackState, but driven by the state name in the
                    // broadcast rather than by asking the service.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        CacheStatus cacheStatus =
                                resolveCacheStatus(getCurrentFileName(), CacheStatus.PLAYING);
                        showCacheStatus(cacheStatus);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        showCacheStatus(CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        CacheStatus cacheStatus =
                                resolveCacheStatus(getCurrentFileName(), CacheStatus.STOPPED);
                        showCacheStatus(cacheStatus);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist == null) {
                            return;
                        }
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            return;
                        }
                        if (audioItem.isRemote()) {
                            if (cacheService == null
                                    || !cacheService.hasCachedFile(audioItem.uri)) {
                                // the cached file is not yet complete
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Playback may have moved to another track, so goto-current visibility is
                    // refreshed when playing.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions in milliseconds are applied to the seek bar and stored as cache
                // progress, but only for the shown file.
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String time = TimeFormatter.formatMillis(seekPosition);
                        setCurrentTimeText(time);
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not used currently.
            } else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to a new track in this playlist. showTrack leaves the screen
                // unchanged when the playlist has no item at that index.
                int currentTrackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
                if (currentTrackIndex != trackIndex && isPlayingThisPlaylist()) {
                    showTrack(currentTrackIndex);
                }
            } else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
                // An error is shown as a status only while bound to the service.
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Progress for the shown file. With a known total, the status shows bytes done of the
            // total, and the bar is hidden once progress reaches the maximum. With a total of 0,
            // only the byte count is shown.
            if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFileName())) {
                        long progress = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);
                        if (size > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(
                                    context, progress, size,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both values go through the same conversion, so equal byte counts
                            // give equal values; for example, progress equal to size hides the
                            // bar.
                            int intProgress = TimeFormatter.toProgressValue(progress);
                            int intMax = TimeFormatter.toProgressValue(size);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(intMax);
                                downloadProgress.setProgress(intProgress);
                                downloadProgress.setVisibility(
                                        intProgress < intMax ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatBytes(
                                    context, progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Recomputed on each progress broadcast; invalidation happens only on an
                        // actual visibility change.
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFileName())) {
                        showCacheStatus(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFileName())) {
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                        // A non-empty message from the broadcast is shown through error_message;
                        // otherwise the generic ERROR label is shown.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
                if (filename != null) {
                    // LOADED for either of the two files chosen in the cache connection can change
                    // the cached-file answers, so the menu items are recomputed.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast_1603637947_767cc5b3e7_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFileName())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFileName())) {
                        // A finished or already cached download hides the progress bar, updates
                        // the menu items and status line, and marks the cache record DOWNLOADED.
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        showCacheStatus(CacheStatus.DOWNLOADED);
                        if (cacheService != null && playlist != null) {
                            // -1 marks that the audio service is not on this track. In that case
                            // only the status is updated, and the stored position is kept.
                            int progress = -1;
                            if (isPlayingThisTrack()) {
                                progress = audioService.getCurrentPosition();
                            }
                            if (progress != -1) {
                                cacheService.setProgress(filename, progress, CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(filename, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFileName())) {
                        // The status reads deleted until the task posted below runs 4500 ms later
                        // and restores the playback or cache status and the menu items.
                        String fileStatusMessage = context.getString(R.string.status_deleted);
                        setStatusMessage(fileStatusMessage);
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    // Playback state takes priority over cache status in the
                                    // restored line.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheStatus.PAUSED);
                                        } else if (cacheService != null) {
                                            showCacheStatus(cacheService.getStatus(getCurrentFileName()));
                                        }
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentFileName()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        String toastMessage = context.getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast_1603637947_767cc5b3e7_Episode.this,
                                toastMessage, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFileName())) {
                        showCacheStatus(CacheStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFileName())) {
                        String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheStatus.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the file in the FILE extra instead of FROM_URI, and the
                // status must be a CacheStatus constant name for valueOf.
                String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFileName())) {
                        String cacheStatusName = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
                        if (cacheStatusName != null) {
                            CacheStatus cacheStatus =
                                    CacheStatus.valueOf(cacheStatusName);
                            showCacheStatus(cacheStatus);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the track index is saved; onCreate reads it back under the same "Track" key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto-current shows when the service holds this playlist, the playlist has a current
		// index and that index is not the shown one.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean audioServicePlaylistEquals = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(audioServicePlaylistEquals
					&& (currentTrackIndex != -1)
					&& (currentTrackIndex != trackIndex));
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if (!Podcast_1603637947_767cc5b3e7_Episode.downloadEnabled) {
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
			// Same rules as updateDownloadMenuItems, except that cancel also covers QUEUED files.
			// The items are set from scratch each time the menu is invalidated.
			if (cacheService != null && playlist != null) {
		        String filename = getCurrentFileName();
		        // Only allow download/delete of audio episodes from podcasts.
			    AudioItem audioItem = playlist.getItem(trackIndex);
			    boolean isPodcastEpisode =
						audioItem != null && audioItem.isRemote();
			    isPodcastEpisode = isPodcastEpisode 
	    					&& !cacheService.hasCachedFile(filename);
				if (downloadItem != null) {
					downloadItem.setVisible(
							isPodcastEpisode && isDownloadable(filename));
				}
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(
							isPodcastEpisode && isQueuedOrDownloading(filename));					
				}
		   		if (deleteItem != null) {
		   			boolean iscached = audioItem != null && audioItem.isRemote()
		   					&& cacheService.hasCachedFile(getCurrentFileName());
		   			deleteItem.setVisible(iscached);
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
		}

		boolean handled = super.onPrepareOptionsMenu(menu);
		
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.preferences:
	    		intent = new Intent(Podcast_1603637947_767cc5b3e7_Episode.this, PodcastPreferences.class);
	    		startActivity(intent);
				return true;
			// Jumps to the playlist's current index, or shows a toast when there is no current
			// index or no playlist.
			case R.id.goto_current_track:
				int index;
				String text = null;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
						text = null;
					} else {
						text = getString(R.string.no_current_track);
					}
				} else {
					text = getString(R.string.error_no_playlist);
				}
				if (text != null) {
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.rewind:
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isPlayingThisTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
							getCurrentFileName());
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFileName());
				} else {
					intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI",
							getCurrentFileName());
					startService(intent);
				}
				return true;
			case R.id.stop:
				if (isPlayingThisPlaylist()) {
					intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP",
							null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// The share text is "title (artist, album, date) uri", leaving out missing parts. For
			// example, title T with artist A and a parsed date gives "T (A, date) uri"; with only
			// a date, it follows the opening parenthesis with no comma. An unparseable date is
			// dropped but the parentheses remain. Without a playlist the activity title is shared.
			case R.id.share:
				String nowPlaying = getTitle().toString();
				if (playlist != null) {
					String itemText = "";
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String datePublished = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = datePublished != null && datePublished.length() > 0;

						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									Date date = DateParser.parse(datePublished);
									if (date != null) {
										title += ", " +
												DateUtils.formatDateTime(
														Podcast_1603637947_767cc5b3e7_Episode.this,
														date.getTime(),
														DateUtils.FORMAT_ABBREV_ALL
																| DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date date = DateParser.parse(datePublished);
									if (date != null) {
										title += ", " +
												DateUtils.formatDateTime(
														Podcast_1603637947_767cc5b3e7_Episode.this,
														date.getTime(),
														DateUtils.FORMAT_ABBREV_ALL
																| DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date date =
										DateParser
												.parse(datePublished);
								if (date != null) {
									title +=
											DateUtils.formatDateTime(
													Podcast_1603637947_767cc5b3e7_Episode.this,
													date.getTime(),
													DateUtils.FORMAT_ABBREV_ALL
															| DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title += ")";
						}
						title += " ";
						title += audioItem.uri;
						itemText = title;
					}
					nowPlaying = itemText;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				text = getString(R.string.listening_to, nowPlaying);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

    @Override
    public void onStart() {
        // Loads the playlist from the playlist manager if absent, shows the saved track or the
        // intent's TRACK_INDEX, binds both services, registers the receivers and refreshes the
        // seek bar. onStop reverses these steps, so they run again each time the screen returns.
        super.onStart();
        if (playlist == null) {
        	playlist = Podcast_1603637947_767cc5b3e7_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
	        if (this.trackIndex != -1) {
	            showTrack(trackIndex);
	        }
        	else {
		        Intent i = getIntent();
		        if (i != null) {
		        	int index = i.getIntExtra("TRACK_INDEX", -1);
		            if (index != -1) {
		            	showTrack(index);
		            }
		        }
	        }
        }
        
		// Read again on each start, so a change made in PodcastPreferences takes effect on return.
		playerSource = PodcastPreferences.getPlayerType(this);	

		//// AudioService ////
		if (!audioServiceBound && !serviceBindingPending) {
			// The audio service is only bound here, with BIND_AUTO_CREATE; a PLAY intent from
			// startPlaybackIntent is what starts it.
			serviceBindingPending = true;

			Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		//// AudioCacheService ////
		if (!cacheServiceBound && !cacheServiceStarted) {
			// The cache service is both started and bound, so the unbind in onStop does not end it
			// by itself; BIND_IMPORTANT raises its importance while bound.
			cacheServiceStarted = true;
			// start and bind to the cache store
			Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection,
					Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else {
			// While still bound, the same active file and preload are set as in the connection
			// callback.
			if (cacheServiceBound && cacheService != null) {
				cacheService.setActiveFile("audio_cache.dat");
				cacheService.preloadFile("Podcast_1603637947_767cc5b3e7_cache.dat");
			}
		}

		// Register Broadcast Receivers
		if (audioReceiver == null) {
			// Receivers listen through LocalBroadcastManager, which delivers only broadcasts sent
			// within this app's process.
			IntentFilter intentFilter =
					new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
        if (downloadReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

	 	// Refreshes with whatever service is already bound; the connection callbacks refresh again
	 	// once binding completes.
	 	updateSeekBar();
    }


    @Override
    public void onNewIntent(Intent intent) {
    	// The existing instance receives a new episode: it takes the manager's current playlist,
    	// if any, and shows TRACK_INDEX when one is given.
    	if (intent != null) {
	    	setIntent(intent);
	    	Playlist currentPlaylist = Podcast_1603637947_767cc5b3e7_PlaylistManager.getCurrentPlaylist();
	    	if (currentPlaylist != null) {
	    		playlist = currentPlaylist;
	    	}
	        int index = intent.getIntExtra("TRACK_INDEX", -1);
	        if (index != -1) {
	            showTrack(index);
	        }
    	}
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
    	
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Saving is requested before cacheService is cleared below, so the bound instance, or null
        // when unbound, is passed along.
        AudioCacheService.requestSave(this, cacheService);
           
		// Each unbind resets its flags so the next onStart binds again; serviceBindingPending is
		// cleared only here.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			serviceBindingPending = false;
			audioService = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			cacheService = null;
		}
        // Receivers are unregistered so no broadcast updates this screen while it is stopped.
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
        // The cached views are dropped and looked up again on the next use.
        statusText = null;
        seekBar = null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int desiredTextColor) {
        // A swatch of -1 keeps the current backgrounds. The text color is still applied, and a
        // text color of -1 makes applyTintColor fall back to the toolbar theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

        	LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
        	if (linearLayout != null) {
        		linearLayout.setBackgroundColor(this.toolbarColor);
        	}

        	linearLayout = (LinearLayout) findViewById(R.id.episode_header);
        	if (linearLayout != null) {
        		linearLayout.setBackgroundColor(this.toolbarColor);
        	}
        }

        applyTintColor(desiredTextColor);
    }
    
    
}
