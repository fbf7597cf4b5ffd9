/*
 * An activity that shows one podcast episode from a playlist, with play and pause buttons, a seek
 * bar, status text and menus for streaming, downloading, cancelling and deleting a cached copy.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers,
 * and onStop undoes all of it, so service calls are only possible while the activity is started
 * and a connection has arrived. Shared state is the playlist plus trackIndex: getCurrentUrl
 * derives the shown episode's URL from them, and nearly every status, menu and receiver check
 * compares against it. showTrack renders a track and syncWithService and setupSeekBar align the
 * controls with the service, after which service broadcasts keep them current.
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

import com.ixlerel.dev33120.app971323.AudioService.PlaybackState;
import com.ixlerel.dev33120.app971323.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast_1603636076_30c7c9a201_Episode extends AndromoActivity {
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	/**
	 * Static switch that lets the download entries appear in both the options and the context
	 * menu; when false they are never offered, whatever the cache service reports.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * -1 means the category id has not been looked up yet; onCreate fills it from
	 * AppUtils.getCategoryId, and showTrack uses it to build the analytics category name.
	 */
	int podcastId = -1;

	/**
	 * The episode list being shown. It can come from the playlist manager, from onNewIntent, or
	 * from the audio service in onServiceConnected, where a matching service list replaces this
	 * reference so both sides share one object and its current index.
	 */
	private Playlist playlist;

	/**
	 * Contains the index of the current track.
	 */
	private int trackIndex = -1;

	/**
	 * Chooses between pinning the share item on the toolbar and removing it from the options menu
	 * in onCreateOptionsMenu.
	 */
	private boolean showShareAction = true;

	/**
	 * Looks the seek bar up only when the field is null. Callers test the return value and then
	 * use the seekBar field directly, which works because this method has just assigned it; onStop
	 * clears the field so a later call looks the view up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Starts as STREAM but onStart overwrites it from PodcastPreferences every time, so a change
	 * made on the preferences screen applies on return. The play button and the context menu's
	 * play entry both pass it to playTrack.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Prefers the cache service's status for the URL and falls back to the playback status only
	 * when the cache reports NONE or is unbound. Example: while playing, a URL marked DOWNLOADED
	 * shows DOWNLOADED; an unknown URL shows the PLAYING passed in.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String url, CacheItem.CacheStatus playbackStatus) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(url);
		}
		if (status != CacheItem.CacheStatus.NONE) {
			return status;
		}
		return playbackStatus;
	}

	/**
	 * A plain Handler is tied to the looper of the thread that builds the activity. Here it only
	 * runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Tint used until applyTint replaces it with a theme colour or a custom tint; applyTint keeps
	 * this value when a theme lookup yields nothing.
	 */
	private int tintColor = 0xDFFFFFFF;

	/**
	 * A tint of -1 means derive it from the text colour of the toolbar theme. If that attribute
	 * resolves to 0, tintColor keeps its last value. The result is drawn over the play and pause
	 * icons with SRC_IN, which keeps their shape but replaces their colour, and set on the five
	 * text views of the controls.
	 */
	private void applyTint(int tint) {
		if (tint == -1) {
			int primaryDark = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (primaryDark != 0) {
				tint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, primaryDark));
				tintColor = tint;
			}
		} else {
			tintColor = tint;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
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
	 * Last toolbar colour reported to onToolbarSwatchReady, used as the background of the control
	 * and header layouts.
	 */
	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int customTint) {
		// A toolbar colour of -1 leaves the backgrounds unchanged. The tint is still applied
		// afterwards, and a custom tint of -1 falls back to the theme-derived colour in applyTint.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
			linearLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyTint(customTint);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers with it, and it stays valid
		// for onStop to unregister them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1603636076_30c7c9a201_activity_title);

		// The control layout is inflated only while a stub with this id still exists. Once
		// inflated, the stub leaves the view hierarchy, so this block runs once per view tree.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated view keeps the id declared in episode_controls
			// instead of taking the stub's.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Both buttons and their container are registered for the context menu, so a long press on
		// any of them opens the menu built in onCreateContextMenu.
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

		// The category id is looked up once per instance with this class key; -1 is the "not
		// looked up" marker.
		if (podcastId == -1) {
			podcastId = AppUtils.getCategoryId(this, "com.ixlerel.dev33120.app971323.Podcast_1603636076_30c7c9a201");
		}

		// The index saved under "Track" by onSaveInstanceState is kept in trackIndex. onStart
		// prefers it over the intent's TRACK_INDEX, so the same episode returns after the activity
		// is recreated.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int indexFromIntent = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1603636076_30c7c9a201_PlaylistManager.getCurrentPlaylist();
				showTrack(indexFromIntent);
			}
		}

		View adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();

		// Makes the hardware volume keys change the music stream while this screen is in front,
		// matching the stream the player uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// First tint comes from the toolbar theme; onToolbarSwatchReady can replace it later with
		// a custom tint.
		applyTint(-1);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// The new intent replaces the stored one so a later onStart reads its TRACK_INDEX. A
		// missing index (-1) keeps the episode already shown, but the playlist is still refreshed
		// from the manager when it has one.
		if (intent != null) {
			setIntent(intent);

			Playlist playlist = Podcast_1603636076_30c7c9a201_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Saves -1 when no track has been shown yet, and onCreate then has nothing to restore.
		bundle.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Called when the activity is about to become visible.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Loads the manager's current playlist only when none is held, so a list adopted from the
		// service or from onNewIntent is kept. A stored trackIndex wins over the intent extra, and
		// with neither nothing is shown until the service connection supplies a track.
		if (playlist == null) {
			playlist = Podcast_1603636076_30c7c9a201_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// Select the track.
			int index = -1;
			if (trackIndex != -1) {
				index = trackIndex;
				showTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// Read on every start so the choice between streaming and downloading follows the current
		// preference.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Bind audio service.
		if (!audioServiceBound && !audioBindRequested) {
			// Set before binding so a second onStart does not bind again while the first
			// connection is still pending. The START action carries player type 2, the same value
			// written to audioService.playerType and checked by the receivers and
			// onServiceConnected.
			audioBindRequested = true;
			Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind cache service.
		if (!audioCacheBound && !audioCacheBindRequested) {
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_ADJUST_WITH_ACTIVITY lets its process priority follow this activity's
			// visibility.
			audioCacheBindRequested = true;
			Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		} else if (audioCacheBound) {
			if (audioCacheService != null) {
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1603636076_30c7c9a201_cache.dat");
			}
		}

		// Register receivers.
		if (audioReceiver == null) {
			// Receivers go through LocalBroadcastManager, so only broadcasts from this app's
			// process arrive. Each is registered once per start; onStop unregisters it and sets
			// the field back to null, which lets the next start register it again.
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED");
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

		if (fileDownloadReceiver == null) {
			// Filter for the file downloader broadcasts about the download of the shown episode.
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloadReceiver = new FileDownloaderReceiver();
			if (fileDownloadReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloadReceiver, intentFilter);
			}
		}

		if (audioCacheReceiver == null) {
			// Filter for the cache service broadcasts; each handler ignores broadcasts whose URI
			// is not the shown episode.
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// Update the UI.
		setupSeekBar();

	}

	/**
	 * Adds an entry only if its id is not already in the menu, so repeated calls for the same id
	 * never produce duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
		MenuItem menuItem = menu.findItem(id);
		if (menuItem == null) {
			menu.add(0, id, 0, titleResId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		// The menu is rebuilt on each long press, so its entries always reflect the cache and
		// playback state of that moment.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Entries are offered only when both the cache service is bound and a playlist is held.
		// Remote episodes with no cached copy get download, cancel and stream entries; local,
		// asset or cached episodes get play; both get pause and stop when the service is on this
		// track.
		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasCachedFile(getCurrentUrl())) {
				// Download entries need the static switch and a status other than QUEUED,
				// DOWNLOADING, DOWNLOADED or PLAYING; for example, a CANCELLED or NONE status
				// allows a new download.
				if (downloadEnabled && isDownloadable(getCurrentUrl())) {
					addMenuItem(menu, CONTEXTMENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXTMENU_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItem(menu, CONTEXTMENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				// Streaming.
				String url = getCurrentUrl();
				// Streaming is offered for any status but the five listed, so an episode that is
				// QUEUED, CANCELLED or NONE can still be streamed.
				boolean streamable = false;
				if (audioCacheService != null) {
					CacheStatus cacheStatus = audioCacheService.getStatus(url);
					streamable = (cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING &&
							cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING &&
							cacheStatus != CacheStatus.PAUSED);
				}
				if (streamable) {
					addMenuItem(menu, CONTEXTMENU_STREAM_FILE, R.string.audio_context_menu_stream);
				}

				// Pause only appears when the service is playing this exact track of this
				// playlist, not just any track.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
				}

				// Stop is offered for this track while it is playing or paused, but not once it
				// has stopped.
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				// Local, asset or already cached episodes: play unless this track is already
				// playing, and pause or stop when it is.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, CONTEXTMENU_PLAY, R.string.audio_context_menu_play);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXTMENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXTMENU_STOP, R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered whenever the bar shows progress above zero, including a position
			// restored from the cache while nothing plays. It reads the field, which is null until
			// some method has looked the seek bar up.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, CONTEXTMENU_REWIND, R.string.audio_context_menu_rewind);
			}

			// Delete appears whenever a cached copy exists, whichever branch above was taken.
			if (audioCacheService.hasCachedFile(getCurrentUrl())) {
				addMenuItem(menu, CONTEXTMENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Terminate this activity.

		finish();

		super.onBackPressed();
	}

	/**
	 * True only when the service is bound and plays from a list that isSamePlaylist as this one.
	 * The short-circuit order means callers may read audioService after this returns true.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * A null or empty URI never matches, so broadcasts that lack the file extra are ignored even
	 * when no track is shown and getCurrentUrl returns "".
	 */
	private boolean isCurrentFile(String from) {
		if (from == null || from.length() <= 0) {
			return false;
		}

		String currentFile = getCurrentUrl();
		return (from.equals(currentFile));
	}

	/**
	 * False when the cache is unbound. Otherwise any status but QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING allows a download, so PAUSED, CANCELLED, ERROR and NONE all qualify.
	 */
	private boolean isDownloadable(String from) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus cacheStatus = audioCacheService.getStatus(from);
		boolean hasStatus = (cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING &&
				cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING);
		return hasStatus;
	}

	/**
	 * Used by updateMenuItems to decide whether the cancel item shows; only an active DOWNLOADING
	 * status counts.
	 */
	private boolean isDownloading(String from) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus cacheStatus = audioCacheService.getStatus(from);
		boolean hasStatus = cacheStatus == CacheStatus.DOWNLOADING;
		return hasStatus;
	}

	/**
	 * Covers both a waiting and a running download, so cancel is offered as soon as a download is
	 * queued.
	 */
	private boolean isQueuedOrDownloading(String from) {
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus cacheStatus = audioCacheService.getStatus(from);
		boolean hasStatus = (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING);
		return hasStatus;
	}

	/**
	 * NONE stands for "unknown" while the cache service is unbound, which showTrack treats as "not
	 * downloading".
	 */
	private CacheStatus getCacheStatus(String from) {
		CacheStatus cacheStatus = CacheStatus.NONE;
		if (audioCacheService == null) {
			return cacheStatus;
		}

		cacheStatus = audioCacheService.getStatus(from);
		return cacheStatus;
	}

	/**
	 * startService delivers the action in the intent. When not yet bound, the same intent is used
	 * to bind, and onServiceConnected then sets up the seek bar; when bound, the seek bar is
	 * refreshed at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Compares the playlist's own current index with the shown track, not the service's;
	 * updateGotoTrackItem uses it to hide "go to current track" when it is already shown.
	 */
	private boolean isCurrentTrack() {
		boolean isCurrentTrack = (playlist != null && playlist.getCurrentIndex() == trackIndex);
		return isCurrentTrack;
	}

	/**
	 * Relies on isPlaylistActive having checked audioService for null before its track index is
	 * read.
	 */
	private boolean isPlayingCurrentTrack() {
		return (isPlaylistActive() && audioService.currentTrackIndex == trackIndex);
	}

	private void playTrack(PlayerType playerType) {
		// Does nothing without a playlist or with an index the playlist rejects, so a tap before a
		// track is shown has no effect.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The playlist and player type go to the service before any PLAY intent, so TRACK_INDEX in
		// that intent points into this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}

		// Order of cases: local files and assets play directly; live streams and other non-remote
		// items do nothing; then a cached copy, streaming, and finally a download with autoplay.
		// Every play path stores the seek position in the cache and passes it as SEEK_TO, so
		// playback resumes where the bar shows.
		if (audioItem.isLocalFile() || audioItem.isAsset()) {
			// Play the file directly.
			Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			// The bar's progress is in milliseconds, because showTrack sets its maximum to
			// duration × 1000 and setupSeekBar uses the service's duration.
			int seekPosition = getSeekProgress();
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri, seekPosition);
			}
			showCacheStatus(CacheStatus.PLAYING);
			startAudioService(intent);
			return;
		}

		if (audioItem.isLiveStream() || !audioItem.isRemote()) {
			return;
		}

		// Remote episodes need the cache service to know whether a local copy exists, so without
		// it only a toast is shown.
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.hasCachedFile(audioItem.uri)) {
			// Play the cached file.
			Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekProgress();
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(audioItem.uri, seekPosition);
			// The label shows STREAMING if the service is already streaming this same URL, else
			// PLAYING for the cached copy.
			CacheStatus cacheStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
					audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING;
			showCacheStatus(cacheStatus);
			startAudioService(intent);
			return;
		}

		// Only a STREAM request streams an uncached remote file; any other player type falls
		// through to downloading it.
		boolean attemptStreaming = (playerType == PlayerType.STREAM);
		if (attemptStreaming) {
			// Stream the file.
			Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekProgress();
			intent.putExtra("com.ixlerel.dev33120.app971323.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(audioItem.uri, seekPosition);
			// The reverse of the cached case: if the service already plays a local file of this
			// URL the label is PLAYING, otherwise STREAMING.
			CacheStatus streamingStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
					audioService.isPlayingLocalFile()) ? CacheStatus.PLAYING : CacheStatus.STREAMING;
			showCacheStatus(streamingStatus);
			startAudioService(intent);
			return;
		}

		// Stops here if the URL is already queued, downloading, downloaded or playing, so a second
		// tap does not start a second download.
		boolean isDownloadable = isDownloadable(audioItem.uri);
		if (!isDownloadable) {
			return;
		}

		String fromUri = audioItem.uri;
		if (fromUri == null || fromUri.length() <= 0) {
			return;
		}

		boolean mounted = StorageUtils.isAvailable();
		if (!mounted) {
			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			return;
		}

		// The current position is stored first so playback started after the download can resume
		// there; autoplay asks the cache to start playing once the file is complete.
		audioCacheService.setProgress(audioItem.uri, getSeekProgress());
		boolean autoplay = true;
		boolean started = audioCacheService.download(fromUri, autoplay);
		if (!started) {
			Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		}
	}

	private void pausePlayback() {
		// Same test as isPlayingCurrentTrack: a pause for any other track or playlist is ignored.
		// The cache is marked PAUSED before the PAUSE action is sent, so the status is right even
		// before the service broadcasts its state.
		if ((audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex))) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Play tap: playTrack with the preferred player type.
	 */
	final class PlayClickListener implements View.OnClickListener {
		PlayClickListener() {
			super();
		}

		@Override
		public final void onClick(View v) {
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pause tap: pausePlayback, which ignores the tap unless the service is on this track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		PauseClickListener() {
			super();
		}

		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Exactly one of play and pause is visible, and the container's click handler matches the
	 * visible button, so a tap anywhere in the button area toggles playback.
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility((isPlaying ? View.GONE : View.VISIBLE));
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((isPlaying ? View.VISIBLE : View.GONE));
		}
	}

	/*
	 * OPTIONS MENU
	 */

	private MenuItem gotoCurrentTrackItem;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Context menu ids run from 11 to 19 in a fixed order; onContextItemSelected switches on them.
	 */
	private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXTMENU_DOWNLOAD = CONTEXTMENU_DOWNLOAD_AND_PLAY + 1;
	private static final int CONTEXTMENU_CANCEL_DOWNLOAD = CONTEXTMENU_DOWNLOAD + 1;
	private static final int CONTEXTMENU_STREAM_FILE = CONTEXTMENU_CANCEL_DOWNLOAD + 1;
	private static final int CONTEXTMENU_PLAY = CONTEXTMENU_STREAM_FILE + 1;
	private static final int CONTEXTMENU_PAUSE = CONTEXTMENU_PLAY + 1;
	private static final int CONTEXTMENU_STOP = CONTEXTMENU_PAUSE + 1;
	private static final int CONTEXTMENU_REWIND = CONTEXTMENU_STOP + 1;
	private static final int CONTEXTMENU_DELETE = CONTEXTMENU_REWIND + 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Items are looked up right after inflation so onPrepareOptionsMenu, updateMenuItems and
		// updateGotoTrackItem can toggle them.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is shown it is pinned to the toolbar with the share icon; otherwise the
		// item is removed from the menu.
		if (showShareAction) {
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Options menu.

		if (gotoCurrentTrackItem != null) {
			// "Go to current track" shows only when the service uses this playlist, the playlist
			// has a current index, and that index is not the episode shown here.
			if (playlist == null || audioService == null) {
				gotoCurrentTrackItem.setVisible(false);
			} else {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(samePlaylist && index != -1 && index != trackIndex);
			}
		}

		// Download and cancel require a remote episode with no cached copy; delete requires a
		// remote episode that has one. Without the switch, a bound cache service or a playlist,
		// all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String url = getCurrentUrl();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadable = (audioItem != null && audioItem.isRemote() &&
					!audioCacheService.hasCachedFile(url));

			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && isDownloadable(url));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.hasCachedFile(getCurrentUrl()));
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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// With the cache bound the download starts directly without autoplay; otherwise the
			// same request goes to the service as a DOWNLOAD intent carrying the URL and AUTOPLAY
			// false.
			case R.id.download: {
				if (audioCacheService != null) {
					boolean autoplay = false;
					audioCacheService.download(getCurrentUrl(), autoplay);
				} else {
					Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
					boolean autoplay = false;
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", autoplay);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}
			// Deletes directly through the bound cache, or sends a DELETE intent with the URL when
			// it is unbound.
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUrl());
				} else {
					Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
			}
			// The service restarts at 0, and the stored position of the playlist's current item is
			// cleared. The shown bar only resets when this episode is the one playing, so
			// rewinding from another episode's page leaves its bar alone.
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			// STOP is sent only when the service plays this playlist, so an unrelated player keeps
			// going.
			case R.id.stop: {
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					// Jumps to the playlist's current index; -1 means nothing is current and a
					// toast explains it.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						showTrack(trackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			// Builds "title (artist, album, date) uri" from the parts that are present. Example:
			// title "Ep 5", artist "A", no album, a parseable date → "Ep 5 (A, <short date>)
			// <uri>". With no artist, album or date → "Ep 5 <uri>". The text is then wrapped in
			// the listening_to string.
			case R.id.share: {
				String content = "";
				String title = getTitle().toString();
				if (playlist != null) {
					final AudioItem currentTrack = playlist.getItem(trackIndex);
					if (currentTrack != null) {
						String desc = currentTrack.title;
						String info = currentTrack.artist;
						String genre = currentTrack.album;
						String pubDate = currentTrack.date;
						final boolean hasArtist = (info != null && info.length() > 0);
						final boolean hasAlbum = (genre != null && genre.length() > 0);
						final boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
						if (hasArtist || hasAlbum || hasPubDate) {
							desc += " (";
							if (hasArtist) {
								desc += info;
								if (hasAlbum) {
									desc += ", " + genre;
								}
								if (hasPubDate) {
									// An unparseable date is left out, while the artist or album
									// before it is kept.
									Date publicationDate = DateParser.parse(pubDate);
									if (publicationDate != null) {
										desc += ", " + DateUtils.formatDateTime(this, publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								desc += genre;
								if (hasPubDate) {
									Date publicationDate = DateParser.parse(pubDate);
									if (publicationDate != null) {
										desc += ", " + DateUtils.formatDateTime(this, publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date publicationDate = DateParser.parse(pubDate);
								if (publicationDate != null) {
									desc += DateUtils.formatDateTime(this, publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							desc += ")";
						}
						desc += " ";
						desc += currentTrack.uri;
						content = desc;
					}
					title = content;
				}
				// A plain-text ACTION_SEND lets the user choose any app that accepts shared text.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);

				return true;
			}
			// Opens the podcast preferences; the chosen player type is read back in onStart.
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
		// Context menu actions mirror the options menu, and add explicit stream, play and pause,
		// and download-and-play.
		switch (item.getItemId()) {
			case CONTEXTMENU_DOWNLOAD: {
				if (audioCacheService != null) {
					boolean autoplay = false;
					audioCacheService.download(getCurrentUrl(), autoplay);
				} else {
					Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
					boolean autoplay = false;
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", autoplay);
					startService(intent);
				}
				return true;
			}
			case CONTEXTMENU_CANCEL_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}
			// Streams even when the preference is download, since the player type is fixed to
			// STREAM here.
			case CONTEXTMENU_STREAM_FILE: {
				playTrack(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			}
			case CONTEXTMENU_PLAY: {
				playTrack(playbackMode);
				getActivityTitleForAnalytics();
				return true;
			}
			case CONTEXTMENU_PAUSE: {
				// Checked again because the state may change between showing the menu and choosing
				// the entry.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			}
			case CONTEXTMENU_STOP: {
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.ixlerel.dev33120.app971323.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case CONTEXTMENU_REWIND: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			// A PendingIntent that plays this track is attached to the download. Its request code
			// comes from RequestCodes.next(), so it is not merged with another PendingIntent that
			// has the same intent. Bound, the call passes false, true and the intent; unbound,
			// AUTOPLAY is true and the intent goes in AUTOPLAY_INTENT.
			case CONTEXTMENU_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast_1603636076_30c7c9a201.getPlaybackPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.download(getCurrentUrl(), false, true, playIntent);
						} else {
							Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
							boolean autoplay = true;
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY", autoplay);
							intent.putExtra("com.ixlerel.dev33120.app971323.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			case CONTEXTMENU_DELETE: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUrl());
				} else {
					Intent intent = new Intent("com.ixlerel.dev33120.app971323.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	/*
	 * BROADCAST RECEIVERS
	 */

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloadReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Receives the audio service's state, position, track change and error broadcasts and applies
	 * them to the controls of the episode shown.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.ixlerel.dev33120.app971323.extra.CURRENT_ITEM");
				// A state only applies if the player type is 2, the playlist's current index is
				// the shown track and the broadcast item is the same as the playlist's current
				// item; anything else resets the bar to 0:00, shows play and blinks the time.
				if (playerType != 2 || playlist == null || audioItem == null || playlist.getCurrentIndex() != trackIndex ||
						!audioItem.isSameAs(playlist.getCurrentItem())) {
					// Not the track shown here: reset the controls.
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
					return;
				}

				// Enum.valueOf throws if STATE is missing or not a PlaybackState name, so the
				// service must send the exact constant name.
				PlaybackState newState = PlaybackState.valueOf(strState);

				updatePlayPauseButtons(newState == PlaybackState.Playing);

				// Playing refreshes the bar and its timer, Paused stops blinking, Stopped resets
				// the bar, and Preparing shows "buffering" only for a remote episode with no
				// cached copy. syncWithService applies the same rules.
				if (newState == PlaybackState.Playing) {
					setupSeekBar();
					startBlink();
					CacheStatus cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING);
					showCacheStatus(cacheStatus);
				} else if (newState == PlaybackState.Paused) {
					stopBlink();
					CacheStatus cacheStatus = CacheStatus.PAUSED;
					showCacheStatus(cacheStatus);
				} else if (newState == PlaybackState.Stopped) {
					resetProgress();
					startBlink();
					CacheStatus cacheStatus = resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED);
					showCacheStatus(cacheStatus);
				} else if (newState == PlaybackState.Preparing) {
					startBlink();
					if (playlist != null) {
						AudioItem audioItem2 = playlist.getItem(trackIndex);
						if (audioItem2 != null && audioItem2.isRemote() &&
								(audioCacheService == null || !audioCacheService.hasCachedFile(audioItem2.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}

				// Playing can change which track is current, so the "go to current track" item is
				// rechecked.
				if (PlaybackState.valueOf(strState) == PlaybackState.Playing) {
					updateGotoTrackItem();
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions of other files are ignored. The position is in milliseconds; it
				// updates the bar and is also stored in the cache, so reopening the episode shows
				// where it stopped.
				String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				if (!isCurrentFile(fromUri)) {
					return;
				}

				int progress = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.SEEK_POSITION", 0);

				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}

				if (audioCacheService != null) {
					audioCacheService.setProgress(fromUri, progress);
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update.
			} else if ("com.ixlerel.dev33120.app971323.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to the next or previous track only while it plays this
				// playlist; a change in another list leaves the shown episode alone.
				int newTrackIndex = intent.getIntExtra("com.ixlerel.dev33120.app971323.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.ixlerel.dev33120.app971323.broadcast.ERROR".equals(action)) {
				// Errors are only shown while bound, and only as the generic ERROR label.
				if (audioService != null) {
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Receives download progress, cancel and error broadcasts and shows them for the shown episode
	 * only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}

				long progressBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.ixlerel.dev33120.app971323.extra.TOTAL_BYTES", 0);

				// With a known length the text shows "x of y" and the bar shows progress, both
				// converted by TimeFormatter.toProgressValue into the int values ProgressBar
				// takes. The bar hides once progress reaches the total. With an unknown length (0)
				// only the byte count is shown.
				if (totalBytes > 0) {
					String progressStatus = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
					setStatusMessage(progressStatus);

					int currentProgress = TimeFormatter.toProgressValue(progressBytes);
					int contentLength = TimeFormatter.toProgressValue(totalBytes);

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setMax(contentLength);
						downloadProgress.setProgress(currentProgress);
						downloadProgress.setVisibility((currentProgress < contentLength ? View.VISIBLE : View.GONE));
					}
				} else {
					String progressStatus = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
					setStatusMessage(progressStatus);
				}

				// Download progress can change which items are offered, so the menu is rechecked
				// on each update; updateMenuItems only invalidates the menu when an item actually
				// changes.
				updateMenuItems();
			} else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}

				CacheStatus cacheStatus = CacheStatus.CANCELLED;
				showCacheStatus(cacheStatus);
				hideDownloadProgress();
				updateMenuItems();
			} else if ("com.ixlerel.dev33120.app971323.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}

				// A specific error message replaces the generic ERROR label when one is sent.
				String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
				if (errorMessage == null || errorMessage.length() <= 0) {
					CacheStatus cacheStatus = CacheStatus.ERROR;
					showCacheStatus(cacheStatus);
				} else {
					String status = context.getString(R.string.error_message, errorMessage);
					setStatusMessage(status);
				}

				hideDownloadProgress();
				updateMenuItems();
			}
		}
	}

	/**
	 * Receives cache broadcasts and keeps the status text, download bar, menu items and stored
	 * positions of the shown episode up to date.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILENAME");
				// Only the two cache files this screen selects in onServiceConnected trigger a
				// menu refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1603636076_30c7c9a201_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}
				updateMenuItems();
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev33120.app971323.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download and "already in cache" are handled the same way: the
				// download bar is hidden and the status becomes DOWNLOADED.
				final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}

				hideDownloadProgress();
				updateMenuItems();

				CacheStatus cacheStatus = CacheStatus.DOWNLOADED;
				showCacheStatus(cacheStatus);

				// If the service is playing this track, its position is stored with the DOWNLOADED
				// status so the cached copy resumes there; otherwise only the status is stored.
				if (audioCacheService != null && playlist != null) {
					int currentPosition = -1;
					if (isPlayingCurrentTrack()) {
						currentPosition = audioService.getCurrentPosition();
					}
					// -1 means no audio service is on this track. In that case the DOWNLOADED
					// status is stored without a position.
					if (currentPosition != -1) {
						audioCacheService.setProgress(fromUri, currentPosition, CacheStatus.DOWNLOADED);
					} else {
						audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the URL in FILE rather than FROM_URI, and its STATUS must be
				// an exact CacheStatus name for valueOf.
				final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FILE");
				if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}

				String strStatus = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.STATUS");
				if (strStatus == null) {
					return;
				}

				CacheStatus cacheStatus = CacheStatus.valueOf(strStatus);
				showCacheStatus(cacheStatus);
				updateMenuItems();
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}

				// "Deleted" is shown for 4.5 seconds, then the delayed task restores a status:
				// PLAYING or PAUSED from the service, else the cache's status for the URL, and
				// rechecks the menu.
				setStatusMessage(context.getString(R.string.status_deleted));
				if (uiHandler != null) {
					uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (audioService != null) {
								if (audioService.isPlaying()) {
									showCacheStatus(CacheStatus.PLAYING);
								} else if (audioService.isPaused()) {
									showCacheStatus(CacheStatus.PAUSED);
								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
								}
							} else if (audioCacheService != null) {
								showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
							}
							updateMenuItems();
						}
					}, 4500);
				}

				// The toast uses the activity as context so it appears over this screen.
				Toast.makeText(Podcast_1603636076_30c7c9a201_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}

				CacheStatus cacheStatus = CacheStatus.CANCELLED;
				showCacheStatus(cacheStatus);
				updateMenuItems();
			} else if ("com.ixlerel.dev33120.app971323.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUrl())) {
					return;
				}

				String errorMessage = intent.getStringExtra("com.ixlerel.dev33120.app971323.extra.ERROR_MESSAGE");
				if (errorMessage == null || errorMessage.length() <= 0) {
					CacheStatus cacheStatus = CacheStatus.ERROR;
					showCacheStatus(cacheStatus);
				} else {
					String status = context.getString(R.string.error_message, errorMessage);
					setStatusMessage(status);
				}

				updateMenuItems();
			}
		}
	}

	/*
	 * UI
	 */
	private boolean blinkOn;
	/**
	 * Each run flips the current time view between visible and invisible. Until setCurrentTime has
	 * looked the view up, a run does nothing.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText == null) {
				return;
			}
			currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
			blinkOn = !blinkOn;
		}
	});

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private TextView statusText;
	private TextView currentTimeText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView totalTimeText;

	/**
	 * One instance of each listener is reused, so updatePlayPauseButtons can swap the container's
	 * handler without creating new objects.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	/*
	 * Event handlers
	 */

	private void showTrack(final int updTrack) {
		// Renders a track; an index the playlist returns no item for is ignored and leaves
		// trackIndex unchanged.
		if (playlist == null) {
			return;
		}

		AudioItem audioItem = playlist.getItem(updTrack);
		if (audioItem == null) {
			return;
		}

		// trackIndex changes only after the item is known, since getCurrentUrl and every status
		// check depend on it.
		trackIndex = updTrack;

		final String titleText = audioItem.title;
		final String summaryText = audioItem.description;
		final String artistName = "";
		String pubDateText = "";
		// A parseable date is shown relative to now with minute resolution and abbreviated; an
		// unparseable one is shown as it was given.
		if (audioItem.date != null && audioItem.date.length() > 0) {
			Date publicationDate = DateParser.parse(audioItem.date);
			Date now = new Date();
			if (publicationDate != null) {
				CharSequence relTime = DateUtils.getRelativeTimeSpanString(publicationDate.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				pubDateText = relTime.toString();
			} else {
				pubDateText = audioItem.date;
			}
		}

		TextView tv = (TextView) findViewById(R.id.title_text);
		if (tv != null) {
			tv.setText(titleText);
		}

		TextView tvTrackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			tv = tvTrackText;
			// The shown position is 1-based: index 0 in a 12-item playlist passes 1 and 12 to
			// x_of_y.
			String strTrackIndex = getString(R.string.x_of_y, (trackIndex + 1),
					playlist.size());
			if (tv != null) {
				tv.setText(strTrackIndex);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			tv = tvTrackText;
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}

		TextView tvDateText = (TextView) findViewById(R.id.date_text);
		if (pubDateText != null && pubDateText.length() > 0) {
			tv = tvDateText;
			String strPubDate = pubDateText;
			if (tv != null) {
				tv.setText(strPubDate);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			tv = tvDateText;
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}

		TextView tvDescriptionText = (TextView) findViewById(R.id.description_text);
		if (tvDescriptionText != null) {
			tvDescriptionText.setText(summaryText == null ? getString(R.string.no_description) : summaryText);
		}

		boolean hasArtist = (artistName != null && artistName.length() > 0);

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView tvArtistText = (TextView) findViewById(R.id.artist_text);
		if (hasArtist) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			tv = tvArtistText;
			if (tv != null) {
				tv.setText(artistName);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			tv = tvArtistText;
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}

		// The status text comes from the cache, and the download bar stays visible only while this
		// URL is DOWNLOADING.
		updateCacheStatus(audioItem.uri);
		CacheStatus cacheStatus = getCacheStatus(audioItem.uri);
		if (cacheStatus != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		// Shows the last stored position of this episode before syncWithService possibly replaces
		// it with the live position.
		restoreCacheProgress(audioItem.uri);

		// Duration is in seconds while the bar works in milliseconds: 1800 s gives a maximum of
		// 1,800,000. A duration of 0 or less leaves the total time and maximum as they were.
		final int duration = audioItem.duration;
		if (duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(duration));
			if (getSeekBar() != null) {
				seekBar.setMax(duration * 1000);
			}
		}

		updateGotoTrackItem();
		updateMenuItems();

		// Brings the buttons, bar and status into line with the service for the new track.
		syncWithService();

		String analyticsName = getActivityTitleForAnalytics();
		String category = "Podcast (" + AppUtils.getAppName(this, podcastId) + ")";
	}

	/**
	 * Only a positive stored position is applied; 0 or less leaves the bar as it is.
	 */
	private void restoreCacheProgress(String fromUri) {
		if (audioCacheService == null) {
			return;
		}

		int progress = audioCacheService.getProgress(fromUri);
		if (progress > 0) {
			if (getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	private void stopBlink() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Blinking needs the time view to exist; it is set visible here so the blink starts from a
	 * visible state.
	 */
	private void startBlink() {
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each text setter looks its view up only when the field is null, and skips quietly if the
	 * layout lacks it.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		final TextView t = currentTimeText;
		if (t != null) {
			t.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		final TextView t = totalTimeText;
		if (t != null) {
			t.setText(totalTime);
		}
	}

	private void setStatusMessage(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		TextView t = statusText;
		if (t == null) {
			return;
		}

		t.setText(status);
	}

	/**
	 * Sets the bar to the start and the time text to 0:00, used when another track plays or
	 * playback stops.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		final SeekBar s = seekBar;
		if (s != null) {
			s.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Brings the controls in line with the audio service's current state.
	 */
	private void syncWithService() {
		// This mirrors the STATE_CHANGED branch of AudioServiceReceiver, and both must stay in
		// step. Like that branch, it applies the state only when the service is on this track.
		if (audioService == null) {
			return;
		}
		// When the service is on another track or playlist, the controls show play and blinking
		// time; setupSeekBar then fills the bar from the cached position.
		if (!isPlayingCurrentTrack()) {
			updatePlayPauseButtons(false);
			setupSeekBar();
			startBlink();
			return;
		}

		// Unlike the receiver, which gets a state from a broadcast, this reads it straight from
		// the service, so the controls are right when the activity comes back.
		updatePlayPauseButtons(audioService.isPlaying());

		PlaybackState state = audioService.getPlaybackState();
		if (state == PlaybackState.Playing) {
			setupSeekBar();
			startBlink();
			showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING));
		} else if (state == PlaybackState.Paused) {
			stopBlink();
			showCacheStatus(CacheStatus.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			resetProgress();
			startBlink();
			showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED));
		} else if (state == PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote() &&
						(audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	private void setupSeekBar() {
		// The bar is always looked up again because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		final SeekBar s = seekBar;
		if (s == null || audioService == null) {
			return;
		}

		boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		boolean isCurrentTrack = (samePlaylist && audioService.currentTrackIndex == trackIndex);

		// For the track the service has prepared, the maximum and position come from the service
		// in milliseconds, and the updater starts after one second while it plays. For any other
		// track the bar shows the position stored in the cache.
		if (audioService.isPrepared() && isCurrentTrack) {
			s.setMax(audioService.getDuration());
			int currentTemp = audioService.getCurrentPosition();
			if (currentTemp > 0) {
				s.setProgress(currentTemp);
				setCurrentTime(TimeFormatter.formatMillis(currentTemp));
			} else {
				s.setProgress(0);
				setCurrentTime("0:00");
			}
			currentTemp = audioService.getDuration();
			setTotalTime(currentTemp <= 0 ? "0:00" : TimeFormatter.formatMillis(currentTemp));
			if (audioService.isPlaying()) {
				s.postDelayed(progressUpdater, 1000);
			}
		} else {
			final AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && currentItem != null) {
				int progress = audioCacheService.getProgress(currentItem.uri);
				if (progress > 0) {
					s.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				} else {
					s.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				s.setProgress(0);
			}
		}

		// A user's drag seeks the service only while it plays this track. The position is still
		// stored in the cache, so a later play starts there through getSeekProgress.
		s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex);
					if (isCurrentTrack) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatMillis(progress));
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentUrl(), progress);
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

		// Play stays visible unless the service is playing this exact track.
		updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
	}

	/**
	 * Returns "" when no playlist or track is held. Every broadcast handler compares against this
	 * value, so it decides which broadcasts apply to this screen.
	 */
	private String getCurrentUrl() {
		if (playlist == null) {
			return "";
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return "";
		}

		String fromUri = audioItem.uri;
		return fromUri;
	}

	private void updateCacheStatus(String fromUri) {
		if (audioCacheService != null) {
			CacheStatus cacheStatus = audioCacheService.getStatus(fromUri);
			showCacheStatus(cacheStatus);
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other status shows its own label.
	 */
	private void showCacheStatus(CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		TextView t = statusText;
		if (t == null) {
			return;
		}

		switch (cacheStatus) {
			case STOPPED:
			case READY:
				t.setText("");
				break;
			default:
				t.setText(cacheStatus.getLabel(this));
				break;
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		final ProgressBar p = downloadProgress;
		if (p != null) {
			p.setVisibility(View.GONE);
		}
	}

	/**
	 * The menu is only invalidated when visibility actually changes, so frequent state broadcasts
	 * don't rebuild it each time.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean vis = gotoCurrentTrackItem.isVisible();
			boolean isVis = (audioService != null && trackIndex != -1 && isPlaylistActive() &&
					!isCurrentTrack());
			if (vis != isVis) {
				gotoCurrentTrackItem.setVisible(isVis);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Each item's new visibility is compared with its current one, and the menu is invalidated
	 * once at the end only if something changed. Without a cache service or playlist all three
	 * items are hidden.
	 */
	private void updateMenuItems() {
		boolean vis;
		boolean isVis;
		boolean needsRefresh = false;

		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsRefresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsRefresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsRefresh = true;
			}
		} else {
			String url = getCurrentUrl();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean downloadable = (audioItem != null && audioItem.isRemote() &&
					!audioCacheService.hasCachedFile(url));

			if (downloadItem != null) {
				vis = downloadItem.isVisible();
				isVis = (downloadable && isDownloadable(url));
				if (vis != isVis) {
					downloadItem.setVisible(isVis);
					needsRefresh = true;
				}
			}

			if (cancelDownloadItem != null) {
				vis = cancelDownloadItem.isVisible();
				isVis = (downloadable && isDownloading(url));
				if (vis != isVis) {
					cancelDownloadItem.setVisible(isVis);
					needsRefresh = true;
				}
			}

			if (deleteItem != null) {
				vis = deleteItem.isVisible();
				isVis = (audioItem != null && audioItem.isRemote() && audioCacheService.hasCachedFile(getCurrentUrl()));
				if (vis != isVis) {
					deleteItem.setVisible(isVis);
					needsRefresh = true;
				}
			}
		}

		if (needsRefresh) {
			supportInvalidateOptionsMenu();
		}
	}

	private boolean audioServiceBound;
	private boolean audioBindRequested;
	private AudioService audioService;

	/**
	 * When the binder gives no service the connection is left unbound. Otherwise the bar is set up
	 * and the two playlists are reconciled.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}

			audioServiceBound = true;

			setupSeekBar();

			if (playlist != null) {
				Playlist activeList = audioService.getPlaylist();

				// An empty service gets this playlist. A matching one replaces ours so indices and
				// state are shared. A different list is replaced only while it is not preparing,
				// playing or paused, so other playback is not interrupted.
				if (activeList == null || activeList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(activeList)) {
					playlist = activeList;
				} else {
					if (activeList.state != AudioService.PlaybackState.Preparing &&
							activeList.state != AudioService.PlaybackState.Playing &&
							activeList.state != AudioService.PlaybackState.Paused) {
						// Replace old playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu();
				// When this track is paused in the service, blinking stops, as the Paused
				// broadcast would.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
			} else {
				// Without a playlist of its own, the activity adopts the service's list only for
				// player type 2 and when the list names this activity class, then shows its
				// current track.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() <= 0 ||
						audioService.getPlayerType() != 2) {
					return;
				}

				final String cn = getClass().getName();
				if (cn.equals(serviceList.activityClassName) || cn.contains(serviceList.activityName)) {
					playlist = serviceList;
					showTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	private AudioCacheService audioCacheService;
	/**
	 * On connect, the shared cache file is made active and this podcast's file preloaded, then the
	 * status, stored position and menu items of the shown track are refreshed.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;

			if (audioCacheService != null) {
				audioCacheService.setActiveFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast_1603636076_30c7c9a201_cache.dat");

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateCacheStatus(audioItem.uri);

						// A stored position is not applied while the service plays this track,
						// since setupSeekBar already shows the live position.
						boolean isServiceTrack = (audioService != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex);
						if (!isServiceTrack) {
							restoreCacheProgress(audioItem.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	@Override
	public void onStop() {
		// The cache save is requested before unbinding, while the service reference is still held.
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		// Unbind audio service
		if (audioServiceBound) {
			// Unbinding clears the reference and both flags at once, so no service call is made
			// until the next connection.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		// Unbind cache service.
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}

		// Receivers are dropped when the activity stops; broadcasts sent while it is hidden are
		// not seen, and onStart and the service connections rebuild the state.
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// View references are cleared so the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Updates the bar each second while this track is playing. It stops rescheduling once playback
	 * pauses or stops, or once onStop clears the bar; setupSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentTrack = (samePlaylist && audioService.currentTrackIndex == trackIndex);
				if (isCurrentTrack) {
					final int mCurrentTemp = audioService.getCurrentPosition();
					if (mCurrentTemp > 0) {
						seekBar.setProgress(mCurrentTemp);
						setCurrentTime(TimeFormatter.formatMillis(mCurrentTemp));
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
	protected boolean getHandleCustomWindowColor() {
		// This screen does not ask the base class to handle custom window colours.
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1603636076_30c7c9a201_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity classes come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad after the delayed load notice from the base class.
		View adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd();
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
	public void onDestroy() {
		super.onDestroy();
	}
}
